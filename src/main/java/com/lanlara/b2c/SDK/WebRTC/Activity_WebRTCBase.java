/*
 * Abstract activity base that starts a live WebRTC session against a LiveViewService host and
 * passes its events to subclasses through abstract hooks. getIntentInfo reads and URL-encodes
 * credentials from the launching intent; connectToRoom then asks for a room with the startrt
 * request, falls back to the plain start request in startNonRTJanus when that fails, and on an OK
 * reply calls openSocket, which builds the WebRTC_Client and routes its callbacks to
 * processNewState and the other hooks. sendLocation, sendBookmark and stop each sign a GET with a
 * SHA-1 of the UTC timestamp, the password and a fixed suffix, and they depend on mStreamID, which
 * a start reply sets and stop clears. mRTJanus is set during start and picks which stop request is
 * sent. onCreate must run before openSocket so that the shared EGL context exists.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.SDK.AdditionalInfo;
import com.lanlara.b2c.SDK.Util.GetVersionInfo;
import com.lanlara.b2c.Capture.util.Logging;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

public abstract class Activity_WebRTCBase extends Activity {
	/**
	 * Session events handed to processNewState; the start replies and the socket listener built in
	 * openSocket map their outcomes onto these values.
	 */
	public enum WEBRTC_STATE {
			STATE_START_SUCCESS,
			STATE_START_FAIL,
			STATE_SOCKET_OPENED,
			STATE_SOCKET_FAILED,
			STATE_SOCKET_CLOSED,
			STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT,
			STATE_RECORDING_STARTED,
			STATE_RECORDING_STOPPED,
			STATE_RECORDING_FAILED,
			STATE_USER_STOPPED,
			STATE_INTERNET_CONNECTION_LOST,
			STATE_INTERNET_CONNECTION_CONNECTED,
			STATE_INTERNET_DESKTOP_STOPPED}

	/**
	 * Stopped in onStop when it has been set; this class never assigns it.
	 */
	public LanlaRaLocationManager mLocationTracker;

	/**
	 * Kept as strings because they are passed straight to WebRTC_Client.setCamera, as height 720
	 * and width 1280.
	 */
	private static final String CAMERA_REQUEST_HEIGHT = "720";
	private static final String CAMERA_REQUEST_WIDTH = "1280";

	/**
	 * Extra keys that getIntentInfo reads from the launching intent.
	 */
	public static final String INTENT_USERNAME="yrf_2w_un";
	public static final String INTENT_PASSWORD="yrf_2w_pw";
	public static final String INTENT_CLAIMREF="yrf_2w_cr";
	public static final String INTENT_HOST_SOCKET="yrf_2w_hss";
	public static final String INTENT_HOST="yrf_2w_hs";
	public static final String INTENT_TURNSERVER="yrf_2w_ts";
	public static final String INTENT_AUTHOR="yrf_2w_au";
	public static final String INTENT_DBNAME="yrf_2w_dbn";

	public String mUserName;
	public String mPassword;
	public String mClaimRef;
	public String mHostSocket;
	public String mHost;
	public String mTurnServer;
	public String mAuthor;
	public String mDBName;
	public Activity mActivity;
	/**
	 * Room used by stop's URLs and passed to the client; openSocket assigns it only when the Janus
	 * server string holds a roomid.
	 */
	public String mRoomID;
	public String mJanusServer;
	/**
	 * Server-assigned stream id from the start reply's guidid; null means no live stream, and
	 * sendLocation and sendBookmark do nothing while it is null.
	 */
	public String mStreamID;
	/**
	 * EGL context created in onCreate and handed to the WebRTC client, so the renderers share one
	 * context.
	 */
	private EglBase mRootEglBase;
	public boolean mCamForwards;

	/**
	 * Static, so every instance shares the theme used by the toasts.
	 */
	public static ThemePack mThemePack;
	public Context mContext;
	public RequestQueue mVolleyQueue;
	public Point mVideoPointFullScreen;
	public boolean mBusy;
	public Location mInitialLocation;
	public WebRTC_Client mWebRTC_Client;
	/**
	 * True while the startrt path is in use; startNonRTJanus sets it to false. Being static, it is
	 * shared across instances.
	 */
	public static boolean mRTJanus;

	/**
	 * One formatter shared by every request builder; each caller sets UTC on it before formatting,
	 * which yields a 14-digit timestamp.
	 */
	public static final SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");

	@Override
	protected void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before openSocket runs, because the client constructor receives it.
		mRootEglBase = EglBase.create();
	}

	public EglBase getRootEglBase() {
		return mRootEglBase;
	}

	/**
	 * Copies floats into direct native-order memory, in the layout native graphics code reads.
	 * Each float takes 4 bytes, so 8 floats allocate 32 bytes.
	 */
	public static FloatBuffer directNativeFloatBuffer(float[] array) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(array);
		// Moves the position back to 0 and sets the limit to the array length, so readers see
		// every value just written.
		buffer.flip();
		return buffer;
	}

	protected SurfaceViewRenderer localSFR;

	/**
	 * Returns true if all required intent extras are present.
	 */
	public boolean getIntentInfo() {
		mClaimRef=getIntent().getStringExtra(INTENT_CLAIMREF);
		mHost=getIntent().getStringExtra(INTENT_HOST);
		mHostSocket=getIntent().getStringExtra(INTENT_HOST_SOCKET);
		mUserName=getIntent().getStringExtra(INTENT_USERNAME);
		mPassword=getIntent().getStringExtra(INTENT_PASSWORD);
		mTurnServer=getIntent().getStringExtra(INTENT_TURNSERVER);
		mAuthor=getIntent().getStringExtra(INTENT_AUTHOR);
		// mHostSocket and mDBName are read here but are not part of the required check below.
		mDBName=getIntent().getStringExtra(INTENT_DBNAME);
		
		// All required values must be present.
		if(mClaimRef==null||
				mHost==null||
				mUserName==null||
				mPassword==null||
				mTurnServer==null||
				mAuthor==null)
			return false;
		
		// Only author and claim reference are trimmed; the user name and password are kept as
		// given.
		mAuthor=mAuthor.trim();
		mClaimRef=mClaimRef.trim();
		
		// URL-encode the claim reference, user name and author for use in request URLs.
		try {
			// Encoding happens after the null check, so every field that is encoded here is known
			// to be non-null.
			mClaimRef=URLEncoder.encode(mClaimRef,"UTF-8");
			mUserName=URLEncoder.encode(mUserName,"UTF-8");
			mAuthor=URLEncoder.encode(mAuthor,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return true;
	}

	public void sendLocation(Location location) {
		// Without a stream id or a fix there is nothing to attach the location to, so the call is
		// dropped with no message.
		if(mStreamID==null||location==null)
			return;

		// The same UTC string is sent as d next to the hash, so the hash matches the date it was
		// built from.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date=sdf.format(new Date(System.currentTimeMillis()));
		String conc=date+mPassword+"HASH_SALT_PLACEHOLDER";
		String hash=Sha1Hash.sha1Hash(conc);
		// Coordinates and accuracy are appended with Java's default number formatting; p1 carries
		// the stream id and p6 the encoded claim reference.
		String urlString=
				mHost+"/LiveViewService.svc/?r=location&u="+mUserName+"&h="+hash+
						"&d="+date+"&p1="+mStreamID+"&lt="+location.getLatitude()+"&ln="+location.getLongitude()+
						"&a="+location.getAccuracy()+"&p6="+mClaimRef;

		// Both listeners are empty: the location is sent once with no result handling and no retry
		// logic beyond Volley's default.
		JsonObjectRequest req=new JsonObjectRequest(
				Request.Method.GET,
				urlString,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) { }},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) { }});
		mVolleyQueue.add(req);
	}

	public abstract void addRemotePeer(final MediaStream stream, String peerId);
	public abstract void removeRemotePeer(final MediaStream stream, String peerId);
	public abstract void processNewServerStatus(int newStatus, final String newMessage);
	public abstract void processNewState(WEBRTC_STATE newState);
	public abstract void sendLogToUI(String message);
	public abstract void changeFlash(boolean turnOn);
	public abstract void changeTap(double x, double y);
	public abstract void liveRecordingComplete(String filename);

	public void switchWebRTCLocalCam() {
		if (mWebRTC_Client == null)
			return;

		mCamForwards=!mCamForwards;
		mWebRTC_Client.switchCamera();
	}

	public void sendBookmark(Location location, String mediaTimeInSeconds, String guid, String touchPointXFraction, String touchPointYFraction) {
		// A missing stream id returns silently; only a missing location tells the user, through a
		// toast posted to the UI thread.
		if(mStreamID==null||location==null) {
			if (location == null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						StaticPopups.showToastMessage("Location disabled. Please check device settings..",
								mContext,
								mThemePack,
								Toast.LENGTH_LONG);
					}
				});
			}
			return;
		}

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date=sdf.format(new Date(System.currentTimeMillis()));
		String conc=date+mPassword+"HASH_SALT_PLACEHOLDER";
		String hash= Sha1Hash.sha1Hash(conc);

		// The start (st) and end (ed) fields both get the same media time, so the bookmark marks
		// one instant; touchx and touchy are passed through exactly as the caller formatted them.
		String url = mHost+"/LiveViewService.svc/AddBookmark?u="+mUserName+"&h="+hash+"&d="+date+
				"&id="+mStreamID+"&lt="+location.getLatitude()+"&st="+mediaTimeInSeconds+"&ed="+mediaTimeInSeconds+"&ln="+location.getLongitude()+"&a="+
				location.getAccuracy()+"&c=&exportMedia=false"+"&photoGUID="+guid+"&touchx="+touchPointXFraction+"&touchy="+touchPointYFraction;

		JsonObjectRequest req=new JsonObjectRequest(
				Request.Method.GET,
				url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The success toast is skipped for one specific application
								// package; the error toast below always shows.
								if (!mContext.getPackageName().equals("com.lanlara.b2c.examworks")) {
									StaticPopups.showToastMessage("Bookmark saved.",
											mContext,
											mThemePack,
											Toast.LENGTH_LONG);
								}
							}
						});
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								StaticPopups.showToastMessage("Server Error.",
										mContext,
										mThemePack,
										Toast.LENGTH_LONG);
							}
						});
					}
				});
		mVolleyQueue.add(req);
	}

	public void stop() {
		// stop builds both stop URLs with the same signature and then picks one by mRTJanus, so it
		// must follow a start that set that flag.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date=sdf.format(new Date(System.currentTimeMillis()));
		String conc=date+mPassword+"HASH_SALT_PLACEHOLDER";
		String hash= Sha1Hash.sha1Hash(conc);
		String rtjanusURL=
				mHost+"/LiveViewService.svc/?r=stoprtjanus&p1="+
						mRoomID+"&d="+date+"&u="+mUserName+"&h="+hash+"&j=true&p6="+mClaimRef;
		String janusURL=
				mHost+"/LiveViewService.svc/?r=stopjanus&p1="+
						mRoomID+"&d="+date+"&u="+mUserName+"&h="+hash+"&j=true&p6="+mClaimRef;
		// Example: when the startrt reply succeeded, mRTJanus is still true and stoprtjanus is
		// sent; after a fallback to startNonRTJanus, stopjanus is sent.
		String useThisURL=mRTJanus?rtjanusURL:janusURL;
		JsonObjectRequest req = new JsonObjectRequest(
				Request.Method.GET,
				useThisURL,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// No need to track these messages.
						response.optString("message");
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		// 2500 ms initial timeout, up to 2 retries, backoff multiplier 1, so each retry waits the
		// same 2500 ms.
		req.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
		mVolleyQueue.add(req);
		// Cleared at once, not in a callback, so location and bookmark calls stop even if the stop
		// request fails.
		mStreamID=null;
	}

	public void connectToRoom(final int maxPeers, 
							  final boolean isFront,
							  final boolean flashActive,
							  final boolean localRecording) {
		// Set before sending, so a stop issued during the start request picks the stoprtjanus URL.
		mRTJanus=true;	
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date=sdf.format(new Date(System.currentTimeMillis()));
		String conc=date+mPassword+"HASH_SALT_PLACEHOLDER";
		String hash= Sha1Hash.sha1Hash(conc);
		String url=
				mHost+"/LiveViewService.svc/?r=startrt&u="+mUserName+"&h="+hash+
				"&d="+date+"&p2="+mAuthor+"&p6="+mClaimRef+"&type=webrtc";
		String additionalHeaderText= AdditionalInfo.getAdditionalInfo(mContext);
		// The j flag and the encoded p9 are appended before startUrl is captured, so the fallback
		// request carries them too.
		if(GetVersionInfo.canUseJanus(this))
			url += "&j=true";
		if (additionalHeaderText != null) {
			try {
				String encodedAdditionalHeaderText=URLEncoder.encode(additionalHeaderText, "UTF-8");
				url += "&p9=" + encodedAdditionalHeaderText;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace ();
			}
		}
		final String startUrl = url;
		// Created here, outside the callback, and captured by the response listener for logging.
		final SharedPreferences prefs = new SecurePreferences(mActivity);
		JsonObjectRequest req=new JsonObjectRequest(
				Request.Method.GET, 
				url, 
				new Response.Listener<JSONObject>() {				
			@Override
			public void onResponse(JSONObject response) {
				try {
					Logging.Log("Got JANUS START RESPONSE", prefs, mContext);

					mJanusServer = response.getString("message");
					// The server reports these failures as text in message, so they are caught
					// before guidid is read and the plain start request is tried instead.
					if (mJanusServer.contains("Creating Room Failed") ||
						mJanusServer.contains("Unknown Request")) {
						startNonRTJanus(startUrl, maxPeers,
								isFront,
								flashActive);
						return;
					}

					// getString throws JSONException when a key is missing, which the catch below
					// turns into STATE_START_FAIL.
					mStreamID = response.getString("guidid");

					String s;
					if ((s = response.getString("response")) != null && s.equals("OK")) {
						openSocket(mStreamID,
								maxPeers,
								isFront,
								flashActive,
								localRecording,
								mStreamID);
						// Only after mStreamID is set, because sendLocation returns early without
						// it.
						sendLocation(mInitialLocation);
						processNewState(WEBRTC_STATE.STATE_START_SUCCESS);
					} else {
						processNewState(WEBRTC_STATE.STATE_START_FAIL);
					}
				} catch (JSONException e) {
					processNewState(WEBRTC_STATE.STATE_START_FAIL);
					mStreamID = null;
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mStreamID=null;
				// NoConnectionError is a Volley subtype of NetworkError, so it must be tested
				// first to get the connection message; error types not listed show no toast.
				if (error instanceof TimeoutError || error instanceof
						NoConnectionError) {
					StaticPopups.showToastMessage("Check internet connection.",
							mContext,
							mThemePack,
							Toast.LENGTH_LONG);
				} else if (error instanceof AuthFailureError) {
					StaticPopups.showToastMessage("Volley: " + error.toString(),
							mContext,
							mThemePack,
							Toast.LENGTH_LONG);
				} else if (error instanceof ServerError) {
					StaticPopups.showToastMessage("Volley: " + error.toString(),
							mContext,
							mThemePack,
							Toast.LENGTH_LONG);
				} else if (error instanceof NetworkError) {
					StaticPopups.showToastMessage("Volley: " + error.toString(),
							mContext,
							mThemePack,
							Toast.LENGTH_LONG);
				} else if (error instanceof ParseError) {
					StaticPopups.showToastMessage("Volley: " + error.toString(),
							mContext,
							mThemePack,
							Toast.LENGTH_LONG);
				}
				// Every transport error, after its toast, retries through the plain start request,
				// which reports STATE_START_FAIL itself if it also fails.
				startNonRTJanus(startUrl, maxPeers,
						isFront,
						flashActive);
			}
		});
		// A negative retry count leaves Volley no retry, so a failure reaches the error listener
		// after one attempt.
		req.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
		mVolleyQueue.add(req);
	}

	private void startNonRTJanus(String url, final int maxPeers,
								 final boolean isFront,
								 final boolean flashActive) {
		mRTJanus = false;
		// String.replace swaps every occurrence, turning r=startrt into r=start and keeping the
		// remaining parameters.
		url = url.replace("startrt", "start");
		JsonObjectRequest req=new JsonObjectRequest(
				Request.Method.GET,
				url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Logging.Log("Got JANUS START RESPONSE", new SecurePreferences(mActivity), mContext);

							mJanusServer = response.getString("message");
							mStreamID = response.getString("guidid");

							String s;
							if ((s = response.getString("response")) != null && s.equals("OK")) {
								// Local recording is always passed as false on this path, whatever
								// connectToRoom received.
								openSocket(mStreamID,
										maxPeers,
										isFront,
										flashActive,
										false,
										mStreamID);

								sendLocation(mInitialLocation);
								processNewState(WEBRTC_STATE.STATE_START_SUCCESS);
							} else {
								processNewState(WEBRTC_STATE.STATE_START_FAIL);
							}
						} catch (JSONException e) {
							processNewState(WEBRTC_STATE.STATE_START_FAIL);
							mStreamID = null;
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mStreamID=null;
						if (error instanceof TimeoutError || error instanceof
								NoConnectionError) {
							StaticPopups.showToastMessage("Check internet connection.",
									mContext,
									mThemePack,
									Toast.LENGTH_LONG);
						} else if (error instanceof AuthFailureError) {
							StaticPopups.showToastMessage("Volley: " + error.toString(),
									mContext,
									mThemePack,
									Toast.LENGTH_LONG);
						} else if (error instanceof ServerError) {
							StaticPopups.showToastMessage("Volley: " + error.toString(),
									mContext,
									mThemePack,
									Toast.LENGTH_LONG);
						} else if (error instanceof NetworkError) {
							StaticPopups.showToastMessage("Volley: " + error.toString(),
									mContext,
									mThemePack,
									Toast.LENGTH_LONG);
						} else if (error instanceof ParseError) {
							StaticPopups.showToastMessage("Volley: " + error.toString(),
									mContext,
									mThemePack,
									Toast.LENGTH_LONG);
						}
						// Unlike connectToRoom's error path, there is no further fallback here;
						// the start simply fails.
						processNewState(WEBRTC_STATE.STATE_START_FAIL);
					}
				}
		);
		req.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
		mVolleyQueue.add(req);
	}

	public void openSocket(String streamID, 
						   final int maxPeers,
						   final boolean isFront,
						   final boolean flashActive,
						   final boolean localRecording,
						   String roomID) {
		URI uri;
		String host;
		try {
			// The static flag is set on every branch below, so other code reading it sees which
			// socket target was last chosen.
			GetVersionInfo.isUsingJanus = true;
			host = "";
			if(GetVersionInfo.canUseJanus(this)) {
				int startIndex = mJanusServer.indexOf("roomid=");
				if(startIndex == -1) {
					GetVersionInfo.isUsingJanus = false;
					// No roomid in the server string means the app's own socket host is used, with
					// the stream id as room.
					uri = new URI(mHostSocket + "/?RoomId=" + streamID + "&PeerType=app");
				} else {
					GetVersionInfo.isUsingJanus = true;
					String temp = mJanusServer.substring(startIndex);
					// Takes the text from roomid= up to the next ampersand.
					mRoomID = temp.substring(0, temp.indexOf("&"));
					// Skip the 6-character scheme prefix of the server URL.
					String serverAddress = mJanusServer.substring(6);
					int slashIndex = serverAddress.indexOf("/");
					int portIndex = serverAddress.indexOf(":");
					// The host runs up to the first slash, so a port before that slash stays in
					// it; with no slash it is cut at the colon. Example: abc:8/x gives abc:8, and
					// abc:8 gives abc.
					if(slashIndex != -1) 
						host = serverAddress.substring(0, slashIndex);
					else
						host = serverAddress.substring(0, portIndex);

					mRoomID = mRoomID.replace("roomid=", "");
					// The final room id is the roomID argument, which both callers pass as the
					// stream id.
					mRoomID = roomID;
					uri = new URI(mJanusServer);
				}
			} else {
				GetVersionInfo.isUsingJanus = false;
				uri = new URI(mHostSocket + "/?RoomId=" + streamID + "&PeerType=app");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}

		final String serverHost = host;
		// Adapts client callbacks onto processNewState and the abstract hooks that subclasses
		// implement.
		WebRTC_Client.RTCListener rtcListener = new WebRTC_Client.RTCListener() {
			@Override
			public void onSocketOpenSuccess() {
				processNewState (WEBRTC_STATE.STATE_SOCKET_OPENED);
			}
			
			@Override
			public void onSocketOpenFail() {
				processNewState (WEBRTC_STATE.STATE_SOCKET_FAILED);
			}

			@Override
			public void onRecordTimeoutForceDisconnect() {
				processNewState (WEBRTC_STATE.STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT);
			}

			@Override
			public void onSocketClose() {
				processNewState (WEBRTC_STATE.STATE_SOCKET_CLOSED);
			}
			
			@Override
			public void onServerStatusChange(int status, final String message) {
				// Status changes that arrive while no client is assigned are dropped.
				if (mWebRTC_Client==null)
					return;
				processNewServerStatus(status, message);
			}
			
			@Override
			public void onLocalStream(MediaStream localStream) {
				if (localStream.videoTracks.size()>0) {
					// Only the first video track is drawn into the local renderer.
					localStream.videoTracks.get(0).addSink(localSFR);
				}
			}

			@Override
			public void tap(double touchX, double touchY) {
				changeTap(touchX, touchY);
			}
			@Override
			public void flash(boolean value) {
				changeFlash(value);
			}

			@Override
			public void onRemoveLocalStream(MediaStream localStream) { 
				if (localStream.videoTracks.size()>0) {
					localStream.videoTracks.get(0).removeSink(localSFR);
				}
				// The renderer is released and cleared here, so it cannot be reused after the
				// local stream is removed.
				localSFR.release();
				localSFR = null;
			}
			
			@Override
			public void onAddRemoteStream(final MediaStream remoteStream, int endPoint, String userID) {
				addRemotePeer(remoteStream, userID);
			}
			
			@Override
			public void onRemoveRemoteStream(final MediaStream remoteStream, int endPoint, String userID) {
				removeRemotePeer(remoteStream, userID);
			}

			@Override
			public void onNewInfo(String info) { }
			
			@Override
			public void onNewPeerDisplayInfo(String peerID, String peerName) { }

			@Override
			public void recordingComplete(String message) {
				liveRecordingComplete(message);
			}
		};
		
		// Receives mRoomID and mRTJanus as set during start, plus the host cut out above and the
		// shared EGL context.
		mWebRTC_Client=new WebRTC_Client(rtcListener,
				uri, 
				maxPeers,
				flashActive,
				localRecording,
				mRoomID,
				this,
				mRTJanus,
				mHost,
				serverHost,
				mRootEglBase);
		// Called right after construction; the flag picks the front or back camera at 1280 by 720.
		mWebRTC_Client.setCamera(isFront,
				CAMERA_REQUEST_WIDTH,
				CAMERA_REQUEST_HEIGHT);
	}

	@Override
	protected void onStop() {
		// Location updates stop before the activity's own stop handling runs.
		if (mLocationTracker != null) {
			mLocationTracker.stop();
		}

		super.onStop();
	}
}
