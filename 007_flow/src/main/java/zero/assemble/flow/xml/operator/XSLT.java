/*
 * Applies an XSLT stylesheet to the xml input and publishes the transformed node as the event
 * result with content type text/xml. The stylesheet url attribute is resolved to an absolute path
 * before a transformer is created. Entries of the optional variables input become stylesheet
 * parameters. The output goes into a DOMResult, and a Document result is unwrapped to its root
 * element.
 */
package zero.assemble.flow.xml.operator;

import java.math.BigDecimal;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.URIUtils;
import zero.assemble.flow.util.XSLTUtils;
import zero.core.context.GlobalContext;

public class XSLT {

    private final static String CLASS_NAME = XSLT.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.assemble.flow.xml.operator.messages");

    /**
     *  Represents the default content type of the output
     */
    private static final String DEFAULT_RESULT_CONTENT_TYPE = "text/xml";
    private final static String PARAMETERS = "variables";

    /**
     * The transformer is created anew on every call, so parameters set here apply only to this
     * transformation.
     */
    public void onXSLTActivity() throws Exception {
        DOMResult transformedResult = XSLTUtils.instance.createDOMResult();

        String url = (String)GlobalContext.zget("/event/attributes#url");
        String stylesheetURL = URIUtils.generateAbsolutePath(url);

        Transformer transformer = null;
        transformer = XSLTUtils.createTransformer(stylesheetURL);

        Map<String, Object> variables = (Map<String,Object>)GlobalContext.zget("/event/inputMap#variables");

        if (variables != null) {
            for (Map.Entry<String, Object> entry : variables.entrySet()) {                
                Object value = (Object)entry.getValue();

                // A BigDecimal value is converted to a double before being passed as a parameter,
                // which can lose precision for values with many digits.
                if (value instanceof BigDecimal) {
                    value = ((BigDecimal)value).doubleValue();
                }

                transformer.setParameter(entry.getKey(), value);
            }
        }

        Object inputContent = GlobalContext.zget("/event/inputMap#xml");
        Node input = DOMUtils.instance.getNode(inputContent);

        Source source = new DOMSource(input);
        transformer.transform(source, transformedResult);

        Node node = transformedResult.getNode();

        // When the result holds a whole Document, its document element is published in its place,
        // so callers receive the root element.
        if (node instanceof Document) {
            node = ((Document)node).getDocumentElement();
        }

        GlobalContext.zput("/event/result", node);
        GlobalContext.zput("/event/resultContentType", DEFAULT_RESULT_CONTENT_TYPE);

    }

}
