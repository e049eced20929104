/*
 * Turns a login service JSON response into local SQLite rows keyed by claim reference, through
 * Db_Connector. parseForResult first passes ServiceResult to parseAuthenticate, which stores the
 * auth code and gates everything else on a "Successful" status. It then indexes the Sections array
 * by each section's "Section" name and hands Customer with Address, ClaimHandlerDetails and
 * ServiceData to their parsers. Each parser flattens its section's Elements Key/Value pairs into a
 * map, opens its own connector, writes, and closes it. The overall result comes from
 * authentication and service data only; customer and claim handler results are ignored.
 */
package com.lanlara.b2c.Login.DataManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanlara.b2c.Database.Db_Connector;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_Processor
{
    /**
     * Returns false if authentication fails, if ServiceResult, Sections or any section's "Section"
     * field is missing, or if service data is absent or malformed. The auth row may already be
     * saved when a later step fails. A null response throws NullPointerException, which is not
     * caught here.
     */
    public static boolean parseForResult(JSONObject response, Context context, String claimRef)
    {
        //Definition of service result object
        JSONObject serviceResult;

        //Definition of customer details object
        JSONObject object_Customer = null;
        JSONObject object_Address = null;
        JSONObject object_ClaimHandler = null;
        JSONObject object_ServiceData = null;
        // Starts true but on the normal path is replaced by the service data result.
        boolean success = true;
        try
        {
            serviceResult = response.getJSONObject("ServiceResult");
            //Parse the service result
            if (!parseAuthenticate(serviceResult, context, claimRef))
            {
                return false;
            }

            //Authenticated ok, now get the sections we need.
            JSONArray sections = response.getJSONArray("Sections");
            //Collect section objects for items we are interested in
            Map<String, JSONObject> sectionMap = new HashMap<>();
            // Sections sharing a name overwrite each other, so only the last "Customer" section,
            // for example, is used.
            for (int i = 0; i < sections.length(); i++)
            {
                JSONObject section = sections.getJSONObject(i);
                sectionMap.put(section.getString("Section"), section);
            }

            //Customer detail
            object_Customer = sectionMap.get("Customer");
            //Customer address
            object_Address = sectionMap.get("Address");

            //Claim handler details
            object_ClaimHandler = sectionMap.get("ClaimHandlerDetails");

            //Service data
            object_ServiceData = sectionMap.get("ServiceData");


            // The boolean result is discarded, so a missing or broken Customer section still lets
            // service data be saved.
            parseCustomer(object_Customer, object_Address, context, claimRef);

            parseClaimHandler(object_ClaimHandler, context, claimRef);

            // A response with no ServiceData section returns false even though auth and customer
            // rows were written.
            success = parseServiceData(object_ServiceData, context, claimRef);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Status and AuthCode are read in one try, so a missing Status leaves status null and fails
     * authentication. A missing AuthCode with a "Successful" status stores a null auth_code.
     */
    private static boolean parseAuthenticate(JSONObject serviceResult, Context context, String claimRef) throws JSONException
    {
        if(serviceResult == null)
            return false;
        String status = null;
        String authcode = null;
        try
        {
            status = serviceResult.getString("Status");
            authcode = serviceResult.getString("AuthCode");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Exact, case-sensitive match; "successful" fails.
        if(status != null && status.equals("Successful"))
        {
            Db_Connector dbConnector = new Db_Connector(context);
            ContentValues contentValues = new ContentValues();
            contentValues.put("auth_code", authcode);
            contentValues.put("status", status);
            contentValues.put("claim_ref", claimRef);

            dbConnector.open();
            // Update-or-insert by claim ref, so this method never adds a second auth row for the
            // same claim.
            Cursor authExists = dbConnector.getAuth(claimRef);
            if(authExists.moveToFirst())
                dbConnector.updateAuth(contentValues, claimRef);
            else
                dbConnector.insertNewAuth(contentValues);
            authExists.close();
            dbConnector.close();
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Returns false for a null customer section or malformed Elements, before any database write;
     * a null address is allowed.
     */
    public static boolean parseCustomer(JSONObject objectCustomer, JSONObject objectAddress, Context context, String claimRef)
    {
        if(objectCustomer == null)
            return false;
        //Definition of customer details array
        JSONArray elements;
        //Collect section objects for items we are interested in
        Map<String, String> elementsMap = new HashMap<>();
        try
        {
            elements = objectCustomer.getJSONArray("Elements");
            JSONObject element;
            for (int e = 0; e < elements.length(); e++)
            {
                element = elements.getJSONObject(e);
                // Both Key and Value are required; either missing throws and the whole customer
                // write is skipped.
                elementsMap.put(element.getString("Key"), element.getString("Value"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        ContentValues contentValues = new ContentValues();
        // Keys absent from the section put null into these columns.
        contentValues.put("customer_title", elementsMap.get("Handle"));
        contentValues.put("customer_firstname", elementsMap.get("Firstname"));
        contentValues.put("customer_middlename", elementsMap.get("MiddleName"));
        contentValues.put("customer_surname", elementsMap.get("Surname"));
        contentValues.put("customer_email", elementsMap.get("Email"));
        contentValues.put("claim_ref", claimRef);

        //If there is an address object parse for details and save to db
        if(objectAddress != null)
        {
            try
            {
                elements = objectAddress.getJSONArray("Elements");
                JSONObject element;
                for (int e = 0; e < elements.length(); e++)
                {
                    element = elements.getJSONObject(e);
                    elementsMap.put(element.getString("Key"), element.getString("Value"));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A malformed address aborts the method without saving the already parsed customer
                // fields.
                return false;
            }
            //Add address 1 to db
            contentValues.put("customer_address1", elementsMap.get("Address1"));
            //Add address 2 to db
            contentValues.put("customer_address2", elementsMap.get("Address2"));
            //Add address 3 to db
            contentValues.put("customer_address3", elementsMap.get("City"));
            //Add address 4 to db
            contentValues.put("customer_address4", elementsMap.get("County"));
            //Add address 5 to db
            contentValues.put("customer_address5", elementsMap.get("Postcode"));

        }

        //Write object to local sql lite db
        Db_Connector customerDbConnector = new Db_Connector(context);
        //Check for existing records
        customerDbConnector.open();
        Cursor customer = customerDbConnector.getCustomer(claimRef);
        // Existing rows are only overwritten when Handle and Surname are non-empty. A new row is
        // inserted without that check, so an empty surname can be stored on first write.
        if(customer.moveToFirst())
        {
            //Validate that data is at least there
            if (elementsMap.get("Handle") != null &&
                    elementsMap.get("Handle").length() >= 1 &&
                    elementsMap.get("Surname") != null &&
                    elementsMap.get("Surname").length() >= 1)
            {
                customerDbConnector.updateCustomer(contentValues, claimRef);
            }
        }
        else
        {
            customerDbConnector.insertCustomer(contentValues);
        }

        //Close cursor
        customer.close();
        customerDbConnector.close();
        return true;
    }

    /**
     * Returns false for a missing section or malformed Elements, in which case nothing is written.
     */
    private static boolean parseClaimHandler(JSONObject objectClaimHandler, Context context, String claimRef)
    {
        if(objectClaimHandler == null)
            return false;
        JSONArray claimHandlerElements;
        Map<String, String> claimHandlerElementsMap = new HashMap<>();
        JSONObject claimHandlerElement;
        try
        {
            claimHandlerElements = objectClaimHandler.getJSONArray("Elements");
            for (int c = 0; c < claimHandlerElements.length(); c++)
            {
                claimHandlerElement = claimHandlerElements.getJSONObject(c);
                claimHandlerElementsMap.put(claimHandlerElement.getString("Key"), claimHandlerElement.getString("Value"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        Db_Connector claimHandlerDbConnector = new Db_Connector(context);
        claimHandlerDbConnector.open();
        Cursor claimHandlerCursor = claimHandlerDbConnector.getClaimHander(claimRef);
        // Existence is read and the cursor closed before the values are built, so no cursor stays
        // open during the write.
        boolean claimHandlerExists = claimHandlerCursor.moveToFirst();
        claimHandlerCursor.close();
        //Open transaction to write claim_handler to db
        ContentValues claimHandlerData = new ContentValues();
        claimHandlerData.put("claim_ref", claimRef);
        // Missing FullName, MobileNumber, TelephoneNumber or Email keys give null columns.
        claimHandlerData.put("handler_name", claimHandlerElementsMap.get("FullName"));
        claimHandlerData.put("handler_mobile", claimHandlerElementsMap.get("MobileNumber"));
        claimHandlerData.put("handler_tele", claimHandlerElementsMap.get("TelephoneNumber"));
        claimHandlerData.put("handler_email", claimHandlerElementsMap.get("Email"));
        //Write to db
        if (claimHandlerExists)
        {
            claimHandlerDbConnector.updateClaimHander(claimHandlerData, claimRef);
        }
        else
        {
            claimHandlerDbConnector.insertClaimHandler(claimHandlerData);
        }
        claimHandlerDbConnector.close();
        return true;
    }

    /**
     * Returns false when the section is missing or any element lacks Key or Value; this result
     * becomes parseForResult's result.
     */
    private static boolean parseServiceData(JSONObject objectServiceData, Context context, String claimRef)
    {
        if(objectServiceData == null)
            return false;
        //Definition of service data elements
        JSONArray serviceDataElements;
        //Collect section objects for items we are interested in
        Map<String, String> serviceDataElementsMap = new HashMap<>();
        try
        {
            serviceDataElements = objectServiceData.getJSONArray("Elements");
            JSONObject serviceDataElement;
            for (int s = 0; s < serviceDataElements.length(); s++)
            {
                serviceDataElement = serviceDataElements.getJSONObject(s);
                serviceDataElementsMap.put(serviceDataElement.getString("Key"), serviceDataElement.getString("Value"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        //Write object to local sql lite db
        Db_Connector serviceDataConnector = new Db_Connector(context);
        //Open db connection
        serviceDataConnector.open();
        ContentValues serviceData = new ContentValues();
        //Write to db
        serviceData.put("server", serviceDataElementsMap.get("Server"));
        // The TurnServers value is stored in the stun_server column.
        serviceData.put("stun_server", serviceDataElementsMap.get("TurnServers"));
        serviceData.put("sdk_username", serviceDataElementsMap.get("SdkUser"));
        serviceData.put("sdk_password", serviceDataElementsMap.get("SdkPass"));
        serviceData.put("claim_ref", claimRef);
        //Write to database
        serviceDataConnector.clearTable("table_service_data");
        serviceDataConnector.insertNewServiceData(serviceData);

        serviceDataConnector.close();
        return true;
    }
}
