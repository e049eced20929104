/*
 * Wraps a Java-WebSocket client so callers deal with one Listener. The constructor copies the
 * extra header pairs into a map for the handshake and forwards open, text, binary, close and error
 * events to the listener. connect, send and disconnect pass straight through to the wrapped
 * client. A send made while not connected is reported through onError instead of being thrown.
 */
package com.lanlara.b2c.SDK.WebRTC.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Websocket (ws:// and wss://) client for the signalling; the protocol work is done by Java-WebSocket, whose
 * connection runs on its own thread and calls the Listener from there.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final Listener mListener;
    private final org.java_websocket.client.WebSocketClient mClient;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mListener = listener;
        // A later header with the same name replaces an earlier one, since the map keeps one value
        // per name.
        Map<String, String> headers = new HashMap<>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        mClient = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies the buffer's remaining bytes into a fresh array, advancing its position,
                // so the listener gets a plain byte array.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The remote flag is dropped, so the listener can't tell which side closed the
                // connection.
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                mListener.onError(ex);
            }
        };
    }

    // Connects on the client's own thread.
    public void connect() {
        mClient.connect();
    }

    // Sends a text frame; callable from any thread.
    public void send(String message) {
        try {
            mClient.send(message);
        } catch (WebsocketNotConnectedException e) {
            mListener.onError(e);
        }
    }

    public void disconnect() {
        mClient.close();
    }
}
