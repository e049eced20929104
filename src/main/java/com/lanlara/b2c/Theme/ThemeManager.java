/*
 * Builds one ThemePack at construction from the context's colour resources, a font asset and the
 * screen scale, then returns that same instance to every caller. It also picks the background
 * drawable from the orientation fixed at construction. Two static helpers need no instance: one
 * turns a zero-based index into a word name, the other maps a state code to an ARGB colour.
 */
package com.lanlara.b2c.Theme;

import android.content.Context;
import android.graphics.Typeface;

import com.lanlara.b2c.R;

public class ThemeManager
  {
    /**
     * Fixed at construction; it decides both the ThemePack's view widths and which background
     * drawable is returned.
     */
    private boolean mLandscape;

    private ThemePack mThemePack;

    public static final int STATE_IMPORTANT_COLOUR = 0xAAFF3B00;

    public static final String[] mThemeNames = { "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen",
      "Nineteen", "Twenty" };


    public ThemeManager(Context c, boolean landscape, float screen_scale)
      {
        mLandscape = landscape;

        // The same typeface is passed as both the text font and the button font, so buttons use
        // the regular font too.
        Typeface font = Typeface.createFromAsset(c.getAssets(), "fonts/roboto.ttf");

        mThemePack = new ThemePack(mLandscape				//boolValue_Landscape
        		,R.drawable.company_logo				//intValue_BrandResourceID
        		,screen_scale							//floatValue_Scale
        		,"svg_button.svg"						//stringValue_SVGButtonFilename
        		,new int[]								//rgb_normal_theme_colours
        	    {
	            	 c.getResources().getColor(R.color.b2c_colour_primary)			 //main theme colour
	        		,c.getResources().getColor(R.color.b2c_colour_primary_light)
	        		,c.getResources().getColor(R.color.b2c_colour_primary_very_light)
	        		,c.getResources().getColor(R.color.b2c_colour_primary_dark)
        		}	
        		,font									//passedFont_Text
        		,font									//passedFont_BoldText
        		);
      }


    public ThemePack getCurrentThemePack()
      {
        return mThemePack;
      }


    public enum PRESET_BRAND
    {
      BRAND_LANLARA,
      BRAND_CRAWFORDS,
      BRAND_CRAWFORDS_IQ,
      BRAND_BROADSPIRE,
      BRAND_IMPERIAL,
      BRAND_TIG,
      BRAND_DAVIES,
      BRAND_CHEMDRY,
      BRAND_LV,
      BRAND_OVERARK,
      BRAND_IIG,
      BRAND_ANSA
    }
    
    /**
     * Indices 0 to 19 map to word names, so 0 gives "One" and 19 gives "Twenty"; anything outside
     * that range, such as 20 or -1, falls back to its decimal digits.
     */
    public static String getStringZeroBasedNumber(int value)
    {
      if (value >= 0 && value < mThemeNames.length)
      {
        return mThemeNames[value];
      }
      else
      {
        return String.valueOf(value);
      }
    }
    
    
    public int getCurrentBackgroundResourceID()
    {
      if(mLandscape == true)
      {
        return R.drawable.back_land;
      }
      else
      {
        return R.drawable.back_port;
      }
    }

    /**
     * Unknown states return 0, which as a colour int is fully transparent.
     */
    public static int getColourForState(int state)
    {
     switch(state)
     {
     case 0:
       return 0x22000000;
     case 1:
       return STATE_IMPORTANT_COLOUR;
     case 2:
       return 0xAA69C442;

     }
     return 0;
    }
   

  }
