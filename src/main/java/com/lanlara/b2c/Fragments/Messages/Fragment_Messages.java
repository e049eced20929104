/*
 * Shows a chat-style message thread for one claim reference, with a vertical list of messages
 * above a text field and a send button. A background task reads the stored messages for that claim
 * from the local database and hands them to the list adapter. Sending stores the typed text as a
 * type 1 message, stores one canned reply as a type 0 message, clears the field and reruns the
 * load task so the list shows both. The claim reference, callback and theme live in static fields
 * set by createFragment, so that call must come before onCreateView and the load task read them.
 */
package com.lanlara.b2c.Fragments.Messages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Message_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Fragment_Messages extends Fragment implements View.OnDragListener {

    private RecyclerView mMessagesRecyclerView;
    private Messages_ListAdapter mMessagesListAdaptor;

    private EditText mEditTextMessage;
    private static final String TEST_DEFAULT_MESSAGE = "Welcome to messages. Please type a question below: ";
    private static final String[] TEST_CONTACT_FIRSTNAMES = {
            "Sarah",
            "Marie",
            "Diane",
            "Lori",
            "Robin",
            "Joyce",
            "Margaret",
            "Arthur",
            "Sandra",
            "Melissa",
            "Douglas",
            "Jeremy",
            "Chris",
            "Kathryn",
            "Virginia",
            "Andrea",
            "Henry",
            "Amy",
            "Kenneth",
            "Bonnie",
            "Carlos",
            "Ronald",
            "Henry",
            "Philip",
            "Katherine",
            "Roy",
            "Christina",
            "Christopher",
            "Carl",
            "Martha",
            "Debra",
            "Christina",
            "Carl",
            "Joshua",
            "Adam",
            "Antonio",
            "Billy",
            "Virginia",
            "Helen",
            "Scott",
            "Stephen",
            "Ernest",
            "Joyce",
            "Joseph",
            "Carolyn",
            "Victor",
            "Samuel",
            "George",
            "Katherine",
            "Samuel",
            "Carlos",
            "Nancy",
            "Paula",
            "Ann",
            "Henry",
            "Carl",
            "Jane",
            "Kelly",
            "Jean",
            "Alice",
            "Daniel",
            "Clarence",
            "Bobby",
            "Fred",
            "Maria",
            "Stephen",
            "Fred",
            "Anthony",
            "Jane",
            "Jose",
            "Ernest",
            "Martha",
            "Elizabeth",
            "Beverly",
            "Gregory",
            "Benjamin",
            "Ryan",
            "Henry",
            "Theresa",
            "Earl",
            "Jose",
            "Laura",
            "Daniel",
            "John",
            "Russell",
            "Charles",
            "Ernest",
            "Kathryn",
            "Thomas",
            "Linda",
            "Ernest",
            "Juan",
            "Dennis",
            "Judy",
            "Jerry",
            "Teresa",
            "Debra",
            "Henry",
            "Steve",
            "Daniel"

    };


    /**
     * Canned replies for generateRandomResponse, which picks one by index; with these ten entries
     * the index runs from 0 to 9.
     */
    private static final String[] RANDOM_RESPONSES = {
            "Yes, I understand.",
            "No, I don't understand.",
            "I agree.",
            "Why?",
            "I think that's a great idea!.",
            "It really depends..",
            "Last time I checked.",
            "Can you ask again. I didn't hear.",
            "You should clean that up.",
            "I underdtand."
    };

    /**
     * Static, so these are shared by every instance of this fragment and replaced by each
     * createFragment call; the view and the load task read whichever values were set last.
     */
    private static ThemePack mThemePack;
    private static String mClaimRef;
    private static Fragment_CallBack mCallback;
    private FrameLayout mButtonSendMessage_Frame;

    private GestureDetector mGestureDetector;

    /**
     * Stores the arguments in the static fields before constructing the fragment; the instance
     * carries no arguments bundle, so these fields are its only source of theme and claim data.
     */
    public static Fragment_Messages createFragment( Fragment_CallBack callback, ThemePack theme, String claimRef){
        mClaimRef = claimRef;
        mCallback = callback;
        mThemePack = theme;
        return new Fragment_Messages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_messages, container, false);

        mMessagesRecyclerView = (RecyclerView) v.findViewById(R.id.cardList);
        mMessagesRecyclerView.setHasFixedSize(true);
        mMessagesRecyclerView.setBackgroundColor(mThemePack.mThemeColourLight);

        // Set lay manager based on landscape / portrait
        LinearLayoutManager layoutManager;

        // Both branches build the same vertical manager; landscape differs only by a left padding
        // of the theme's element margin on the root view.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape
            layoutManager = new LinearLayoutManager(v.getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            v.setPadding(mThemePack.mElementMargin,0,0,0);
        } else {
            // Port
            layoutManager = new LinearLayoutManager(v.getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }

        mMessagesRecyclerView.setLayoutManager(layoutManager);
        mMessagesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mGestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener());

        // The adapter is created after the theme is known because its view holders read the
        // adapter's static theme copy when they are built.
        mMessagesListAdaptor = Messages_ListAdapter.createListAdaptor(getActivity(), mThemePack);
        mMessagesRecyclerView.setAdapter(mMessagesListAdaptor);
        mMessagesRecyclerView.setOnDragListener(this);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);


        // From Honeycomb on, execute() queues tasks one at a time on a shared serial executor, so
        // the thread-pool executor lets this load run alongside other tasks; older versions fall
        // back to plain execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetMessagesTask().execute();
        }

        mEditTextMessage = (EditText) v.findViewById(R.id.etxtMessage);
        mEditTextMessage.setBackgroundColor(mThemePack.mThemeColour);
        mEditTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX,mThemePack.mFontSizeLarge);
        mEditTextMessage.setTypeface(mThemePack.mTypeFace);

        mButtonSendMessage_Frame = (FrameLayout) v.findViewById(R.id.btnSendMessage_Frame);
        // The button size is 128 times the theme scale, cast to int, e.g. a scale of 1.5 gives
        // 192.
        SVGButton sendButton = new SVGButton(v.getContext(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO,(int) (128 * mThemePack.mScale),
                mThemePack.mSVGButtonBack, 0);

        sendButton.addLabel("Send", mThemePack, 0.8f);

        mButtonSendMessage_Frame.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin,mThemePack.mElementMargin, mThemePack.mElementMargin);
        mButtonSendMessage_Frame.addView(sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Get message text
                String messageText = mEditTextMessage.getText().toString();

                // The button jumps to the theme's start alpha and scale and then animates toward
                // the end values with the theme's duration, delay and interpolator, so every tap
                // replays the press effect, even when the field is empty.
                v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

                v.animate()
                        .scaleX(mThemePack.mAnim_Buttons.mScaleTo)
                        .scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                        .scaleY(mThemePack.mAnim_Buttons.mScaleTo)
                        .scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                        .alpha(mThemePack.mAnim_Buttons.mAlphaTo)
                        .alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                        .setDuration(mThemePack.mAnim_Buttons.mDuration)
                        .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                        .setInterpolator( mThemePack.mAnim_Buttons.mInterpolator)
                        .start();

                // An empty field stores nothing and skips the reload, so only the press animation
                // runs.
                if(messageText != null && messageText.length() > 0) {

                    // Each tap opens its own connection and closes it straight after the single
                    // insert, on the UI thread.
                    Db_Connector db = new Db_Connector(getActivity());

                    ContentValues initialValues = new ContentValues();
                    // Type 1 marks the user's own message; the adapter draws type 1 on the right
                    // in a green bubble and type 0 on the left in a yellow one.
                    initialValues.put("message_type", 1);
                    initialValues.put("message_content", messageText);
                    initialValues.put("claim_ref", mClaimRef);
                    db.open();
                    db.insertNewMessage(initialValues);
                    db.close();

                    // Generate Random Response
                    generateRandomResponse();
                    // The field is cleared and the reload started only after both inserts, so the
                    // new task's query reads the user's message and its reply together.
                    mEditTextMessage.setText("");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new GetMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new GetMessagesTask().execute();
                    }
                }

            }

        });
        return v;
    }

    /**
     * Inserts one canned reply as a type 0 message for the current claim; it runs synchronously
     * right after the user's message is stored, so the reply row is inserted after it.
     */
    private void generateRandomResponse()
    {
        Random rnd = new Random();

        Db_Connector db = new Db_Connector(getActivity());
        ContentValues initialValues = new ContentValues();
        initialValues.put("message_type", 0);
        initialValues.put("claim_ref", mClaimRef);
        // nextInt(length) returns a value from 0 to length-1, so the index always lands inside the
        // array.
        initialValues.put("message_content", Fragment_Messages.RANDOM_RESPONSES[rnd.nextInt(RANDOM_RESPONSES.length)]);
        db.open();
        db.insertNewMessage(initialValues);
        db.close();

    }

    /**
     * Shows a toast for each drag event delivered to the list and returns false, which tells the
     * framework this view does not accept that drag and wants no further events from it.
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {

        Toast.makeText(view.getContext(),"Swipe!",Toast.LENGTH_LONG).show();

        return false;
    }

    /**
     * Loads the claim's messages off the UI thread and publishes them to the adapter; a new
     * instance is made for every load because an AsyncTask can execute only once.
     */
    private class GetMessagesTask extends AsyncTask<Object,Object,List<Message_Record>> {

        Db_Connector dbConnector;

        public GetMessagesTask(){
            super();
            // The connection is created here on the UI thread, opened in doInBackground and closed
            // only in onPostExecute after the list has been handed to the adapter.
            dbConnector = new Db_Connector(getActivity());
        }

        @Override
        protected List<Message_Record> doInBackground(Object... params) {

            dbConnector.open();

            // Placeholder for the greeting when no customer row matches the claim reference.
            String userFirstname = "(Username)";

            // Get Claim Description to display
            Cursor householderDetails = dbConnector.getCustomer(mClaimRef);

            // Only the first matching row is read; its first name replaces the placeholder.
            if (householderDetails.moveToFirst()) {
                String customerTitle = householderDetails.getString(householderDetails.getColumnIndex("customer_title"));
                userFirstname = householderDetails.getString(householderDetails.getColumnIndex("customer_firstname"));
                String customerSurname = householderDetails.getString(householderDetails.getColumnIndex("customer_surname"));
            }

            householderDetails.close();

            Cursor messageCursor = dbConnector.getAllMessages( mClaimRef);

            List<Message_Record> messageList = new ArrayList<Message_Record>();

            // A claim with no messages gets one seeded type 0 greeting, "Hello ", the first name,
            // ". " and the default prompt, e.g. "Hello (Username). Welcome to..." when no customer
            // matched; the cursor is then closed and requeried so the loop below reads the new
            // row.
            if(!messageCursor.moveToFirst()){

                // no messages in this conversation so seed one.
                ContentValues initialValues = new ContentValues();
                initialValues.clear();
                initialValues.put("message_type", 0);
                initialValues.put("message_content", "Hello " + userFirstname + ". "+ Fragment_Messages.TEST_DEFAULT_MESSAGE );
                initialValues.put("claim_ref", mClaimRef);
                dbConnector.insertNewMessage(initialValues);

                messageCursor.close();
                messageCursor = dbConnector.getAllMessages( mClaimRef);
            }

            // Copies each row into a Message_Record in cursor order, reading columns by name; the
            // adapter shows them in this same list order.
            if (messageCursor.moveToFirst()) {
                do {

                    Message_Record newRecord = new Message_Record();
                    newRecord.setID(messageCursor.getInt(messageCursor.getColumnIndex("_id")));
                    newRecord.setMessageContent(messageCursor.getString(messageCursor.getColumnIndex("message_content")));
                    newRecord.setMessageType(messageCursor.getInt(messageCursor.getColumnIndex("message_type")));
                    newRecord.setClaimReference(messageCursor.getString(messageCursor.getColumnIndex("claim_ref")));
                    messageList.add(newRecord);
                } while (messageCursor.moveToNext());
            }

            messageCursor.close();

            return messageList;
        }

        @Override
        protected void onPostExecute(List<Message_Record> messageList) {

            // The list is hidden, given the new data, scrolled to its last message and then faded
            // back in over 720 ms with a decelerating curve, so each reload appears as a fade-in.
            mMessagesRecyclerView.setAlpha(0);
            mMessagesListAdaptor.setNewData(messageList);
            mMessagesRecyclerView.scrollToPosition(mMessagesListAdaptor.getItemCount()-1);
            // Closes the connection that doInBackground opened, after both cursors were closed
            // there.
            dbConnector.close();
            mMessagesRecyclerView.animate().setDuration(720).setInterpolator(new DecelerateInterpolator()).alpha(1).alphaBy(1).start();

        }
    }
}
