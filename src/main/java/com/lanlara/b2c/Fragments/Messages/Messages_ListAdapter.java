/*
 * Binds a list of message records to card views in a RecyclerView, placing each message as a left-
 * or right-aligned coloured bubble chosen by its type. The theme and activity sit in static fields
 * set by the factory, and each view holder reads the theme when it is built, so createListAdaptor
 * must run before any holder is created. Data arrives only through setNewData, which replaces the
 * whole list and redraws every row.
 */
package com.lanlara.b2c.Fragments.Messages;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlara.b2c.Database.Records.Message_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.List;

public class Messages_ListAdapter extends RecyclerView.Adapter<Messages_ListAdapter.MessageViewHolder> {

    private static Activity mActivity;
    private static ThemePack mThemePack;
    private List<Message_Record> messageList;

    /**
     * Sets the shared theme before construction; both static fields apply to every adapter
     * instance at once.
     */
    public static Messages_ListAdapter createListAdaptor(Activity ctx, ThemePack theme){
        mThemePack = theme;
        return new Messages_ListAdapter(ctx);
    }

    private Messages_ListAdapter(Activity ctx) {
        mActivity = ctx;
    }

    // Set the data to display
    public void setNewData(List<Message_Record> messages) {
        // The list is kept by reference, not copied, and notifyDataSetChanged rebinds every
        // visible row instead of animating single changes.
        messageList = messages;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before the first setNewData the list is null, so the adapter reports zero rows and no
        // binding happens.
        if(messageList == null){
            return 0;
        }
        return messageList.size();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder messageViewHolder, int i ) {

        if(i < messageList.size()){
            messageViewHolder.vMessage.setText(messageList.get(i).getMessageContent());

            // Types other than 0 and 1 leave the gravity and bubble that a recycled holder kept
            // from its previous row.
            switch(messageList.get(i).getMessageType()){
                case 0:
                    messageViewHolder.vDetailsContainer.setGravity(Gravity.LEFT);
                    messageViewHolder.vMessage.setBackgroundResource(R.drawable.yellow_message_bubble);
                    break;
                case 1:
                    messageViewHolder.vDetailsContainer.setGravity(Gravity.RIGHT);
                    messageViewHolder.vMessage.setBackgroundResource(R.drawable.green_message_bubble);
                    break;

            }
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                       .inflate(R.layout.card_message, viewGroup, false);
        return new MessageViewHolder(itemView);
    }

    //Static class that is used to hold all the view pointers so we dont need to do expensive findbyid lookups at runtime
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout vDetailsContainer;
        protected TextView vMessage;

        public MessageViewHolder(View v) {
            super(v);

            vDetailsContainer = (LinearLayout) v.findViewById(R.id.detailsContainer);
            vMessage =  (TextView) v.findViewById(R.id.txtMessageContent);
            // Caps the bubble width at the theme's maximum so long messages wrap, and applies the
            // theme font and large text size once per holder rather than on each bind.
            vMessage.setMaxWidth(mThemePack.mMaxViewWidth);
            vMessage.setTypeface(mThemePack.mTypeFace);
            vMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);

            vMessage.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                }
            });
        }
    }
}
