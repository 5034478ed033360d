/*
 * Tests MjpegInputStream against a local HTTP server that sends a multipart/x-mixed-replace body
 * with two JPEG frames. The first frame carries a Content-Length and the second does not. The test
 * checks each decoded frame's size and that the user name and password reach the server as a Basic
 * Authorization header.
 */
package com.pelvedor.ingressmobile.object;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

    /**
     * Encodes a blank image of the given size, so the frames can be told apart by width and height
     * alone.
     */
    private static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void readsFramesWithAndWithoutContentLength() throws Exception {
        final byte[] first = jpeg(4, 3);
        final byte[] second = jpeg(5, 2);
        // A one-element array lets the anonymous handler pass the header it saw back to the test.
        final String[] auth = new String[1];
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                auth[0] = exchange.getRequestHeaders().getFirst("Authorization");
                exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
                // A length of 0 makes the response chunked with no declared size, as a live camera
                // stream would be.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + first.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(first);
                // This part has no Content-Length, so the reader has to find where the frame ends
                // without being told its size.
                out.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(second);
                out.write("\r\n--frame--\r\n".getBytes(StandardCharsets.US_ASCII));
                out.close();
            }
        });
        server.start();
        try {
            MjpegInputStream stream = MjpegInputStream.openStream(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/video", "admin", "secret");
            Bitmap frame = stream.readFrame();
            assertEquals(4, frame.getWidth());
            assertEquals(3, frame.getHeight());
            frame = stream.readFrame();
            assertEquals(5, frame.getWidth());
            assertEquals(2, frame.getHeight());
            // Expected header: "Basic " followed by the base64 of "admin:secret".
            assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.US_ASCII)),
                    auth[0]);
        } finally {
            // Stops the server at once, with no grace period, even if a step above failed.
            server.stop(0);
        }
    }
}
