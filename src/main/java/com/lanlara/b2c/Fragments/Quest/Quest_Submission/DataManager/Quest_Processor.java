/*
 * Builds the JSON body for one claim's questionnaire from the local database, or returns null when
 * the claim has no auth row or no quest row. The public method opens one Db_Connector and reads
 * header fields from the first quest row. It then passes that same open connector to the two
 * section builders, which call an element builder for each section row. Every level walks a Cursor
 * with moveToFirst/moveToNext and closes it before returning. Repeated subsections and plain
 * sections come out with the same keys, so both arrays can be read the same way.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;
import android.database.Cursor;

import com.lanlara.b2c.Database.Db_Connector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quest_Processor {


    /**
     * Opens its own connector and closes it on every return path; each early return also closes
     * whichever cursors are already open.
     */
    public static JSONObject generateQuestionnaireReturn(Context context, String iClaimRef, String iAuthCode) {

        JSONObject vReturn = new JSONObject();
        Db_Connector vDbConnector = new Db_Connector(context);
        vDbConnector.open();

        // The auth cursor is only tested for a first row; none of its columns are read, and it
        // stays open until the end.
        Cursor vAuth = vDbConnector.getAuth(iClaimRef);
        if(vAuth.moveToFirst())
        { }
        else
        {
            vAuth.close();
            vDbConnector.close();
            return null;
        }

        Cursor vQuest = vDbConnector.getQuest(iClaimRef);
        if(vQuest.moveToFirst())
        { }
        else
        {
            vAuth.close();
            vQuest.close();
            vDbConnector.close();
            return null;
        }

        // Header values come from the first quest row only, as the cursor is never advanced.
        String vParentID = vQuest.getString(vQuest.getColumnIndex("quest_id"));
        String vParentType = vQuest.getString(vQuest.getColumnIndex("parent_type"));
        String vCatagory = vQuest.getString(vQuest.getColumnIndex("category"));

        try {

            vReturn.put("ClaimRef", iClaimRef);
            vReturn.put("AuthCode", iAuthCode);
            vReturn.put("ParentId", vParentID);
            vReturn.put("ParentType", vParentType);
            vReturn.put("Catagory", vCatagory );

            // The builders return null when their query has no rows, and JSONObject.put with a
            // null value removes the key, so "SubSections" or "Sections" is then absent rather
            // than an empty array.
            vReturn.put("SubSections",getJSONSubSections(vDbConnector,iClaimRef));
            vReturn.put("Sections", getJSONSections(vDbConnector, iClaimRef));




        } catch (JSONException e) {
            // A JSONException is only printed, so the caller can get a partly filled object
            // instead of null.
            e.printStackTrace();
        }

        vAuth.close();
        vQuest.close();
        // Closed only after both section builders have run, because they query through this same
        // connector.
        vDbConnector.close();

        return vReturn;

    }



    /**
     * Gives one object per repeated subsection row, or null instead of an empty array when there
     * are none.
     */
    private static JSONArray getJSONSubSections(Db_Connector iDbConnector, String iClaimRef) {

        JSONArray vReturn = new JSONArray();

        //get all subsections
        Cursor vSubSections = iDbConnector.getAllQuest_RepeatedSubSections(iClaimRef);

        if (vSubSections.moveToFirst()) { }
        else
        {
            vSubSections.close();
            return null ;
        }

        do {

            JSONObject vSubSection = new JSONObject();
            try {
                vSubSection.put("Section",vSubSections.getString(vSubSections.getColumnIndex("section")));
                vSubSection.put("ParentElement", vSubSections.getString(vSubSections.getColumnIndex("parent_element")));
                vSubSection.put("SectionInstance",vSubSections.getString(vSubSections.getColumnIndex("section_instance")));
                // The subsection row's _id keys the element query, so this call must run before
                // the cursor moves on.
                vSubSection.put("Elements", getJSONSubElements(iDbConnector, vSubSections.getInt(vSubSections.getColumnIndex("_id")), iClaimRef));

                vReturn.put(vSubSection);

            } catch (JSONException e) {
                // A row that fails is skipped and the loop continues with the next one.
                e.printStackTrace();
            }


        } while (vSubSections.moveToNext());

        vSubSections.close();

        return vReturn;

    }


    /**
     * Gives one object per element of the subsection; each carries a one-item "Values" array
     * holding the answer and its media.
     */
    private static JSONArray getJSONSubElements(Db_Connector iDbConnector, int iSubSectionID, String iClaimRef) {

        JSONArray vReturn = new JSONArray();

        Cursor vSubElements = iDbConnector.getQuest_RepeatedSubSectionElements(iSubSectionID, iClaimRef);

        if (vSubElements.moveToFirst()) { }
        else
        {
            vSubElements.close();
            return null ;
        }

        do {

            JSONObject vSubElem = new JSONObject();

            try {

                vSubElem.put("Element",vSubElements.getString(vSubElements.getColumnIndex("element")));

                JSONObject vSubElemVal = new JSONObject();

                String vElementVal = vSubElements.getString(vSubElements.getColumnIndex("element_values"));
                // Null and empty strings both map to JSON null; for example "" gives
                // {"Value":null} and "5" gives {"Value":"5"}.
                if (vElementVal!=null && vElementVal.length()!= 0)
                {
                    vSubElemVal.put("Value", vSubElements.getString(vSubElements.getColumnIndex("element_values")));
                }
                else
                {
                    vSubElemVal.put("Value", JSONObject.NULL);
                }
                JSONArray vElementValArr = new JSONArray();
                // The value object goes into the array before "MediaItems" is added; the array
                // holds that same object, so the later put still appears in the output.
                vElementValArr.put(vSubElemVal);
                vSubElem.put("Values",vElementValArr );

                //Get the media for this question.
                Cursor vMedia = iDbConnector.getMediaForElement(vSubElements.getInt(vSubElements.getColumnIndex("_id")));
                // Filled with one {"MediaStreamId"} object per media row linked to this element's
                // _id.
                JSONArray vMediaObjList = new JSONArray();
                if (vMedia.moveToFirst()){

                    do
                    {
                        JSONObject vMediaObj = new JSONObject();

                        vMediaObj.put("MediaStreamId",vMedia.getString(vMedia.getColumnIndex("media_upload_id")));

                        vMediaObjList.put(vMediaObj);
                    }
                    while (vMedia.moveToNext());

                }
                vMedia.close();

                // With two media rows the value becomes {"Value":"5","MediaItems":[{...},{...}]};
                // with none, "MediaItems" is JSON null rather than an empty array.
                if(vMediaObjList.length() > 0){
                    vSubElemVal.put("MediaItems",vMediaObjList);
                }
                else
                {
                    vSubElemVal.put("MediaItems",JSONObject.NULL);
                }

                vReturn.put(vSubElem);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } while (vSubElements.moveToNext());

        vSubElements.close();

        return vReturn;

                  }


    /**
     * Builds the top-level sections the same way as repeated subsections, returning null when the
     * claim has none.
     */
    private static JSONArray getJSONSections(Db_Connector iDbConnector, String iClaimRef) {

        JSONArray vReturn = new JSONArray();

        //get all sections
        Cursor vSections = iDbConnector.getAllQuest_Sections(iClaimRef);

        if (vSections.moveToFirst()) { }
        else
        {
            vSections.close();
            return null ;
        }

        do {

            JSONObject vSection = new JSONObject();
            try {
                vSection.put("Section",vSections.getString(vSections.getColumnIndex("section")));
                // Explicit JSON nulls keep the same keys as subsection objects, which also carry
                // ParentElement and SectionInstance.
                vSection.put("ParentElement", JSONObject.NULL);
                vSection.put("SectionInstance",JSONObject.NULL);
                // The section row's _id selects its elements, so the call must run while the
                // cursor is still on this row.
                vSection.put("Elements", getJSONElements(iDbConnector, vSections.getInt(vSections.getColumnIndex("_id")), iClaimRef));

                vReturn.put(vSection);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        } while (vSections.moveToNext());

        vSections.close();

        return vReturn;

    }



    /**
     * Same output shape as getJSONSubElements, but elements are selected by section id instead of
     * by subsection id.
     */
    private static JSONArray getJSONElements(Db_Connector iDbConnector, int iSectionID, String iClaimRef) {

        JSONArray vReturn = new JSONArray();

        Cursor vElements = iDbConnector.getQuest_ElementsForSection(iSectionID, iClaimRef);

        if (vElements.moveToFirst()) { }
        else
        {
            vElements.close();
            return null ;
        }

        do {

            JSONObject vElem = new JSONObject();

            try {

                vElem.put("Element",vElements.getString(vElements.getColumnIndex("element")));

                JSONObject vElemVal = new JSONObject();

                String vElementVal = vElements.getString(vElements.getColumnIndex("element_values"));
                // Empty or null answers become JSON null, exactly as for subsection elements.
                if (vElementVal!=null && vElementVal.length()!= 0)
                {
                    vElemVal.put("Value", vElements.getString(vElements.getColumnIndex("element_values")));
                }
                else
                {
                    vElemVal.put("Value", JSONObject.NULL);
                }
                JSONArray vElementValArr = new JSONArray();
                vElementValArr.put(vElemVal);
                vElem.put("Values",vElementValArr );

                // Each media cursor is closed inside the loop, so only one is open at a time,
                // however many elements there are.
                Cursor vMedia = iDbConnector.getMediaForElement(vElements.getInt(vElements.getColumnIndex("_id")));
                JSONArray vMediaObjList = new JSONArray();
                if (vMedia.moveToFirst()){

                    do
                    {
                        JSONObject vMediaObj = new JSONObject();

                        vMediaObj.put("MediaStreamId",vMedia.getString(vMedia.getColumnIndex("media_upload_id")));

                        vMediaObjList.put(vMediaObj);
                    }
                    while (vMedia.moveToNext());

                }
                vMedia.close();

                if(vMediaObjList.length() > 0){
                    vElemVal.put("MediaItems",vMediaObjList);
                }
                else
                {
                    // No media rows gives JSON null here, not an empty array.
                    vElemVal.put("MediaItems",JSONObject.NULL);
                }

                vReturn.put(vElem);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } while (vElements.moveToNext());

        // Closed after the loop; the connector itself stays open because the caller still owns it.
        vElements.close();

        return vReturn;

    }


}
