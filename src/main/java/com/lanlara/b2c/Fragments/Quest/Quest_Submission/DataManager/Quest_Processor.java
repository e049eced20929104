package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;
import android.database.Cursor;

import com.lanlara.b2c.Database.Db_Connector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quest_Processor {


    public static JSONObject generateQuestionnaireReturn(Context context, String iClaimRef, String iAuthCode) {

        JSONObject vReturn = new JSONObject();
        Db_Connector vDbConnector = new Db_Connector(context);
        vDbConnector.open();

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

        String vParentID = vQuest.getString(vQuest.getColumnIndex("quest_id"));
        String vParentType = vQuest.getString(vQuest.getColumnIndex("parent_type"));
        String vCatagory = vQuest.getString(vQuest.getColumnIndex("category"));

        try {

            vReturn.put("ClaimRef", iClaimRef);
            vReturn.put("AuthCode", iAuthCode);
            vReturn.put("ParentId", vParentID);
            vReturn.put("ParentType", vParentType);
            vReturn.put("Catagory", vCatagory );

            vReturn.put("SubSections",getJSONSubSections(vDbConnector,iClaimRef));
            vReturn.put("Sections", getJSONSections(vDbConnector, iClaimRef));




        } catch (JSONException e) {
            e.printStackTrace();
        }

        vAuth.close();
        vQuest.close();
        vDbConnector.close();

        return vReturn;

    }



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
                vSubSection.put("Elements", getJSONSubElements(iDbConnector, vSubSections.getInt(vSubSections.getColumnIndex("_id")), iClaimRef));

                vReturn.put(vSubSection);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        } while (vSubSections.moveToNext());

        vSubSections.close();

        return vReturn;

    }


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
                if (vElementVal!=null && vElementVal.length()!= 0)
                {
                    vSubElemVal.put("Value", vSubElements.getString(vSubElements.getColumnIndex("element_values")));
                }
                else
                {
                    vSubElemVal.put("Value", JSONObject.NULL);
                }
                JSONArray vElementValArr = new JSONArray();
                vElementValArr.put(vSubElemVal);
                vSubElem.put("Values",vElementValArr );

                //Get the media for this question.
                Cursor vMedia = iDbConnector.getMediaForElement(vSubElements.getInt(vSubElements.getColumnIndex("_id")));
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


    private static JSONArray getJSONSections(Db_Connector iDbConnector, String iClaimRef) {

        JSONArray vReturn = new JSONArray();

        //get all sections
        Cursor vSubSections = iDbConnector.getAllQuest_Sections(iClaimRef);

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
                vSubSection.put("ParentElement", JSONObject.NULL);
                vSubSection.put("SectionInstance",JSONObject.NULL);
                vSubSection.put("Elements", getJSONElements(iDbConnector, vSubSections.getInt(vSubSections.getColumnIndex("_id")), iClaimRef));

                vReturn.put(vSubSection);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        } while (vSubSections.moveToNext());

        vSubSections.close();

        return vReturn;

    }



    private static JSONArray getJSONElements(Db_Connector iDbConnector, int iSubSectionID, String iClaimRef) {

        JSONArray vReturn = new JSONArray();

        Cursor vSubElements = iDbConnector.getQuest_ElementsForSection(iSubSectionID, iClaimRef);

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
                if (vElementVal!=null && vElementVal.length()!= 0)
                {
                    vSubElemVal.put("Value", vSubElements.getString(vSubElements.getColumnIndex("element_values")));
                }
                else
                {
                    vSubElemVal.put("Value", JSONObject.NULL);
                }
                JSONArray vElementValArr = new JSONArray();
                vElementValArr.put(vSubElemVal);
                vSubElem.put("Values",vElementValArr );

                Cursor vMedia = iDbConnector.getMediaForElement(vSubElements.getInt(vSubElements.getColumnIndex("_id")));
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


}
