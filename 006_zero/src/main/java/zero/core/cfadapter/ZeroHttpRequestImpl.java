package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;
import zero.util.FirstElementArrayList;
import zero.util.http.HttpHeaderUtil;

/**
 * A request received by ZeroServer: line, headers, cookies, parameters (query string, then a
 * form body: urlencoded or multipart), uploaded files and body.
 */
public class ZeroHttpRequestImpl {
    private final HttpExchange exchange;
    private final ZeroInputStream input;
    private Map<String, List<String>> params = null;
    private Map<String, Map<String, String>> files = new HashMap<String, Map<String, String>>();

    public ZeroHttpRequestImpl(HttpExchange exchange) {
        this.exchange = exchange;
        this.input = new ZeroInputStream(exchange.getRequestBody());
    }

    /** @return the path as sent (still %-encoded), without the query */
    public String getRequestURI() {
        return exchange.getRequestURI().getRawPath();
    }

    /** @return the query as sent, or null */
    public String getQueryString() {
        return exchange.getRequestURI().getRawQuery();
    }

    /** @return the host the client asked for (Host header), else the address it reached */
    public String getServerName() {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.length() == 0) {
            return exchange.getLocalAddress().getHostString();
        }
        int colon = host.lastIndexOf(':');
        return (colon > host.lastIndexOf(']')) ? host.substring(0, colon) : host;
    }

    public int getServerPort() {
        return exchange.getLocalAddress().getPort();
    }

    public Cookie[] getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (String header : getHeaderValues("Cookie")) {
            cookies.addAll(CookieUtils.parse(header));
        }
        return cookies.toArray(new Cookie[cookies.size()]);
    }

    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : params().entrySet()) {
            map.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
        }
        return map;
    }

    /** @return the first value of the parameter, or null */
    public String getParameter(String name) {
        List<String> values = params().get(name);
        return (values == null) ? null : values.get(0);
    }

    /** @return the uploaded files by field name (see MultipartFormData) */
    public Map<String, Map<String, String>> getFileMap() {
        params();
        return files;
    }

    public String getScheme() {
        return (exchange instanceof HttpsExchange) ? "https" : "http";
    }

    public String getVersion() {
        return exchange.getProtocol();
    }

    public String getRemoteAddress() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    public String getRemoteHostName() {
        return exchange.getRemoteAddress().getHostName();
    }

    public int getRemotePort() {
        InetSocketAddress remote = exchange.getRemoteAddress();
        return remote.getPort();
    }

    public String getMethod() {
        return exchange.getRequestMethod();
    }

    /** @return the first value of the header (any case), or null */
    public String getHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * @return the header names, each word capitalized ("Content-Type"); the transport keeps no
     *         case of its own
     */
    public Iterable<String> getHeaderNames() {
        List<String> names = new ArrayList<String>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            StringBuilder sb = new StringBuilder(name.toLowerCase());
            for (int i = 0; i < sb.length(); i++) {
                if (i == 0 || sb.charAt(i - 1) == '-') {
                    sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                }
            }
            names.add(sb.toString());
        }
        return names;
    }

    public List<String> getHeaderValues(String name) {
        List<String> values = exchange.getRequestHeaders().get(name);
        return (values == null) ? new ArrayList<String>() : values;
    }

    /** @return the body; it is a ZeroInputStream */
    public InputStream getInputStream() throws IOException {
        return input;
    }

    /** @return the request as the transport holds it (this one) */
    public ZeroHttpRequestImpl getRequest() {
        return this;
    }

    /** @return the values of the header as the bytes received */
    public Vector<byte[]> getHeaderByteArrayValues(String name) {
        Vector<byte[]> values = new Vector<byte[]>();
        for (String value : getHeaderValues(name)) {
            values.add(value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return values;
    }

    /** The parameters, read on first use: the query string's, then those of a form body. */
    private Map<String, List<String>> params() {
        if (params == null) {
            params = new LinkedHashMap<String, List<String>>();
            decode(getQueryString(), StandardCharsets.UTF_8);
            String type = getHeader("Content-Type");
            Charset charset = Charset.forName(HttpHeaderUtil.getCharacterEncoding(type));
            try {
                if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                    // kept, so the handlers can read the body too
                    input.buffering = true;
                    decode(new String(input.readAllBytes(), charset), charset);
                    input.resetToBeginning();
                } else if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    MultipartFormData.parse(input, type, charset, params, files);
                }
            } catch (IOException x) {
                throw new RuntimeException("Unable to read the request parameters", x);
            }
        }
        return params;
    }

    private void decode(String query, Charset charset) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode((eq < 0) ? pair : pair.substring(0, eq), charset);
            String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            List<String> values = params.get(name);
            if (values == null) {
                values = new FirstElementArrayList<String>();
                params.put(name, values);
            }
            values.add(value);
        }
    }
}
