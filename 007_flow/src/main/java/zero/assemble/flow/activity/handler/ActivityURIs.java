/*
 * Defines the string keys under which an activity's event data is kept in the global context. A
 * path such as /event/inputMap names a whole value, and a fragment after '#' picks one entry
 * inside it, so EVENT_INPUT_MAP + "#body" is the same text as EVENT_INPUT_BODY. The handlers read
 * these keys and also build further ones by appending a fragment to EVENT_ATTRIBUTES, such as
 * "#address" or "#target".
 */
package zero.assemble.flow.activity.handler;

public interface ActivityURIs {
// Activity context URIs
    static final String  EVENT_ACTIVITY_NAME = "/event/name";
    @Deprecated
    static final String  EVENT_CONTENT = "/event/content";
    @Deprecated
    static final String  EVENT_CONTENT_MAP = "/event/contentMap";

    /**
     * ACTIVITY is the shared "/event" prefix and each KEY_ constant is the segment after it, so
     * ACTIVITY + "/" + KEY_INPUT_MAP gives "/event/inputMap", the same text as EVENT_INPUT_MAP.
     */
    static final String  ACTIVITY = "/event";
    static final String  KEY_NAME = "name";
    static final String  KEY_TYPE = "type";
    static final String  KEY_INPUTS = "inputs";
    static final String  KEY_INPUT_MAP = "inputMap";
    static final String  KEY_CONTENT_TYPES = "contentTypes";
    static final String  KEY_CONTENT_TYPE_MAP = "contentTypeMap";
    static final String  KEY_ATTRIBUTES = "attributes";
    static final String  KEY_RESULT = "result";
    static final String  KEY_RESULT_CONTENT_TYPE = "resultContentType";

    static final String  EVENT_INPUTS = "/event/inputs";
    static final String  EVENT_INPUT_MAP = "/event/inputMap";
    /**
     * EmailHandler and RESTHandler build the body, attachment and headers keys themselves by
     * appending the fragment to EVENT_INPUT_MAP, yielding the same strings as these constants.
     */
    static final String  EVENT_INPUT_XML = "/event/inputMap#xml";
    static final String  EVENT_INPUT_FEED = "/event/inputMap#feed";
    static final String  EVENT_INPUT_ENTRY = "/event/inputMap#entry";
    static final String  EVENT_INPUT_BODY = "/event/inputMap#body";
    static final String  EVENT_INPUT_HEADERS = "/event/inputMap#headers";
// SendMail
    static final String  EVENT_INPUT_ATTACHMENT = "/event/inputMap#attachment";


    static final String  EVENT_CONTENT_TYPES = "/event/contentTypes";
    static final String  EVENT_CONTENT_TYPE_MAP = "/event/contentTypeMap";
    /**
     * Both handlers read this key to learn the body's content type before falling back to their
     * own defaults.
     */
    static final String  EVENT_INPUT_BODY_CONTENT_TYPE = "/event/contentTypeMap#body";

    static final String  EVENT_ATTRIBUTES = "/event/attributes";
    static final String  EVENT_ATTRIBUTES_TARGET = "/event/attributes#target";

    /**
     * RESTHandler still reads EVENT_CONTENT_TYPE as a second choice when the per-body content type
     * is absent.
     */
    @Deprecated
    static final String  EVENT_CONTENT_TYPE = "/event/contentType";
    @Deprecated
    static final String  EVENT_CONTENT_TYPE_URI = "/event/contentTypeUri";
    @Deprecated
    static final String  EVENT_RESULT_URI = "/event/resultUri";
    static final String  EVENT_RESULT = "/event/result";
    static final String  EVENT_RESULT_CONTENT_TYPE = "/event/resultContentType";

}
