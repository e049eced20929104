/*
 * Shows status records as a list of tappable cards, and remembers which ones are selected.
 * setNewData replaces the list and resets the per-row selection flags so that only the middle row
 * is selected. onBindViewHolder then colours each card from its flag, and a tap on a card flips
 * that flag and recolours the card in place. The theme and activity are static, so
 * createListAdaptor must run before any holder is built, and every adapter uses the theme from the
 * latest call.
 */
package com.lanlara.b2c.Fragments.Status;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlara.b2c.Database.Records.Questionnaire.Status_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.List;

public class Status_ListAdapter extends RecyclerView.Adapter<Status_ListAdapter.MessageViewHolder>{



    /**
     * Kept the same length as statusList and indexed by adapter position; true means the card is
     * drawn in mThemeColour rather than mThemeColourLight.
     */
    public boolean[]        mStatusListSelectedHolder ;
    private static ThemePack mThemePack;
    private static Activity mActivity;
    private  List<Status_Record> statusList ;


    /**
     * The theme is stored first because the MessageViewHolder constructor reads mThemePack as soon
     * as views are created.
     */
    public static Status_ListAdapter createListAdaptor(Activity iActivity, ThemePack iThemePack){
        mThemePack  = iThemePack;
        return new Status_ListAdapter(iActivity);
    }

    private Status_ListAdapter(Activity iActivity){
        mActivity   = iActivity;
    }

    public void  setNewData(List<Status_Record> iStatusList){
        statusList = iStatusList;
        // The array is rebuilt on every new list, so earlier selections are discarded rather than
        // carried over by index.
        mStatusListSelectedHolder = new boolean[statusList.size()];
        for (int vCurrElem = 0; vCurrElem < mStatusListSelectedHolder.length ; vCurrElem++){
            mStatusListSelectedHolder[vCurrElem] = false;
        }
        // Highlight the middle entry
        if (mStatusListSelectedHolder.length > 0) {
            // The shift halves the length: 5 rows select index 2 (the true middle), and 4 rows
            // also select index 2, the upper of the two middles.
            mStatusListSelectedHolder[mStatusListSelectedHolder.length>>1] = true;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before setNewData the list is null, so the count is 0 and onBindViewHolder is never
        // reached.
        return (null == statusList ? 0 : statusList.size());
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        if (position < statusList.size())
        {
            holder.vMessage.setText(statusList.get(position).getStatusDescription());
            // The position is stored on the container so the click listener can find which
            // selection flag belongs to this card.
            holder.vDetailsContainer.setTag(position);

            // Both branches are needed because a recycled holder still carries the colour of
            // whatever row it showed before.
            if (mStatusListSelectedHolder[position]){
                holder.vDetailsContainer.setBackgroundColor(mThemePack.mThemeColour);
            }else{
                holder.vDetailsContainer.setBackgroundColor(mThemePack.mThemeColourLight);
            }
        }

    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_status, viewGroup, false);
        return new MessageViewHolder(itemView);
    }


    public class MessageViewHolder extends RecyclerView.ViewHolder  {
        protected TextView      vMessage;
        protected LinearLayout  vDetailsContainer;

        public MessageViewHolder(View v) {
            super(v);
            vDetailsContainer = (LinearLayout) v.findViewById(R.id.detailsContainer);
            // Starts unselected; onBindViewHolder sets the real colour for each row.
            vDetailsContainer.setBackgroundColor(mThemePack.mThemeColourLight);
            vDetailsContainer.setPadding(mThemePack.mElementMargin,mThemePack.mElementMargin,mThemePack.mElementMargin,mThemePack.mElementMargin);

            // Text View for the Status Descriptions:
            vMessage =  (TextView) v.findViewById(R.id.txtMessageContent);
            vMessage.setMaxWidth(mThemePack.mMaxViewWidth);
            vMessage.setTypeface(mThemePack.mTypeFace);
            vMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX , mThemePack.mFontSizeLarge);
            vMessage.setTextColor(mThemePack.mTextColourLight);

            vDetailsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                    view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                    view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

                    // Each view.animate() call returns the view's single ViewPropertyAnimator, so
                    // these lines all configure one animation, which start() then runs.
                    view.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount);
                    view.animate().scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount);
                    view.animate().alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount);
                    view.animate().setDuration(mThemePack.mAnim_Buttons.mDuration);
                    view.animate().setStartDelay(mThemePack.mAnim_Buttons.mStartOffset);
                    view.animate().setInterpolator(mThemePack.mAnim_Buttons.mInterpolator);
                    view.animate().start();

                    // The listener is attached to vDetailsContainer, so view is that container,
                    // and its tag is the position set during bind.
                    int vCurrNumber = (int) view.getTag() ;
                    mStatusListSelectedHolder[vCurrNumber] = !mStatusListSelectedHolder[vCurrNumber];

                    // The colour is updated directly instead of calling notifyDataSetChanged, so
                    // only this card is redrawn.
                    if (mStatusListSelectedHolder[vCurrNumber]){
                        vDetailsContainer.setBackgroundColor(mThemePack.mThemeColour);
                    }else{
                        vDetailsContainer.setBackgroundColor(mThemePack.mThemeColourLight);
                    }

                }

            });
        }
    }

}
