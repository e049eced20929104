// Stands in for the LanlaRa LiveViewService.svc as SDK/WebRTC/Activity_WebRTCBase calls it (r=startrt / r=start,
// r=location, AddBookmark, r=stoprtjanus / r=stopjanus), keeps each call's state, and gives the claims handler's
// side a small HTTP call, /Handler.ashx, that sends the app "Tap", "Flash", "Zoom" (or hangs up) during a call.
package stubserver;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static stubserver.StubServer.json;

/**
 * Keeps one Call per started Live View session in a list that is only appended to, and admits an
 * SDK request only if its h matches the sha1 of d, the SDK user's SdkPass and LIVE_SALT. A start
 * creates a Call for the user's claim and returns the websocket URL of its room. Location and
 * AddBookmark store the query on a live call of the same user, and a stop marks the call ended and
 * closes its websocket. command and send pass handler commands to the app over that websocket
 * while the call is connected and not ended.
 */
public final class LiveViewService
{
    /**
     * Static, so every service instance shares it; starting at 1000 with incrementAndGet, the
     * first call's feed is 1001.
     */
    private static final AtomicLong FEEDS = new AtomicLong(1000);

    /** One Live View call, from start to stop. */
    public static final class Call
    {
        public final String guid, user, claimRef, author, turnServers;
        public final boolean realTime;                        // started with r=startrt (else r=start)
        public final long feed = FEEDS.incrementAndGet();     // the handler's feed id in the signalling
        public final List<Map<String, String>> locations = new CopyOnWriteArrayList<>();
        public final List<Map<String, String>> bookmarks = new CopyOnWriteArrayList<>();
        public final List<JSONObject> received = new CopyOnWriteArrayList<>();   // websocket messages from the app
        /**
         * These fields are volatile, so a value written by one thread, such as ended, is seen at
         * once by the others.
         */
        volatile WebSocket socket;
        volatile String publisherOffer, handlerAnswer;
        volatile boolean ended;

        Call(String guid, String user, String claimRef, String author, String turnServers, boolean realTime)
        {
            this.guid = guid;
            this.user = user;
            this.claimRef = claimRef;
            this.author = author;
            this.turnServers = turnServers;
            this.realTime = realTime;
        }

        public boolean ended()
        {
            return ended;
        }

        /** True once the app's websocket is open for this call. */
        public boolean connected()
        {
            // Reads the field once so the null check and isOpen test the same socket.
            WebSocket s = socket;
            return s != null && s.isOpen();
        }

        /** The SDP answer the app gave to the handler's feed offer; null until then. */
        public String handlerAnswer()
        {
            return handlerAnswer;
        }
    }

    private final StubServer server;
    /**
     * Calls are never removed; ended ones stay findable and are refused by their ended flag.
     */
    final List<Call> calls = new CopyOnWriteArrayList<>();

    LiveViewService(StubServer server)
    {
        this.server = server;
    }

    Call find(String guid)
    {
        for (Call call : calls)
        {
            if (call.guid.equals(guid))
                return call;
        }
        return null;
    }

    // Every call carries u=<SdkUser>&h=sha1(d + SdkPass + salt)&d=<yyyyMMddHHmmss UTC>
    StubServer.Reply handle(StubServer.Request request) throws Exception
    {
        String user = request.q("u"), d = request.q("d"), h = request.q("h");
        JSONObject claim = user == null ? null : server.claimOfSdkUser(user);
        boolean bookmark = request.path.endsWith("/AddBookmark");
        // Unlike the login hash, SdkPass goes in unhashed. Failure gives 403 for AddBookmark, but
        // 200 with FAILED otherwise.
        if (claim == null || d == null || h == null
                || !h.equals(StubServer.sha1(d + claim.getJSONObject("ServiceData").getString("SdkPass") + StubServer.LIVE_SALT)))
            return StubServer.Reply.json(bookmark ? 403 : 200, reply("FAILED", "Authentication failed"));
        if (bookmark)
            return keep(request, user, "id", "bookmarks");

        // A missing r becomes the text null and falls to Unknown Request instead of throwing.
        switch (String.valueOf(request.q("r")))
        {
            case "startrt":
            case "start":
            {
                // The claim comes from the SDK user.
                Call call = new Call(StubServer.guid(), user, claim.getString("ClaimRef"), request.q("p2"),
                        claim.getJSONObject("ServiceData").getString("TurnServers"), request.q("r").equals("startrt"));
                // The app joins the room named by the call's guid as peer app; guidid returns the
                // guid for later location, bookmark and stop requests.
                calls.add(call);
                return StubServer.Reply.json(200, reply("OK", server.wsUrl() + "/?roomid=" + call.guid + "&peer=app")
                        .put("guidid", call.guid));
            }
            case "location":
                return keep(request, user, "p1", "locations");
            case "stoprtjanus":
            case "stopjanus":
            {
                Call call = find(request.q("p1"));
                // Only the starting user can stop a call, and only once; a repeat reports Unknown
                // call.
                if (call == null || !call.user.equals(user) || call.ended)
                    return StubServer.Reply.json(200, reply("FAILED", "Unknown call"));
                // Set before the close, so send already refuses the call while the socket is
                // closing.
                call.ended = true;
                WebSocket socket = call.socket;
                if (socket != null)
                    socket.close(1000, "Call stopped");
                return StubServer.Reply.json(200, reply("OK", "Call stopped"));
            }
            default:
                return StubServer.Reply.json(200, reply("FAILED", "Unknown Request"));
        }
    }

    // r=location (p1=<guidid>&lt&ln&a&p6) and AddBookmark (id=<guidid>&lt&st&ed&ln&a&c&exportMedia&photoGUID&touchx&touchy)
    private StubServer.Reply keep(StubServer.Request request, String user, String idKey, String list) throws Exception
    {
        Call call = find(request.q(idKey));
        if (call == null || !call.user.equals(user) || call.ended)
            return StubServer.Reply.json(list.equals("bookmarks") ? 404 : 200, reply("FAILED", "Unknown call"));
        // Stores every query parameter but h, so u, d and r are kept in the entry too.
        Map<String, String> values = new LinkedHashMap<>(request.query);
        values.remove("h");
        (list.equals("bookmarks") ? call.bookmarks : call.locations).add(values);
        return StubServer.Reply.json(200, reply("OK", list.equals("bookmarks") ? "Bookmark saved" : "Location saved"));
    }

    private static JSONObject reply(String response, String message)
    {
        return json("response", response, "message", message);
    }

    // /Handler.ashx?request=Tap&x=<0-1280>&y=<0-720> | request=Flash&flash=true|false | request=Zoom&zoom=true|false
    //   | request=Hangup  [&call=<guidid>, default: the last started call with an open websocket]
    StubServer.Reply command(StubServer.Request request)
    {
        String name = String.valueOf(request.q("request"));
        JSONObject message;
        try
        {
            switch (name)
            {
                case "Tap":
                    // A missing or non-numeric x or y throws from parseDouble into the catch
                    // below; Flash and Zoom cannot fail, since parseBoolean gives false for
                    // anything but true in any case.
                    message = json("x", Double.parseDouble(request.q("x")), "y", Double.parseDouble(request.q("y")));
                    break;
                case "Flash":
                    message = json("flash", Boolean.parseBoolean(request.q("flash")));
                    break;
                case "Zoom":
                    message = json("zoom", Boolean.parseBoolean(request.q("zoom")));
                    break;
                case "Hangup":
                    message = null;
                    break;
                default:
                    return StubServer.Reply.json(400, reply("FAILED", "request must be Tap, Flash, Zoom or Hangup"));
            }
        }
        catch (RuntimeException e)
        {
            return StubServer.Reply.json(400, reply("FAILED", "Tap needs numbers x and y"));
        }
        return send(request.q("call"), name, message)
                ? StubServer.Reply.json(200, reply("OK", name + " sent"))
                : StubServer.Reply.json(404, reply("FAILED", "No call with an open websocket"));
    }

    /** Sends the app a handler command over the call's websocket, in the form WebRTC_Client reads. */
    boolean send(String guid, String request, JSONObject message)
    {
        Call call = null;
        for (Call c : calls)
        {
            // Without a guid, the last connected, unended call in start order is chosen, since
            // later matches overwrite call. With a guid, the last match is taken even when it is
            // ended or closed, and the check below refuses it.
            if (guid == null ? c.connected() && !c.ended : c.guid.equals(guid))
                call = c;
        }
        if (call == null || call.ended || !call.connected())
            return false;
        // A Tap at x 640, y 360 sends an event whose request is Tap and whose payload Message
        // holds x and y; Hangup sends the event destroyed.
        JSONObject event = request.equals("Hangup")
                ? json("event", "destroyed")
                : json("event", json("request", request, "payload", json("Message", message)));
        call.socket.send(event.toString());
        return true;
    }
}
