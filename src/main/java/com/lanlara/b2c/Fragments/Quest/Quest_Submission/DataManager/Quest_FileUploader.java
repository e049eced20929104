/*
 * Starts a chunked upload of one media file as soon as it is constructed. The server address comes
 * from SecurePreferences. Upload parameters, the resume chunk and the video code come from a
 * companion metadata file, and without that file nothing is uploaded. VRAFUploader performs the
 * transfer and reports through a listener. The listener forwards events to the
 * File_Uploader_Callback and writes chunk progress back into the metadata, so a later uploader
 * built for the same file resumes from the last completed chunk. onCancel and onBackPressed stop a
 * running upload.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;
import android.os.Handler;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.upload.VRAFUploader;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class Quest_FileUploader {

    public interface File_Uploader_Callback {
        void failed();

        void complete() throws UnsupportedEncodingException;

        void progressUpdate(float progress);
    }

    protected static final String TAG = "POST VIDEO";
    //Local members
    private String mClaimRef;
    private String mMediaFilename = "";
    private String mMetadataFilename;
    private String mThumbnailFilename;
    private String mMediaGUID;
    private File_Uploader_Callback mCallback;
    private Context mContext;
    private boolean mRemoveFileAfterUpload;

    //local objects
    private Handler threadHandler = null;
    boolean hasFailed = false;
    private MetaData metaData;
    private String username = "";
    private String password = "";
    private String server = "";
    SecurePreferences prefs = null;

    boolean interrupted = false;
    boolean loginfail = false;
    final Pattern sPattern = Pattern.compile("[a-z0-9]{8}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{12}");
    private String protocol = "";
    private VRAFUploader uploader;

    /**
     * The array must be non-null with exactly five entries: claim reference, media path, GUID,
     * username and password. Otherwise every field keeps its default, no upload starts and the
     * callback is never called.
     */
    public Quest_FileUploader(String[] aMediaItem, File_Uploader_Callback aCallback, Context aContext, boolean aDeleteOnCompletion) throws UnsupportedEncodingException {

        if ((aMediaItem != null) && (aMediaItem.length == 5)) {
            mClaimRef = aMediaItem[0];
            mContext = aContext;
            mCallback = aCallback;
            mRemoveFileAfterUpload = aDeleteOnCompletion;
            hasFailed = false;
            threadHandler = new Handler();
            prefs = new SecurePreferences(aContext);
            mMediaFilename = aMediaItem[1];
            mMediaGUID = aMediaItem[2];

            // Video and photo are told apart by the "yrfdiv" substring. For "a.yrfdiv" the
            // metadata name becomes "a.yrfxtt" and the thumbnail name "a.yrfdiv_th". Any other
            // name goes through the "yrfcip" replacements.
            if (mMediaFilename.contains("yrfdiv")) {
                mMetadataFilename = mMediaFilename.replace("yrfdiv", "yrfxtt");      //Metadata file
                mThumbnailFilename = mMediaFilename.replace("yrfdiv", "yrfdiv_th");  //Thumbnail file
            } else {
                mMetadataFilename = mMediaFilename.replace("yrfcip", "yrfxtt");      //Metadata file
                mThumbnailFilename = mMediaFilename.replace("yrfcip", "yrfcip_th");  //Thumbnail file
            }

            username = aMediaItem[3];  //Username
            password = aMediaItem[4];  //Password
            server = prefs.getString("inet_server_addr", "");
            protocol = prefs.getString("protocol", "http://");

            // Returning here leaves uploader null, so no listener event or callback ever follows
            // and the cancel methods do nothing.
            String metaDataFileName = MediaItem.changeFilenameExtension(mMediaFilename, "yrfxtt");
            File metadata = new File(metaDataFileName);
            if (!metadata.exists()) {
                //Nothing is uploaded without a metadata file
                return;
            }

            metaData = new MetaData(mContext, metaDataFileName);
            // The same "yrfdiv" test picks the video or photo parameter set, and the GUID is
            // appended as the "mc" parameter.
            String videoParams = mMediaFilename.contains("yrfdiv") ? metaData.getParametersForVideo() : metaData.getParametersForPhoto();
            videoParams += "&mc=" + mMediaGUID;

            uploader = new VRAFUploader(server, mContext);
            uploader.setListener(new VRAFUploader.VRAFUploaderListener() {
                // Companion files are deleted only when requested at construction, and before
                // complete() runs, so the callback sees them already gone. Delete results are not
                // checked.
                public void onUploadSuccess() throws UnsupportedEncodingException {
                    Logging.Log("Upload success for guid = " + mMediaGUID, mContext);
                    if (mRemoveFileAfterUpload) {
                        Logging.Log("Deleting file on success = " + mMediaGUID, mContext);
                        deleteFileWithName(mMediaFilename);
                        deleteFileWithName(mMetadataFilename);
                        deleteFileWithName(mThumbnailFilename);
                    }
                    mCallback.complete();
                }

                // The failed callback fires first. Then the resume point is reset to -1 and saved,
                // so the next attempt starts from the first chunk instead of resuming.
                public void onUploadFail(String message) {
                    mCallback.failed();
                    hasFailed = true;
                    metaData.setLastCompleteChunk(-1);

                    metaData.save();
                    uploader.stop();
                    Logging.Log("Upload failed with message = " + message, mContext);
                }

                public void onUploadCancelled() {
                    mCallback.failed();
                    uploader.stop();
                    Logging.Log("Upload cancelled", mContext);
                }

                // Each progress event saves the finished chunk index and the server's video code.
                // This is what lets a new uploader pass them back into uploadFile and resume.
                public void onUploadProgress(float percentage, String mediacode, int chunkdone, String videocode) {
                    mCallback.progressUpdate(percentage);
                    metaData.setLastCompleteChunk(chunkdone);
                    metaData.setVideoCode(videocode);

                    try {
                        metaData.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                public void onUploadResetUpload() {
                    resetUpload();
                }
            });

            // The stored video code, chunk size and last complete chunk are handed back to the
            // uploader, so an interrupted transfer continues where it stopped.
            uploader.uploadFile(username, password,
                    mMediaFilename, videoParams, metaData.getVideoCode(), metaData.getChunkSize(),
                    metaData.getLastCompleteChunk());

        }
    }


    /**
     * Same effect as onCancel. The null check covers construction that stopped before the uploader
     * was created.
     */
    public void onBackPressed() {
        interrupted = true;
        hasFailed = true;
        if (uploader != null) {
            uploader.stop();
        }
    }

    /**
     * Clears the resume point like onUploadFail does, but any exception from save is swallowed
     * here.
     */
    private void resetUpload() {
        // resetting the lastCompleteChunk of metadata
        metaData.setLastCompleteChunk(-1);
        try {
            metaData.save();
        } catch (Exception e) {

        }
    }


    public void onCancel() {
        interrupted = true;
        hasFailed = true;
        if (uploader != null) {
            uploader.stop();
        }
    }

    //The result of the delete is ignored
    private void deleteFileWithName(String aFilename) {
        File delme = new File(aFilename);
        delme.delete();
    }

}
