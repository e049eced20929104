/*
 * Shows a list of photo and video records as themed cards in a RecyclerView, loading each
 * thumbnail on a background thread and caching it on disk next to the media file. The static
 * factory stores the theme, the preview flag and the removal callback in static fields that each
 * view holder reads while it builds its card, so createListAdaptor must run before any holder is
 * created. setNewData supplies the records, and onBindViewHolder tags the views with each record's
 * ID. The click handler passes that ID to the media viewer, the long-press handler uses it to
 * delete the file and the database row, and the thumbnail tasks check it before showing their
 * result.
 */
package com.lanlara.b2c.Media;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class MediaBrowser_ListAdapter extends RecyclerView.Adapter<MediaBrowser_ListAdapter.MediaViewHolder>
{
    /**
     * Absolute folder paths for the media library; the factory creates the deepest one,
     * PATH_VIDEO_THUMBS.
     */
    public final static      String            PATH_MEDIA               = "/sdcard/B2C/Media";
    public final static      String            PATH_VIDEOS              = PATH_MEDIA + "/Videos";
    public final static      String            PATH_VIDEO_THUMBS        = PATH_VIDEOS + "/Thumbs";

    /**
     * Static, so every adapter instance shares these; the listeners read them when they fire, so
     * they see whatever the latest factory call stored.
     */
    private static Activity            mActivity;
    /**
     * Null until setNewData is called; getItemCount reports zero in that case.
     */
    private List<Media_Record> mediaList;
    private static ThemePack            mThemePack;
    private static boolean              mPreviewMode;
    private static MediaListCallback    mCallBack;

    /**
     * Call this before the RecyclerView asks for holders, because the holder constructor reads
     * mThemePack and mPreviewMode.
     */
    public static MediaBrowser_ListAdapter createListAdaptor (Activity caller, ThemePack themePack, MediaListCallback callback, boolean previewMode)
    {
        // lets make sure we have all the folders needed for the app
        File videosFolder = new File(PATH_VIDEO_THUMBS);
        if (!videosFolder.isDirectory()) {
            // mkdirs also creates the missing Media and Videos parents; its result is ignored.
            videosFolder.mkdirs();
        }
        // set preview mode enabled to true if we are selecting photos only and not allowing user to delete any
        mPreviewMode = previewMode;
        // set current theme (colour, fonts etc)
        mThemePack = themePack;
        // set call back reference
        mCallBack = callback;
        // return the configured adaptor
        return new MediaBrowser_ListAdapter(caller);
    }

    /**
     * Private, so a caller can only build an adapter through createListAdaptor and its static
     * setup.
     */
    private MediaBrowser_ListAdapter (Activity caller)
    {
        mActivity = caller;
    }



    // holds references to the views the adapter needs to care about
    public class MediaViewHolder extends RecyclerView.ViewHolder
    {
        protected View vContainer;
        protected TextView vTitle;
        protected TextView vDescription;
        protected ImageView vThumbImage;
        protected FrameLayout vRemoveFrame;
        protected SVGButton vRemoveButton;

        public MediaViewHolder (View v)
        {
            super(v);
            vContainer = v.findViewById(R.id.detailsContainer);
            vTitle =  (TextView) v.findViewById(R.id.txtTitle);
            vDescription = (TextView) v.findViewById(R.id.txtDescription);
            vThumbImage = (ImageView) v.findViewById(R.id.cardImage);
            vRemoveFrame =  (FrameLayout) v.findViewById(R.id.frame_btnRemove);

            // The shifts halve or quarter the theme margin, so an mElementMargin of 16 gives 8 or
            // 4 pixels of padding.
            vTitle.setBackgroundColor(mThemePack.mThemeColour);
            vTitle.setPadding(0, 0, mThemePack.mElementMargin >> 1
                              , mThemePack.mElementMargin >> 1);
            vDescription.setBackgroundColor(mThemePack.mThemeColour);
            vDescription.setPadding(0, mThemePack.mElementMargin >> 2, mThemePack.mElementMargin >> 1
                    , 0);
            vContainer.setPadding(mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1
                             , mThemePack.mElementMargin >> 1);

            LinearLayout.LayoutParams params_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params_layout.setMargins(mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin);
            vContainer.setLayoutParams(params_layout);

            vTitle.setTypeface(mThemePack.mTypeFace);
            vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

            vDescription.setTypeface(mThemePack.mTypeFace);
            vDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);

            vContainer.setBackgroundColor(mThemePack.mThemeColourDark);

            // In preview mode no remove button is built and vRemoveButton stays null;
            // onBindViewHolder checks the same flag before tagging it.
            if (!mPreviewMode)
            {
                // The button size scales with the theme, so an mScale of 1.5 gives 132 pixels; the
                // int cast truncates any fraction.
                vRemoveButton = new SVGButton(vContainer.getContext(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO, (int)(88 * mThemePack.mScale),
                                              mThemePack.mSVGButtonBack, 0);
                vRemoveButton.addLabel("REMOVE\n(Hold)", mThemePack, 0.5f);
                vRemoveFrame.addView(vRemoveButton);

                vRemoveFrame.setPadding(0
                        , mThemePack.mElementMargin >> 1
                        , mThemePack.mElementMargin >> 1
                        , 0);
                // Removal is bound to a long press, as the "(Hold)" label says; the press
                // animation starts before the delete runs.
                vRemoveButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        view.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                        view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                        view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                        view.animate()
                                .scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                                .scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                                .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                                .setDuration(mThemePack.mAnim_Buttons.mDuration)
                                .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                                .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
                                .start();
                        // here we delete the file associated with the list item and remove it from the library
                        Db_Connector connector = new Db_Connector(v.getContext());
                        connector.open();
                        // The tag is null until the row has been bound; returning false leaves the
                        // long press unconsumed.
                        if (view.getTag() == null)
                            return false;
                        // The tag holds the record ID stored by onBindViewHolder.
                        int mediaID = (int)view.getTag();

                        Cursor c = connector.getMediaItem(mediaID);

                        // If no row has this ID, nothing is deleted, but the callback below still
                        // fires.
                        if (c.moveToFirst())
                        {
                            // The file is deleted before its database row is removed, using the
                            // filename stored in the row.
                            Helper_File_IO.deleteFile(c.getString(c.getColumnIndex("media_filename")));
                            connector.removeMediaItem(mediaID);
                        }
                        c.close();
                        // After closing, the owner is told the list changed so it can reload the
                        // data and pass it to setNewData.
                        connector.close();

                        // call back the creator of this, to let them know we changed the list
                        mCallBack.mediaItemRemoved();
                        return true;
                    }
                });
            }

            // The thumbnail's tag is the record ID, which the viewer receives to open the right
            // item.
            vThumbImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // open the media viewer for this item
                    Activity_MediaViewer.launch(mActivity, view, (int)view.getTag());
                }
            });
        }
    }

    // Create a new custom data set as needed
    public void setNewData(List<Media_Record> data)
    {
        // The list is kept as given, and the adapter reads it on each bind.
        mediaList = data;
        // A full refresh, so every visible row is rebound.
        notifyDataSetChanged();
    }

    // Return the size of the data set (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        if (mediaList == null) return 0;
        else return mediaList.size();
    }

    // Extract and display data element(s) for a given position within the data set
    // here we populate the view items from the data array
    @Override
    public void onBindViewHolder(final MediaViewHolder holder, int position)
    {
        // Guards against a position past the end of the current list.
        if (position < mediaList.size())
        {
            holder.vTitle.setText(mediaList.get(position).getTitle());

            holder.vDescription.setText(mediaList.get(position).getDescription());

            // vRemoveButton exists only outside preview mode.
            if (!mPreviewMode)
                holder.vRemoveButton.setTag(mediaList.get(position).getID());

            // The tags must be set before the thumbnail tasks are built, because each task
            // captures the current tag to detect recycling later.
            holder.vThumbImage.setTag(mediaList.get(position).getID());
            holder.vContainer.setTag(mediaList.get(position).getID());

            // Type 1 loads a video thumbnail and type 0 a photo thumbnail; any other value starts
            // no task, so the image keeps whatever it showed before.
            switch(mediaList.get(position).getMediaType())
            {
                case 1:
                {
                    // From Honeycomb on, plain execute runs tasks one at a time, so the thread
                    // pool lets several thumbnails load in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new getVideoThumb(holder.vThumbImage, mediaList.get(position).getFilename()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    else
                        new getVideoThumb(holder.vThumbImage, mediaList.get(position).getFilename()).execute(0);
                    break;
                }

                case 0:
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new getPhotoThumb(holder.vThumbImage, mediaList.get(position).getFilename()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    else
                        new getPhotoThumb(holder.vThumbImage, mediaList.get(position).getFilename()).execute(0);
                    break;
                }
            }
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the card itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_media, parent, false);
        return new MediaViewHolder(v);
    }

    // interface to communicate activity creator and adapter
    public interface MediaListCallback
    {
        /**
         * Called after a long press removes an item.
         */
        void mediaItemRemoved();
    }

    /**
     * Loads a video's thumbnail, creating a JPEG cache file on first use and decoding that file on
     * later binds.
     */
    private class getVideoThumb extends AsyncTask<Object, Object, Bitmap>
    {
        private ImageView mView;
        private Object mItemID;     // the item the view showed when asked: a recycled view shows another by the end
        private String mVideoFileName;

        public getVideoThumb (ImageView view, String videoFileName)
        {
            mView = view;
            mItemID = view.getTag();
            mVideoFileName = videoFileName;
        }

        @Override
        protected Bitmap doInBackground(Object... params)
        {
            try
            {
                // The cache path is the video path with its extension marker extended, so
                // "clip.yrfdiv" becomes "clip.yrfdiv_th".
                String thumbFileName = mVideoFileName.replace(".yrfdiv", ".yrfdiv_th");
                File f = new File(thumbFileName);

                // length() is zero both for a missing file and for an empty one, so either case
                // leads to generation.
                if (f.length() == 0)
                {
                    // The empty file is created first; if generating fails below, it stays empty
                    // and the next bind tries again.
                    f.createNewFile();

                    // This can return null, which makes compress throw; the catch then returns
                    // null.
                    Bitmap bm = ThumbnailUtils.createVideoThumbnail(mVideoFileName, MediaStore.Video.Thumbnails.MINI_KIND);

                    // write the bytes in file
                    FileOutputStream fos = new FileOutputStream(f);
                    // JPEG at quality 50, written to the cache file while the same bitmap is
                    // returned for display.
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    fos.flush();
                    fos.close();
                    // return the thumbnail bitmap
                    return bm;
                }
                else
                {
                    // A cached thumbnail exists, so it is decoded instead of reading the video
                    // again.
                    return BitmapFactory.decodeFile(thumbFileName);
                }
            }
            catch (Exception e)
            {
                // On any failure the result is null, and onPostExecute then clears the image if
                // the view still shows this item.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // Runs on the UI thread; if the view was recycled for another record while loading,
            // the stale bitmap is dropped.
            if (!mItemID.equals(mView.getTag()))
                return;
            mView.setImageBitmap(result);
            // The new thumbnail fades in from transparent over 500 ms.
            mView.setAlpha(0.0f);
            mView.animate().alpha(1.0f).alphaBy(1.0f).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();
        }
    }


    /**
     * Same flow as getVideoThumb, but for photos, with a scaled and cropped copy of the image as
     * the cached thumbnail.
     */
    private class getPhotoThumb extends AsyncTask<Object, Object, Bitmap>
    {
        private ImageView mView;
        private Object mItemID;
        private String mPhotoFileName;

        public getPhotoThumb (ImageView view, String photoFileName)
        {
            mView = view;
            mItemID = view.getTag();
            mPhotoFileName = photoFileName;
        }

        @Override
        protected Bitmap doInBackground(Object... params)
        {
            try
            {
                // For example, "pic.yrfcip" maps to "pic.yrfcip_th".
                String thumbFileName = mPhotoFileName.replace(".yrfcip", ".yrfcip_th");

                File f = new File(thumbFileName);
                if (f.length() == 0)
                {
                    f.createNewFile();
                    // extractThumbnail scales the decoded photo and center-crops it to exactly 512
                    // by 384 pixels.
                    Bitmap bm = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mPhotoFileName), 512, 384);

                    // write the bytes in file
                    FileOutputStream fos = new FileOutputStream(f);
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    fos.flush();
                    fos.close();

                    return bm;
                }
                else
                {
                    return BitmapFactory.decodeFile(thumbFileName);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // Drops the result if the recycled view now shows another record.
            if (!mItemID.equals(mView.getTag()))
                return;
            mView.setImageBitmap(result);
            mView.setAlpha(0.0f);
            mView.animate().alpha(1.0f).alphaBy(1.0f).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();
        }
    }
}
