/*
 * Checks that ApiClient sends a game command as multipart/form-data with UTF-8 field values. A
 * local HttpServer records the Content-Type header and the body of the request and answers with a
 * success object. The test then takes the boundary from the header, splits the body on it and
 * reads each named field.
 */
package cloud.cyritro.mycraft.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class MultipartBuilderTest {
    @Test
    public void gameRequestsCarryTheirFieldsAsMultipart() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back for baseUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> type = new AtomicReference<>();
        AtomicReference<String> body = new AtomicReference<>();
        server.createContext("/", ex -> {
            type.set(ex.getRequestHeaders().getFirst("Content-Type"));
            body.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        try {
            Session session = Session.load();
            session.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            // Non-ASCII characters in the token and the command check the encoding, since the body
            // is decoded as UTF-8 before comparison.
            session.gameToken = "tok-ü";
            ApiClient api = new ApiClient(session);
            api.textCommand("/say grüße").get(10, TimeUnit.SECONDS);
            // Everything after "boundary=" (9 characters) is taken as the boundary.
            String boundary = type.get().substring(type.get().indexOf("boundary=") + 9);
            assertTrue(type.get().startsWith("multipart/form-data"));
            assertEquals("text_command", field(body.get(), boundary, "mycraft_action"));
            assertEquals("/say grüße", field(body.get(), boundary, "command"));
            assertEquals("tok-ü", field(body.get(), boundary, "token"));
            // The closing delimiter is the boundary with two trailing dashes and a CRLF.
            assertTrue(body.get().endsWith("--" + boundary + "--\r\n"));
            api.close();
        } finally {
            server.stop(0);
        }
    }

    /**
     * Each part holds headers, a blank line, then the value followed by the CRLF before the next
     * delimiter. The value is cut from head+4 up to the last two characters. For example
     * "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\ntok-ü\r\n" gives "tok-ü". It
     * returns null if no part has that name.
     */
    private static String field(String body, String boundary, String name) {
        for (String part : body.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            // head > 0 skips the empty piece before the first delimiter and the closing "--\r\n"
            // piece, which has no blank line.
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                return part.substring(head + 4, part.length() - 2);
            }
        }
        return null;
    }
}
