/*
 * Runs the example application's activity-handler flows against real loopback servers. A com.sun
 * HttpServer records each request's method and path in calls and answers a fixed set of routes,
 * and a GreenMail SMTP server receives mail. serve() starts both servers, copies the example
 * application, and writes a config that points the quote URL and the mail connection at them. It
 * also adds a service description and several inline flows whose URLs embed the backend's base,
 * then starts the daemon once. Tests share calls, which the Atom test clears, and the mailbox,
 * which the mail tests purge before and through mail().
 */
package flow.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import zero.assemble.flow.metadata.fom.Constants;
import zero.assemble.flow.util.FlowFileUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.cfadapter.ChannelFrameworkAdapter;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import support.ExampleCopy;

/**
 * The example application's flows of the activity handlers, served over HTTP in this JVM, with a
 * second HTTP server (REST, Atom collection, described service) and an SMTP server on loopback.
 */
class FlowHandlersTest {
    @TempDir
    static Path dir;
    static int port;
    static String base;
    static HttpServer backend;
    static GreenMail mail;
    /**
     * Copy-on-write because the backend's handler threads add to the list while the test thread
     * reads and clears it.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static final HttpClient client = HttpClient.newHttpClient();

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void write(Path app, String file, String text) throws IOException {
        Path path = app.resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A length of -1 tells HttpExchange that no body follows, which is how empty answers are sent.
     * The Content-Type header is only set when a type is given, and the exchange is closed
     * afterwards.
     */
    static void answer(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            x.getResponseHeaders().set("Content-Type", type);
        }
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /**
     * An Atom entry whose edit link points at base/entries/1, so the Atom activities PUT and
     * DELETE there. base must already be set.
     */
    static String entry(String title) {
        return "<entry xmlns='http://www.w3.org/2005/Atom'><title>" + title + "</title><link rel='edit' href='" + base + "/entries/1'/></entry>";
    }

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 picks a free port, and base is built from the port actually bound. The handler's
        // entry() and the flows written below both need base.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + backend.getAddress().getPort();
        backend.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = x.getRequestURI().getPath();
            calls.add(x.getRequestMethod() + " " + path);
            if (path.equals("/quote.json")) {
                answer(x, 200, "application/json", "{\"item\": \"lamp\", \"price\": 25}");
            } else if (path.equals("/echo")) {
                // Echoes the method, the Content-Type and the body, so rest.flow's reply shows
                // exactly what each REST activity sent.
                answer(x, 200, "text/plain", x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " " + body);
            } else if (path.equals("/items.xml")) {
                answer(x, 200, "text/xml", new String(Files.readAllBytes(Paths.get("example/public/data/items.xml")), StandardCharsets.UTF_8));
            } else if (path.equals("/entries") && x.getRequestMethod().equals("POST")) {
                x.getResponseHeaders().set("Location", base + "/entries/1");
                answer(x, 201, null, "");
            } else if (path.equals("/entries")) {
                answer(x, 200, "application/atom+xml", "<feed xmlns='http://www.w3.org/2005/Atom'><title>all</title></feed>");
            } else if (path.equals("/entries/1") && x.getRequestMethod().equals("GET")) {
                answer(x, 200, "application/atom+xml", entry("one"));
            } else if (path.equals("/entries/1")) {
                // A PUT whose body lacks the retrieved title gets 400, so the update must send
                // back the entry it fetched.
                answer(x, x.getRequestMethod().equals("PUT") && !body.contains("<title>one</title>") ? 400 : 200, null, "");
            } else {
                answer(x, 404, "text/plain", "no " + path);
            }
        });
        backend.start();
        // Listens for SMTP on a free loopback port, which the email connection config then uses.
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        mail.start();

        port = freePort();
        Path app = dir.resolve("app");
        ExampleCopy.copy(Paths.get("example/public"), app.resolve("public"));
        ExampleCopy.copy(Paths.get("example/app"), app.resolve("app"));
        write(app, ".zero/private/resolved.properties", "dependencies=app,flow,core\nflow=" + Paths.get("008_flow").toAbsolutePath()
                + "\ncore=" + Paths.get("004_zero").toAbsolutePath() + "\n");
        // The mail connection is written before the example's own config, so that its values are
        // the ones that win.
        write(app, "config/zero.config", "/config/http/port = " + port + "\n/config/example/quoteUrl = \"" + base + "/quote.json\"\n"
                + "/config/connection/email = {\"mail.smtp.host\": \"127.0.0.1\", \"mail.smtp.port\": " + mail.getSmtp().getPort()
                + ", \"from\": \"flows@localhost\"}\n" // the first value set wins over the example's
                + new String(Files.readAllBytes(Paths.get("example/config/zero.config")), StandardCharsets.UTF_8));
        String ns = Constants.COMPONENT_NS;
        // Describes a service named shop: an id parameter defaulting to items.xml, a URL template
        // base/{id} returning text/xml, and a stylesheet link titled names. A format=names request
        // applies that stylesheet.
        write(app, "app/assemble/services/shop.xml", "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:c='" + ns + "'>"
                + "<title>Shop</title><id>urn:shop</id><c:parameter name='id' defaultValue='items.xml'/>"
                + "<updated>2024-05-05T10:00:00Z</updated><link rel='" + ns + "/url-template' href='" + base + "/{id}' type='text/xml'/>"
                + "<link rel='" + ns + "/transform/stylesheet' title='names' href='/data/items.xsl' type='text/xml'/></entry>");
        write(app, "public/data/entry.xml", "<entry xmlns='http://www.w3.org/2005/Atom'><title>one</title></entry>");
        // A chain of Atom activities: create POSTs the entry file, update and retrieve work on the
        // created entry, and delete removes the retrieved one. Each source element makes the next
        // activity wait for the previous one, so the backend sees the calls in a fixed order.
        write(app, "public/atom.flow", "<process name='atom' persistPolicy='off'><receiveGET name='req'/>\n"
                + "<createEntry name='created' url='" + base + "/entries'><input file='public/data/entry.xml'/></createEntry>\n"
                + "<updateEntry name='updated'><input value='created'/></updateEntry>\n"
                + "<retrieveEntry name='again'><input value='created'/><source activity='updated'/></retrieveEntry>\n"
                + "<deleteEntry name='deleted'><input value='again'/></deleteEntry>\n"
                + "<listEntries name='all' url='" + base + "/entries'><source activity='deleted'/></listEntries>\n"
                + "<replyGET name='answer'><input value='all'/></replyGET></process>");
        // Exercises the REST activities. A map body is sent as JSON, a map with a form
        // Content-Type header is sent URL-encoded, and a file is sent as text/xml. The DELETE to
        // /gone gets the backend's 404 text. The GET targets a port just freed, so it fails, and
        // the reply runs only because its source for down has error='yes'.
        write(app, "public/rest.flow", "<process name='rest' persistPolicy='off'><receiveGET name='req'/>\n"
                + "<POST name='json' target='" + base + "/echo'><input value='[a: 1]'/></POST>\n"
                + "<PUT name='form' target='" + base + "/echo'><input value=\"[a: ['1', '2'], b: 'x y']\"/>"
                + "<input name='headers' value=\"['Content-Type': 'application/x-www-form-urlencoded']\"/></PUT>\n"
                + "<POST name='xml' target='" + base + "/echo'><input file='public/data/entry.xml' content-type='text/xml'/></POST>\n"
                + "<DELETE name='gone' target='" + base + "/gone'/>\n"
                + "<GET name='down' target='http://127.0.0.1:" + freePort() + "/'/>\n"
                + "<replyGET name='answer'><input value=\"[json, form, xml, gone, down_Exception.message.startsWith('Failed to GET')]\"/>"
                + "<source activity='down' error='yes'/></replyGET></process>");
        // One message goes to two addresses plus a copy, with the Atom file rendered as the body
        // and a map attached. The second sendMail has an address list with no valid address, so it
        // fails, and the reply sends back that failure's message.
        write(app, "public/mailfeed.flow", "<process name='mailfeed' persistPolicy='off'><receiveGET name='req'/>\n"
                + "<sendMail name='send' address='ann@example.org, bob@example.org' cc='cy@example.org' subject='News'>"
                + "<input name='body' file='public/data/news.xml' content-type='application/atom+xml'/>"
                + "<input name='attachment' value='[count: 5]'/></sendMail>\n"
                + "<sendMail name='nobody' address=' , '/>\n"
                + "<replyGET name='answer'><input value='nobody_Exception.message' content-type='text/plain'/>"
                + "<source activity='nobody' error='yes'/><source activity='send'/></replyGET></process>");
        // A webUI task named form shows the form view. The model order.json declares qty as an
        // integer, so a posted qty of 41 becomes the number 41, and form.qty + 1 gives 42 rather
        // than text.
        write(app, "public/typed.flow", "<process name='typed'><receiveGET name='req'/><webUI name='form'/>\n"
                + "<replyPOST name='done' url='form'><input value='form.qty + 1' content-type='text/plain'/></replyPOST></process>");
        write(app, "app/views/form.gt", "<form method='post'><input name='qty'/></form>");
        write(app, "app/assemble/models/order.json", "{\"fields\": {\"qty\": {\"type\": \"integer\"}}}");
        // A flow expression calls JavaUtils.doInvoke for the static Integer.toHexString with 255,
        // and its value is "ff".
        write(app, "public/java.flow", "<process name='java' persistPolicy='off'><receiveGET name='req'/>\n"
                + "<assign name='hex'><copy from=\"zero.assemble.flow.util.JavaUtils.doInvoke('java.lang.Integer', 'toHexString', null, [255]).value\" to='h'/></assign>\n"
                + "<replyGET name='answer'><input value='h' content-type='text/plain'/><source activity='hex'/></replyGET></process>");
        // Loads the configuration, then sets tmpDir, then starts the daemon, in that order.
        ConfigLoader.initialize(app.toString());
        GlobalContext.zput("/config/tmpDir", dir.toString());
        new ChannelFrameworkAdapter().onStartDaemon();
    }

    @AfterAll
    static void stop() {
        ChannelFrameworkAdapter.stop(1000);
        backend.stop(0);
        mail.stop();
    }

    static HttpResponse<String> send(String method, String path, String user, String form) throws Exception {
        // Absolute URLs, such as task links taken from a Location header, are used as they are;
        // anything else is a path on the daemon's port.
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : "http://127.0.0.1:" + port + path));
        if (user != null) {
            // Basic authentication with the given user and an empty password.
            r.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (form != null) {
            r.header("Content-Type", "application/x-www-form-urlencoded");
        }
        // Sends the form as a URL-encoded body, or sends no body. The default client does not
        // follow redirects, so a 302 reaches the test.
        return client.send(r.method(method, form == null ? BodyPublishers.noBody() : BodyPublishers.ofString(form)).build(), BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, null, null);
    }

    /**
     * @return the first message since the last purge, once all count copies (one per recipient) are there
     */
    static MimeMessage mail(int count) throws Exception {
        // Polls every 100 ms, up to 50 times (about 5 s), for the expected count. GreenMail keeps
        // one copy per recipient, so one message sent to three recipients counts as 3.
        for (int i = 0; i < 50 && mail.getReceivedMessages().length < count; i++) {
            Thread.sleep(100);
        }
        MimeMessage[] all = mail.getReceivedMessages();
        assertEquals(count, all.length);
        mail.purgeEmailFromAllMailboxes();
        return all[0];
    }

    @Test
    void xmlOperatorsFilterSortSelectAndTransform() throws Exception {
        HttpResponse<String> r = get("/items.flow");
        assertEquals("<list count=\"3\"><name>ink</name><name>pen</name><name>cup</name></list>", r.body());
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/xml"));
        // Raising max lets a fourth item, lamp, through the filter.
        assertEquals("<list count=\"4\"><name>ink</name><name>pen</name><name>cup</name><name>lamp</name></list>", get("/items.flow?max=100").body());
        assertEquals(200, get("/data/items.xsl").statusCode()); // the stylesheet, a static file of public/
    }

    @Test
    void feedOperatorsTruncateDeduplicateAndFilter() throws Exception {
        HttpResponse<String> r = get("/news.flow");
        assertEquals("application/atom+xml", r.headers().firstValue("Content-Type").get());
        // Splitting on "<entry>" gives one more piece than there are entries, hence the minus one.
        assertEquals(3, r.body().split("<entry>").length - 1); // 4 kept, one title twice
        assertFalse(r.body().contains("Repeated"));
        // Keywords match regardless of case: FRUIT finds titles written with "Fruit" and "fruit".
        String found = get("/news.flow?n=5&keywords=FRUIT").body();
        assertTrue(found.contains("Fresh fruit") && found.contains("Fruit prices") && !found.contains("Rain"), found);
        assertEquals(1, get("/news.flow?n=5&keywords=fruit,market").body().split("<entry>").length - 1);
        // Each of title, summary and content is lower-cased with translate() and searched for the
        // lower-cased keyword, and the three tests are joined with or. A keyword containing an
        // apostrophe is quoted with double quotes, and the extra condition is joined with and.
        assertEquals("(contains(translate(atom:title, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), \"it's\")"
                + " or contains(translate(atom:summary, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), \"it's\")"
                + " or contains(translate(atom:content, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), \"it's\"))"
                + " and (atom:id)", XPathUtils.generateFilterCondition("It's", "atom:id"));
        // With no keyword, only the extra condition is kept; with a blank keyword and no
        // condition, the result is true().
        assertEquals("(atom:id)", XPathUtils.generateFilterCondition(null, "atom:id"));
        assertEquals("true()", XPathUtils.generateFilterCondition(" ", null));
    }

    @Test
    void scriptAndFireEventActivitiesReachTheirTargets() throws Exception {
        assertEquals("total 15, noted order of 15", get("/order.flow?qty=3").body());
        assertEquals("ff", get("/java.flow").body()); // a flow expression calls JavaUtils
    }

    @Test
    void restActivitiesCallTheOtherServerAndUseItsAnswer() throws Exception {
        assertEquals("lamp costs 25", get("/quote.flow").body());
        // The JSON map arrives as {"a":1}. The list value a repeats as a=1&a=2, and the space in
        // "x y" becomes +. The 404 body "no /gone" is still the DELETE's result, and true shows
        // that the failed GET's message starts as expected.
        assertEquals("[\"POST application/json {\\\"a\\\":1}\",\"PUT application/x-www-form-urlencoded a=1&a=2&b=x+y\","
                + "\"POST text/xml <entry xmlns='http://www.w3.org/2005/Atom'><title>one</title></entry>\",\"no /gone\",true]",
                get("/rest.flow").body());
    }

    @Test
    void atomActivitiesCreateUpdateRetrieveDeleteAndList() throws Exception {
        // Cleared so that only this flow's backend calls are compared.
        calls.clear();
        HttpResponse<String> r = get("/atom.flow");
        assertTrue(r.body().contains("<title>all</title>"), r.body());
        // updateEntry first GETs the entry from its edit link and then PUTs it back; retrieve,
        // delete and list follow because of the source elements.
        assertEquals(List.of("POST /entries", "GET /entries/1", "PUT /entries/1", "GET /entries/1", "DELETE /entries/1", "GET /entries"), calls);
    }

    @Test
    void emailActivityRendersAnAtomBodyAndAttaches() throws Exception {
        // Purged first so that mail(3) counts only this flow's messages.
        mail.purgeEmailFromAllMailboxes();
        assertEquals("The 'address' attribute must contain at least one valid email address!", get("/mailfeed.flow").body());
        MimeMessage m = mail(3); // one message, to two and a copy
        assertEquals("News", m.getSubject());
        assertEquals(3, m.getAllRecipients().length);
        MimeMultipart parts = (MimeMultipart) m.getContent();
        // The Atom body is rendered as HTML in the first part, and the attached map arrives as
        // JSON in the second.
        assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
        String html = (String) parts.getBodyPart(0).getContent();
        assertTrue(html.contains("<h2><a href=\"\">Rain tomorrow</a></h2>") && html.contains("Main street shut"), html);
        assertTrue(parts.getBodyPart(1).getContentType().startsWith("application/json"));
        assertEquals("{\"count\":5}", GreenMailUtil.getBody(parts.getBodyPart(1)).replaceAll("\\s", ""));

        // mail.flow takes the recipient from the posted form field "to".
        assertEquals("sent to ann@example.org", send("POST", "/mail.flow", null, "to=ann@example.org").body());
        m = mail(1);
        assertEquals("Hello ann@example.org", GreenMailUtil.getBody(m));
        assertTrue(m.getContentType().startsWith("text/plain; charset=UTF-8"), m.getContentType());
    }

    @Test
    void webUITaskShowsItsPageTakesTheFormAndResumes() throws Exception {
        HttpResponse<String> r = get("/review.flow");
        // The task answers with a redirect to its own URL, which ends in the task name check.
        assertEquals(302, r.statusCode());
        String task = r.headers().firstValue("Location").get();
        assertTrue(task.matches("http://.*/review\\.flow/\\d{20}/check"), task);
        assertEquals(403, send("GET", task, null, null).statusCode()); // no user
        r = send("GET", task, "ann", null);
        assertTrue(r.body().contains("<h1>Order of lamp, 25</h1>") && r.headers().firstValue("Content-Type").get().startsWith("text/html"), r.body());
        // Adding ?data returns the task's data as JSON instead of the page.
        assertEquals("{\"item\":\"lamp\",\"price\":25}", send("GET", task + "?data", "ann", null).body());
        assertEquals(405, send("PUT", task, "ann", null).statusCode()); // the task stays open
        // Posting the form completes the task and the flow's reply reports the decision. After
        // that the task URL answers 404.
        assertEquals("decision: refuse", send("POST", task, "ann", "decision=refuse").body());
        assertEquals(404, send("GET", task, "ann", null).statusCode()); // it has ended

        r = get("/typed.flow");
        // type=order selects the order model, so qty is converted to an integer.
        r = send("POST", r.headers().firstValue("Location").get(), null, "type=order&qty=41");
        assertEquals("42", r.body()); // the model's integer field
    }

    @Test
    void webUITaskWithAnAssigneeMailsItAndLetsOnlyTheAssigneeIn() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        // With an assignee, the reply body is the task's relative path, so the host and port are
        // prefixed here.
        String task = "http://127.0.0.1:" + port + get("/review.flow?to=bob@example.org").body();
        MimeMessage m = mail(1);
        assertEquals("bob@example.org", m.getAllRecipients()[0].toString());
        assertEquals("Please check the order", m.getSubject());
        assertTrue(m.getContentType().startsWith("text/html"));
        assertTrue(GreenMailUtil.getBody(m).contains("<a href=\"" + task.replace("127.0.0.1", "localhost") + "\">")
                || GreenMailUtil.getBody(m).contains("<a href=\"" + task + "\">"), GreenMailUtil.getBody(m));
        // A user who is not the assignee gets 403.
        r403(send("GET", task, "eve", null));
        assertEquals(200, send("GET", task, "bob@example.org", null).statusCode());
        assertEquals("decision: accept", send("POST", task, "bob@example.org", "decision=accept").body());
    }

    static void r403(HttpResponse<String> r) {
        assertEquals(403, r.statusCode());
        // The refusal names the rejected user and the flow instance's path.
        assertTrue(r.body().startsWith("'eve' is not allowed to access flow /review.flow/"), r.body());
    }

    @Test
    void serviceProxyAnswersWithTheServiceOrItsFormat() throws Exception {
        // The service URL template fills {id} with items.xml, and the backend's text/xml answer
        // passes through.
        HttpResponse<String> r = get("/service/shop/items.xml");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().startsWith("<items>") && r.headers().firstValue("Content-Type").get().equals("text/xml"), r.body());
        // format=names applies the stylesheet that the service description links under that title.
        r = get("/service/shop/items.xml?format=names");
        assertTrue(r.body().endsWith("<list count=\"\"><name>pen</name><name>lamp</name><name>cup</name><name>ink</name></list>"), r.body());
        // Without an id, the parameter's default items.xml is used.
        assertTrue(get("/service/shop").body().startsWith("<items>")); // the parameter's default
        assertEquals(404, get("/service/shop/nothing").statusCode()); // the service's own status
        // An unknown format answers 500, and an unknown service answers 404.
        assertEquals(500, get("/service/shop/items.xml?format=nope").statusCode());
        assertEquals(404, get("/service/nosuch/x").statusCode());
    }

    @Test
    void metadataCatalogueFlowJsonAndFlowFiles() throws Exception {
        // The catalogue lists the flow files, each activity's attributes (including the greet
        // extension's) and the described services.
        String list = get("/flows").body();
        assertTrue(list.contains("\"public/items.flow\"") && list.contains("\"sendMail\":[\"address\",\"cc\",\"bcc\",\"sender\",\"subject\",\"view\",\"outputUri\"]")
                && list.contains("\"greet\":[\"who\",\"outputVariable\"]") && list.contains("\"services\":[\"shop\"]"), list);
        String json = get("/flows/items.flow").body();
        for (String activity : new String[] { "req", "cheap", "sorted", "names", "list", "answer" }) {
            assertTrue(json.contains("\"name\":\"" + activity + "\""), activity);
        }
        assertTrue(json.contains("\"type\":\"XSLT\""), json);

        // A flow posted through FlowFileUtils is served right away. Deleting it returns true, and
        // after that getFlowFile finds nothing.
        FlowFileUtils.postNewFlow("/made/hi.flow", new StringReader("<process name='hi' persistPolicy='off'><receiveGET name='r'/>"
                + "<replyGET name='a'><input value=\"'hi'\" content-type='text/plain'/></replyGET></process>"));
        assertEquals("hi", get("/made/hi.flow").body());
        assertTrue(FlowFileUtils.deleteFlowFile("/made/hi.flow"));
        assertNull(FlowFileUtils.getFlowFile("/made/hi.flow"));
    }
}
