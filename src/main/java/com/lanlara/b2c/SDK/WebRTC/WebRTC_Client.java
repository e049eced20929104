/*
 * Drives a camera-sending WebRTC session over a WebSocket signalling channel that speaks one of
 * two JSON dialects: with mRTJanus set it uses request/response messages (login, open, answer,
 * trickle), otherwise a MessageType envelope (Route, Joined, Left, ServerStatus and others). The
 * constructor builds the PeerConnectionFactory and command table, then connects. The socket
 * listener's onMessage parses each message and either creates a Peer through addPeer or runs a
 * Command that sets descriptions on an existing one. Each Peer observes its own SDP and connection
 * events and sends offers, answers and ICE candidates back through sendMessage, sendAnswer and the
 * trickle senders. setCamera fills the local stream that each Peer attaches, and teardown from
 * cleanUp, closeSocket and onDisconnect is queued on mExecutor.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.lanlara.b2c.SDK.Util.GetVersionInfo;
import com.lanlara.b2c.SDK.WebRTC.android_websockets.WebSocketClient;
import com.lanlara.b2c.SDK.WebRTC.util.LooperExecutor;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.FlashCameraCapturer;
import org.webrtc.FlashCameraEnumerator;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Remote peers each take a slot in mEndPoints, while the app's own publishing peer is keyed by
 * mStreamID and uses end point 50, which is never marked in mEndPoints.
 */
public class WebRTC_Client {

    /**
     * Replaced on each connect call and set to null by closeSocket; every sender checks it for
     * null before sending.
     */
    private WebSocketClient mWebSocketClient;

    /**
     * Keyed by the id a peer was created with: a Route message's Origin, a feed id, or mStreamID
     * for the app's own peer.
     */
    private HashMap<String, Peer> mPeers = new HashMap<String, Peer>();
    /**
     * Filled from the login response or a ServerSettings message. Each Peer reads it only when its
     * PeerConnection is created, so servers added later apply only to peers made afterwards;
     * repeated lists are appended, not deduplicated.
     */
    private LinkedList<PeerConnection.IceServer> mIceServers = new LinkedList<PeerConnection.IceServer>();
    private PeerConnectionFactory mPeerConFactory;
    /**
     * Asks to receive audio and video; passed to every createOffer and createAnswer, while each
     * Peer builds its connection with its own larger constraint set.
     */
    private MediaConstraints mMediaConstraints = new MediaConstraints();
    /**
     * Built by setCamera and attached by each Peer whose constructor sees it; set to null by the
     * teardown.
     */
    private MediaStream mLocalMediaStream;

    private AudioSource mAudioSource;
    private VideoSource mVideoSource;

    /**
     * Created lazily by setCamera and released by releaseCapturer; flash, zoom, photo and camera
     * switching all go through it.
     */
    private FlashCameraCapturer mVideoCapturerAndroid;
    private String mCameraFacing;

    private RTCListener mListener;

    /**
     * Runs the queued teardown from onDisconnect and cleanUp, the socket close from closeSocket
     * and the removal of disconnected peers.
     */
    private LooperExecutor mExecutor;

    /**
     * Origin written into outgoing Route messages; taken from the ClientId entries of a Response
     * message.
     */
    private String mOrigin;

    /**
     * 15 * 1000 = 15 000 ms, the delay startTimerWorker waits before forcing a disconnect.
     */
    private static final int SOCKET_TIMEOUT_MS = 15 * 1000;
    private static final boolean SOCKET_TIMEOUT_ENABLED = false;

    /**
     * Set on ServerStatus 20 and never cleared by this class.
     */
    private boolean mRecordingStarted;
    private boolean mCalledGetPeers; //flag that lets us know we've already called get peers, use one getPeers call per connection

    private String mStreamID;
    private String mHost;
    private String mJanusServer;

    /**
     * True from onConnect until teardown, closeSocket or any JSON failure in onMessage; the Route
     * sender, getPeers, the timer's disconnect, closeSocket's disconnect and the Peer wait loop
     * all depend on it.
     */
    private boolean mSocketOpen;
    private boolean mLocalRecordingEnabled;
    /**
     * Starts from the constructor argument and afterwards follows the capturer's result in
     * toggleFlash.
     */
    private boolean mFlashActive;
    private boolean mRTJanus;
    /**
     * Set once the first local description has been sent as an open request, so later login
     * responses skip sendOpen and later descriptions take the answer path in onCreateSuccess.
     * Shared by all peers.
     */
    private boolean mCalledOpen;

    private Context mContext;
    private Handler mTimeoutHandler;
    private Runnable mTimeoutRunnable;

    /**
     * One flag per slot 0 to mMaxPeers - 1; true while a remote peer holds that slot.
     */
    private boolean[] mEndPoints;
    private int mMaxPeers;
    /**
     * Last value returned by the capturer's zoom call for a Zoom event.
     */
    private int mZoomValue;

    private AudioTrack mCamAudioTrack;
    private VideoTrack mCamVideoTrack;

    /**
     * Maps a signalling type string (init, offer, answer, candidate) to the step run on a peer.
     */
    private HashMap<String, Command> mCommandMap;
    /**
     * Peer id of the Joined peer whose PeerType is SERVER; stream callbacks for that peer are not
     * passed to the listener.
     */
    private String mServerPeerID;

    private EglBase mRootEglBase;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    /**
     * Maps the random id of each open request to the mPeers key it was for, so the matching open
     * response can find its Peer.
     */
    Map<String, String> peersWithIds = new HashMap<>();


    /**
     * Implement this interface to get updates from WebRTC_Client
     */
    public interface RTCListener {
        void flash(boolean value);

        void onLocalStream(MediaStream stream);

        /**
         * id is the peer's end point plus one, so a peer in slot 0 arrives as 1.
         */
        void onAddRemoteStream(MediaStream stream, int id, String ID);

        /**
         * id is the raw end point; the stream passed may be the local stream when the call comes
         * from removePeer or a disconnect.
         */
        void onRemoveRemoteStream(MediaStream stream, int id, String ID);

        void onNewPeerDisplayInfo(String peerType, String peerId);

        void tap(double x, double y);

        /**
         * Receives each ServerStatus value with its message, and 5709 with "stop" when a destroyed
         * event arrives.
         */
        void onServerStatusChange(int Status, String Message);

        void recordingComplete(String filePath);

        /**
         * Receives a text line for every JSON message sent or received and for most peer events.
         */
        void onNewInfo(String info);

        /**
         * Called by the runnable scheduled in startTimerWorker, just before it disconnects the
         * socket.
         */
        void onRecordTimeoutForceDisconnect();

        void onSocketOpenSuccess();

        void onSocketOpenFail();

        void onSocketClose();

        void onRemoveLocalStream(MediaStream media);

    }

    public void handleTouch(MotionEvent event) {
    }

    public void zoomReset() {
    }

    /**
     * Every field the socket callbacks use is set up first, and connect runs last, so no callback
     * can see a half-built client.
     */
    public WebRTC_Client(RTCListener rtcListener, URI uri, int maxPeers, boolean flashActive, boolean localRecording, String streamID, Context context, boolean rtJanus, String host, String janusserver, EglBase rootEglBase) {
        this.mContext = context;
        this.mFlashActive = flashActive;
        this.mLocalRecordingEnabled = localRecording;
        this.mStreamID = streamID;
        this.mRecordingStarted = false;
        this.mCalledGetPeers = false;
        this.mCalledOpen = false;

        this.mSocketOpen = false;
        this.mListener = rtcListener;
        this.mRTJanus = rtJanus;
        this.mRootEglBase = rootEglBase;


        // Built on the shared EGL context; setCamera hands it to the capturer as its frame helper.
        mSurfaceTextureHelper = SurfaceTextureHelper.create("SurfaceTextureHelper", rootEglBase.getEglBaseContext());

        // The factory's global initialize must run before any PeerConnectionFactory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(mContext).createInitializationOptions());

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // Hardware codecs share the app's EGL context; the two true flags turn on the Intel VP8
        // encoder and H.264 High profile in this library's encoder factory.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory =
                new DefaultVideoEncoderFactory(
                        rootEglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory =
                new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());

        mPeerConFactory = PeerConnectionFactory.builder().setOptions(options).setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).createPeerConnectionFactory();

        mPeers.clear();

        mCommandMap = new HashMap<String, Command>();
        mHost = host;
        mJanusServer = janusserver;


        // Started before connecting because disconnect teardown is queued on it.
        mExecutor = new LooperExecutor();
        mExecutor.requestStart();
        this.mMaxPeers = maxPeers;

        // maxPeers must not be negative or array creation throws; with 0 no slot exists,
        // findEndPoint always returns 0 = mMaxPeers, and no remote peer is ever added.
        mEndPoints = new boolean[maxPeers];

        // Filled before connect, since the first Route message looks its type up here.
        mCommandMap.put("init", new CreateOfferCommand());
        mCommandMap.put("offer", new CreateAnswerCommand());
        mCommandMap.put("answer", new SetRemoteSDPCommand());
        mCommandMap.put("candidate", new AddIceCandidateCommand());
        this.mListener.onNewInfo("Uri : " + uri.toString());

        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));


        connect(uri);
    }

    public void connect(URI uri) {
        mWebSocketClient = new WebSocketClient(uri, new WebSocketClient.Listener() {
            // Holds the jsep of the latest open response; shared across every message this
            // listener handles.
            JSONObject jsep;

            @Override
            public void onConnect() {
                Log.d("ContentValues", "Connected!");

                // Marked open before anything is sent, so the Route sender and getPeers work once
                // the server starts replying.
                mSocketOpen = true;
                mListener.onSocketOpenSuccess();

                // In mRTJanus mode the client logs in at once; the MessageType protocol instead
                // waits for the server's ServerStatus messages.
                if (mRTJanus)
                    sendLogin();

            }

            @Override
            public void onMessage(String message) {
                Log.d("ContentValues", String.format("Got string message! %s", message));

                try {
                    mListener.onNewInfo("Received JSON :" + message);
                    JSONObject jsonMessage;
                    jsonMessage = new JSONObject(message);
                    // Empty when absent, so request/response messages reach the MessageType switch
                    // as "" and hit its default.
                    String MessageType = jsonMessage.optString("MessageType");

                    // Messages carrying "response" are handled first; everything else is checked
                    // for an "event" and finally switched on MessageType.
                    if (jsonMessage.optString("response").startsWith("login")) {
                        // Only the first login response builds the ICE list and opens the own
                        // peer; once mCalledOpen is set, repeats are ignored.
                        if (!mCalledOpen) {
                            JSONArray iceServersList = jsonMessage.getJSONObject("payload").getJSONArray("iceServers");
                            String url, username, credential;
                            for (int i = 0; i < iceServersList.length(); i++) {
                                // "url" is required and a missing one throws JSONException;
                                // username and credential default to empty strings.
                                url = iceServersList.getJSONObject(i).getString("url");
                                username = iceServersList.getJSONObject(i).optString("username", "");
                                credential = iceServersList.getJSONObject(i).optString("credential", "");
                                mIceServers.add(new PeerConnection.IceServer(url, username, credential));
                            }
                            // Called after the ICE list is filled, since the own Peer reads
                            // mIceServers while its connection is built.
                            sendOpen();
                        }
                    } else if (jsonMessage.optString("response").startsWith("answer")) {
                    } else if (jsonMessage.optString("response").startsWith("open")) {
                        // The response id is the random id of the earlier open request;
                        // peersWithIds turns it back into the peer key.
                        String id = jsonMessage.optString("id");
                        String uuid = peersWithIds.get(id);
                        Peer peer = mPeers.get(uuid);
                        jsep = jsonMessage.optJSONObject("payload").optJSONObject("jsep");
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(jsep.optString("type")), jsep.getString("sdp"));
                        // The own peer made the offer, so only the remote answer is set; a remote
                        // feed receives the server's offer, so an answer is also created, which
                        // then goes out from onCreateSuccess.
                        if (uuid.equals(mStreamID)) {
                            peer.mPeerConnection.setRemoteDescription(peer, sdp);
                        } else {
                            peer.mPeerConnection.setRemoteDescription(peer, sdp);
                            peer.mPeerConnection.createAnswer(peer, mMediaConstraints);
                        }

                    } else {

                        // webrtc and recording events stop handling here; a destroyed event
                        // reports its status and then still falls through to the checks below.
                        if (jsonMessage.optString("event").startsWith("webrtc")) {
                            return;
                        } else if (jsonMessage.optString("event").startsWith("recording")) {
                            return;
                        } else if (jsonMessage.optString("event").startsWith("destroyed")) {
                            mListener.onServerStatusChange(5709, "stop");
                        }

                        if (jsonMessage.optString("event").startsWith("feed")) {
                            if (jsonMessage.optJSONObject("payload").optString("event").startsWith("new")) {
                                String feed = jsonMessage.optJSONObject("payload").optJSONObject("feed").optString("feed");
                                String medium = jsonMessage.optJSONObject("payload").optJSONObject("feed").optString("medium");
                                // A new feed gets the first free slot and an open request.
                                // Example: with mMaxPeers 2 and both slots taken, position is 2,
                                // so the feed is ignored.
                                int position = findEndPoint();
                                if (position != mMaxPeers) {
                                    addPeer(feed, position);
                                    sendOpen(feed, medium);
                                }
                            }
                            return;
                        } else if (jsonMessage.optJSONObject("event") != null) {

                            if (jsonMessage.optJSONObject("event").optString("request").equals("Flash")) {
                                boolean flash = jsonMessage.optJSONObject("event").optJSONObject("payload").optJSONObject("Message").optBoolean("flash");
                                mListener.flash(flash);
                                return;

                            } else if (jsonMessage.optJSONObject("event").optString("request").equals("Zoom")) {
                                boolean zoom = jsonMessage.optJSONObject("event").optJSONObject("payload").optJSONObject("Message").optBoolean("zoom");
                                // Needs the capturer created by setCamera.
                                mZoomValue = mVideoCapturerAndroid.zoom(zoom);
                                return;

                            } else if (jsonMessage.optJSONObject("event").optString("request").equals("Tap")) {
                                JSONObject point = jsonMessage.optJSONObject("event").optJSONObject("payload").optJSONObject("Message");
                                Double x = point.optDouble("x");
                                Double y = point.optDouble("y");
                                mListener.tap(x, y);
                                return;
                            }
                        }

                        // MessageType protocol; the Message fields of Route, Flash, Zoom and Tap
                        // are JSON strings that are parsed a second time.
                        switch (MessageType) {
                            case "Route":
                                String Message = jsonMessage.getString("Message");
                                JSONObject _Message = new JSONObject(Message);
                                // The embedded type selects the entry of mCommandMap to run.
                                String type = _Message.getString("type");

                                if (type != null && type.length() > 0) {
                                    String peerID = jsonMessage.getString("Origin");
                                    // An unknown Origin is added as a new peer before its command
                                    // runs, but only while a slot is free; otherwise the message
                                    // is dropped.
                                    if (mPeers.containsKey(peerID)) {
                                        Command command = mCommandMap.get(type);
                                        command.execute(peerID, _Message);
                                    } else {
                                        int position = findEndPoint();
                                        if (position != mMaxPeers) {
                                            addPeer(peerID, position);
                                            Command command = mCommandMap.get(type);
                                            command.execute(peerID, _Message);
                                        }
                                    }
                                }
                                break;
                            case "Left":
                                final String leavingPeerType = jsonMessage.getString("PeerType");
                                final String leavingPeerId = jsonMessage.getString("PeerId");

                                // A leaving peer that is not in mPeers is ignored.
                                Peer leavingpeer = mPeers.get(leavingPeerId);
                                if (leavingpeer != null) {
                                    mListener.onRemoveRemoteStream(leavingpeer.mMediaStream, leavingpeer.getEndPoint(), leavingPeerId);
                                    removePeer(leavingPeerId);
                                }
                                break;
                            case "Joined":
                                final String joinedPeerType = jsonMessage.getString("PeerType");
                                final String joinedPeerId = jsonMessage.getString("PeerId");

                                if (joinedPeerType != null) {
                                    // Matched case-insensitively; the server peer is remembered
                                    // rather than shown to the listener.
                                    if (joinedPeerType.toUpperCase().equals("SERVER")) {
                                        mServerPeerID = joinedPeerId;
                                    } else {
                                        mListener.onNewInfo("MessageType : Joined");
                                        mListener.onNewPeerDisplayInfo(joinedPeerType, joinedPeerId);
                                    }
                                }
                                break;
                            case "ServerSettings":
                                // Unlike the login list, the password comes from a "password" key
                                // and is passed on as the credential.
                                JSONArray iceServers = jsonMessage.getJSONObject("Settings").getJSONArray("IceServers");

                                if (iceServers != null) {
                                    for (int i = 0; i < iceServers.length(); i++) {
                                        JSONObject iceServer = iceServers.getJSONObject(i);
                                        String iceServerURL = iceServer.getString("url");
                                        String username = iceServer.optString("username", "");
                                        String password = iceServer.optString("password", "");
                                        mIceServers.add(new PeerConnection.IceServer(iceServerURL, username, password));
                                    }
                                }
                                break;
                            case "Response":
                                // The own peer is created once, on the first listed peer, and sent
                                // the init command, which starts an offer. mOrigin is overwritten
                                // on each pass, so it ends as the last ClientId in the list.
                                if (GetVersionInfo.canUseJanus(mContext)) {
                                    JSONArray joinedPeers = jsonMessage.optJSONArray("Peers");
                                    JSONObject peer;
                                    for (int i = 0; i < joinedPeers.length(); i++) {
                                        peer = (JSONObject) joinedPeers.get(i);
                                        peer.getString("PeerType");
                                        String peerId = peer.getString("ClientId");
                                        mOrigin = peerId;
                                        if (mPeers.containsKey(mStreamID))
                                            continue;   // the app's own peer is made once

                                        findEndPoint();
                                        // End point 50 marks the own peer; addPeer and removePeer
                                        // never touch mEndPoints for it.
                                        addPeer(mStreamID, 50);

                                        Command command = mCommandMap.get("init");
                                        command.execute(mStreamID, jsonMessage);
                                    }
                                }
                                break;
                            case "ServerStatus":
                                final int status;

                                status = jsonMessage.getInt("Status");
                                // Message is optional and defaults to an empty string.
                                final String msg = jsonMessage.has("Message") ? jsonMessage.getString("Message") : "";

                                // The listener hears every status before the switch below acts on
                                // it.
                                mListener.onServerStatusChange(status, msg);

                                switch (status) {
                                    case 10: //ServerConnected - Get Peers here
                                        if (!mCalledGetPeers) {
                                            mCalledGetPeers = true;
                                            getPeers();
                                        }
                                        break;
                                    case 20: //RecordingStarted
                                        mRecordingStarted = true;
                                        break;
                                    case 30: //RecordingCompleted
                                        String recordingcompleted = "";
                                        if (mRecordingStarted)
                                            recordingcompleted = "done";
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case "Flash":
                                // Message is a JSON string and is parsed again for its flash
                                // value.
                                if (jsonMessage.has("Message")) {
                                    String strMessage = jsonMessage.optString("Message");
                                    JSONObject flashMsg = new JSONObject(strMessage);
                                    boolean flash = flashMsg.optBoolean("flash");
                                    mListener.flash(flash);
                                }
                                break;
                            case "Zoom":
                                if (jsonMessage.has("Message")) {
                                    String strMessage = jsonMessage.getString("Message");
                                    JSONObject payload = new JSONObject(strMessage);
                                    boolean zoom = payload.optBoolean("zoom");
                                }
                                break;
                            case "Tap":
                                // A missing coordinate comes back from optDouble as NaN.
                                if (jsonMessage.has("Message")) {
                                    String strMessage = jsonMessage.optString("Message");
                                    JSONObject payload = new JSONObject(strMessage);
                                    Double x = payload.optDouble("x");
                                    Double y = payload.optDouble("y");
                                    mListener.tap(x, y);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // Any malformed or unexpected message marks the socket closed, which stops the
                    // Route sender, getPeers and the Peer wait loop until onConnect runs again.
                    mSocketOpen = false;
                    mListener.onNewInfo("JSON Exception :" + e.toString());
                    e.printStackTrace();
                }
            }


            @Override
            public void onMessage(byte[] data) {
                Log.d("asdasdasd", "GOT DATA");
            }

            @Override
            public void onDisconnect(int code, String reason) {
                // Teardown is queued on mExecutor, and the stop is requested only after the task
                // has been queued.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        {
                            // Every peer connection is closed, but mPeers keeps its entries and
                            // mEndPoints keeps its flags.
                            for (Map.Entry<String, Peer> entry : mPeers.entrySet()) {
                                entry.getValue().cleanUp();
                            }
                            // The listener is told before the stream is dropped, so it receives
                            // the live stream, or null when setCamera never ran.
                            mListener.onRemoveLocalStream(mLocalMediaStream);
                            if (mLocalMediaStream != null) {
                                if (mCamVideoTrack != null) {
                                    mLocalMediaStream.removeTrack(mCamVideoTrack);
                                    mCamVideoTrack = null;
                                }
                                if (mCamAudioTrack != null) {
                                    mLocalMediaStream.removeTrack(mCamAudioTrack);
                                    mCamAudioTrack = null;
                                }
                                mLocalMediaStream = null;
                            }

                            // The capturer is stopped before the video source it feeds is
                            // disposed.
                            releaseCapturer();
                            if (mVideoSource != null) {
                                mVideoSource.dispose();
                                mVideoSource = null;
                            }
                            // Only the reference is dropped; after this, setCamera and new peers
                            // cannot be built on this client, since both use mPeerConFactory.
                            if (mPeerConFactory != null) {
                                mPeerConFactory = null;
                            }
                            mSocketOpen = false;

                            mListener.onSocketClose();


                            mListener.onNewInfo("Socket Disconnect: Code :" + code + ". Reason :" + reason);


                        }

                    }
                });
                mExecutor.requestStop();
            }


            @Override
            public void onError(final Exception error) {
                // Errors are only logged; mSocketOpen and the listener are left unchanged.
                Log.e("ContentValues", "Error!", error);

            }
        }, null);
        mWebSocketClient.connect();
    }

    public boolean recordingStarted() {
        return this.mRecordingStarted;
    }

    /**
     * mTimeoutHandler must be set before calling. Each call replaces mTimeoutRunnable, so only the
     * latest runnable can be cancelled by stopTimerWorker.
     */
    void startTimerWorker() {
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                mListener.onRecordTimeoutForceDisconnect();

                if (null != mWebSocketClient) {
                    // Disconnects only while the socket is still marked open.
                    if (mSocketOpen) {
                        mWebSocketClient.disconnect();
                    }
                }
            }
        };
        mTimeoutHandler.postDelayed(mTimeoutRunnable, SOCKET_TIMEOUT_MS);
    }

    void stopTimerWorker() {
        // Does nothing when no timer is pending; after cancelling, the runnable reference is
        // cleared, so a second call also does nothing.
        if (null != mTimeoutHandler && null != mTimeoutRunnable) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
    }

    /**************************************************************************
     * CleanUp function to close WebSocket
     *************************************************************************/
    public void closeSocket() {
        // Runs on mExecutor. The Kill message goes out only when canUseJanus is false, and only
        // while the socket is open.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mWebSocketClient != null) {
                    if (mSocketOpen) {
                        if (!GetVersionInfo.canUseJanus(mContext))
                            sendKill();
                        mWebSocketClient.disconnect();
                    }
                    // The client reference is dropped even when the socket was already closed, so
                    // later senders skip sending.
                    mWebSocketClient = null;
                }
                mSocketOpen = false;
            }
        });
    }

    /**************************************************************************
     * CleanUp function to clean up all signalling outbound operations
     *************************************************************************/
    public void cleanUp() {
        // Same teardown as onDisconnect minus the disconnect info line; it is queued first, then
        // the stop is requested, then closeSocket queues its own task.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                {
                    for (Map.Entry<String, Peer> entry : mPeers.entrySet()) {
                        entry.getValue().cleanUp();
                    }
                    mListener.onRemoveLocalStream(mLocalMediaStream);
                    if (mLocalMediaStream != null) {
                        if (mCamVideoTrack != null) {
                            mLocalMediaStream.removeTrack(mCamVideoTrack);
                            mCamVideoTrack = null;
                        }
                        if (mCamAudioTrack != null) {
                            mLocalMediaStream.removeTrack(mCamAudioTrack);
                            mCamAudioTrack = null;
                        }
                        mLocalMediaStream = null;
                    }
                    releaseCapturer();
                    if (mVideoSource != null) {
                        mVideoSource.dispose();
                        mVideoSource = null;
                    }
                    if (mPeerConFactory != null) {
                        mPeerConFactory = null;
                    }
                    mSocketOpen = false;

                    mListener.onSocketClose();
                }
            }
        });
        mExecutor.requestStop();
        closeSocket();
    }

    // stops the camera capture and lets the camera go
    private void releaseCapturer() {
        if (mVideoCapturerAndroid != null) {
            try {
                // An InterruptedException is printed and dispose still runs.
                mVideoCapturerAndroid.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mVideoCapturerAndroid.dispose();
            mVideoCapturerAndroid = null;
        }
    }

    /**
     * Prints each entry and then removes it through the iterator, so the passed map is empty on
     * return and must support removal.
     */
    public static void printMap(Map myHashMap) {
        Iterator it = myHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            System.out.println(pair.getKey() + " = " + pair.getValue());
            it.remove();
        }
    }

    public void toggleFlash() {
        if (mVideoCapturerAndroid != null) {
            // Without a capturer, mFlashActive keeps its previous value.
            mFlashActive = mVideoCapturerAndroid.toggleFlash();
        }
    }

    public void takePhoto(Camera.PictureCallback photocallback) {
        // Does nothing until setCamera has created a capturer.
        if (mVideoCapturerAndroid != null) {

            mVideoCapturerAndroid.takePicture(photocallback);

        }
    }

    public boolean isFlashActive() {
        return mFlashActive;
    }

    /**
     * In mRTJanus mode the description goes out as an open request whose random id maps to
     * mStreamID, so the open response finds the own peer; the payload holds medium sfuvideo and
     * the description as jsep. Otherwise it is wrapped in a Route envelope addressed to the given
     * id.
     */
    public void sendMessage(String to, JSONObject _Message) throws JSONException {

        if (mRTJanus) {
            JSONObject jsonData = new JSONObject();

            try {
                String uuid = UUID.randomUUID().toString();
                jsonData.put("request", "open");
                jsonData.put("id", uuid);
                // Every call adds a new entry; this class never removes one.
                peersWithIds.put(uuid, mStreamID);
                String cleanedupString = _Message.toString().replace("\"", "\\\"").replace("\\\"", "\"");
                JSONObject jsonPayload = new JSONObject("{\"medium\":\"sfuvideo\",\"jsep\":" +
                        cleanedupString + "}");

                jsonData.put("payload", jsonPayload);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String message = jsonData.toString();
            if (mWebSocketClient != null) {
                mWebSocketClient.send(message);
                mListener.onNewInfo("Send JSON :" + message);
            }

        } else {
            JSONObject jsonData = new JSONObject();
            jsonData.put("MessageType", "Route");
            jsonData.put("Destination", to);
            jsonData.put("Origin", mOrigin);
            // Every \" sequence is stripped before Message is stored as a string; the Route
            // message is sent only while mSocketOpen is true.
            String value = _Message.toString().replace("\\\"", "");
            jsonData.put("Message", value);
            String message = jsonData.toString();
            if (mWebSocketClient != null && mSocketOpen) {
                mWebSocketClient.send(message);
                mListener.onNewInfo("Sending JSON :" + message);
            }
        }

    }

    /**
     * Called once per connection from ServerStatus 10; the server's Response reply is what creates
     * the own peer.
     */
    public void getPeers() {
        //Ask the server for the list of peers
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("MessageType", "Request");
            jsonData.put("RequestType", "GetPeers");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String message = jsonData.toString();
        if (mWebSocketClient != null && mSocketOpen) {
            mWebSocketClient.send(message);
            mListener.onNewInfo("Send JSON :" + message);
        }
    }

    /**
     * Addressed to all; sent whenever a client exists, even after mSocketOpen turned false.
     */
    public void sendKill() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("MessageType", "Kill");
            jsonData.put("Destination", "all");
            String value = "Android device has left conversation.".replace("\\\"", "");
            jsonData.put("Message", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String message = jsonData.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(message);
            mListener.onNewInfo("Send JSON :" + message);
        }
    }

    /**
     * mStreamID is spliced into JSON text as the room, so it must not contain quotes or
     * backslashes; the login response that follows supplies the ICE servers.
     */
    public void sendLogin() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("request", "login");
            jsonData.put("id", UUID.randomUUID().toString());
            JSONObject jsonPayload = new JSONObject("{\"room\":\"" +
                    mStreamID + "\"," +
                    "\"username\":\"agtest\"}");

            jsonData.put("payload", jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String message = jsonData.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(message);
            mListener.onNewInfo("Send JSON :" + message);
        }
    }

    /**
     * Trickle for a remote feed peer. uuid is inserted unquoted as the feed value, so it must be a
     * JSON literal such as a number: uuid "12" gives "feed":12.
     */
    public void sendFeedTrickle(String uuid, JSONObject candidateJson) throws JSONException {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("request", "trickle");
            jsonData.put("id", UUID.randomUUID().toString());
            String cleanedupString = candidateJson.toString().replace("\"", "\\\"").replace("\\\"", "\"");
            JSONObject jsonPayload = new JSONObject("{\"medium\":\"sfuvideo\",\"feed\":" +
                    uuid + ",\"candidate\":" +
                    cleanedupString + "}");
            jsonData.put("payload", jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String message = jsonData.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(message);
            mListener.onNewInfo("Send JSON :" + message);
        }
    }

    /**
     * Trickle for the own publishing peer, which carries no feed value.
     */
    public void sendTrickle(String uuid, JSONObject candidateJson) throws JSONException {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("request", "trickle");
            jsonData.put("id", UUID.randomUUID().toString());
            String cleanedupString = candidateJson.toString().replace("\"", "\\\"").replace("\\\"", "\"");
            JSONObject jsonPayload = new JSONObject("{\"medium\":\"sfuvideo\",\"candidate\":" +
                    cleanedupString
                    + "}");
            jsonData.put("payload", jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String message = jsonData.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(message);
            mListener.onNewInfo("Send JSON :" + message);
        }
    }

    /**
     * Both arguments are inserted as raw JSON text, so each must be a valid JSON value on its own.
     * The request id is mapped to the feed so the open response can reach that feed's Peer.
     */
    public void sendOpen(String to, String medium) {
        JSONObject jsonData = new JSONObject();
        try {
            String uuid = UUID.randomUUID().toString();
            jsonData.put("request", "open");
            jsonData.put("id", uuid);
            peersWithIds.put(uuid, to);
            JSONObject jsonPayload = new JSONObject("{\"medium\":" +
                    medium + ",\"feed\":" +
                    to + "}");

            jsonData.put("payload", jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String message = jsonData.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(message);
            mListener.onNewInfo("Send JSON :" + message);
        }
    }

    /**
     * Sends a peer's local answer with its id as an unquoted feed value and the description object
     * as jsep; onCreateSuccess calls this after setting the local description.
     */
    public void sendAnswer(String to, JSONObject _Message) {
        JSONObject jsonData = new JSONObject();
        try {
            String uuid = UUID.randomUUID().toString();
            jsonData.put("request", "answer");
            jsonData.put("id", uuid);
            JSONObject jsonPayload = new JSONObject("{\"medium\":\"sfuvideo\",\"feed\":" +
                    to + ",\"jsep\":" +
                    _Message + "}");

            jsonData.put("payload", jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String message = jsonData.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(message);
            mListener.onNewInfo("Send JSON :" + message);
        }
    }

    /**
     * Creates the own peer at end point 50 and starts its offer; onCreateSuccess sends it as the
     * first open request because mCalledOpen is still false. Building the Peer may wait for
     * setCamera's video track while the socket is open.
     */
    public void sendOpen() {
        addPeer(mStreamID, 50);
        Peer peer = mPeers.get(mStreamID);
        peer.mPeerConnection.createOffer(peer, mMediaConstraints);

    }

    /**
     * A camera of the requested facing must exist and width and height must parse as ints; capture
     * runs at 30 frames per second. The capturer is kept across calls, but each call builds a new
     * stream, sources and tracks.
     */
    public void setCamera(boolean frontCamera, String width, String height) {
        if (mVideoCapturerAndroid == null)
            mVideoCapturerAndroid = createVideoCapturer(frontCamera);
        mVideoCapturerAndroid.setFlash(false);
        mVideoCapturerAndroid.setZoom(0);

        mLocalMediaStream = mPeerConFactory.createLocalMediaStream("ARDAMS");
        mVideoSource = mPeerConFactory.createVideoSource(mVideoCapturerAndroid.isScreencast());
        // The capturer must be initialized with the helper and the source's observer before
        // startCapture.
        mVideoCapturerAndroid.initialize(mSurfaceTextureHelper, mContext, mVideoSource.getCapturerObserver());
        mVideoCapturerAndroid.startCapture(Integer.parseInt(width), Integer.parseInt(height), 30);
        mCamVideoTrack = mPeerConFactory.createVideoTrack("ARDAMSv0", mVideoSource);
        mCamVideoTrack.setEnabled(true);
        mLocalMediaStream.addTrack(mCamVideoTrack);

        // Same audio processing keys that each Peer passes to its connection.
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        mAudioSource = mPeerConFactory.createAudioSource(audioConstraints);

        mCamAudioTrack = mPeerConFactory.createAudioTrack("ARDAMSa0", mAudioSource);
        mLocalMediaStream.addTrack(mCamAudioTrack);

        // Reported after both tracks are added; a Peer constructor waiting for a video track can
        // proceed from here.
        mListener.onLocalStream(mLocalMediaStream);

    }

    public String getCameraFacing() {
        return mCameraFacing;
    }

    public void switchCamera() {
        // Needs the capturer created by setCamera.
        mVideoCapturerAndroid.switchCamera(null);
    }

    /**
     * A signalling step run on a peer; the peer id must already be a key of mPeers.
     */
    private interface Command {
        void execute(String peerID, JSONObject payload) throws JSONException;
    }

    private class CreateOfferCommand implements Command {
        /**
         * The offer arrives in the peer's onCreateSuccess, which sends it.
         */
        public void execute(String peerID, JSONObject payload) throws JSONException {
            Peer peer = mPeers.get(peerID);
            peer.mPeerConnection.createOffer(peer, mMediaConstraints);
        }
    }

    private class CreateAnswerCommand implements Command {
        /**
         * Sets the received offer as the remote description and then makes an answer, which
         * onCreateSuccess sends.
         */
        public void execute(String peerID, JSONObject payload) throws JSONException {
            Peer peer = mPeers.get(peerID);

            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(payload.getString("type")), payload.getString("sdp"));

            peer.mPeerConnection.setRemoteDescription(peer, sdp);
            peer.mPeerConnection.createAnswer(peer, mMediaConstraints);
        }
    }

    private class SetRemoteSDPCommand implements Command {
        /**
         * Applies the remote answer to an offer this peer made.
         */
        public void execute(String peerID, JSONObject payload) throws JSONException {
            Peer peer = mPeers.get(peerID);
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(payload.getString("type")), payload.getString("sdp"));
            peer.mPeerConnection.setRemoteDescription(peer, sdp);
        }
    }

    private class AddIceCandidateCommand implements Command {
        /**
         * Reads id, label and candidate, the keys that onIceCandidate's non-canUseJanus branch
         * sends. Candidates that arrive before a remote description is set are dropped, not
         * queued.
         */
        public void execute(String peerID, JSONObject payload) throws JSONException {
            PeerConnection pc = mPeers.get(peerID).mPeerConnection;
            if (pc.getRemoteDescription() != null) {
                IceCandidate candidate = new IceCandidate(payload.getString("id"), payload.getInt("label"), payload.getString("candidate"));
                pc.addIceCandidate(candidate);
            }
        }
    }

    /**************************************************************************
     * Peer Connection delegate methods
     * <p>
     * Class contains methods that manage events from within the peer connection
     *************************************************************************/
    private class Peer implements SdpObserver, PeerConnection.Observer {
        /**
         * Created in the constructor with this Peer as its observer.
         */
        private PeerConnection mPeerConnection;
        /**
         * Remote stream from onAddStream; stays null for the server peer.
         */
        private MediaStream mMediaStream;
        /**
         * Slot in mEndPoints, or 50 for the own peer.
         */
        private int mEndPoint;
        /**
         * Key of this Peer in mPeers and the destination of its outgoing messages.
         */
        private String mID;

        /**
         * Builds the connection from the shared factory and the current mIceServers, then attaches
         * the local stream if setCamera has made one.
         */
        public Peer(String id, int endPoint) {

            MediaConstraints mediaConstraints = new MediaConstraints();

            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));

            this.mPeerConnection = mPeerConFactory.createPeerConnection(mIceServers, mediaConstraints, this);
            this.mEndPoint = endPoint;
            this.mID = id;

            // Wait until the local stream has a video track before attaching it, while the socket is open
            while(mSocketOpen && (mLocalMediaStream == null || mLocalMediaStream.videoTracks.size()<1)){
                // Polls every 500 ms. An interrupt ends the wait and re-sets the thread's
                // interrupt flag; a closed socket also ends it, so the peer may be built without
                // the local stream.
                try {
                    Thread.sleep(500);
                    Log.i("DEV LOOK HERE", "DEV LOOK HERE");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (mLocalMediaStream != null)
                this.mPeerConnection.addStream(mLocalMediaStream);

            mListener.onNewInfo("Creating Peer ID: " + id);
        }

        public int getEndPoint() {
            return mEndPoint;
        }


        /**
         * Does not remove this Peer from mPeers or free its end point; callers such as removePeer
         * do that.
         */
        public void cleanUp() {
            this.mPeerConnection.close();

            if (mLocalMediaStream != null) {
                mPeerConnection.removeStream(mLocalMediaStream);
            }
        }


        @Override
        public void onCreateSuccess(final SessionDescription sdp) {

            // In mRTJanus mode the first description made by any peer goes out through sendMessage
            // as the open request; later answers are set locally first and then sent with
            // sendAnswer, and later offers are only logged.
            if (mRTJanus) {
                try {
                    mListener.onNewInfo("Sessions Desc :" + sdp.toString());
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("type", sdp.type.canonicalForm());

                    jsonData.put("sdp", sdp.description);
                    if (!mCalledOpen) {
                        sendMessage(this.mID, jsonData);
                        mPeerConnection.setLocalDescription(Peer.this, sdp);

                        mCalledOpen = true;
                    } else if (sdp.type.canonicalForm().equals("answer")) {
                        mPeerConnection.setLocalDescription(Peer.this, sdp);
                        sendAnswer(this.mID, jsonData);
                    } else {
                        Log.i("OTHER", "OTHER");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                try {

                    mListener.onNewInfo("Sessions Desc :" + sdp.toString());

                    JSONObject jsonData = new JSONObject();
                    jsonData.put("type", sdp.type.canonicalForm());
                    jsonData.put("sdp", sdp.description);
                    // In the other mode every offer or answer is routed to this peer's id before
                    // the local description is set.
                    sendMessage(this.mID, jsonData);
                    mPeerConnection.setLocalDescription(Peer.this, sdp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mListener.onNewInfo("Peer added ID: " + this.mID);
            }
            mListener.onNewInfo("Peer added ID: " + this.mID);

        }


        @Override
        public void onSetSuccess() {
            Log.i("DEV LOOK HERE","onSetSuccess");

        }


        @Override
        public void onCreateFailure(String s) {
            mListener.onNewInfo("Failed to add peer ID: " + this.mID);

        }

        @Override
        public void onSetFailure(String s) {
            mListener.onNewInfo("onSetFailed: " + s);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            // DISCONNECTED removes the peer on mExecutor: it leaves mPeers, its slot is freed
            // unless it is 50, and its connection is closed; any error in this task is swallowed.
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mListener.onNewInfo("Peer disconnected with ID:" + mID);
                            // The listener is passed the local stream and the raw end point.
                            mListener.onRemoveRemoteStream(mLocalMediaStream, mEndPoint, mID);

                            mPeers.remove(mID);
                            if (mEndPoint != 50)
                                mEndPoints[mEndPoint] = false;

                            mPeerConnection.close();

                            if (mLocalMediaStream != null) {
                                mPeerConnection.removeStream(mLocalMediaStream);
                            }

                        } catch (Throwable e) {
                        }
                    }
                });
            } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                Log.i("asdasd", "asd");

            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.i("asdasd", "asd");

        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {

            // When gathering finishes in mRTJanus mode, a trickle with {"completed": true} is
            // sent, through sendTrickle for the own peer and sendFeedTrickle with this peer's id
            // as feed for the others.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                if (mRTJanus)
                {
                  try {
                      JSONObject jsonCandidate = new JSONObject();
                      jsonCandidate.put("completed", true);
                      if (this.mID.equals(mStreamID)) {
                          sendTrickle(this.mID, jsonCandidate);
                      } else {
                          sendFeedTrickle(this.mID, jsonCandidate);
                      }
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
                }
            }

        }

        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            // Candidate format depends on both flags: trickle requests with sdpMLineIndex and
            // sdpMid, sent per own peer or feed, or a routed message with the label and id keys
            // that AddIceCandidateCommand reads.
            if (mRTJanus) {
                try {
                    if(iceCandidate == null) {
                        sendKill();
                    }
                    if (GetVersionInfo.canUseJanus(mContext)) {
                        mListener.onNewInfo("New Ice Candidate :" + iceCandidate.toString());
                        JSONObject jsonCandidate = new JSONObject();
                        jsonCandidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                        jsonCandidate.put("sdpMid", iceCandidate.sdpMid);
                        jsonCandidate.put("candidate", iceCandidate.sdp);
                        if (this.mID.equals(mStreamID)) {
                            sendTrickle(this.mID, jsonCandidate);
                        } else {
                            sendFeedTrickle(this.mID, jsonCandidate);
                        }
                    } else {
                        mListener.onNewInfo("New Ice Candidate :" + iceCandidate.toString());
                        JSONObject jsonCandidate = new JSONObject();
                        jsonCandidate.put("label", iceCandidate.sdpMLineIndex);
                        jsonCandidate.put("type", "candidate");
                        jsonCandidate.put("id", iceCandidate.sdpMid);
                        jsonCandidate.put("candidate", iceCandidate.sdp);
                        sendMessage(this.mID, jsonCandidate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mListener.onNewInfo("Failed to add Ice Candidate..");

                }
            } else {
                try {
                    // Outside mRTJanus, canUseJanus still picks the sdpMLineIndex and sdpMid key
                    // names, but the candidate travels in sendMessage's Route envelope.
                    if (GetVersionInfo.canUseJanus(mContext)) {
                        mListener.onNewInfo("New Ice Candidate :" + iceCandidate.toString());
                        JSONObject jsonCandidate = new JSONObject();
                        jsonCandidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                        jsonCandidate.put("type", "candidate");

                        jsonCandidate.put("sdpMid", iceCandidate.sdpMid);
                        jsonCandidate.put("candidate", iceCandidate.sdp);
                        sendMessage(this.mID, jsonCandidate);

                    } else {
                        mListener.onNewInfo("New Ice Candidate :" + iceCandidate.toString());
                        JSONObject jsonCandidate = new JSONObject();
                        jsonCandidate.put("label", iceCandidate.sdpMLineIndex);
                        jsonCandidate.put("type", "candidate");
                        jsonCandidate.put("id", iceCandidate.sdpMid);
                        jsonCandidate.put("candidate", iceCandidate.sdp);
                        sendMessage(this.mID, jsonCandidate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mListener.onNewInfo("Failed to add Ice Candidate..");

                }
            }
        }


        @Override
        public void onAddStream(MediaStream mediaStream) {
            // The server peer's streams are kept from the listener; others are stored and reported
            // with end point plus one, so slot 0 is reported as 1.
            if (mServerPeerID == null || !mServerPeerID.equals(mID)) {
                this.mMediaStream = mediaStream;
                mListener.onAddRemoteStream(mediaStream, mEndPoint + 1, mID);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            if (mServerPeerID == null || !mServerPeerID.equals(mID))
                mListener.onRemoveRemoteStream(mediaStream, mEndPoint, mID);
            // removePeer runs for every peer, the server peer included.
            removePeer(mID);
        }

        public void onRenegotiationNeeded() {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }
    }


    /**
     * Returns a capturer for the first enumerated camera whose facing matches videoFront, or null
     * when none matches.
     */
    private FlashCameraCapturer createVideoCapturer(boolean videoFront) {
        Log.d("ContentValues", "Creating capturer using camera2 API.");
        FlashCameraEnumerator enumerator = new FlashCameraEnumerator(false);
        final String[] deviceNames = enumerator.getDeviceNames();

        Log.d("ContentValues", "Looking for back facing cameras.");
        FlashCameraCapturer videoCapturer = null;
        for (String deviceName : deviceNames) {
            boolean backFacing = enumerator.isBackFacing(deviceName);
            if (videoFront && !backFacing) {
                Log.d("ContentValues", "Creating front facing camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, null);
                break;
            }
            if (!videoFront && backFacing) {
                Log.d("ContentValues", "Creating back facing camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, null);
                break;
            }
        }

        if (videoCapturer == null) {
            Log.e("ContentValues", "Failed to open camera.");
            return null;
        }
        return videoCapturer;
    }


    // Returns the first free end point, or mMaxPeers if all are taken
    private int findEndPoint() {
        // Example: with mMaxPeers 3 and flags true, false, true the result is 1; with all three
        // true it is 3.
        for (int i = 0; i < mMaxPeers; i++) if (!mEndPoints[i]) return i;
        return mMaxPeers;
    }

    /**
     * The Peer constructor may block in its wait loop, and the peer enters mPeers only after that;
     * an existing peer with the same id is replaced. End point 50 is never marked.
     */
    private void addPeer(String id, int endPoint) {
        Peer peer = new Peer(id, endPoint);
        mPeers.put(id, peer);
        if (endPoint != 50) {
            mEndPoints[endPoint] = true;
        }
    }

    /**
     * The id must be in mPeers. The listener is told unless the id is the server peer, then the
     * connection is closed, the entry removed and its slot freed unless it is 50.
     */
    private void removePeer(String id) {
        Peer peer = mPeers.get(id);
        if (!id.equals(mServerPeerID)) {
            mListener.onRemoveRemoteStream(mLocalMediaStream, peer.getEndPoint(), id);
        }
        peer.cleanUp();
        mPeers.remove(id);
        if (peer.getEndPoint() != 50)
            mEndPoints[peer.getEndPoint()] = false;
    }
}
