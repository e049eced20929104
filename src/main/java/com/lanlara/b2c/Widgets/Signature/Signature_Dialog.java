/*
 * Shows a modal dialog with a themed SignatureCapture_View for drawing a signature, plus a clear
 * button and a close button. When the dialog is closed with a non-negative parent ID, the drawing
 * becomes a 600x200 bitmap. Media records and related files already stored for that element are
 * deleted, a new media record is inserted, and the bitmap is written as a JPEG to the filename
 * that MetaData supplies. A checksum is built by SHA-1 hashing the file's MD5 plus a fixed suffix;
 * it goes into MetaData, validation keys are stored from it, and the callback gets the filename.
 * MetaData is shared state, loaded in the constructor and refreshed with a new GUID and start time
 * on every save.
 */
package com.lanlara.b2c.Widgets.Signature;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.Util.EvidentialValidation;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemePack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

/**
 * A dialog bound to one parent element. The parent ID decides whether closing saves anything, and
 * the callback is told the path of the saved image.
 */
public class Signature_Dialog extends Dialog
    {

    /**
     * Unscaled size of the drawing area. onCreate multiplies it by the theme scale for the
     * on-screen view, but the saved bitmap uses the raw values. With a scale of 1.5 the view is
     * 900x300, yet the file is still 600x200.
     */
    private static final int            DEFAULT_VIEW_WIDTH              = 600;
    private static final int            DEFAULT_VIEW_HEIGHT             = 200;

    private Context                     mContext;
    /**
     * Reference to this dialog so the anonymous close listener in onCreate can cancel it.
     */
    private Dialog                      mDialog;

    /**
     * Supplies the output filename and GUID for each save and receives the checksum before
     * validation keys are created from it.
     */
    private MetaData                    mMetaData;
    private CaptureProfile              mCaptureProfile;

    /**
     * Element that owns the signature media. A negative value makes the close button cancel
     * without saving or calling back.
     */
    private int                         mParentID;
    private int                         mQuestID;
    private Signature_Callback          mCallback;
    private ThemePack                   mThemePack;
    private SignatureCapture_View       mSignatureCaptureView;
    private Db_Connector                mDbConnector;

    private FrameLayout                 mSignatureFrame;
    private LinearLayout                mCommandLayout;

    public Signature_Dialog(Context context, ThemePack themePack, int parentID, int questID, Db_Connector dbConnector, Signature_Callback callback)
        {

        super(context, R.style.DialogTheme);

        mContext                                        = context;
        mCallback                                       = callback;

        // MetaData is loaded from shared preferences before the capture profile is applied, so the
        // profile set below is not overwritten by stored values.
        mMetaData                                       = new MetaData(context);
        mMetaData.loadFromSharedPreferences(context);

        mDialog                                         = this;

        // Back is handled by onBackPressed, and a touch outside the dialog closes it. Neither path
        // runs the save logic in the close button, so the drawing is discarded.
        setCancelable(false);
        setCanceledOnTouchOutside(true);

        mThemePack                                      = themePack;

        // The capture view is created here rather than in onCreate, so it already exists when
        // onCreate adds it to the signature frame.
        mSignatureCaptureView                           = new SignatureCapture_View(context, themePack);
        mSignatureCaptureView.setBackground(context.getResources().getDrawable(R.drawable.signature_background));

        mQuestID                                        = questID;

        mParentID                                       = parentID;

        mDbConnector                                    = dbConnector;

        // Medium-quality still-photo profile. It is applied to MetaData now and again at save
        // time, after a new GUID is generated.
        mCaptureProfile     = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM,
                                                               Capture.CaptureMode.STILL_PHOTO);
        mMetaData.setCaptureProfile(getContext(), mCaptureProfile);

        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_signature);


        LinearLayout dialogLayout                       = (LinearLayout)findViewById(R.id.dialogLayout);
        dialogLayout.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        mSignatureFrame                                 = (FrameLayout)findViewById(R.id.signatureFrame);
        mCommandLayout                                  = (LinearLayout)findViewById(R.id.commandLayout);


        // On-screen size is the default size times the theme scale, with vertical margins of one
        // element padding above and below.
        FrameLayout.LayoutParams captureViewManualLayout = new FrameLayout.LayoutParams((int) (DEFAULT_VIEW_WIDTH * mThemePack.mScale), (int) (DEFAULT_VIEW_HEIGHT * mThemePack.mScale));
        captureViewManualLayout.setMargins(0, mThemePack.mElementPadding, 0, mThemePack.mElementPadding);
        mSignatureCaptureView.setLayoutParams(captureViewManualLayout);

        mSignatureFrame.addView(mSignatureCaptureView);



        // The title, clear and close views come from the dialog_signature layout; only their look
        // and handlers are set here.
        TextView txtTitle                               = (TextView)findViewById(R.id.txtSignatureTitle);
        txtTitle.setTextColor(mThemePack.mTextColourLight);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        txtTitle.setTypeface(mThemePack.mTypeFace, Typeface.ITALIC);
        txtTitle.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);
        txtTitle.setText("Signature:");
        txtTitle.setBackgroundColor(mThemePack.mThemeColour);
        txtTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView txtClear                               = (TextView)findViewById(R.id.txtClear);
        txtClear.setBackgroundColor(mThemePack.mThemeColour);
        txtClear.setTypeface(mThemePack.mTypeFace);
        txtClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        txtClear.setTextColor(mThemePack.mTextColourLight);
        txtClear.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        // Clearing only wipes the drawing. Files and records saved earlier stay until the next
        // successful close.
        txtClear.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                mThemePack.animateButtonView(v);

                mSignatureCaptureView.clear();
                }
            });

        TextView txtClose                               = (TextView)findViewById(R.id.txtClose);
        txtClose.setBackgroundColor(mThemePack.mThemeColour);
        txtClose.setTypeface(mThemePack.mTypeFace);
        txtClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        txtClose.setTextColor(mThemePack.mTextColourLight);
        txtClose.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        // Close performs the whole save when a parent exists, then always cancels the dialog,
        // whether the save succeeded or not.
        txtClose.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                if (mParentID >= 0)
                    {
                    // The bitmap is rendered at the unscaled default size, independent of how
                    // large the view appears on screen.
                    Bitmap signatureBitmap = mSignatureCaptureView.generateSignatureBitmap(DEFAULT_VIEW_WIDTH, DEFAULT_VIEW_HEIGHT);


                    // A fresh GUID and start time are saved before the filename is read, because
                    // the new media record stores both the GUID and that filename.
                    mMetaData.generateNewGUID();
                    mMetaData.setCaptureProfile(getContext(), mCaptureProfile);
                    mMetaData.setStartTime(new Date());
                    mMetaData.save();



                    String photoFilename                          = mMetaData.getPhotoFilename();

                    Db_Connector database                           = new Db_Connector(getContext());
                    SecurePreferences securePreferences             = new SecurePreferences(mContext);

                    // remove any previous signature files and db records for this element

                    List<Media_Record> mediaList                    = database.getMediaListForElement(mParentID);
                    // Every existing media record for this element is removed together with its
                    // file and two sibling files, so the element keeps at most the signature about
                    // to be written.
                    for (Media_Record record : mediaList)
                        {
                        String recordFilename                       = record.getFilename();

                        String recordFilenameXTT, recordFilenameThumb;

                        // Sibling names come from text replacement. For example, a/x_yrfcip.jpg
                        // gives a/x_yrfxtt.jpg and a/x_yrfcip_th.jpg. If neither marker occurs,
                        // the derived names equal the original, and the repeat deletes just find
                        // nothing.
                        if (recordFilename.contains("yrfdiv") == true)
                            {
                            recordFilenameXTT                       = recordFilename.replace("yrfdiv", "yrfxtt");
                            recordFilenameThumb                     = recordFilename.replace("yrfdiv", "yrfdiv_th");
                            }
                        else
                            {
                            recordFilenameXTT                       = recordFilename.replace("yrfcip", "yrfxtt");
                            recordFilenameThumb                     = recordFilename.replace("yrfcip", "yrfcip_th");
                            }

                        deleteFileWithName(recordFilename);
                        deleteFileWithName(recordFilenameXTT);
                        deleteFileWithName(recordFilenameThumb);

                        // The connection is opened and closed around each single removal instead
                        // of once for the loop.
                        database.open();
                        database.removeMediaItem(record.getID());
                        database.close();
                        }



                    // The record is inserted before the image file exists. If writing or hashing
                    // then fails, the catch block removes both the file and this record by
                    // filename.
                    ContentValues mediaContentValues = new ContentValues();
                    mediaContentValues.put("media_description", mMetaData.getStartTimeDisplayAsString());
                    mediaContentValues.put("media_title", "Signature");
                    mediaContentValues.put("claim_ref", securePreferences.getString("store_claim_ref", ""));
                    mediaContentValues.put("media_type", 0);
                    mediaContentValues.put("media_upload_id", mMetaData.getGUID());
                    mediaContentValues.put("media_element_id", mParentID);
                    mediaContentValues.put("upload_selected", 1);
                    mediaContentValues.put("media_filename", photoFilename);

                    database.open();
                    database.insertNewMedia(mediaContentValues);
                    database.close();



                    try
                        {
                        // JPEG quality 90. The stream must be closed before the file is hashed so
                        // the full image is on disk.
                        FileOutputStream out = new FileOutputStream(photoFilename);
                        signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();


                        // The checksum is the SHA-1 of the lowercase MD5 hex followed by a fixed
                        // suffix, giving 40 uppercase hex characters.
                        String fileName_md5             = fileToMD5(photoFilename).toLowerCase() + "phascolarctos";

                        String fileName_sha1            = sha1Hash(fileName_md5);

                        // MetaData is saved again so the stored copy carries the checksum before
                        // validation keys are generated from it.
                        mMetaData.setCheckSum(fileName_sha1);
                        mMetaData.save();

                        // store the keys
                        // ================================================

                        EvidentialValidation evidentialValidation   = new EvidentialValidation(mContext);
                        evidentialValidation.createValidationKeysAndStoreInKeychainForMetaDetails(mMetaData);


                        // The callback is reached only after the file, record, checksum and keys
                        // are all stored. Any exception skips it.
                        mCallback.signatureComplete(photoFilename);
                        }
                    catch (Exception ex)
                        {
                        // Rolls back the partial save so no record points at a missing or unhashed
                        // image.
                        deleteFileWithName(photoFilename);
                        database.removeMediaItem_ByFilename(photoFilename);
                        }

                    }

                // Runs for both the saving and the non-saving paths.
                mDialog.cancel();
                }
            });

        }

    // ===========================================

    public static String fileToMD5(String filePath)
        {
        // Kept outside the try so the finally block can close it even when reading fails.
        InputStream inputStream = null;

        try
            {
            inputStream                 = new FileInputStream(filePath);

            byte[] buffer               = new byte[1024];
            MessageDigest digest        = MessageDigest.getInstance("MD5");
            int numRead                 = 0;

            // Reads in 1 KB chunks until read returns -1. A read of zero bytes adds nothing to the
            // digest.
            while (numRead != -1)
                {
                numRead                 = inputStream.read(buffer);
                if (numRead > 0)
                    {
                    digest.update(buffer, 0, numRead);
                    }
                }

            byte [] md5Bytes            = digest.digest();

            return convertHashToString(md5Bytes);
            }
        catch (Exception e)
            {
            // Any failure, such as a missing file, yields null instead of an exception.
            return null;
            }
        finally
            {
            // Errors while closing are ignored so they cannot replace the result already returned.
            if (inputStream != null)
                {
                try
                    {
                    inputStream.close();
                    }
                catch (Exception e)
                    {
                    }
                }
            }
        }

    /**
     * Adds 0x100 to each unsigned byte so toString always gives three hex digits, then drops the
     * leading 1. Byte 0x0A becomes 0x10A, then "10a", then "0a". Uppercase output is 32 characters
     * for an MD5.
     */
    private static String convertHashToString(byte[] md5Bytes)
        {
        String returnVal            = "";

        for ( int i = 0; i < md5Bytes.length; i++ )
            {
            returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
            }

        return returnVal.toUpperCase();
        }


    // ==========================================================================

    public String sha1Hash(String toHash)
        {
        try
            {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The string is hashed as UTF-8 bytes, so non-ASCII characters hash the same on every
            // device.
            byte[] bytes = toHash.getBytes("UTF-8");

            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            StringBuilder sb = new StringBuilder();
            for( byte b : bytes )
                {
                // %02X writes each byte as exactly two uppercase hex digits, padding values below
                // 0x10 with a zero.
                sb.append( String.format("%02X", b) );
                }
            return sb.toString();
            }
        catch (NoSuchAlgorithmException e)
            {
            e.printStackTrace();
            }
        catch (UnsupportedEncodingException e)
            {
            e.printStackTrace();
            }

        // Reached only when SHA-1 or UTF-8 is unavailable on the platform.
        return null;
        }


    // ===========================================

    @Override
    public void onBackPressed()
        {
        // Back dismisses rather than cancels, so any cancel listener is skipped and nothing is
        // saved.
        dismiss();
        }


    // ===========================================

    private void deleteFileWithName(String filename)
        {
        File file               = new File(filename);

        // A missing file is skipped, and the result of delete is not checked.
        if (file.exists() == true)
            {
            file.delete();
            }
        }


    // ==========================================================================

    public interface Signature_Callback
	    {
        void signatureCleared();
	    /**
	     * Receives the full path of the saved JPEG once its record, checksum and validation keys
	     * are stored.
	     */
	    void signatureComplete(String filename);
	    }

    }
