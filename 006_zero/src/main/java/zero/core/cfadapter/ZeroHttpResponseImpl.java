package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * The response to a request received by ZeroServer. The body is held (ByteArrayOutputStream)
 * until completeRequest sends the status, the headers and the body, gzipped when the adapter asks
 * for compression and the client accepts it.
 */
public class ZeroHttpResponseImpl {
    private final HttpExchange exchange;
    private final ZeroHttpRequestHandler handler;
    private ByteArrayOutputStream outputStream = null;
    private Writer writer = null;
    private boolean completed = false;
    int status = 0;
    long length = 0;
    CompressedResponse compressedResponse = null;

    /** Whether the response body goes out gzipped. */
    static class CompressedResponse {
        private final boolean gzip;

        CompressedResponse(boolean gzip) {
            this.gzip = gzip;
        }

        boolean shouldCompressResponse() {
            return gzip;
        }
    }

    public ZeroHttpResponseImpl(HttpExchange exchange, ZeroHttpRequestHandler handler) {
        this.exchange = exchange;
        this.handler = handler;
    }

    public void setOutputStream(ByteArrayOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    /** Adds a header value; Content-Length is left out, the server sets it. */
    public void appendHeader(String name, String value) {
        if (!name.equalsIgnoreCase("Content-Length")) {
            exchange.getResponseHeaders().add(name, value);
        }
    }

    /** Asks for a gzipped body, which the client gets if it accepts gzip. */
    public void compressResponse() {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        compressedResponse = new CompressedResponse(accept != null && accept.toLowerCase().contains("gzip"));
    }

    boolean isCompleted() {
        return completed;
    }

    /**
     * Sends the response: status and headers (set through the handler), then the body, or none
     * for HEAD; then ends the exchange.
     */
    public void completeRequest(InputStream in, OutputStream os, Writer w) throws IOException {
        if (completed) {
            return;
        }
        try {
            for (Writer flush : new Writer[] { w, writer }) {
                if (flush != null) {
                    flush.flush();
                }
            }
            if (os != null) {
                os.flush();
            }
            byte[] body = (outputStream != null) ? outputStream.toByteArray() : new byte[0];
            completed = true;
            handler.setHeaders(this, body.length > 0);
            if (body.length > 0 && compressedResponse != null && compressedResponse.shouldCompressResponse()) {
                java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                gzip.write(body);
                gzip.close();
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            status = handler.getResponseStatus();
            boolean head = exchange.getRequestMethod().equals("HEAD");
            length = (head || body.length == 0) ? -1 : body.length;
            exchange.sendResponseHeaders(status, length);
            handler.headersSent();
            if (length > 0) {
                exchange.getResponseBody().write(body);
            }
            logHeaders();
        } finally {
            completed = true;
            if (os != null) {
                os.close();
            }
            exchange.close();
        }
    }

    /** Sends a 500 without a body when the request ended without a response. */
    void abort() {
        if (!completed) {
            completed = true;
            try {
                status = 500;
                length = -1;
                exchange.sendResponseHeaders(status, length);
            } catch (IOException x) {
                // the client is gone
            } finally {
                exchange.close();
            }
        }
    }

    /** Adds the outbound headers to the request log, if there is one. */
    private void logHeaders() throws IOException {
        RandomAccessFile log = handler.openRequestLogFile();
        if (log != null) {
            try {
                StringBuilder sb = new StringBuilder("\r\n=========================HEADERS OUTBOUND=========================\r\n");
                for (Map.Entry<String, List<String>> header : exchange.getResponseHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        sb.append(header.getKey()).append(':').append(value).append("\r\n");
                    }
                }
                log.seek(log.length());
                log.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            } finally {
                log.close();
            }
        }
    }
}
