/*
 * Contract a fragment uses to reach its host: play audio by file name or raw resource id, report
 * an EVENT (optionally with a screen rectangle), and signal a submit press. The EVENT values cover
 * fragment switches, logo-button command changes, live assist, virtual visit and logout.
 */
package com.lanlara.b2c.Fragments;

import android.graphics.Rect;

public interface Fragment_CallBack {
    public void playMP3(String mp3_name);
    public void playMP3(int rawID);


   public void processNewEvent(EVENT e);
   /**
    * Same as the single-argument form, but also passes a Rect for the host to use with the event.
    */
   public void processNewEvent(EVENT e, Rect boundRect);
   public void submitButtonPressedCallBack();


   public static enum EVENT {
      THEME_CHANGED,
      SWITCH_FRAGMENT_HOME,
      SWITCH_FRAGMENT_HOME_INITIALISE_UPLOAD,
      SWITCH_FRAGMENT_QUESTIONNAIRE,
      SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION,
      SWITCH_FRAGMENT_MESSAGES,
      SWITCH_FRAGMENT_STATUS,
      SWITCH_FRAGMENT_HELP,
      SWITCH_FRAGMENT_HELP_BACK,
      LOGO_BUTTON_SET_COMMAND_SUBMIT,
      LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE,
      LOGO_BUTTON_SET_COMMAND_SUBMIT_CONFIRM,
      LOGO_BUTTON_SET_COMMAND_BACK,
      LOGO_BUTTON_SET_COMMAND_DEFAULT,
      LAUNCH_LIVE_ASSIST,
      LAUNCH_VIRTUAL_VISIT,
      LOG_OUT
   }

}
