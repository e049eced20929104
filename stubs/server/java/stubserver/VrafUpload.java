// Stands in for the LanlaRa VRAF media upload service as Capture/upload/VRAFUploader speaks it:
// LogIn.ashx (SdkUser/SdkPass -> auth GUID), Start.ashx (metadata parameters -> upload GUID),
// Middle2.ashx (multipart chunk ac/mc/in/md, any order) and End2.ashx (joins the chunks into the uploaded file).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VrafUpload
{
    private static final Pattern GUID = Pattern.compile("[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** One upload: its Start parameters (URL-decoded) and, after End2, the joined file. */
    public static final class Upload
    {
        public final String guid, user;
        public final Map<String, String> params;
        private final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        private volatile byte[] data;

        Upload(String guid, String user, Map<String, String> params)
        {
            this.guid = guid;
            this.user = user;
            this.params = Collections.unmodifiableMap(params);
        }

        /** The uploaded file (chunks joined in index order); null until End2 succeeded. */
        public byte[] data()
        {
            return data;
        }
    }

    private final StubServer server;
    private final Map<String, String> authCodes = new ConcurrentHashMap<>();   // ac -> SdkUser
    private final Map<String, Upload> open = new ConcurrentHashMap<>();        // mc -> upload between Start and End2
    final List<Upload> done = new CopyOnWriteArrayList<>();

    VrafUpload(StubServer server)
    {
        this.server = server;
    }

    // u=<urlenc user>&p=YRFREEINFO<urlenc pass>
    StubServer.Reply logIn(StubServer.Request request) throws Exception
    {
        Map<String, String> form = StubServer.parse(request.body(), true);
        String user = form.get("u");
        org.json.JSONObject claim = user == null ? null : server.claimOfSdkUser(user);
        if (claim == null || !("YRFREEINFO" + claim.getJSONObject("ServiceData").getString("SdkPass")).equals(form.get("p")))
            return StubServer.Reply.text("Invalid username or password");
        String authCode = StubServer.guid();
        authCodes.put(authCode, user);
        return StubServer.Reply.text(authCode);
    }

    // pd=&p1=..&p9=&ct=jpg|mp4&so=&eo=[&mc=<media GUID>]&ac=<auth>; values URL-encoded
    StubServer.Reply start(StubServer.Request request)
    {
        Map<String, String> params = StubServer.parse(request.body(), true);
        String user = authCodes.get(String.valueOf(params.remove("ac")));
        if (user == null)
            return StubServer.Reply.text("Invalid auth code");
        if (!params.containsKey("ct") || !params.containsKey("so") || !params.containsKey("p6"))
            return StubServer.Reply.text("Missing media parameters");
        String mc = params.get("mc");
        Upload upload = new Upload(mc != null && GUID.matcher(mc).matches() ? mc : StubServer.guid(), user, params);
        open.put(upload.guid, upload);
        return StubServer.Reply.text(upload.guid);
    }

    // multipart/form-data: ac, mc, in (chunk index), md (chunk bytes)
    StubServer.Reply middle(StubServer.Request request)
    {
        Map<String, byte[]> parts = multipart(request);
        if (parts == null)
            return StubServer.Reply.text("Expected multipart/form-data");
        Upload upload = open.get(text(parts.get("mc")));
        if (upload == null)
            return StubServer.Reply.text("Unknown upload");
        if (!upload.user.equals(authCodes.get(text(parts.get("ac")))))
            return StubServer.Reply.text("Invalid auth code");
        int index;
        try
        {
            index = Integer.parseInt(text(parts.get("in")).trim());
        }
        catch (RuntimeException e)
        {
            return StubServer.Reply.text("Invalid chunk index");
        }
        if (index < 0 || parts.get("md") == null)
            return StubServer.Reply.text("Invalid chunk");
        synchronized (upload)
        {
            upload.chunks.put(index, parts.get("md"));
        }
        return StubServer.Reply.text("SUCCESS");
    }

    // ac=<auth>&mc=<upload GUID>
    StubServer.Reply end(StubServer.Request request)
    {
        Map<String, String> form = StubServer.parse(request.body(), true);
        Upload upload = open.get(String.valueOf(form.get("mc")));
        if (upload == null)
            return StubServer.Reply.text("Unknown upload");
        if (!upload.user.equals(authCodes.get(String.valueOf(form.get("ac")))))
            return StubServer.Reply.text("Invalid auth code");
        synchronized (upload)
        {
            if (upload.chunks.isEmpty() || upload.chunks.lastKey() != upload.chunks.size() - 1)
                return StubServer.Reply.text("Missing chunks: have " + upload.chunks.keySet());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] chunk : upload.chunks.values())
                out.write(chunk, 0, chunk.length);
            upload.data = out.toByteArray();
        }
        open.remove(upload.guid);
        done.add(upload);
        StubServer.log("upload " + upload.guid + " complete: " + upload.data.length + " bytes, ct=" + upload.params.get("ct")
                + ", p6=" + upload.params.get("p6"));
        return StubServer.Reply.text("SUCCESS");
    }

    private static String text(byte[] part)
    {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    /** The named parts of a multipart/form-data body, or null if it is not one. */
    private static Map<String, byte[]> multipart(StubServer.Request request)
    {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(request.headers.getFirst("Content-Type")));
        if (!String.valueOf(request.headers.getFirst("Content-Type")).startsWith("multipart/form-data") || !boundary.find())
            return null;
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[request.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(request.body, 0, body, 2, request.body.length);

        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 1 < body.length && body[at + delimiter.length] != '-')
        {
            int start = at + delimiter.length + 2;   // past the CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                return null;
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find())
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }
}
