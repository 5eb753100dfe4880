/*
 * Checks the flow module's SpliceParser on a full process definition and on malformed ones. It
 * then checks the transition rules of FlowState and ActivityState, and the round trips of values
 * through AppZoneSerializer. One application in a temp folder, depending on the flow and core
 * modules, is loaded once for all tests.
 */
package flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.PersistPolicy;
import zero.assemble.flow.core.activity.CompositeActivity;
import zero.assemble.flow.manager.impl.AppZoneSerializer;
import zero.assemble.flow.splice.ExtensionActivity;
import zero.assemble.flow.splice.PickActivity;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.splice.parser.SpliceParser;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;

/**
 * The flow language (the flow module's parsers), its errors, and the state rules of instances.
 */
class FlowParserTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void load() throws Exception {
        Path resolved = dir.resolve(".zero/private/resolved.properties");
        Files.createDirectories(resolved.getParent());
        // The dependency list is t, flow, core. Only flow and core get root lines, resolved
        // against the working directory.
        Files.write(resolved, ("dependencies=t,flow,core\nflow=" + Paths.get("008_flow").toAbsolutePath() + "\ncore="
                + Paths.get("004_zero").toAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        ConfigLoader.initialize(dir.toString());
        // tmpDir is set after initialize, pointing at the test folder.
        GlobalContext.zput("/config/tmpDir", dir.toString());
    }

    static SpliceFlow parse(String body) throws Exception {
        // Wraps the body in a process named p, so each error case needs only its own elements.
        return new SpliceParser().parse("<process name='p'>" + body + "</process>", true);
    }

    static List<String> names(List<Activity> activities) {
        List<String> names = new ArrayList<String>();
        for (Activity a : activities) {
            names.add(a.getName());
        }
        return names;
    }

    @Test
    void parsesActivitiesVariablesAndLinks() throws Exception {
        // The definition holds a variable set by an expression, a POST receive, and a while loop
        // around an assign. It has a pick with a url choice and a timer choice of PT5S (an ISO
        // 8601 duration of five seconds), and a notify. Last comes a replyPOST with one input and
        // one source link carrying a transition condition.
        SpliceFlow flow = new SpliceParser().parse("<process name='order' persistPolicy='failed' xmlns:a='urn:a'>"
                + "<variable name='n' value='${3}'/><receivePOST name='req'/>"
                + "<while name='loop' condition='n &gt; 0'><assign name='dec'><copy from='n - 1' to='n'/></assign></while>"
                + "<pick name='p'><choice name='go' url='go'/><choice name='late' for='PT5S'/></pick>"
                + "<notify name='tell' to='${req.who}'/>"
                + "<replyPOST name='out' url='go'><input value='req'/><source activity='p' transitionCondition=\"p.choice == 'go'\"/></replyPOST>"
                + "</process>", true);
        assertEquals("order", flow.getName());
        assertEquals(PersistPolicy.failed, flow.getPersistPolicy());
        assertEquals("urn:a", flow.getNamespaceContext().getNamespaceURI("a"));
        // Only the declared variable n is listed, not activity names.
        assertEquals(Arrays.asList("n"), new ArrayList<String>(flow.getVariables().keySet()));
        SpliceActivity root = flow.getRoot();
        // The root's children are in document order. dec belongs to the loop, not to the root.
        assertEquals(Arrays.asList("req", "loop", "p", "tell", "out"), names(root.getChildren()));
        assertEquals(Arrays.asList("dec"), names(((CompositeActivity) flow.getActivity("loop")).getChildren()));
        assertEquals(2, ((PickActivity) flow.getActivity("p")).getChoices().size());
        assertTrue(flow.getActivity("tell") instanceof ExtensionActivity);
        // The link map is keyed by target activity. For out, the control link from p with its
        // condition comes first, then the data link from the input req. tell has no input element,
        // but its ${req.who} expression still yields a data link.
        List<SpliceActivity.Link> links = root.getLinkMap().get("out");
        assertEquals(2, links.size());
        assertEquals("p", links.get(0).getSource());
        assertEquals("p.choice == 'go'", links.get(0).getExpr().getExpression());
        assertTrue(links.get(1).isDataLink() && links.get(1).getSource().equals("req"));
        assertTrue(root.getLinkMap().get("tell").get(0).isDataLink());
    }

    static void fails(String body, String message) {
        // Each malformed case must throw a FlowException whose message contains the given
        // fragment.
        Exception x = assertThrows(FlowException.class, () -> parse(body));
        assertTrue(x.getMessage().contains(message), x.getMessage());
    }

    @Test
    void reportsParseErrors() {
        // A process without a name is rejected before any child is read.
        Exception x = assertThrows(FlowException.class, () -> new SpliceParser().parse("<process/>", true));
        assertTrue(x.getMessage().contains("must have a name"));
        // An element left open makes the whole document invalid.
        fails("<receiveGET name='a'>", "Invalid flow format");
        fails("<receiveGET name='a'/><replyGET name='a'/>", "Duplicated activity");
        // flowID can't be used as an activity name.
        fails("<receiveGET name='flowID'/>", "not a valid activity name");
        fails("<receiveGET name='a' bogus='1'/>", "Unknown attribute");
        fails("<replyGET name='a'><input value='1'/><input value='2'/></replyGET>", "at most 1 inputs");
        fails("<replyGET name='a'><source activity='none'/></replyGET>", "source attribute \"none\" can not be found");
        // For a broken expression, the message is expected to contain a caret.
        fails("<replyGET name='a'><input value='1 +'/></replyGET>", "^");
        fails("<forEach name='a' itemName='i'><assign name='b'/></forEach>", "must have an <input>");
        // The expected message quotes the missing attribute in this exact form.
        fails("<while name='a'><assign name='b'/></while>", "while must contain the attribute \"Attribute {name: condition}\"");
        fails("<pick name='a'><choice name='c'/></pick>", "needs \"url\", \"for\" or \"until\"");
        fails("<assign name='a'><copy from='1'/></assign>", "must have a \"to\"");
        // persistPolicy 'failed' was accepted above, but 'always' is rejected.
        x = assertThrows(FlowException.class, () -> new SpliceParser().parse("<process name='p' persistPolicy='always'/>", true));
        assertTrue(x.getMessage().contains("Unsupported persistence policy"));
    }

    @Test
    void instanceStatesAndStoredValues() throws Exception {
        // CREATED moves to RUNNING, and transit by name takes SUSPENDED to COMPLETED. Completing
        // twice or naming an unknown transition throws. CANCELED is ready for cleanup and
        // SUSPENDED is not.
        assertEquals(FlowState.RUNNING, FlowState.CREATED.initialize());
        assertEquals(FlowState.SUSPENDED, FlowState.SUSPENDED.passivate()); // a resumed instance waits again
        assertEquals(FlowState.COMPLETED, FlowState.SUSPENDED.transit("complete"));
        assertThrows(FlowException.class, () -> FlowState.COMPLETED.complete());
        assertThrows(FlowException.class, () -> FlowState.RUNNING.transit("restart"));
        assertTrue(FlowState.CANCELED.isReadyForCleanup() && !FlowState.SUSPENDED.isReadyForCleanup());
        assertEquals(ActivityState.INITIALIZED, ActivityState.COMPLETED.initilaize()); // the body of a loop runs again
        // Completing an activity that is only initialized throws.
        assertThrows(FlowException.class, () -> ActivityState.INITIALIZED.complete());

        // the /app store gives back what the flows keep there: sorted timer maps, states, plain JSON
        AppZoneSerializer store = new AppZoneSerializer();
        Map<String, Object> timers = new TreeMap<String, Object>();
        // A TreeMap comes back as a TreeMap, and a FlowState comes back as the same enum constant.
        assertEquals(TreeMap.class, store.deserialize(store.serialize(timers)).getClass());
        assertEquals(FlowState.FAILED, store.deserialize(store.serialize(FlowState.FAILED)));
        Map<String, Object> note = new java.util.HashMap<String, Object>(Map.of("java.io.Serializable", "a note"));
        assertEquals(note, store.deserialize(store.serialize(note))); // a plain map with the key that marks serialized values
        // A plain map is written as plain JSON; spaces are stripped before the comparison.
        assertEquals("{\"a\":1}", new String(store.serialize(new java.util.HashMap<String, Object>(Map.of("a", 1))), StandardCharsets.UTF_8).replace(" ", ""));
    }
}
