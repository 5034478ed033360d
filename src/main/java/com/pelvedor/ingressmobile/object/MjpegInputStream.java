/*
 * Reads frames from an HTTP MJPEG stream. openStream sends a GET with Basic authorization and
 * wraps the response body. readFrame marks the buffered stream and scans for the JPEG start marker
 * to measure the part header. It reads Content-Length from that header, or scans for the end
 * marker if parsing fails. Finally it rewinds, skips the header and decodes exactly that many
 * bytes into a Bitmap.
 */
package com.pelvedor.ingressmobile.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * readFrame(Bitmap) always throws; callers get a NullPointerException.
 */
public class MjpegInputStream extends DataInputStream {
    private final byte[] startMarker = {(byte)0xFF, (byte)0xD8};
    private final byte[] endMarker = {(byte)0xFF, (byte)0xD9};
    public final static String CONTENT_LENGTH = "Content-Length";
    /**
     * Holds the last frame's length; it is -1 until readFrame has run.
     */
    private int contentLength = -1;

    public int readFrame(Bitmap bmp){
        throw null;
    }

    protected MjpegInputStream() {
        super(null);
    }

    public MjpegInputStream(InputStream in) {
        // The 40100-byte buffer matches mark(40100) in readFrame, so reset can rewind over
        // everything scanned for one frame.
        super(new BufferedInputStream(in, 40100));
    }

    private int findMarkerEnd(DataInputStream dis, byte[] marker) throws IOException
    {
        int b;
        int matched = 0;
        for(int i = 0; i < 40100; i++) {
            // Casting to byte makes 0xFF read as -1, the same value that (byte)0xFF has in the
            // marker arrays.
            b = (byte) dis.readUnsignedByte();
            if(b == marker[matched])
                matched += 1;
            else
                matched = 0;

            // Returns the number of bytes consumed through the marker's last byte. For "ab"
            // followed by FF D8 this is 4, and findMarkerStart then gives 4 - 2 = 2, the header
            // length.
            if(matched == marker.length)
                return i + 1;
        }
        return -1;
    }

    private int findMarkerStart(DataInputStream dis, byte[] marker) throws IOException
    {
        int end = findMarkerEnd(dis, marker);
        if(end < 0)
            return -1;
        return end - marker.length;
    }

    private int parseContentLength(byte[] headerBytes) throws IOException
    {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        // Properties accepts "Key: value" lines, so a "Content-Length: 1234" line yields 1234. A
        // missing header makes parseInt throw NumberFormatException.
        props.load(headerIn);
        return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
    }

    public Bitmap readFrame() throws IOException {
        mark(40100);
        Log.d("readMjpegFrame", "start 1");
        int headerLen = findMarkerStart(this, startMarker);
        reset();

        byte[] header = new byte[headerLen];
        readFully(header);
        Log.d("readMjpegFrame", "start 2");

        try
        {
            contentLength = parseContentLength(header);
        }
        catch (NumberFormatException nfe)
        {
            // The fallback counts from just after the header up to and including the end marker,
            // which is the frame's byte count.
            contentLength = findMarkerEnd(this, endMarker);
        }
        Log.d("readMjpegFrame", "start 3");

        // This rewinds to the mark a second time; skipping the header then leaves the stream at
        // the frame's first byte.
        reset();
        byte[] frameData = new byte[contentLength];

        skipBytes(headerLen);
        Log.d("readMjpegFrame", "start 4");
        readFully(frameData);

        return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
    }

    public static MjpegInputStream openStream(String url, String username, String password)
    {
        HttpGet getRequest = null;
        HttpClient client = new DefaultHttpClient();

        try {
            getRequest = new HttpGet(URI.create(url));
            String authorizationString = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(),
                    Base64.NO_WRAP);
            getRequest.addHeader("Authorization", authorizationString);

            HttpResponse response = client.execute(getRequest);
            InputStream inputStream = response.getEntity().getContent();
            return new MjpegInputStream(inputStream);
        }
        catch (IOException e)
        {
            Log.d("openStream", String.valueOf(e.getMessage()));
            // On failure the client's connections are shut down and null is returned, so callers
            // must check for null.
            client.getConnectionManager().shutdown();
            return null;
        }
    }
}
