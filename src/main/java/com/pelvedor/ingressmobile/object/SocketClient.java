/*
 * Each connect() call runs one blocking TCP exchange. It connects with a 5 s limit and writes the
 * message as one line. In request mode it joins every reply line into one string under a 10 s read
 * limit; in listening mode it hands each line to the callback as it arrives, with no read limit.
 * Errors and endings reach the same callback as text. close() may run on another thread, and the
 * volatile closed flag keeps connect() from reporting a drop that this side caused.
 */
package com.pelvedor.ingressmobile.object;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Talks to the site's server over TCP. A request is one line; its reply is all that the server
 * writes until it closes the connection. A listening client sends its password line and then
 * reports each line that the server pushes, until the connection drops.
 */
public class SocketClient {

    public interface MessageCallback {
        void onMessage(String message);
    }

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    private final String ip;
    private final int port;
    private final String message;
    private final boolean closeAfterReply;
    private final MessageCallback callback;

    private Socket socket;
    private volatile boolean closed = false;

    public SocketClient(String ip, int port, String message, MessageCallback callback) {
        this(ip, port, message, true, callback);
    }

    public SocketClient(String ip, int port, String message, boolean closeAfterReply, MessageCallback callback) {
        this.ip = ip;
        this.port = port;
        this.message = message;
        this.closeAfterReply = closeAfterReply;
        this.callback = callback;
    }

    /** Sends the message and reports the reply; blocks the calling thread. */
    public void connect() {
        BufferedReader reader;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            // A read timeout of 0 blocks indefinitely, so a listener waits for pushes without
            // timing out.
            socket.setSoTimeout(closeAfterReply ? READ_TIMEOUT : 0);
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            writer.println(message);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        } catch (IOException e) {
            Log.d("socket connect", String.valueOf(e.getMessage()));
            // The socket is closed before the error is reported, so a partly opened connection is
            // not left behind.
            close();
            callback.onMessage("connection error: " + e.getMessage());
            return;
        }

        try {
            if (closeAfterReply) {
                StringBuilder reply = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with "\n" and no trailing newline. For example, lines "a"
                    // and "b" give "a\nb", and no lines give "".
                    if (reply.length() > 0) reply.append("\n");
                    reply.append(line);
                }
                callback.onMessage(reply.toString());
            } else {
                String line;
                while ((line = reader.readLine()) != null) {
                    callback.onMessage(line);
                }
                // This is reported only when this side has not called close().
                if (!closed) callback.onMessage("socket closed by the server");
            }
        } catch (SocketTimeoutException e) {
            // This is reachable only in request mode, since a listener has no read timeout.
            callback.onMessage("timeout");
        } catch (IOException e) {
            // An IOException after a local close() is expected and is not reported.
            if (!closed) callback.onMessage("socket lost: " + e.getMessage());
        } finally {
            close();
        }
    }

    public void close() {
        closed = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.d("socket close", String.valueOf(e.getMessage()));
        }
    }
}
