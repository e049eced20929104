// Stands in for the LanlaRa B2CService.svc web service: ValidateLoginReturnCustomerDetails (Login_Connector),
// GetQuestionnaire and GetFile (Quest.DataManager.Quest_Connector) and SaveQuestionnaire
// (Quest_Submission.DataManager.Quest_Connector), answered from data/claims.json, data/questionnaire.json and data/avatar/.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubserver.StubServer.json;

/**
 * Answers four web-service methods chosen by the last path segment, all sharing one map of issued
 * AuthCodes. A login checks the claim's password hash, issues a fresh AuthCode for that claim
 * reference and returns the claim's sections as Key/Value lists. Questionnaire, file and save
 * accept only a claim reference with its most recent AuthCode, so they need a prior login, and a
 * new login voids the old code. Login and save failures still answer HTTP 200 with a Status text.
 */
final class B2CService
{
    /**
     * Copied into the login reply in this order; each must be an object in the claim, or
     * getJSONObject throws.
     */
    private static final String[] LOGIN_SECTIONS = { "Customer", "Address", "ClaimHandlerDetails", "ServiceData" };

    private final StubServer server;
    private final Map<String, String> authCodes = new ConcurrentHashMap<>();   // claim ref -> AuthCode of its last login
    final Map<String, JSONObject> saved = new ConcurrentHashMap<>();           // claim ref -> last accepted SaveQuestionnaire body

    B2CService(StubServer server)
    {
        this.server = server;
    }

    StubServer.Reply handle(StubServer.Request request) throws Exception
    {
        // Only the last segment counts, so any prefix reaches the same method; an unknown name
        // gets 404.
        switch (request.path.substring(request.path.lastIndexOf('/') + 1))
        {
            case "ValidateLoginReturnCustomerDetails":
                return login(request);
            case "GetQuestionnaire":
                return questionnaire(request);
            case "GetFile":
                return file(request);
            case "SaveQuestionnaire":
                return save(request);
            default:
                return StubServer.Reply.json(404, json("Status", "Unknown method"));
        }
    }

    // ?r=auth&c=<claim ref>&h=sha1(d + sha1(password) + salt)&d=<yyyyMMddHHmmss UTC>
    private StubServer.Reply login(StubServer.Request request) throws Exception
    {
        JSONObject claim = server.claim(request.q("c"));
        String d = request.q("d"), h = request.q("h");
        if (!"auth".equals(request.q("r")) || d == null || h == null)
            return loginFailed("Invalid request");
        if (claim == null)
            return loginFailed("Unknown claim reference");
        // The hash is recomputed from the stored password: d followed by the password's own sha1
        // and LOGIN_SALT, so a changed d or password gives a different h.
        if (!h.equals(StubServer.sha1(d + StubServer.sha1(claim.getString("Password")) + StubServer.LOGIN_SALT)))
            return loginFailed("Invalid claim reference or password");

        String authCode = StubServer.guid();
        // Replaces any earlier code for this claim, so only the newest login's AuthCode is
        // accepted.
        authCodes.put(claim.getString("ClaimRef"), authCode);
        JSONArray sections = new JSONArray();
        for (String name : LOGIN_SECTIONS)
        {
            JSONObject values = claim.getJSONObject(name);
            JSONArray elements = new JSONArray();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                elements.put(json("Key", key, "Value", values.getString(key)));
            }
            if (name.equals("ServiceData"))
                elements.put(json("Key", "Server", "Value", server.baseUrl()));
            sections.put(json("Section", name, "Elements", elements));
        }
        return StubServer.Reply.json(200, json("ServiceResult", json("Status", "Successful", "AuthCode", authCode),
                "Sections", sections));
    }

    private static StubServer.Reply loginFailed(String status)
    {
        // A failed login still answers 200; the empty AuthCode and the Status text mark the
        // failure.
        return StubServer.Reply.json(200, json("ServiceResult", json("Status", status, "AuthCode", "")));
    }

    private boolean authorised(String claimRef, String authCode)
    {
        // Null on either side fails, and the code must be the one stored for this exact claim
        // reference.
        return claimRef != null && authCode != null && authCode.equals(authCodes.get(claimRef));
    }

    // ?c=<claim ref>&a=<AuthCode>: the questionnaire, its PersonalDetails filled with the claim's customer
    private StubServer.Reply questionnaire(StubServer.Request request) throws Exception
    {
        String claimRef = request.q("c");
        if (!authorised(claimRef, request.q("a")))
            return StubServer.Reply.json(403, json("Status", "Invalid claim reference or AuthCode"));

        // Parsed afresh on every request, so customer values written below never carry over to
        // another request.
        JSONObject document = new JSONObject(server.read("questionnaire.json"));
        JSONObject customer = server.claim(claimRef).getJSONObject("Customer");
        JSONArray subSections = document.getJSONObject("Questionnaire").getJSONArray("SubSections");
        for (int i = 0; i < subSections.length(); i++)
        {
            if (!subSections.getJSONObject(i).getString("Section").equals("PersonalDetails"))
                continue;
            JSONArray elements = subSections.getJSONObject(i).getJSONArray("Elements");
            for (int e = 0; e < elements.length(); e++)
            {
                JSONObject element = elements.getJSONObject(e);
                // Elements match customer properties by name, except Title, which takes the
                // Handle: a Handle of Mr sets the Title element's Values to one entry with Value
                // Mr. Elements with no matching property keep their Values.
                String key = element.getString("Element").equals("Title") ? "Handle" : element.getString("Element");
                if (customer.has(key))
                    element.put("Values", new JSONArray().put(json("Value", customer.getString(key))));
            }
        }
        return StubServer.Reply.json(200, document);
    }

    // ?f=<avatar file id>&c=&a=&t=1 (MP3, <f>.mp3) | 2 (sequence, <f>.xml)
    private StubServer.Reply file(StubServer.Request request) throws Exception
    {
        if (!authorised(request.q("c"), request.q("a")))
            return StubServer.Reply.json(403, json("Status", "Invalid claim reference or AuthCode"));
        String name = request.q("f"), type = request.q("t");
        // Only t=1 or t=2 gives an extension; otherwise it stays null and the check below answers
        // 404 before any read.
        String extension = "1".equals(type) ? ".mp3" : "2".equals(type) ? ".xml" : null;
        File file = new File(server.dataDir, "avatar/" + name + extension);
        // The name pattern admits only letters, digits, underscores and hyphens, so no slash or
        // dot can lead the path out of avatar.
        if (extension == null || name == null || !name.matches("[A-Za-z0-9_-]+") || !file.isFile())
            return StubServer.Reply.json(404, json("Status", "Unknown file"));
        return StubServer.Reply.json(200, json("FileBase64", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))));
    }

    // JSON body {"ClaimRef", "AuthCode", "ParentId", ..., "Sections", "SubSections"}
    private StubServer.Reply save(StubServer.Request request) throws Exception
    {
        JSONObject body;
        try
        {
            body = new JSONObject(request.body());
        }
        catch (Exception e)
        {
            // A body that is not a JSON object is refused with 200 and a Status, not with an HTTP
            // error.
            return StubServer.Reply.json(200, json("Status", "Invalid questionnaire"));
        }
        String claimRef = body.has("ClaimRef") ? body.getString("ClaimRef") : null;
        if (!authorised(claimRef, body.has("AuthCode") ? body.getString("AuthCode") : null))
            return StubServer.Reply.json(200, json("Status", "Invalid ClaimRef or AuthCode"));
        // Keeps the whole body, replacing any earlier save for this claim.
        saved.put(claimRef, body);
        return StubServer.Reply.json(200, json("Status", "Successful"));
    }
}
