/*
 * Sends one email per activity call, built only from values read out of GlobalContext.
 * onSendMailActivity gathers recipients from the comma-separated address, cc and bcc attributes,
 * then sets sender and subject. It builds the body through getEmailBody, adds an optional
 * attachment through getAttachmentObject, sends the message and logs the response status.
 * getEmailBody renders the body through a named view, renders Atom input through the feed
 * template, or passes it through unchanged. It then converts the result to a string using the
 * encoding of the chosen content type.
 */
package zero.assemble.flow.activity.handler;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;

import org.w3c.dom.Node;

import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.RenderUtils;
import zero.core.connection.Connection;
import zero.core.connection.EmailConnection;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.json.Json;
import zero.xml.XMLSerializer;

/**
 * Activity handler that sends email.
 * Since these handler methods are stateless, single instance can be used
 *
 */
public class EmailHandler {
    /**
     * Content types used when the input carries none; each names UTF-8 explicitly.
     */
    private static final String TEXT_XML_UTF_8 = "text/xml; charset=UTF-8";
    private static final String TEXT_PLAIN_UTF_8 = "text/plain; charset=UTF-8";
    private static final String TEXT_HTML_UTF_8 = "text/html; charset=UTF-8";

    private static final String XML_DEFAULT_FILENAME = "result.xml";
    private static final String FEED_VIEW = "feed/atom.gt";

    private static final String CLASS_NAME = EmailHandler.class.getCanonicalName();
    /**
     * The logger is bound to the package's "messages" resource bundle, so keys such as
     * "SEND_MAIL_REQUEST" are looked up there and the Object[] entries fill that message's
     * parameters.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, EmailHandler.class.getPackage().getName() + ".messages");

    /**
     * The address attribute must yield at least one non-blank entry, otherwise an
     * IllegalArgumentException is thrown before anything else is read. The outcome of sending is
     * only logged and is not returned to the caller.
     */
    public void onSendMailActivity() throws Exception
    {
        String address = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#address");

        List<String> recipientList = parseAddressList(address);

        EmailConnection email = null;
        // Create the active email, and add recipients
        for (String recipient : recipientList)
        {
            // The first recipient goes to the constructor and every later one goes to
            // addRecipient, so "a@x, b@y" creates the connection for a@x and then adds b@y.
            if (email == null)
            {
                email = new EmailConnection(recipient);
            }
            else
            {
                email.addRecipient(recipient);
            }
        }

        // The email is still null only when parsing produced an empty list, for example an address
        // of " , ".
        if (email == null)
        {
            // We need at least one recipient to proceed
            throw new IllegalArgumentException("The 'address' attribute must contain at least one valid email address!");
        }

        // Add cc and bcc values, if they exist
        String cc = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#cc");
        // cc and bcc are optional. Their blank entries are dropped the same way, so a cc of ","
        // adds nothing.
        if (cc != null)
        {
            for (String ccRecipient : parseAddressList(cc))
            {
                email.addCcRecipient(ccRecipient);
            }
        }

        String bcc = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#bcc");
        if (bcc != null)
        {
            for (String bccRecipient : parseAddressList(bcc))
            {
                email.addBccRecipient(bccRecipient);
            }
        }


        // Retrieve the sender, subject, and body content for the email
        String from = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#sender");
        String subject = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#subject", "");

        email.setFromAddress(from);
        email.setSubject(subject);

        // getEmailBody returns text already converted with the encoding of its content type. That
        // type is handed on with the content.
        InvocationResult mailBody = getEmailBody();

        email.setContent(mailBody.getValue().toString(), mailBody.getContentType());

        Object attachmentData = GlobalContext.zget(ActivityURIs.EVENT_INPUT_MAP + "#attachment");
        // An attachment is added only when the input map holds one. Its type and file name come
        // from getAttachmentObject.
        if (attachmentData != null)
        {
            AttachmentObject attachment = getAttachmentObject(attachmentData);
            email.addAttachment(attachment.content, attachment.contentType, attachment.filename);
            logger.log(Level.INFO, "SENT_MAIL_ATTACHMENT_INFO", new Object[] { attachment.filename, attachment.contentType });
        }

        // Only the first recipient is logged. get(0) is safe here because the empty-list case was
        // rejected above.
        logger.log(Level.INFO, "SEND_MAIL_REQUEST", new Object[] { recipientList.get(0) });
        // Send the email, and save the response
        Connection.Response response = email.send();
        // The status string is only logged, so callers see no result from this method.
        String result = response.getResponseStatus();

        logger.log(Level.INFO, "SENT_MAIL_RESPONSE", result);
    }

    // Utility method to parse a string with one or more comma delimited email addresses into a list
    private List<String> parseAddressList(String address)
    {
        // Splits on commas only, trims each piece and skips empty ones; "a@x,, b@y ," yields [a@x,
        // b@y]. The entries are not checked for address syntax.
        List<String> result = new ArrayList<String>();
        String[] list = address.split(",");
        for (String recipient : list)
        {
            recipient = recipient.trim();
            if (recipient.length() > 0)
            {
                result.add(recipient);
            }
        }
        return result;
    }

    /**
     * Prefers the content type the renderer reported and otherwise uses
     * /config/defaultContentType. This can still be null, and getEmailBody then falls back to
     * text/plain.
     */
    private String getContentTypeFromRenderer(InvocationResult mailBody)
    {
        String contentType = mailBody.getContentType();
        if (contentType == null)
        {
            contentType = (String) GlobalContext.zget("/config/defaultContentType");
        }
        return contentType;
    }

    private InvocationResult getEmailBody() throws IOException
    {
        // Kept unchanged when there is neither a view nor a body. The email then has empty
        // content, typed by the body content-type key if set, else text/plain.
        InvocationResult mailBody = new InvocationResult("", TEXT_PLAIN_UTF_8);

        // Check if a rendering view has been set
        String view = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#view");

        // Retrieve the input body
        Object body = GlobalContext.zget(ActivityURIs.EVENT_INPUT_MAP + "#body");
        String bodyContentType = (String) GlobalContext.zget(ActivityURIs.EVENT_CONTENT_TYPE_MAP + "#body");
        String outputUri = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#outputUri");

        // A view takes precedence even when the body is null. The renderer gets the body, its
        // declared type and outputUri.
        if (view != null)
        {
            // Render the body via the view
            mailBody = RenderUtils.renderToObject(new InvocationResult(body, bodyContentType), view, outputUri);
        }
        else if (body != null)
        {
            // There is no view so if the content-type is Atom we need to render as text/html
            if (bodyContentType != null && bodyContentType.startsWith("application/atom+xml"))
            {
                // Atom input is turned into a DOM node and rendered through feed/atom.gt. The mail
                // content type is then taken from that rendering rather than from the Atom type.
                mailBody = getBodyInFeed(body, outputUri);
                bodyContentType = getContentTypeFromRenderer(mailBody);
            }
            else
            {
                // Any other body is sent as given, keeping its declared content type, which may be
                // null.
                mailBody = new InvocationResult(body, bodyContentType);
            }
        }

        // Determine the body content type
        if (view != null)
        {
            // After a view render the declared body type is discarded in favour of the renderer's
            // type or the configured default.
            bodyContentType = getContentTypeFromRenderer(mailBody);
        }
        if (bodyContentType == null)
        {
            // Reached when nothing upstream supplied a type, such as a plain body with no
            // content-type key.
            bodyContentType = TEXT_PLAIN_UTF_8;
        }

        // The final content type decides which encoding convertToString uses, with "UTF-8" passed
        // as the second argument.
        String encoding = MIMEUtilities.getCharacterEncoding(bodyContentType, "UTF-8");

        String emailContent = DataUtilities.convertToString(mailBody.getValue(), encoding);

        // The returned type is the resolved bodyContentType, so it is never null even when the
        // renderer reported none.
        return new InvocationResult(emailContent, bodyContentType);
    }

    /**
     * A declared attachment content type means the data passes through untouched and the filename
     * stays null. Otherwise the type is chosen from the Java type. A DOM Node or XMLEventReader
     * becomes serialized XML named result.xml, a Map or List becomes JSON, and anything else
     * becomes its toString as text/plain. Only the XML case sets a filename.
     */
    private AttachmentObject getAttachmentObject(Object attachmentData) throws Exception
    {
        AttachmentObject attachment = new AttachmentObject();
        attachment.contentType = (String) GlobalContext.zget(ActivityURIs.EVENT_CONTENT_TYPE_MAP + "#attachment");
        if (attachment.contentType == null)
        {
            if (attachmentData instanceof Node || attachmentData instanceof XMLEventReader)
            {
                Node node = DOMUtils.instance.getNode(attachmentData);
                StringWriter sw = new StringWriter();
                XMLSerializer.serialize(sw, node);

                attachment.content = sw.toString();
                sw.flush();
                // Assume that the attachment is XML if we really don't know
                attachment.contentType = TEXT_XML_UTF_8;
                attachment.filename = XML_DEFAULT_FILENAME;
            }
            else if (attachmentData instanceof Map || attachmentData instanceof List)
            {
                attachment.contentType = "application/json";
                attachment.content = Json.encode(attachmentData, true);
            }
            else
            {
                attachment.content = attachmentData.toString();
                attachment.contentType = TEXT_PLAIN_UTF_8;
            }
        }
        else
        {
            // Content type was given, pass the data through as is
            attachment.content = attachmentData;
        }

        return attachment;
    }

    private InvocationResult getBodyInFeed(Object body, String outputUri)  throws IOException
    {
        // The body is turned into a DOM node before rendering, and the feed template's output is
        // tagged text/html.
        Node node = DOMUtils.instance.getNode(body);
        return RenderUtils.renderToObject(new InvocationResult(node, TEXT_HTML_UTF_8), FEED_VIEW, outputUri);
    }

    /**
     * Holds the content, content type and filename handed to addAttachment; filename is null
     * except in the XML case.
     */
    private static class AttachmentObject implements Serializable
    {
        private static final long serialVersionUID = 2365245981063811644L;

        public Object content = null;
        public String contentType = null;
        public String filename = null;
    }
}
