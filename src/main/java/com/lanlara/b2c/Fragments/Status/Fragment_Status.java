package com.lanlara.b2c.Fragments.Status;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Questionnaire.Status_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the claim status steps. On first use it seeds default steps into an empty status table.
 */
public class Fragment_Status extends Fragment implements View.OnDragListener {
    /* -----------------------------------------------------------------
           Private Variables
       ----------------------------------------------------------------- */
    private RecyclerView                mStatusRecyclerView;
    private Status_ListAdapter          mStatusListAdaptor;
    private GestureDetector             mGestureDetector;

    /**
     * These statics are shared by every instance and read in onCreateView. They hold only what the
     * last createFragment call set.
     */
    private static Fragment_CallBack    mCallback ;
    private static ThemePack            mThemePack;
    private static String               mClaimRef;

    /* -----------------------------------------------------------------
            Create the Status Listing:
            .......................
            1 - Use Status_ListAdapter to display the Claim Status steps


        ----------------------------------------------------------------- */
    public static Fragment_Status createFragment(Fragment_CallBack iCallBack, ThemePack iThemePack, String iClaimRef){
        // Use this factory rather than the constructor. onCreateView reads mThemePack and would
        // fail if it was never set.
        mClaimRef = iClaimRef;
        mCallback = iCallBack;
        mThemePack = iThemePack;
        return new Fragment_Status();
    }

    @Override
    public View onCreateView(LayoutInflater iInflater, ViewGroup iContainer, Bundle saveInstanceState){

        /* ---------------------------------------------------------------------------
              Render the view:
              ............................
              1 - Load the status list from the database in the background
         --------------------------------------------------------------------------- */
        LinearLayoutManager vLayoutManager;
        View view = iInflater.inflate(R.layout.fragment_status, iContainer, false);
        view.setBackgroundColor(mThemePack.mThemeColourLight);

        // Fix the Size of The RecycleView
        mStatusRecyclerView = (RecyclerView) view.findViewById(R.id.cardList);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring.
        mStatusRecyclerView.setHasFixedSize(true);

        // Set the Layout and Item Animator to be used by the RecyclerView
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            vLayoutManager = new LinearLayoutManager(view.getContext());
            vLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }else{
            vLayoutManager = new LinearLayoutManager(view.getContext());
            vLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }

        mStatusRecyclerView.setLayoutManager(vLayoutManager);
        mStatusRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Create a new Gesture Detector
        mGestureDetector = new GestureDetector(view.getContext(),new GestureDetector.SimpleOnGestureListener());

        // Create a new Status ListAdaptor for RecyclerView to use.
        mStatusListAdaptor = Status_ListAdapter.createListAdaptor(this.getActivity(),mThemePack);
        // Set the Status Adaptor on the View
        mStatusRecyclerView.setAdapter(mStatusListAdaptor);

        // Listen for Drag Events
        mStatusRecyclerView.setOnDragListener(this);

        vLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // On the thread pool this load runs alongside other AsyncTasks. It is not queued behind
        // them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetStatusTask().execute();
        }

        return view;
    }

    /* ===========================================================================
        OnDrag(
        -------
        1 - This Event Listner handles Drag Events on the status list


   =========================================================================== */
    @Override
    public boolean onDrag(View iView, final DragEvent iEvent){

        // Returning false declines the drag, so after the start event this view gets no further
        // events for it.
        Toast.makeText(iView.getContext(),"Swipe!",Toast.LENGTH_LONG).show();
        return false;
    }

    /* ===========================================================================
        GetStatusTask
        --------
        This Async task takes a snapshot of the status entries from the database
        (creating the default entries if there are none) and Creates
        Status_Records from them.

        These Records are displayed on the Display by the use of the
        mStatusListAdaptor which replaces the current record set with the new one.

   =========================================================================== */
    private class GetStatusTask extends AsyncTask<Object, Object,List<Status_Record>>
    {
        /**
         * Created on the UI thread with the task. It is opened in doInBackground and closed in
         * onPostExecute, so it stays open between the two.
         */
        Db_Connector dbConnector = new Db_Connector(getActivity());

        @Override
        protected List<Status_Record> doInBackground(Object... args) {
            dbConnector.open();
            Status_Record status_record;
            ContentValues vInsertValues = new ContentValues();

            // An empty table means first use, so the five default steps are inserted in order.
            // Each seeded row sets only status_description.
            Cursor dbStatus = dbConnector.getAllStatus();
            List<Status_Record> tStatusListNewData = new ArrayList<Status_Record>() ;

            // Check to see if any status entries already exist in the database.
            if (dbStatus.moveToFirst())
            {   }
            else{
                // Add the various status values:
                vInsertValues.clear();
                vInsertValues.put("status_description","Create Claim");
                dbConnector.insertNewStatus(vInsertValues);
                vInsertValues.clear();
                vInsertValues.put("status_description","Access Damage");
                dbConnector.insertNewStatus(vInsertValues);
                vInsertValues.clear();
                vInsertValues.put("status_description","Approve Claim");
                dbConnector.insertNewStatus(vInsertValues);
                vInsertValues.clear();
                vInsertValues.put("status_description","Pay Claim By Cheque");
                dbConnector.insertNewStatus(vInsertValues);
                vInsertValues.clear();
                vInsertValues.put("status_description","Close Claim");
                dbConnector.insertNewStatus(vInsertValues);

                // This cursor was read before the inserts and holds no rows, so it is closed and
                // queried again to see them.
                dbStatus.close();
                dbStatus = dbConnector.getAllStatus();
            }

            // If the table is still empty, an empty list is returned and the adapter shows
            // nothing.
            if (dbStatus.moveToFirst())
            {
                // Read the status entries into the list.
                do {
                    status_record= new Status_Record();
                    status_record.setID(dbStatus.getInt(dbStatus.getColumnIndex("_id")));
                    status_record.setClaimRef(dbStatus.getString(dbStatus.getColumnIndex("claim_ref")));
                    status_record.setQuestID(dbStatus.getString(dbStatus.getColumnIndex("quest_id")));
                    status_record.setStatusDescription(dbStatus.getString(dbStatus.getColumnIndex("status_description")));
                    tStatusListNewData.add(status_record);
                } while (dbStatus.moveToNext());
            }
            dbStatus.close();
            return tStatusListNewData;
        }

        @Override
        protected void onPostExecute(List<Status_Record> iStatus_ListNewData) {
            // Runs on the UI thread and replaces the adapter's whole record set with the new
            // snapshot.
            mStatusListAdaptor.setNewData(iStatus_ListNewData);
            dbConnector.close();
        }


    }


 }
