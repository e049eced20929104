// Stands in for the LanlaRa live-view signalling server (the Janus-style JSON websocket WebRTC_Client speaks when
// GetVersionInfo.canUseJanus is true) and plays the claims handler's side of the call: login -> ICE servers from the
// claim's TurnServers; the app's "open" offer -> an answer made from it; then the handler's feed ("feed"/"new"),
// its offer made from the app's media, and the app's answer. No media flows; the SDP names this host.
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static stubserver.StubServer.json;

final class Signalling extends WebSocketServer
{
    private static final String[] KEPT_ATTRIBUTES = { "a=rtpmap:", "a=fmtp:", "a=rtcp-fb:", "a=rtcp-mux", "a=sctp-port:", "a=max-message-size:" };

    private final LiveViewService live;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    Signalling(LiveViewService live, InetSocketAddress address)
    {
        super(address);
        this.live = live;
        setReuseAddr(true);
    }

    void startAndWait() throws IOException
    {
        start();
        try
        {
            if (!started.await(10, TimeUnit.SECONDS) || startError != null)
                throw new IOException("websocket server did not start: " + startError);
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public void onStart()
    {
        started.countDown();
    }

    @Override
    public void onError(WebSocket socket, Exception e)
    {
        if (socket == null && started.getCount() > 0)
        {
            startError = e;
            started.countDown();
        }
        StubServer.log("websocket error: " + e);
    }

    // ws://host:port/?roomid=<guidid>&peer=app
    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake)
    {
        String resource = handshake.getResourceDescriptor();
        String query = resource.contains("?") ? resource.substring(resource.indexOf('?') + 1) : "";
        LiveViewService.Call call = live.find(StubServer.parse(query, true).get("roomid"));
        StubServer.log("websocket open " + resource + (call == null || call.ended ? " -> unknown room" : ""));
        if (call == null || call.ended)
        {
            socket.close(4004, "Unknown room");
            return;
        }
        socket.setAttachment(call);
        call.socket = socket;
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote)
    {
        LiveViewService.Call call = socket.getAttachment();
        if (call != null && call.socket == socket)
            call.socket = null;
    }

    @Override
    public void onMessage(WebSocket socket, String text)
    {
        LiveViewService.Call call = socket.getAttachment();
        StubServer.log("websocket <- " + text);
        try
        {
            JSONObject message = new JSONObject(text);
            call.received.add(message);
            String id = message.has("id") ? message.getString("id") : "";
            JSONObject payload = message.optJSONObject("payload");
            JSONObject jsep = payload == null ? null : payload.optJSONObject("jsep");
            String feed = payload == null || !payload.has("feed") ? null : String.valueOf(payload.get("feed"));
            switch (message.has("request") ? message.getString("request") : "")
            {
                case "login":
                    if (payload == null || !call.guid.equals(payload.optString("room")))
                    {
                        respond(socket, "error", id, json("reason", "Unknown room"));
                        break;
                    }
                    JSONArray iceServers = new JSONArray();
                    for (String url : call.turnServers.split(","))
                    {
                        if (!url.trim().isEmpty())
                            iceServers.put(json("url", url.trim(), "username", "", "credential", ""));
                    }
                    respond(socket, "login", id, json("iceServers", iceServers));
                    break;
                case "open":
                    if (jsep != null && "offer".equals(jsep.optString("type")) && jsep.optString("sdp").startsWith("v=0"))
                    {
                        // the app publishes its camera: answer it, then the handler's feed appears
                        call.publisherOffer = jsep.getString("sdp");
                        respond(socket, "open", id, json("jsep", json("type", "answer", "sdp", describe(call, call.publisherOffer, true))));
                        send(socket, json("event", "feed", "payload", json("event", "new",
                                "feed", json("feed", call.feed, "medium", "sfuvideo"))));
                    }
                    else if (String.valueOf(call.feed).equals(feed) && call.publisherOffer != null)
                    {
                        respond(socket, "open", id, json("jsep", json("type", "offer", "sdp", describe(call, call.publisherOffer, false))));
                    }
                    else
                    {
                        respond(socket, "error", id, json("reason", "open needs an SDP offer or a known feed"));
                    }
                    break;
                case "answer":
                    if (String.valueOf(call.feed).equals(feed) && jsep != null && "answer".equals(jsep.optString("type"))
                            && jsep.optString("sdp").startsWith("v=0"))
                    {
                        call.handlerAnswer = jsep.getString("sdp");
                        respond(socket, "answer", id, new JSONObject());
                    }
                    else
                    {
                        respond(socket, "error", id, json("reason", "answer needs a known feed and an SDP answer"));
                    }
                    break;
                default:
                    // "trickle" candidates (and anything else) are only kept in call.received
                    break;
            }
        }
        catch (Exception e)
        {
            StubServer.log("websocket message not understood: " + e);
        }
    }

    private static void respond(WebSocket socket, String response, String id, JSONObject payload)
    {
        send(socket, json("response", response, "id", id, "payload", payload));
    }

    private static void send(WebSocket socket, JSONObject message)
    {
        StubServer.log("websocket -> " + message);
        socket.send(message.toString());
    }

    /**
     * SDP for the handler's side from the app's offer: the same media sections, mids and codecs, with this host's
     * ICE credentials, fingerprint and candidate. answer=true mirrors each direction (the handler only receives the
     * app's camera); answer=false is the handler's feed offer, sent one way to the app.
     */
    private String describe(LiveViewService.Call call, String offer, boolean answer) throws Exception
    {
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n"))
        {
            if (line.startsWith("m="))
                sections.add(new ArrayList<>());
            if (!sections.isEmpty())
                sections.get(sections.size() - 1).add(line);
        }
        // The fingerprint is a SHA-256 of the room GUID and the answer flag rather than of a DTLS
        // certificate, which a real WebRTC peer's fingerprint must match. No certificate exists
        // here, so no DTLS handshake could succeed against this SDP.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((call.guid + answer).getBytes(StandardCharsets.UTF_8));
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : digest)
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
        String ufrag = call.guid.substring(0, 8), password = call.guid.replace("-", "");

        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + call.feed + " 2 IN IP4 " + getAddress().getHostString()
                + "\r\ns=-\r\nt=0 0\r\n");
        StringBuilder mids = new StringBuilder();
        for (int i = 0; i < sections.size(); i++)
            mids.append(' ').append(attribute(sections.get(i), "a=mid:", String.valueOf(i)));
        if (!sections.isEmpty())
            sdp.append("a=group:BUNDLE").append(mids).append("\r\n");
        if (!answer)
            sdp.append("a=msid-semantic: WMS handler\r\n");
        for (int i = 0; i < sections.size(); i++)
        {
            List<String> section = sections.get(i);
            String[] m = section.get(0).substring(2).split(" ", 3);   // media, port, "proto fmt..."
            sdp.append("m=").append(m[0]).append(" 9 ").append(m.length > 2 ? m[2] : "").append("\r\n")
                    .append("c=IN IP4 ").append(getAddress().getHostString()).append("\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(password).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(answer ? "passive" : "actpass").append("\r\n")
                    .append("a=mid:").append(attribute(section, "a=mid:", String.valueOf(i))).append("\r\n");
            if (!m[0].equals("application"))
                sdp.append("a=").append(answer ? mirror(section) : "sendonly").append("\r\n");
            for (String line : section)
            {
                for (String kept : KEPT_ATTRIBUTES)
                {
                    if (line.startsWith(kept))
                        sdp.append(line).append("\r\n");
                }
            }
            if (!answer && !m[0].equals("application"))
                sdp.append("a=msid:handler handler-").append(m[0]).append("\r\na=ssrc:").append(call.feed * 10 + i)
                        .append(" cname:handler\r\n");
            // The host candidate names the websocket's TCP port as a UDP address. This server
            // opens no UDP socket there, so, unlike a real WebRTC peer, it never answers ICE
            // checks sent to that candidate.
            sdp.append("a=candidate:1 1 udp 2130706431 ").append(getAddress().getHostString()).append(' ')
                    .append(getPort()).append(" typ host\r\na=end-of-candidates\r\n");
        }
        return sdp.toString();
    }

    private static String attribute(List<String> section, String prefix, String fallback)
    {
        for (String line : section)
        {
            if (line.startsWith(prefix))
                return line.substring(prefix.length()).trim();
        }
        return fallback;
    }

    private static String mirror(List<String> section)
    {
        for (String line : section)
        {
            switch (line.trim())
            {
                case "a=sendonly":
                case "a=sendrecv":
                    return "recvonly";
                case "a=recvonly":      // the handler sends nothing to the app on its publishing connection
                case "a=inactive":
                    return "inactive";
            }
        }
        return "recvonly";
    }
}
