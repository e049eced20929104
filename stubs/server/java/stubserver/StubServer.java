// Stands in for the LanlaRa back end the app talks to (B2CService.svc, the VRAF .ashx upload, LiveViewService.svc
// and the live-view websocket signalling): one small server on loopback, its settings, data files and test API.
// Run: see README ("stubs/server"); tests call StubServer.start(0, 0).
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer
{
    static final String LOGIN_SALT = "YOUR_LOGIN_HASH_SALT";   // Login_Connector
    static final String LIVE_SALT = "HASH_SALT_PLACEHOLDER";   // Activity_WebRTCBase

    final String host;
    final File dataDir;
    private final JSONArray claims;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Signalling ws;
    final B2CService b2c = new B2CService(this);
    final VrafUpload vraf = new VrafUpload(this);
    final LiveViewService live = new LiveViewService(this);

    // ---------------------------------------------------------------- start / stop

    /** Starts on 127.0.0.1 with the data in stubs/server/data (or -Dstubserver.data); port 0 = a free port. */
    public static StubServer start(int httpPort, int wsPort) throws IOException
    {
        return start("127.0.0.1", httpPort, wsPort, new File(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    public static StubServer start(String host, int httpPort, int wsPort, File dataDir) throws IOException
    {
        return new StubServer(host, httpPort, wsPort, dataDir);
    }

    private StubServer(String host, int httpPort, int wsPort, File dataDir) throws IOException
    {
        this.host = host;
        this.dataDir = dataDir;
        try
        {
            claims = new JSONObject(read("claims.json")).getJSONArray("Claims");
        }
        catch (Exception e)
        {
            throw new IOException("Cannot read " + new File(dataDir, "claims.json") + ": " + e, e);
        }
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.setExecutor(executor);
        route("/B2CService.svc/", b2c::handle);
        route("/LiveViewService.svc/", live::handle);
        route("/Handler.ashx", live::command);
        route("/LogIn.ashx", vraf::logIn);
        route("/Start.ashx", vraf::start);
        route("/Middle2.ashx", vraf::middle);
        route("/End2.ashx", vraf::end);
        ws = new Signalling(live, new InetSocketAddress(host, wsPort));
        try
        {
            ws.startAndWait();
        }
        catch (IOException e)
        {
            http.stop(0);
            executor.shutdownNow();
            throw e;
        }
        http.start();
    }

    public void stop()
    {
        http.stop(0);
        try
        {
            ws.stop(1000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        executor.shutdownNow();
    }

    /** http://host:port, also handed to the app as ServiceData "Server". */
    public String baseUrl()
    {
        return "http://" + host + ":" + http.getAddress().getPort();
    }

    /** ws://host:port of the signalling websocket; the start reply's message adds "/?roomid=<guidid>&...". */
    public String wsUrl()
    {
        return "ws://" + host + ":" + ws.getPort();
    }

    // ---------------------------------------------------------------- what it received (for tests)

    /** The last questionnaire SaveQuestionnaire accepted for the claim, as posted; null if none. */
    public JSONObject savedQuestionnaire(String claimRef)
    {
        return b2c.saved.get(claimRef);
    }

    /** Uploads completed by End2.ashx, in order. */
    public List<VrafUpload.Upload> uploads()
    {
        return vraf.done;
    }

    /** Live View calls started with r=startrt / r=start, in order. */
    public List<LiveViewService.Call> calls()
    {
        return live.calls;
    }

    // The claims handler's side of the running call (the last started call with an open websocket).
    // Each returns false when there is no such call. The same is reachable over HTTP: /Handler.ashx.

    public boolean tap(double x, double y)
    {
        return live.send(null, "Tap", json("x", x, "y", y));
    }

    public boolean flash(boolean on)
    {
        return live.send(null, "Flash", json("flash", on));
    }

    public boolean zoom(boolean in)
    {
        return live.send(null, "Zoom", json("zoom", in));
    }

    public boolean hangUp()
    {
        return live.send(null, "Hangup", null);
    }

    // ---------------------------------------------------------------- main (README command)

    public static void main(String[] args) throws Exception
    {
        File file = new File(System.getProperty("stubserver.properties", "stubs/server/server.properties"));
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            p.load(in);
        }
        for (String key : p.stringPropertyNames())
        {
            if (System.getProperty(key) != null)
                p.setProperty(key, System.getProperty(key));
        }
        File data = new File(p.getProperty("stubserver.data", "data"));
        if (!data.isAbsolute())
            data = new File(file.getAbsoluteFile().getParentFile(), data.getPath());
        StubServer s = start(p.getProperty("stubserver.host", "127.0.0.1"),
                Integer.parseInt(p.getProperty("stubserver.http.port", "0")),
                Integer.parseInt(p.getProperty("stubserver.ws.port", "0")), data);
        System.out.println("LanlaRa back-end stand-in: " + s.baseUrl() + " , websocket " + s.wsUrl() + " , data " + data);
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    interface Handler
    {
        Reply handle(Request request) throws Exception;
    }

    static final class Request
    {
        final String method, path;
        final Map<String, String> query;
        final byte[] body;
        final Headers headers;

        Request(String method, String path, Map<String, String> query, byte[] body, Headers headers)
        {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        String q(String key)
        {
            return query.get(key);
        }

        String body()
        {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Reply
    {
        final int status;
        final String type;
        final byte[] body;

        private Reply(int status, String type, String body)
        {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        static Reply json(int status, JSONObject body)
        {
            return new Reply(status, "application/json; charset=utf-8", body.toString());
        }

        static Reply text(String body)
        {
            return new Reply(200, "text/plain; charset=utf-8", body);
        }
    }

    private void route(String path, Handler handler)
    {
        http.createContext(path, exchange ->
        {
            Reply reply;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            try
            {
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = handler.handle(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        parse(rawQuery, true), body, exchange.getRequestHeaders()));
            }
            catch (Exception e)
            {
                reply = Reply.json(400, json("Status", "Bad request: " + e));
            }
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + reply.status + " " + new String(reply.body, StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply.body);
            }
        });
    }

    /** key=value&... split on '&' and the first '='; values URL-decoded when asked (kept raw if not decodable). */
    static Map<String, String> parse(String form, boolean decode)
    {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty())
            return map;
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(key, decode ? decode(value) : value);
        }
        return map;
    }

    static String decode(String value)
    {
        try
        {
            return URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception e)
        {
            return value;
        }
    }

    static void log(String line)
    {
        if (line.length() > 300)
            line = line.substring(0, 300) + "...";
        System.out.println("stubserver: " + line);
    }

    // ---------------------------------------------------------------- data and helpers

    String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The claim entry of data/claims.json with this ClaimRef, or null. */
    JSONObject claim(String claimRef) throws Exception
    {
        for (int i = 0; i < claims.length(); i++)
        {
            if (claims.getJSONObject(i).getString("ClaimRef").equals(claimRef))
                return claims.getJSONObject(i);
        }
        return null;
    }

    /** The claim whose ServiceData SdkUser is this user, or null. */
    JSONObject claimOfSdkUser(String user) throws Exception
    {
        for (int i = 0; i < claims.length(); i++)
        {
            if (claims.getJSONObject(i).getJSONObject("ServiceData").getString("SdkUser").equals(user))
                return claims.getJSONObject(i);
        }
        return null;
    }

    /** SHA-1 of the UTF-8 bytes as upper-case hex, as the app's Security.Sha1Hash writes it. */
    static String sha1(String text) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** A fresh lower-case GUID, the form VRAFUploader checks for. */
    static String guid()
    {
        return UUID.randomUUID().toString();
    }

    /** A JSON object from key, value pairs (org.json's put may throw a checked JSONException on Android). */
    static JSONObject json(Object... keyValues)
    {
        try
        {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2)
                o.put((String) keyValues[i], keyValues[i + 1]);
            return o;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
