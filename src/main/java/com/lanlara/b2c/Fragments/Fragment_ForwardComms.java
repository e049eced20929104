/*
 * Lets a holder pass one of two button-press events to an implementing fragment.
 */
package com.lanlara.b2c.Fragments;

public interface Fragment_ForwardComms {
	public void processNewEvent(EVENT e);


   public static enum EVENT {
      LOGO_BUTTON_PRESSED,
      WOMAN_BUTTON_PRESSED
   }
}
