/*
 * Reads a questionnaire JSON object and stores it as rows in the local database through
 * Db_Connector. It first stores one quest header row, then list groups with their items, template
 * sections, sections and subsections, with each section's elements. parseForResult runs the four
 * parse steps in a fixed order and stops at the first that returns false. Each step opens its own
 * connector, inserts row by row and closes it. Every row is keyed by the questionnaire's ParentId
 * as quest id, and most rows also carry the caller's claim reference. Element rows record their
 * parent kind in parent_type: 1 for template sections, 0 for sections and 3 for subsections.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import android.content.ContentValues;
import android.content.Context;

import com.lanlara.b2c.Database.Db_Connector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state apart from the database they
 * write to.
 */
public class Quest_Processor {

    /**
     * Expects a "Questionnaire" object holding ParentId, ParentType, Catagory and the arrays
     * ListGroups, TemplateSections, Sections and SubSections. A missing key throws JSONException,
     * which the catch turns into false. The method returns true only when the header insert and
     * all four steps complete, and it issues no deletes for rows stored before a failure.
     */
    public static boolean parseForResult(JSONObject  jsonObject, Context context, String claimRef)
    {
        // Never reassigned, so reaching the end of the method always yields true.
        boolean lbResult = true;
        try{
            JSONObject jquest = jsonObject.getJSONObject("Questionnaire");

            String s_qid = jquest.getString("ParentId");
            String s_pType = jquest.getString("ParentType");
            String s_cat = jquest.getString("Catagory");

            // This connector serves only the header insert; each parse step below opens a
            // connector of its own.
            Db_Connector dbCon = new Db_Connector(context);
            ContentValues cv = new ContentValues();
            dbCon.open();
            cv.put("category", s_cat);
            cv.put("parent_type", s_pType);
            // ContentValues keeps one value per key, so this second put of the same category value
            // leaves the map unchanged.
            cv.put("category", s_cat);
            cv.put("quest_id", s_qid);
            cv.put("claim_ref", claimRef);
            dbCon.insertNewQuest(cv);
            dbCon.close();

            // Order matters for what is stored on failure. For example, if TemplateSections fails,
            // Sections and SubSections are never parsed, but the header and list group rows are
            // already written. A missing array key throws here and is handled by the outer catch.
            if(!parseListGroups(jquest.getJSONArray("ListGroups"), context, s_qid, claimRef))
                return false;
            if(!parseTemplateSections(jquest.getJSONArray("TemplateSections"), context, s_qid, claimRef))
                return false;
            if(!parseSections(jquest.getJSONArray("Sections"), context, s_qid, claimRef))
                return false;
            if(!parseSubSections(jquest.getJSONArray("SubSections"), context, s_qid, claimRef))
                return false;



        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        return lbResult;
    }

    /**
     * Each group object gives one group row, and each entry in its ListItems gives one item row,
     * with Key mapped to item_key and Value to item_name. A JSONException stops the loop part-way
     * and the method returns false, but rows inserted earlier remain.
     */
    private static boolean parseListGroups(JSONArray jsonList, Context context, String questId, String claimRef)
    {
        boolean bResult = true;
        Db_Connector dbCon = new Db_Connector(context);
        // Both maps are reused across iterations and cleared after each insert, so no key from one
        // row carries into the next.
        ContentValues cv = new ContentValues();
        ContentValues cvItem = new ContentValues();
        dbCon.open();
        try {
            for (int i=0; i<jsonList.length(); i++) {
                JSONObject temp = jsonList.getJSONObject(i);

                cv.put("list_group", temp.getString("ListGroup"));
                cv.put("quest_id", questId);

                JSONArray listArr = temp.getJSONArray("ListItems");
                for (int j=0; j<listArr.length(); j++) {
                    JSONObject jTemp = listArr.getJSONObject(j);
                    cvItem.put("quest_id", questId);
                    cvItem.put("list_group", temp.getString("ListGroup"));
                    cvItem.put("item_key", jTemp.getString("Key"));
                    cvItem.put("item_name", jTemp.getString("Value"));
                    cvItem.put("claim_ref", claimRef);

                    // Item rows are written before their group row, and only item rows get
                    // claim_ref.
                    dbCon.insertNewQuest_ListGroup_Item(cvItem);
                    cvItem.clear();
                }
                dbCon.insertNewQuest_ListGroup(cv);
                cv.clear();


            }

        }
        catch(JSONException e)
        {
            bResult = false;
            e.printStackTrace();
        }
        // Placed after the catch so the connector is closed both on success and after a JSON
        // failure.
        dbCon.close();
        return bResult;
    }

    /**
     * Stores each template section row, then its elements with parent_type 1. ElementOptions is
     * read with optJSONArray here, so it may be absent, while in sections and subsections its
     * absence ends the step.
     */
    private static boolean parseTemplateSections(JSONArray jsonList, Context context, String questId, String claimRef)
    {
        boolean bResult = true;
        Db_Connector dbCon = new Db_Connector(context);
        ContentValues cv = new ContentValues();
        ContentValues cvItem = new ContentValues();
        dbCon.open();
        try {
            for (int i=0; i<jsonList.length(); i++) {
                JSONObject temp = jsonList.getJSONObject(i);
                cv.put("section", temp.getString("Section"));
                cv.put("section_name", temp.getString("Title"));
                cv.put("quest_id", questId);
                cv.put("claim_ref", claimRef);
                // The id this insert returns is not kept, so template elements have no
                // element_section_id and are tied to their section only by quest id and section
                // name.
                dbCon.insertNewQuest_TemplateSection(cv);
                cv.clear();

                JSONArray elemArr = temp.getJSONArray("Elements");
                for (int j=0; j<elemArr.length(); j++) {
                    JSONObject jTemp = elemArr.getJSONObject(j);
                    {
                        cvItem.put("element_quest_id", questId);
                        cvItem.put("element_section", temp.getString("Section"));
                        cvItem.put("claim_ref", claimRef);
                        cvItem.put("parent_type", 1);
                        cvItem.put("element_media_options", jTemp.getString("MediaOptions"));
                        cvItem.put("element_repeatable", jTemp.getString("Repeatable"));
                        cvItem.put("element_list_group", jTemp.getString("ListGroup"));
                        cvItem.put("element_is_required", jTemp.getString("IsRequired"));
                        cvItem.put("element_type", jTemp.getString("ElementType"));
                        cvItem.put("element_format_type", jTemp.getString("FormatType"));
                        cvItem.put("element_default_value", jTemp.getString("DefaultValue"));
                        cvItem.put("element_instructions", jTemp.getString("Instructions"));
                        cvItem.put("element_title", jTemp.getString("Title"));
                        cvItem.put("element", jTemp.getString("Element"));
                        // A JSON null reads here as the text null and is skipped. An array reads
                        // as its JSON text, and only the first entry's Value is stored. For
                        // example, [{"Value":"A"},{"Value":"B"}] gives element_values "A", and []
                        // passes the text check but has length 0, so element_values is not set. A
                        // non-empty plain string other than null makes getJSONArray throw and ends
                        // the whole step.
                        String btemp1 = jTemp.getString("Values");
                        if(btemp1 != null && btemp1.length() > 0 && !btemp1.toUpperCase().equals("NULL")){
                            JSONArray tempArr = jTemp.getJSONArray("Values");
                            if(tempArr != null && tempArr.length() > 0){
                                btemp1 = tempArr.getJSONObject(0).getString("Value");
                                if(btemp1!= null){
                                    cvItem.put("element_values", btemp1);
                                }
                            }
                        }
                        // Only the readOnly key is used and other keys are ignored. If readOnly
                        // repeats, the last one wins, and if it is absent, element_readonly is
                        // left unset.
                        JSONArray elementOptions = jTemp.optJSONArray("ElementOptions");

                        if(elementOptions != null) {
                            for (int k = 0; k < elementOptions.length(); k++) {
                                JSONObject option = elementOptions.getJSONObject(k);

                                String optionKey = option.getString("Key");
                                String optionValue = option.getString("Value");

                                if (optionKey.equals("readOnly")) {
                                    if(optionValue.equals("true")){
                                        cvItem.put("element_readonly", 1);
                                    }
                                    else{
                                        cvItem.put("element_readonly", 0);
                                    }
                                }
                            }
                        }
                        // The status is 1 only when IsRequired equals true, ignoring case. For
                        // example, "True" gives 1, while "yes" or an empty string gives 0.
                        btemp1 = jTemp.getString("IsRequired");
                        if(btemp1 != null && btemp1.length() > 0){
                            if(btemp1.toUpperCase().equals("TRUE")){
                                cvItem.put("element_status", 1);
                            }
                            else{
                                cvItem.put("element_status", 0);
                            }
                        }
                        else{
                            cvItem.put("element_status", 0);
                        }
                    }
                    // The map is cleared after each insert so optional columns such as
                    // element_values or element_readonly never carry over to the next element.
                    dbCon.insertNewQuest_Element(cvItem);
                    cvItem.clear();
                }
            }

        }
        catch(JSONException e)
        {
            bResult = false;
            e.printStackTrace();
        }
        // Runs on both the success and the JSONException path.
        dbCon.close();
        return bResult;
    }

    /**
     * Each section row starts with section_status 0, and its elements are linked by the row id
     * that the insert returns. After the element loop, the section is updated to status 1 if any
     * of its elements is required.
     */
    private static boolean parseSections(JSONArray jsonList, Context context, String questId, String claimRef)
    {
        boolean bResult = true;
        Db_Connector dbCon = new Db_Connector(context);
        ContentValues cv = new ContentValues();
        ContentValues cvItem = new ContentValues();
        dbCon.open();
        try {

            for (int i=0; i<jsonList.length(); i++) {
                JSONObject temp = jsonList.getJSONObject(i);
                cv.put("section", temp.getString("Section"));
                cv.put("section_inst", temp.getString("Instruction"));
                cv.put("section_name", temp.getString("Title"));
                cv.put("quest_id", questId);
                // AvatarDetails must be present and Mp3Address is read with getString, so a
                // missing one throws. SequenceAddress uses optString and becomes an empty string
                // when absent.
                JSONObject avDetail = temp.getJSONObject("AvatarDetails");
                cv.put("claim_ref", claimRef);
                cv.put("avatar_mp_id", avDetail.getString("Mp3Address"));
                cv.put("avatar_seq", avDetail.optString("SequenceAddress"));
                cv.put("section_status", 0);

                // This id is both written into each element's element_section_id and used as the
                // target of the status update below.
                int cnsection_id = dbCon.insertNewQuest_Section(cv);

                JSONArray elemArr = temp.getJSONArray("Elements");

                // Reset for every section, so one section's required elements never raise another
                // section's status.
                boolean bRequired = false;

                for (int j=0; j<elemArr.length(); j++) {
                    JSONObject jTemp = elemArr.getJSONObject(j);

                    {
                        cvItem.put("element_quest_id", questId);
                        cvItem.put("claim_ref", claimRef);
                        cvItem.put("element_section", temp.getString("Section"));
                        cvItem.put("element_section_id", cnsection_id);
                        cvItem.put("parent_type", 0);
                        cvItem.put("element_media_options", jTemp.getString("MediaOptions"));
                        cvItem.put("element_repeatable", jTemp.getString("Repeatable"));
                        cvItem.put("element_list_group", jTemp.getString("ListGroup"));
                        cvItem.put("element_is_required", jTemp.getString("IsRequired"));
                        cvItem.put("element_type", jTemp.getString("ElementType"));
                        cvItem.put("element_format_type", jTemp.getString("FormatType"));
                        cvItem.put("element_default_value", jTemp.getString("DefaultValue"));
                        cvItem.put("element_instructions", jTemp.getString("Instructions"));
                        cvItem.put("element_title", jTemp.getString("Title"));
                        cvItem.put("element", jTemp.getString("Element"));
                        String btemp1 = jTemp.getString("Values");
                        if(btemp1 != null && btemp1.length() > 0 && !btemp1.toUpperCase().equals("NULL")){
                            JSONArray tempArr = jTemp.getJSONArray("Values");
                            if(tempArr != null && tempArr.length() > 0){
                                btemp1 = tempArr.getJSONObject(0).getString("Value");
                                if(btemp1!= null){
                                    cvItem.put("element_values", btemp1);
                                }
                            }
                        }

                        // Unlike in template sections, ElementOptions is mandatory here, and a
                        // missing array throws and ends the step.
                        JSONArray elementOptions = jTemp.getJSONArray("ElementOptions");

                        for(int k = 0; k < elementOptions.length(); k++) {
                            JSONObject option = elementOptions.getJSONObject(k);

                            String optionKey = option.getString("Key");
                            String optionValue = option.getString("Value");

                            if (optionKey.equals("readOnly")) {
                                if(optionValue.equals("true")){
                                    cvItem.put("element_readonly", 1);
                                }
                                else{
                                    cvItem.put("element_readonly", 0);
                                }
                            }
                        }

                        btemp1 = jTemp.getString("IsRequired");
                        if(btemp1 != null && btemp1.length() > 0){
                            if(btemp1.toUpperCase().equals("TRUE")){
                                cvItem.put("element_status", 1);
                                // For example, elements with IsRequired false, TRUE and false set
                                // this flag at the second element, and the section is later
                                // updated to status 1.
                                bRequired = true;
                            }
                            else{
                                cvItem.put("element_status", 0);
                            }
                        }
                        else{
                            cvItem.put("element_status", 0);
                        }
                    }
                    dbCon.insertNewQuest_Element(cvItem);
                    cvItem.clear();
                }

                //change the sectionStatus
                if(bRequired){
                    // Clearing first makes the update carry only section_status. When no element
                    // is required, cv is not cleared, but the next section puts the same keys
                    // again, so every value is replaced.
                    cv.clear();
                    cv.put("section_status", 1);
                    dbCon.updateQuest_Section(cv, cnsection_id);
                    cv.clear();
                }
            }

        }
        catch(JSONException e)
        {
            bResult = false;
            e.printStackTrace();
        }
        // Closed after the catch, so a JSON failure part-way through the sections still closes the
        // connector.
        dbCon.close();
        return bResult;
    }

    /**
     * Each subsection row stores the ParentElement it hangs from, and its elements get parent_type
     * 3 and the new row id. Unlike sections, no section status is derived from required elements.
     */
    private static boolean parseSubSections(JSONArray jsonList, Context context, String questId, String claimRef)
    {
        boolean bResult = true;
        Db_Connector dbCon = new Db_Connector(context);
        ContentValues cv = new ContentValues();
        ContentValues cvItem = new ContentValues();
        dbCon.open();
        try {
            for (int i=0; i<jsonList.length(); i++) {
                JSONObject temp = jsonList.getJSONObject(i);
                cv.put("section", temp.getString("Section"));
                cv.put("section_name", temp.getString("Title"));
                cv.put("parent_element", temp.getString("ParentElement"));
                cv.put("quest_id", questId);
                cv.put("claim_ref", claimRef);
                int cnsection_id = dbCon.insertNewQuest_SubSection(cv);

                JSONArray elemArr = temp.getJSONArray("Elements");
                // Cleared right after the insert because cv is not used again until the next
                // subsection.
                cv.clear();
                for (int j=0; j<elemArr.length(); j++) {
                    JSONObject jTemp = elemArr.getJSONObject(j);
                    {
                        cvItem.put("element_quest_id", questId);
                        cvItem.put("element_section", temp.getString("Section"));
                        cvItem.put("parent_type", 3);
                        cvItem.put("claim_ref", claimRef);
                        // The section id is stored here as text, while parseSections puts it as an
                        // int.
                        cvItem.put("element_section_id", String.valueOf(cnsection_id));
                        cvItem.put("element_media_options", jTemp.getString("MediaOptions"));
                        cvItem.put("element_repeatable", jTemp.getString("Repeatable"));
                        cvItem.put("element_list_group", jTemp.getString("ListGroup"));
                        cvItem.put("element_is_required", jTemp.getString("IsRequired"));
                        cvItem.put("element_type", jTemp.getString("ElementType"));
                        cvItem.put("element_format_type", jTemp.getString("FormatType"));
                        cvItem.put("element_default_value", jTemp.getString("DefaultValue"));
                        cvItem.put("element_instructions", jTemp.getString("Instructions"));
                        cvItem.put("element_title", jTemp.getString("Title"));
                        cvItem.put("element", jTemp.getString("Element"));
                        String btemp1 = jTemp.getString("Values");
                        if(btemp1 != null && btemp1.length() > 0 && !btemp1.toUpperCase().equals("NULL")){
                            JSONArray tempArr = jTemp.getJSONArray("Values");
                            if(tempArr != null && tempArr.length() > 0){
                                btemp1 = tempArr.getJSONObject(0).getString("Value");
                                if(btemp1!= null){
                                    cvItem.put("element_values", btemp1);
                                }
                            }
                        }

                        // Mandatory, as in parseSections. A missing array throws JSONException and
                        // stops the remaining subsections.
                        JSONArray elementOptions = jTemp.getJSONArray("ElementOptions");

                        for(int k = 0; k < elementOptions.length(); k++) {
                            JSONObject option = elementOptions.getJSONObject(k);

                            String optionKey = option.getString("Key");
                            String optionValue = option.getString("Value");

                            if (optionKey.equals("readOnly")) {
                                if(optionValue.equals("true")){
                                    cvItem.put("element_readonly", 1);
                                }
                                else{
                                    cvItem.put("element_readonly", 0);
                                }
                            }
                        }

                        // Sets only the element's own status, and nothing is rolled up to the
                        // subsection row.
                        btemp1 = jTemp.getString("IsRequired");
                        if(btemp1 != null && btemp1.length() > 0){
                            if(btemp1.toUpperCase().equals("TRUE")){
                                cvItem.put("element_status", 1);
                            }
                            else{
                                cvItem.put("element_status", 0);
                            }
                        }
                        else{
                            cvItem.put("element_status", 0);
                        }
                    }
                    // The element map is cleared after each insert, so no value from one element
                    // leaks into the next.
                    dbCon.insertNewQuest_Element(cvItem);
                    cvItem.clear();
                }
            }

        }
        catch(JSONException e)
        {
            bResult = false;
            e.printStackTrace();
        }
        // Runs on both the success and the JSONException path, so the connector opened above is
        // always released before returning.
        dbCon.close();
        return bResult;
    }

}
