/*
 * Shows a finished signature as a small framed preview. The frame has a fixed size scaled by the
 * theme, and complete loads a saved image file into an ImageView that fills the frame.
 */
package com.lanlara.b2c.Widgets.Signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

public class SignatureView extends FrameLayout
    {

    private static final int                    DEFAULT_MINI_SIGNATURE_WIDTH                = 510;
    private static final int                    DEFAULT_MINI_SIGNATURE_HEIGHT               = 170;

    private final ImageView                     mSignatureImage;

    public SignatureView(final Context context, ThemePack themePack)
        {
        super(context);

        // The base size of 510 by 170 pixels is multiplied by mScale and truncated; a scale of 1.5
        // gives 765 by 255.
        setLayoutParams(new ViewGroup.LayoutParams((int)(themePack.mScale * DEFAULT_MINI_SIGNATURE_WIDTH), (int)(themePack.mScale * DEFAULT_MINI_SIGNATURE_HEIGHT)));

        setBackground(getResources().getDrawable(R.drawable.signature_background_mini));

        mSignatureImage                         = new ImageView(context);
        mSignatureImage.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // FIT_CENTER keeps the signature's aspect ratio inside the 3:1 frame.
        mSignatureImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        addView(mSignatureImage);
        }

    public void complete(String signatureFilename)
        {
        // decodeFile returns null for a missing or undecodable file, which leaves the preview
        // empty.
        Bitmap signatureBitmap                  = BitmapFactory.decodeFile(signatureFilename);
        mSignatureImage.setImageBitmap(signatureBitmap);
        }

    }
