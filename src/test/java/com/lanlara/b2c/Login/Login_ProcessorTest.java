/*
 * Tests Login_Processor.parseForResult with hand-built replies in the shape of a login reply: a
 * ServiceResult with a status and an auth code, plus named Sections made of Key/Value elements.
 * The section and reply helpers build that JSON, and single reads one column back from the
 * database the parser writes to. The tests check that a refused status or a missing ServiceData
 * section returns false, and that a customer row is replaced only when Handle and Surname are both
 * non-empty.
 */
package com.lanlara.b2c.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.DataManager.Login_Processor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Login_ProcessorTest
{
    /**
     * The Robolectric application context is used both by the parser to write and by the test to
     * read back the same database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Takes keyValues in pairs, each key at an even index followed by its value; for example,
     * ("S", "a", "1", "b", "2") gives Elements [{Key:a, Value:1}, {Key:b, Value:2}]. An odd count
     * throws at keyValues[i + 1].
     */
    private static JSONObject section(String name, String... keyValues) throws Exception
    {
        JSONArray elements = new JSONArray();
        for (int i = 0; i < keyValues.length; i += 2)
            elements.put(new JSONObject().put("Key", keyValues[i]).put("Value", keyValues[i + 1]));
        return new JSONObject().put("Section", name).put("Elements", elements);
    }

    private static JSONObject reply(String status, JSONObject... sections) throws Exception
    {
        // Every reply carries the fixed auth code AUTH1, so only the status and the sections
        // differ between cases.
        return new JSONObject()
                .put("ServiceResult", new JSONObject().put("Status", status).put("AuthCode", "AUTH1"))
                .put("Sections", new JSONArray(java.util.Arrays.asList(sections)));
    }

    private static JSONObject serviceData() throws Exception
    {
        // A complete ServiceData section; each case that should not fail for lack of it includes
        // this one.
        return section("ServiceData", "Server", "http://127.0.0.1:1", "TurnServers", "turn:1",
                "SdkUser", "sdk", "SdkPass", "pass");
    }

    private String single(Cursor cursor, String column)
    {
        // Asserts that a row exists, reads the column (throwing if the column is unknown) and
        // closes the cursor.
        assertTrue(cursor.moveToFirst());
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        cursor.close();
        return value;
    }

    @Test
    public void refusedStatusOrMissingServiceDataFails() throws Exception
    {
        // A Failed status returns false even with valid ServiceData, and stores no auth row for
        // the claim.
        assertFalse(Login_Processor.parseForResult(reply("Failed", serviceData()), context, "CLM1"));
        Db_Connector db = new Db_Connector(context);
        db.open();
        assertFalse(db.getAuth("CLM1").moveToFirst());
        db.close();

        // A Successful status without a ServiceData section still returns false.
        assertFalse(Login_Processor.parseForResult(reply("Successful", section("Customer", "Handle", "Mr")), context, "CLM1"));
    }

    @Test
    public void customerIsOnlyUpdatedWhenTitleAndSurnameAreGiven() throws Exception
    {
        // This reply has both Handle and Surname, so it stores a customer with first name Ann.
        Login_Processor.parseForResult(reply("Successful", section("Customer", "Handle", "Mr", "Firstname", "Ann",
                "MiddleName", "", "Surname", "Lee", "Email", "a@b"), serviceData()), context, "CLM1");
        // This reply has an empty Handle and Surname, so the stored first name stays Ann and not
        // Bob.
        Login_Processor.parseForResult(reply("Successful", section("Customer", "Handle", "", "Firstname", "Bob",
                "MiddleName", "", "Surname", "", "Email", "x@y"), serviceData()), context, "CLM1");

        Db_Connector db = new Db_Connector(context);
        db.open();
        assertEquals("Ann", single(db.getCustomer("CLM1"), "customer_firstname"));
        db.close();
    }
}
