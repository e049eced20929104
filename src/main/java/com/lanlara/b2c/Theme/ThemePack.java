/*
 * Holds the shared look-and-feel values: colours, typefaces, sizes made by multiplying fixed base
 * numbers by a screen scale, and preset fade-and-grow animations. The constructor computes every
 * value once, and callers read the public fields directly. Each animate method resets a view to
 * its preset's starting alpha and scale, then runs a property animation towards the end values
 * after the preset delay.
 */
package com.lanlara.b2c.Theme;

import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class ThemePack
{
  public int mBrandResourceID;

  public String mSVGButtonBack;

  public float mScale;

  public int mElementMargin;

  public int mElementPaddingSmall;

  public int mElementPadding;

  public float mFontSizeTiny;
  public float mFontSizeSmall;
  public float mFontSizeNormal;
  public float mFontSizeLarge;
  public float mFontSizeXLarge;


  public int mIconSize;

  public int mMinViewWidth;
  public int mMinViewWidthSmall;
  public int mMinViewWidthTiny;
  public int mMaxViewWidth;

  public Typeface mTypeFace;

  public Typeface mTypeFaceButton;

  
  public int mThemeColour;
  public int mThemeColourLight;
  public int mThemeColourVLight;
  public int mThemeColourDark;
  public int mThemeColourAlpha;
  

  public int mTextColour;
  public int mTextColourDark;
  public int mTextColourLight;
  public int mTextColourSilver;
  public int mBackgroundWhite;

  private ViewAnimationInfo mAnim_Special;
  public ViewAnimationInfo mAnim_Buttons, mAnim_TextViews, mAnim_AvatarClick;

  /**
   * rgb_normal_theme_colours must hold at least four entries in the order main, light, very light,
   * dark; a shorter array throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
   */
  public ThemePack(boolean boolValue_Landscape, int intValue_BrandResourceID, float floatValue_Scale, String stringValue_SVGButtonFilename
                    , int[] rgb_normal_theme_colours
                    , Typeface passedFont_Text, Typeface passedFont_BoldText
                  )
    {
      mScale = floatValue_Scale;
      mBrandResourceID = intValue_BrandResourceID;
      mSVGButtonBack = stringValue_SVGButtonFilename;


      mThemeColour = rgb_normal_theme_colours[0];
      mThemeColourLight = rgb_normal_theme_colours[1];
      mThemeColourVLight = rgb_normal_theme_colours[2];
      mThemeColourDark = rgb_normal_theme_colours[3];

      // Each size is the base times the scale, truncated toward zero by the int cast: at scale 1.5
      // the margin is 36 and the small padding 10, since 10.5 is cut down.
      mElementMargin = (int) (24f * floatValue_Scale);

      mElementPaddingSmall = (int) (7f * floatValue_Scale);

      mElementPadding = (int) (12f * floatValue_Scale);

      // Font sizes are stored as floats but pass through an int cast first, so they are whole
      // numbers; 29 × 1.5 = 43.5 becomes 43.
      mFontSizeTiny = (int) (20f * floatValue_Scale);

      mFontSizeSmall = (int) (29f * floatValue_Scale);

      mFontSizeNormal = (int) (34f * floatValue_Scale);

      mFontSizeLarge = (int) (38f * floatValue_Scale);

      mFontSizeXLarge = (int) (42f * floatValue_Scale);

      mIconSize = (int) (64f * floatValue_Scale);

      mTextColour = 0xFF000000;
      mTextColourDark = 0xDD222222;
      mTextColourLight = 0xFFFFFFFF;
      mTextColourSilver = 0xAAFFFFFF;
      mBackgroundWhite = 0xFFFFFFFF;
      // Set to a fixed translucent black rather than derived from the theme colours passed in.
      mThemeColourAlpha = 0xAA000000;
      
      // Landscape allows wider views than portrait; only the tiny minimum is the same, 250 before
      // scaling, in both.
      if(boolValue_Landscape==true)
      {
        mMinViewWidth = (int) (570f * floatValue_Scale);
        mMinViewWidthSmall = (int) (440f * floatValue_Scale);
        mMinViewWidthTiny = (int) (250f * floatValue_Scale);
        mMaxViewWidth = (int) (580f * floatValue_Scale);
      }
      else
      {
        mMinViewWidth = (int) (470f * floatValue_Scale);
        mMinViewWidthSmall = (int) (380f * floatValue_Scale);
        mMinViewWidthTiny = (int) (250f * floatValue_Scale);
        mMaxViewWidth = (int) (480f * floatValue_Scale);
      }

      mTypeFace = passedFont_Text;
      mTypeFaceButton = passedFont_BoldText;

      // Buttons start at 80% alpha and 90% scale, wait 100 ms, then grow and fade in over 320 ms,
      // slowing towards the end.
      mAnim_Buttons = new ViewAnimationInfo(0.80f, 1f, 0.9f, 1f, 100, 320, new DecelerateInterpolator());

      mAnim_TextViews = new ViewAnimationInfo(0f, 1f, 0.7f, 1f, 500, 500, new AccelerateInterpolator());

      // Starts fully transparent and at zero scale, so the view grows from nothing over 1200 ms
      // after a 500 ms delay.
      mAnim_AvatarClick = new ViewAnimationInfo(0f, 1f, 0f, 1f, 500, 1200, new AccelerateInterpolator());

      // Private, so it is only reached through animateSpecialView.
      mAnim_Special = new ViewAnimationInfo(0f, 1f, 0.5f, 1f, 250, 750, new DecelerateInterpolator());
    }

  public void animateButtonView(View view)
  {
    // The start values are set directly before animating so the animation begins from the preset
    // state whatever alpha and scale the view had, which also makes repeated calls restart the
    // effect.
    view.setAlpha(mAnim_Buttons.mAlphaFrom);
    view.setScaleX(mAnim_Buttons.mScaleFrom);
    view.setScaleY(mAnim_Buttons.mScaleFrom);

    view.animate()
        .scaleX(mAnim_Buttons.mScaleTo)
        .scaleXBy(mAnim_Buttons.mScaleAmount)
        .scaleY(mAnim_Buttons.mScaleTo)
        .scaleYBy(mAnim_Buttons.mScaleAmount)
        .alpha(mAnim_Buttons.mAlphaTo)
        .alphaBy(mAnim_Buttons.mAlphaAmount)
        .setDuration(mAnim_Buttons.mDuration)
        .setStartDelay(mAnim_Buttons.mStartOffset)
        .setInterpolator(mAnim_Buttons.mInterpolator)
        .start();

  }
  
  public void animateTextView(View view)
  {
    view.setAlpha(mAnim_TextViews.mAlphaFrom);
    view.setScaleX(mAnim_TextViews.mScaleFrom);
    view.setScaleY(mAnim_TextViews.mScaleFrom);

    view.animate()
        .scaleX(mAnim_TextViews.mScaleTo)
        .scaleXBy(mAnim_TextViews.mScaleAmount)
        .scaleY(mAnim_TextViews.mScaleTo)
        .scaleYBy(mAnim_TextViews.mScaleAmount)
        .alpha(mAnim_TextViews.mAlphaTo)
        .alphaBy(mAnim_TextViews.mAlphaAmount)
        .setDuration(mAnim_TextViews.mDuration)
        .setStartDelay(mAnim_TextViews.mStartOffset)
        .setInterpolator(mAnim_TextViews.mInterpolator)
        .start();

  }
  
  public void animateSpecialView(View view)
  {
    view.setAlpha(mAnim_Special.mAlphaFrom);
    view.setScaleX(mAnim_Special.mScaleFrom);
    view.setScaleY(mAnim_Special.mScaleFrom);

    view.animate()
        .scaleX(mAnim_Special.mScaleTo)
        .scaleXBy(mAnim_Special.mScaleAmount)
        .scaleY(mAnim_Special.mScaleTo)
        .scaleYBy(mAnim_Special.mScaleAmount)
        .alpha(mAnim_Special.mAlphaTo)
        .alphaBy(mAnim_Special.mAlphaAmount)
        .setDuration(mAnim_Special.mDuration)
        .setStartDelay(mAnim_Special.mStartOffset)
        .setInterpolator(mAnim_Special.mInterpolator)
        .start();

  }

  
  
  public class ViewAnimationInfo
  {
    public final float mAlphaFrom;
    public final float mAlphaTo;
    public final float mAlphaAmount;

    public final float mScaleFrom;
    public final float mScaleTo;
    public final float mScaleAmount;

    public final int mStartOffset;
    public final int mDuration;

    public final Interpolator mInterpolator;

    /**
     * Stores the from and to values and derives the deltas once; for the button preset the scale
     * amount is 1 - 0.9 = 0.1 and the alpha amount 1 - 0.8 = 0.2, up to float rounding.
     */
    public ViewAnimationInfo(float fromAlpha, float toAlpha, float fromScale, float toScale, int startOffset, int duration, Interpolator interpolater)
      {
        mAlphaFrom = fromAlpha;
        mAlphaTo = toAlpha;

        mScaleFrom = fromScale;
        mScaleTo = toScale;

        mStartOffset = startOffset;
        mDuration = duration;

        mInterpolator = interpolater;

        mScaleAmount = mScaleTo - mScaleFrom;
        mAlphaAmount = mAlphaTo - mAlphaFrom;
      }

  }

}
