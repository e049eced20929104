/*
 * A themed button built from layered SVG assets: an outer background image added directly to this
 * RelativeLayout, with an inner LinearLayout centred on top that holds an optional icon and an
 * optional text label. Each instance carries a MENU_BUTTON_COMMANDS value that callers read back
 * through getCommand to decide what a click does. The first constructor adds an outer image and an
 * icon; the second adds only the outer image with margins, leaving the inner layout empty for a
 * label. The label, assets, animations and an active or inactive look can all be changed after
 * construction.
 */
package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.lanlara.b2c.Theme.ThemePack;

public class SVGButton extends RelativeLayout
{
	private SVGImageView mInnerSVG;
	private SVGImageView mOuterSVG;
	private TextView mLabel;
	private LinearLayout mInnerLayout;
	private Context mContext;
	/**
	 * Fixed at construction; getCommand is the only way to read it.
	 */
	private final MENU_BUTTON_COMMANDS mCommand;

	public enum MENU_BUTTON_COMMANDS
	{
		SVG_BUTTON_COMMAND_DUMMY,
		SVG_BUTTON_COMMAND_LOGOUT,
		SVG_BUTTON_COMMAND_MESSAGES,
		SVG_BUTTON_COMMAND_LIVEASSIST,
		SVG_BUTTON_COMMAND_VIRTUALVISIT,
		SVG_BUTTON_COMMAND_HELP,
		SVG_BUTTON_COMMAND_YOURCLAIM,
        SVG_BUTTON_COMMAND_STATUS,
        SVG_BUTTON_COMMAND_FLASH,
        SVG_BUTTON_COMMAND_FLIP,
        SVG_BUTTON_COMMAND_VIDEO,
        SVG_BUTTON_COMMAND_PHOTO,
        SVG_BUTTON_COMMAND_CAPTURE,
        SVG_BUTTON_COMMAND_QUALITY,
        SVG_BUTTON_COMMAND_LIBRARY,
        SVG_BUTTON_COMMAND_REVERSE,
        SVG_BUTTON_COMMAND_SETTINGS,
		SVG_BUTTON_COMMAND_UNSPECIFIED
	}

	public SVGButton(Context context, final MENU_BUTTON_COMMANDS command, int size, String outerSVGAsset, String innerSVGAsset)
	{
		super(context);
		mCommand = command;
		mContext = context;
		mInnerLayout = new LinearLayout(context);
		// The inner layout is as large as the button, so the icon and label centre over the outer
		// image.
		mInnerLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		mInnerLayout.setGravity(Gravity.CENTER);
		mInnerLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(size, size);
		outerParams.gravity = Gravity.CENTER;

		// Use a red background for the logout button in this package
		if (innerSVGAsset.equals("svg_inner_logout.svg"))
		{
			// The swap happens before setOuterAsset, so only the outer image changes, and only for
			// one specific application package.
			if (mContext.getPackageName().equals("com.lanlara.b2c.charlestaylor"))
				outerSVGAsset = "svg_buttonred.svg";
		}
		setOuterAsset(outerSVGAsset, context, outerParams);

		// Inner SVG is sized to 70% of the button
		int innerWidth = (int)(size * 0.7f);
		// The icon width is 70 percent of size, e.g. 100 gives 70 pixels; its height follows the
		// image's aspect ratio through WRAP_CONTENT and adjustViewBounds.
		setInnerAsset(innerSVGAsset, context, innerWidth);

		// Added after the outer image, so it is drawn above it.
		addView(mInnerLayout);

		// The label is only created here; it becomes visible once addLabel attaches it to the
		// inner layout.
		mLabel = new TextView(context);
		setGravity(Gravity.CENTER);
		setClipChildren(false);
	}

	/**
	 * This form creates no icon, so mInnerSVG stays null and the inner layout starts empty.
	 */
	public SVGButton(Context context, final MENU_BUTTON_COMMANDS command, int size, String outerSVGAsset, int padding)
	{
		super(context);
		mCommand = command;
		mInnerLayout = new LinearLayout(context);
		mInnerLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		mInnerLayout.setGravity(Gravity.CENTER);
		mInnerLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(size, size);
		outerParams.gravity = Gravity.CENTER;
		// Margins on the outer image's params, so the image sits inset by padding on each side.
		outerParams.setMargins(padding, padding, padding, padding);
		setOuterAsset(outerSVGAsset, context, outerParams);

		addView(mInnerLayout);

		mLabel = new TextView(context);
		setGravity(Gravity.CENTER);
		setClipChildren(false);
	}

	public MENU_BUTTON_COMMANDS getCommand()
	{
		return mCommand;
	}

	private void setOuterAsset(String imageAsset, Context context, LinearLayout.LayoutParams params)
	{
		mOuterSVG = new SVGImageView(context);
		mOuterSVG.setImageAsset(imageAsset);
		mOuterSVG.setAdjustViewBounds(true);
		mOuterSVG.setLayoutParams(params);
		addView(mOuterSVG);
	}

	private void setInnerAsset(String imageAsset, Context context, int innerWidth)
	{
		mInnerSVG = new SVGImageView(context);
		// The width is fixed and the height follows the image.
		mInnerSVG.setLayoutParams(new LinearLayout.LayoutParams(innerWidth, LayoutParams.WRAP_CONTENT));
		mInnerSVG.setAdjustViewBounds(true);

		mInnerSVG.setImageAsset(imageAsset);
		mInnerLayout.addView(mInnerSVG);
	}

	// Pass scalar
	public void addLabel(String label, ThemePack themePack, float scalar, int colour)
	{
		// Text size is the theme's normal size times scalar, e.g. 30 pixels and 0.8 give 24. Call
		// this once per button: adding mLabel a second time throws because it already has a
		// parent.
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal * scalar);
		mLabel.setTypeface(themePack.mTypeFaceButton);
		mLabel.setTextColor(colour);
		mLabel.setText(label);
		// Gap the label if there is an inner asset above
		if (mInnerLayout.getChildCount() > 0)
			mLabel.setPadding(0, themePack.mElementMargin, 0, 0);
		mLabel.setGravity(Gravity.CENTER);
		mInnerLayout.addView(mLabel);
	}

	public void addLabel(String label, ThemePack themePack, float scalar)
	{
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal * scalar);
		mLabel.setTypeface(themePack.mTypeFaceButton);
		mLabel.setTextColor(themePack.mTextColourLight);
		mLabel.setText(label);
		// Unlike the other overload, this sets zero padding even below an icon and uses the
		// theme's light text colour.
		if (mInnerLayout.getChildCount() > 0)
			mLabel.setPadding(0, 0, 0, 0);
		mLabel.setGravity(Gravity.CENTER);
		mInnerLayout.addView(mLabel);
	}

	public void changeLabel(String label)
	{
		if (mLabel != null)
		{
            mLabel.setText(label);
            // Only the exact string "Close" forces opaque white text; other labels keep their
            // current colour.
            if (label.equals("Close"))
                mLabel.setTextColor(0xffffffff);
        }
	}

	public void changeLabelTypeface(ThemePack themePack)
	{
		mLabel.setTypeface(themePack.mTypeFaceButton);
	}

	public void changeOuterAsset(String imageAsset)
	{
		if (mOuterSVG != null)
			mOuterSVG.setImageAsset(imageAsset);
	}

	public void changeInnerAsset(String imageAsset)
	{
		if (mInnerSVG != null)
			mInnerSVG.setImageAsset(imageAsset);
	}

	public void startOuterAnimation(Animation animation)
	{
		// Both constructors set mOuterSVG, so it is called here without a null check.
		mOuterSVG.startAnimation(animation);
	}

	public void stopAnimation()
	{
		mOuterSVG.clearAnimation();
	}

	public void startInnerAnimation(Animation animation)
	{
		if (mInnerSVG != null)
			mInnerSVG.startAnimation(animation);
	}

	public void stopInnerAnimation()
	{
		if (mInnerSVG != null)
			mInnerSVG.clearAnimation();
	}

	/**
	 * Inactive dims only the inner icon to half opacity while the outer image stays fully opaque;
	 * setEnabled then switches this layout's enabled state.
	 */
	public void setStateActive(boolean active)
	{
		if (active)
		{
			if (mInnerSVG != null)
				mInnerSVG.setAlpha(1.f);

			if (mOuterSVG != null)
				mOuterSVG.setAlpha(1.f);
		}
		else
		{
			if (mInnerSVG != null)
				mInnerSVG.setAlpha(0.5f);

			if (mOuterSVG != null)
				mOuterSVG.setAlpha(1.f);
		}

		setEnabled(active);
	}
}
