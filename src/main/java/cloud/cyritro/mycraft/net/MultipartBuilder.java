/*
 * Builds a multipart/form-data request body of text fields, each encoded as UTF-8, separated by a
 * random boundary that the Content-Type header must name.
 */
package cloud.cyritro.mycraft.net;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A multipart/form-data body of text fields. */
public final class MultipartBuilder {
    private final String boundary = "----CloudLife" + UUID.randomUUID().toString().replace("-", "");
    private final StringBuilder body = new StringBuilder();

    /** Adds one text field; a null value is sent as an empty string. */
    public MultipartBuilder field(String name, String value) {
        body.append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n")
            .append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
            .append(value == null ? "" : value).append("\r\n");
        return this;
    }

    /** The finished body, closing boundary included. */
    public byte[] buildBytes() {
        return (body + "--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    public String boundary() {
        return boundary;
    }
}
