/*
 * Tests the client's signalling against a websocket server on a free loopback port that queues
 * every JSON message the client sends and lets each test script the replies. startClient starts
 * the server, waits until it listens, and builds a listener proxy that turns remote-stream and
 * peer-creation callbacks into strings in queues. It then connects the client to the server's
 * port. Each test alternates next(), which waits for a request of a given kind, with send(), which
 * answers over the socket the server accepted, and then checks the queued strings; tearDown stops
 * the server after each test.
 */
package com.lanlara.b2c.SDK.WebRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanlara.b2c.AppRun;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The Janus-form signalling WebRTC_Client speaks, against a scripted websocket server playing the other side.
@RunWith(RobolectricTestRunner.class)
public class WebRTC_ClientTest
{
    /**
     * Filled on the server's thread as each message is parsed, and drained by next on the test
     * thread.
     */
    private final BlockingQueue<JSONObject> fromApp = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> created = new LinkedBlockingQueue<>();
    /**
     * Volatile because onOpen sets it on the server's thread while send reads it on the test
     * thread; tests call send only after next has returned a message, by which time the socket is
     * set.
     */
    private volatile WebSocket app;
    private final CountDownLatch listening = new CountDownLatch(1);
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0))
    {
        @Override public void onOpen(WebSocket socket, ClientHandshake handshake) { app = socket; }
        @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) { }
        @Override public void onError(WebSocket socket, Exception e) { }
        @Override public void onStart() { listening.countDown(); }

        @Override
        public void onMessage(WebSocket socket, String message)
        {
            // A message that is not JSON is never queued, so a test waiting for it fails in next.
            try { fromApp.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(e); }
        }
    };

    @After
    public void tearDown() throws Exception
    {
        server.stop(1000);
    }

    // the next message of this request the app sent (trickles in between are skipped)
    private JSONObject next(String request) throws Exception
    {
        // Messages of any other request kind are discarded, and each poll waits up to ten seconds,
        // so a missing request fails ten seconds after the last message arrived.
        while (true)
        {
            JSONObject message = fromApp.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + request + " from the app", message);
            if (message.getString("request").equals(request))
                return message;
        }
    }

    private void send(String json) throws Exception
    {
        app.send(json);
    }

    private static String sdp(String direction, String extra)
    {
        // The backslash sequences stay literal in the Java string because it is spliced into a
        // JSON string, whose parser turns them into CR LF; for example, sdp("recvonly", "") gives
        // one video section marked recvonly with one host candidate.
        return ("v=0\\r\\no=- 1 2 IN IP4 127.0.0.1\\r\\ns=-\\r\\nt=0 0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\na=mid:1\\r\\na=" + direction
                + "\\r\\n" + extra + "a=candidate:1 1 udp 2130706431 127.0.0.1 9 typ host\\r\\n");
    }

    private WebRTC_Client startClient() throws Exception
    {
        server.start();
        assertTrue(listening.await(10, TimeUnit.SECONDS));   // its port is only known once it listens
        new AppRun().holdBundle();   // the login's bundle lets the app speak Janus, whatever a test before left
        Context context = RuntimeEnvironment.getApplication();
        WebRTC_Client.RTCListener listener = (WebRTC_Client.RTCListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebRTC_Client.RTCListener.class}, (proxy, method, args) ->
                {
                    // Arguments are read as stream, index, feed, so a stream with id handler for
                    // feed 77 at index 1 becomes "stream handler of 77 at 1".
                    if (method.getName().equals("onAddRemoteStream"))
                        heard.add("stream " + ((MediaStream) args[0]).getId() + " of " + args[2] + " at " + args[1]);
                    if (method.getName().equals("onNewInfo") && ((String) args[0]).startsWith("Creating Peer"))
                        created.add((String) args[0]);
                    return null;
                });
        // The port is whatever the operating system gave the server, which is why it must be
        // listening before this URI is built.
        return new WebRTC_Client(listener, new URI("ws://127.0.0.1:" + server.getPort() + "/?roomid=R1&peer=app"),
                20, false, false, "R1", context, true, "http://127.0.0.1", "", EglBase.create());
    }

    private static final String LOGIN_REPLY = "{\"response\":\"login\",\"payload\":{\"iceServers\":[{\"url\":\"stun:127.0.0.1:3478\"}]}}";

    private static String newFeed(int feed)
    {
        return "{\"event\":\"feed\",\"payload\":{\"event\":\"new\",\"feed\":{\"feed\":" + feed + ",\"medium\":\"sfuvideo\"}}}";
    }

    private void offerTo(JSONObject open) throws Exception
    {
        // The reply carries the id of the open request it answers, and its msid names the stream
        // handler, the id the listener then reports.
        send("{\"response\":\"open\",\"id\":\"" + open.getString("id") + "\",\"payload\":{\"jsep\":{\"type\":\"offer\",\"sdp\":\""
                + sdp("sendonly", "a=msid:handler handler-video\\r\\n") + "\"}}}");
    }

    @Test
    public void repliesArrivingOutOfOrderGoToThePeerWhoseRequestCarriedTheirId() throws Exception
    {
        WebRTC_Client client = startClient();
        client.setCamera(false, "1280", "720");

        next("login");
        send(LOGIN_REPLY);
        JSONObject publish = next("open");
        send(newFeed(77));
        JSONObject subscribe = next("open");

        // the subscriber's reply before the publisher's: each goes to the peer whose request carried its id
        offerTo(subscribe);
        // The publisher's answer is recvonly and has no msid line, so it should add no remote
        // stream.
        send("{\"response\":\"open\",\"id\":\"" + publish.getString("id") + "\",\"payload\":{\"jsep\":{\"type\":\"answer\",\"sdp\":\""
                + sdp("recvonly", "") + "\"}}}");
        JSONObject answer = next("answer");
        assertEquals(77, answer.getJSONObject("payload").getInt("feed"));
        assertEquals("stream handler of 77 at 1", heard.poll(10, TimeUnit.SECONDS));
        // A further 200 ms with nothing queued shows that the publisher's answer raised no second
        // stream.
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));   // the publisher's answer showed no stream
    }

    @Test
    public void aFeedAnnouncedBeforeTheLoginReplyIsOpenedAndOneThatLeavesGivesUpItsPlace() throws Exception
    {
        WebRTC_Client client = startClient();
        client.setCamera(false, "1280", "720");
        next("login");
        // The feed arrives before the login reply, yet the first open the client sends must be the
        // subscription to feed 77.
        send(newFeed(77));
        send(LOGIN_REPLY);
        JSONObject subscribe = next("open");
        assertEquals(77, subscribe.getJSONObject("payload").getInt("feed"));
        next("open");   // the publisher's
        offerTo(subscribe);
        assertEquals("stream handler of 77 at 1", heard.poll(10, TimeUnit.SECONDS));

        // a peer that joined and left without a word, then the handler's feed leaves and another comes
        send("{\"MessageType\":\"Joined\",\"PeerType\":\"Viewer\",\"PeerId\":\"99\"}");
        send("{\"MessageType\":\"Left\",\"PeerType\":\"Viewer\",\"PeerId\":\"99\"}");
        send("{\"MessageType\":\"Left\",\"PeerType\":\"Handler\",\"PeerId\":\"77\"}");
        send(newFeed(78));
        offerTo(next("open"));
        assertEquals("stream handler of 78 at 1", heard.poll(10, TimeUnit.SECONDS));
        // The Joined and Left messages must be handled without any exception being logged under
        // this tag.
        assertTrue(ShadowLog.getLogsForTag("ContentValues").stream().noneMatch(log -> log.throwable != null));
    }

    @Test
    public void aPeerWaitingForTheCameraStopsWaitingWhenTheCallIsCleanedUp() throws Exception
    {
        WebRTC_Client client = startClient();   // its camera is never set up
        next("login");
        send(LOGIN_REPLY);   // the publisher's peer waits for the camera on the socket's thread
        // The second lets the socket thread reach its wait for the camera; the test expects the
        // peer-creation message only after cleanUp ends that wait.
        Thread.sleep(1000);
        client.cleanUp();
        assertEquals("Creating Peer ID: R1", created.poll(10, TimeUnit.SECONDS));
    }
}
