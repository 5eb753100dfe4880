package zero.core.views;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import groovy.text.SimpleTemplateEngine;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.groovysupport.GroovySupport;
import zero.core.groovysupport.bindings.BindingFactory;
import zero.core.utils.VDirectory;
import zero.json.Json;
import zero.xml.ObjectToDomImpl;
import zero.xml.XMLSerializer;

/**
 * Renders the response with the view named at /request/view: "JSON" writes /request/json/output as
 * JSON, "XML" the node at /request/xml/output (any other value as ObjectToDomImpl converts it); a
 * view naming a Groovy template app/views/&lt;view&gt; (*.gt, in the application or a dependency)
 * runs it, as text/html unless it sets another type; any other view is rendered by the handler of
 * the event "render" whose conditions take it (the flow engine's takes "FLOW").
 */
public class ViewEngine {
	private static final String CONTENT_TYPE = "/request/headers/out/Content-Type";

	public static void render() {
		String view = GlobalContext.zget("/request/view");
		try {
			File template = view.endsWith(".gt") ? VDirectory.getVFile("app/views/" + (view.startsWith("/") ? view.substring(1) : view)) : null;
			if ("JSON".equals(view)) {
				if (GlobalContext.zget(CONTENT_TYPE + "#0") == null) {
					GlobalContext.zput(CONTENT_TYPE, "application/json");
				}
				Writer writer = GlobalContext.zget("/request/writer");
				writer.write(Json.encode(GlobalContext.zget("/request/json/output")));
				writer.flush();
			} else if ("XML".equals(view)) {
				if (GlobalContext.zget(CONTENT_TYPE + "#0") == null) {
					GlobalContext.zput(CONTENT_TYPE, "text/xml");
				}
				Object output = GlobalContext.zget("/request/xml/output");
				Node node = (output instanceof Node) ? (Node) output : new ObjectToDomImpl().toXml(output, false, null);
				Writer writer = new OutputStreamWriter(GlobalContext.<OutputStream>zget("/request/outputStream"), StandardCharsets.UTF_8);
				XMLSerializer.serialize(writer, node instanceof Document ? ((Document) node).getDocumentElement() : node);
				writer.flush();
			} else if (template != null) {
				GlobalContext.zput(CONTENT_TYPE, "text/html; charset=UTF-8");
				// the script variables, and zget to read the context (e.g. zget('/request/flow/output'))
				Map<String, Object> variables = BindingFactory.getVariables(".groovy");
				variables.put("zget", new MethodClosure(GlobalContext.class, "zget"));
				String text = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
				Writer writer = GlobalContext.zget("/request/writer");
				new SimpleTemplateEngine(GroovySupport.getClassLoader()).createTemplate(text).make(variables).writeTo(writer);
				writer.flush();
			} else {
				EventEngine.fire("render", Collections.singletonMap("view", view), new OneDispatcher());
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException("Can not render the view " + view, ex);
		}
	}
}
