package zero.core.cfadapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.util.FirstElementArrayList;

/**
 * A multipart/form-data request body: its fields go to the parameters, its files to temporary
 * files (under /config/tmpDir) described in the file map, by field name: a Map with "filename"
 * (as sent), "contentType" and "tempFile" (the path of the temporary file).
 */
public class MultipartFormData {
    private static final byte[] CRLFCRLF = { '\r', '\n', '\r', '\n' };

    /**
     * Reads the body and adds its fields to params and its files to files.
     */
    static void parse(InputStream in, String contentType, Charset charset, Map<String, List<String>> params,
            Map<String, Map<String, String>> files) throws IOException {
        String boundary = param(contentType, "boundary");
        if (boundary == null) {
            throw new IOException("No boundary in " + contentType);
        }
        byte[] body = in.readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no CRLF before it
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (start < 0) {
            return;
        }
        start += delimiter.length - 2;
        // each part: CRLF, headers, CRLFCRLF, content, delimiter; "--" after the last delimiter
        while (start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
            start += 2;
            int headersEnd = indexOf(body, CRLFCRLF, start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                throw new IOException("Malformed multipart body");
            }
            String disposition = null;
            String type = null;
            for (String line : new String(body, start, headersEnd - start, charset).split("\r\n")) {
                int colon = line.indexOf(':');
                String name = (colon < 0) ? "" : line.substring(0, colon).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) {
                    disposition = line.substring(colon + 1);
                } else if (name.equalsIgnoreCase("Content-Type")) {
                    type = line.substring(colon + 1).trim();
                }
            }
            String field = param(disposition, "name");
            String filename = param(disposition, "filename");
            int from = headersEnd + CRLFCRLF.length;
            if (field != null && filename != null) {
                Map<String, String> file = new HashMap<String, String>();
                file.put("filename", filename);
                file.put("contentType", (type != null) ? type : "application/octet-stream");
                file.put("tempFile", write(body, from, next - from).getPath());
                Map<String, String> previous = files.put(field, file);
                if (previous != null) {
                    new File(previous.get("tempFile")).delete();
                }
            } else if (field != null) {
                List<String> values = params.get(field);
                if (values == null) {
                    values = new FirstElementArrayList<String>();
                    params.put(field, values);
                }
                values.add(new String(body, from, next - from, charset));
            }
            start = next + delimiter.length;
        }
    }

    /**
     * Deletes the temporary files of a file map.
     */
    public static void cleanup(Map<String, Map<String, String>> files) {
        if (files != null) {
            for (Map<String, String> file : files.values()) {
                new File(file.get("tempFile")).delete();
            }
        }
    }

    private static File write(byte[] body, int off, int len) throws IOException {
        String dir = GlobalContext.zget("/config/tmpDir");
        File f = File.createTempFile("upload", ".tmp", (dir != null) ? new File(dir) : null);
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(body, off, len);
        } finally {
            out.close();
        }
        return f;
    }

    /** The value of a header parameter (name=value or name="value"), or null. */
    static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
                String value = part.substring(name.length() + 1).trim();
                return (value.length() > 1 && value.startsWith("\"")) ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    /** The index of the pattern in data at or after from, or -1. */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
