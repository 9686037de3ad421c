/*
 * Tests PrefixedCloudApi against a JDK HttpServer on loopback that records each request's
 * Content-Type and body and picks its reply by path suffix: "/ok" gives ret 0 with data, "/fail"
 * gives ret 7 with a message, anything else a reply without ret, and "/down" also answers HTTP
 * 500. The API is built on the server's base URL plus "/api/", and calls are made blocking with
 * toBlocking().single() so results and errors surface on the test thread.
 */
package com.melnovan.common.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melnovan.common.cloud.exception.CloudException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Form and multipart POSTs through PrefixedCloudApi to a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefixedCloudApiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private PrefixedCloudApi api;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them.
     */
    private volatile String contentType;
    private volatile String requestBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back later through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // ISO-8859-1 maps each byte to one char, so binary image bytes survive as text for the
            // contains checks.
            requestBody = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            String path = exchange.getRequestURI().getPath();
            String reply = path.endsWith("/ok") ? "{\"ret\":0,\"data\":{\"id\":5}}"
                    : path.endsWith("/fail") ? "{\"ret\":7,\"msg\":\"bad token\"}"
                    : "{\"msg\":\"no ret\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The reply length is given exactly; a path ending in "/down" gets status 500 but
            // still a body without ret.
            exchange.sendResponseHeaders(path.endsWith("/down") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Relative paths such as "device/ok" are resolved under this base.
        api = new PrefixedCloudApi(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void formPostReturnsTheJsonReply() {
        Map<String, Object> form = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the encoded body is fixed as user_id then name,
        // with the space encoded as %20.
        form.put("user_id", 12);
        form.put("name", "my tag");

        String reply = api.sendForm("device/ok", form).toBlocking().single();

        assertEquals("{\"ret\":0,\"data\":{\"id\":5}}", reply);
        // startsWith because a charset parameter may follow the media type.
        assertTrue(contentType, contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("user_id=12&name=my%20tag", requestBody);
    }

    @Test
    public void multipartPostCarriesTheFormAndTheImage() throws Exception {
        File photo = tmp.newFile("photo.png");
        // A real 40 by 30 red PNG is written so the upload has a genuine image to encode.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        String reply = api.sendImages("avatar/ok", Collections.singletonMap("sn", "AB12"),
                Collections.singletonMap("avatar", photo.getPath())).toBlocking().single();

        assertTrue(reply.contains("\"ret\":0"));
        assertTrue(contentType, contentType.startsWith("multipart/form-data"));
        // Each form field part carries a Content-Length header; "AB12" is 4 bytes.
        assertTrue(requestBody, requestBody.contains("name=\"sn\"\r\nContent-Length: 4\r\n\r\nAB12"));
        // The image part keeps the full file path as its filename and is labelled image/jpeg.
        assertTrue(requestBody, requestBody.contains("name=\"avatar\"; filename=\"" + photo.getPath() + "\"\r\nContent-Type: image/jpeg"));
        // The JFIF marker in the body shows the PNG is sent re-encoded as JPEG.
        assertTrue(requestBody.contains("JFIF"));
    }

    @Test
    public void failuresBecomeCloudExceptions() {
        // A non-zero ret becomes the error code as it stands: 7 here.
        assertCloudError(7, "device/fail");
        // A reply without "ret" and an HTTP error both count as server errors.
        assertCloudError(CloudException.ERROR_SERVER, "device/noret");
        assertCloudError(CloudException.ERROR_SERVER, "device/down");
    }

    private void assertCloudError(int code, String url) {
        try {
            // A null form is accepted for these requests.
            api.sendForm(url, null).toBlocking().single();
            fail("no error for " + url);
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof CloudException);
            assertEquals(code, ((CloudException) e.getCause()).getErrorCode());
        }
    }

    /**
     * Loops until read returns -1, since one read may return only part of the body.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
