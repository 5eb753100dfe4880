package com.ibm.trl.acf.impl.html.basefilter;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;
import com.ibm.trl.acf.impl.html.StreamingSerializer;
import com.ibm.trl.acf.impl.util.ACFAttributes;
import com.ibm.trl.html.InsTokenizer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>
 * This class is an implementation of a ContentHandler filter, which filters
 * active content from an HTML document based on a set of active content
 * detection rules. It also closes unclosed HTML tags so that start tags and
 * end tags stay balanced.
 * </p>
 */
public class BaseFilter extends Filter {
  
  private static final String CLS = BaseFilter.class.getName();
  private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");
  private static ResourceBundle bundle = logger.getResourceBundle();

  // Active content elements for canonicalization
  private static final String C14N = "c14n";
  private static final String C14N_DATASCHEMA = "dataschema";
  private static final String C14N_URL = "url";
  private static final String C14N_ENTITY_REFERENCE = "entityreference";
  private static final String C14N_WHITESPACE = "whitespace";
  private static final String C14N_ALL = "all";

  private static final String TAG = "tag";
  private static final String ATTRIBUTE = "attribute";
  private static final String ATTRIBUTE_CRITERION = "attribute-criterion";
  private static final String VALUE = "value";
  private static final String VALUE_CRITERION = "value-criterion";
  private static final String ACTION = "action";

  private static final String TAG_OPTION = "option".intern();
  private static final String TAG_LI = "li".intern();
  private static final String TAG_UL = "ul".intern();
  private static final String TAG_OL = "ol".intern();
  private static final String TAG_DT = "dt".intern();
  private static final String TAG_DD = "dd".intern();
  private static final String TAG_TABLE = "table".intern();
  private static final String TAG_TH = "th".intern();
  private static final String TAG_TR = "tr".intern();
  private static final String TAG_TD = "td".intern();

  /**
   * HTML elements that never have content. Each one gets an end tag generated as soon as its start
   * tag is seen.
   */
  private static final Set EMPTY_TAGS = new HashSet();
  static {
    EMPTY_TAGS.add("area".intern());
    EMPTY_TAGS.add("base".intern());
    EMPTY_TAGS.add("basefont".intern());
    EMPTY_TAGS.add("bgsound".intern());
    EMPTY_TAGS.add("br".intern());
    EMPTY_TAGS.add("col".intern());
    EMPTY_TAGS.add("embed".intern());
    EMPTY_TAGS.add("frame".intern());
    EMPTY_TAGS.add("hr".intern());
    EMPTY_TAGS.add("img".intern());
    EMPTY_TAGS.add("input".intern());
    EMPTY_TAGS.add("isindex".intern());
    EMPTY_TAGS.add("link".intern());
    EMPTY_TAGS.add("meta".intern());
    EMPTY_TAGS.add("param".intern());
  }

  /**
   * Open elements, innermost last. Together with the other per-document fields and reused buffers
   * below, this means an instance handles one stream at a time.
   */
  private final TagStack stack;
  private final Tag emptyTag;

  private int removedTagDepth;
  private String removedContent; // string rep. of the filtered content

  private List cache; // rules in the new format.
  private List rulesInMapForCache;
  private boolean emptyTagFound;
  private int emptyTagDepth;
  private boolean emptyTagSupplemented;

  private boolean c14n_loaded;
  private boolean c14n;
  private boolean c14n_dataSchema;
  private boolean c14n_url;
  private boolean c14n_entityReference;
  private boolean c14n_whitespace;
  private boolean balanceInParser;

  private StringBuffer sbFilterElement = new StringBuffer();
  private StringBuffer sbFilterTag = new StringBuffer();
  private StringBuffer sbFormatTag = new StringBuffer();
  private StringBuffer sbEscape = new StringBuffer();

  /**
   * <p>
   * Instantiate a base filter.
   * </p>
   * 
   * @param next the <tt>AbstractFilter</tt> to forward content to.
   * @param filterRule used to determine which action to take given the type of
   *          rule being applied.
   * @param isProcess passed on to <tt>Filter</tt>.
   * @param encoding the character encoding of the content.
   * @throws ActiveContentException if <tt>Filter</tt> rejects the arguments.
   */
  public BaseFilter(final AbstractFilter next, final FilterRule filterRule, final Boolean isProcess,
  		final String encoding) throws ActiveContentException {
    super(next, filterRule, isProcess, encoding);
    this.stack = new TagStack(this);
    // One mutable record of the last empty element, overwritten for each empty element instead of
    // allocated.
    this.emptyTag = new Tag("", "");
  }

  /**
   * Do balancing in parser for testing purpose
   */
  public final void doBalancingInParserForTesting() {
    balanceInParser = true;
  }

  // Closes any tags still open, then ends the document.
  public final void endDocument2() throws SAXException {
    // Closes every still-open tag, innermost first, before the document ends. The loop relies on
    // each endElement call popping one tag.
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "endDocument2");

    // Balance start tags and end tags by flushing stack
    while (!stack.isEmpty()) {
      final Tag startTag = (Tag) stack.peek();
      endElement(null, startTag.tagName, null);
    }

    next.endDocument();

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "endElement2");
  }

  /**
   * <p>
   * Closes unclosed list, definition list, table and option elements as needed,
   * then applies the rules to the element specified on <tt>localName</tt>.
   * Empty HTML elements are closed right away.
   * </p>
   * 
   * @param uri the namespace URI of the element.
   * @param localName the local name of the element.
   * @param qName the qualified name of the element.
   * @param attrs the attributes of the element.
   * @param applicableRules the rules that apply to the element, as maps.
   */
  public final void startElement2(final String uri, final String localName,
      final String qName, final Attributes attrs, List applicableRules) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "startElement2", new Object[] {uri, localName, qName, attrs, applicableRules});

    // Cleared on every event, so an end tag only closes the last empty element when it comes
    // immediately after it.
    emptyTagFound = false;

    // Recover broken HTML
    final String lowerLocalName = localName.toLowerCase();

    int distanceToParent, distance;

    if (TAG_OPTION.equals(lowerLocalName)) {
      // An open <option> is always closed, together with everything opened after it, whatever
      // encloses it.
      distance = stack.search(TAG_OPTION);

      outputUnclosed(distance); // Close the unclosed <option>
    } else if (TAG_LI.equals(lowerLocalName)) {
      // An unclosed <li> is closed only when it lies nearer than the nearest enclosing <ul> or
      // <ol>. With [ul, li, b], a new <li> gives distance 2 < 3, so </b> and </li> are generated.
      // If no list is open, distanceToParent is -1 and nothing is closed.
      distanceToParent = getPositiveDistance(stack.search(TAG_UL), stack
          .search(TAG_OL));
      distance = stack.search(TAG_LI);

      if (distance < distanceToParent) {
        outputUnclosed(distance); // Close the unclosed <li>
      }
    } else if (TAG_DT.equals(lowerLocalName) || TAG_DD.equals(lowerLocalName)) {
      distanceToParent = stack.search("dl");
      distance = getPositiveDistance(stack.search(TAG_DT), stack.search(TAG_DD));

      if (distance < distanceToParent) {
        outputUnclosed(distance); // Close the unclosed <dt> or <dd>
      }
    } else if (TAG_TR.equals(lowerLocalName)) {
      // Cells are closed before the row, so that the row's end tag follows its cells. With [table,
      // tr, td, b], </b> and </td> are generated first, then </tr>.
      distanceToParent = stack.search(TAG_TABLE);
      distance = getPositiveDistance(stack.search(TAG_TD), stack.search(TAG_TH));

      if (distance < distanceToParent) {
        outputUnclosed(distance); // Close the unclosed <td> or <th>
      }

      distanceToParent = stack.search(TAG_TABLE);
      distance = stack.search(TAG_TR);

      if (distance < distanceToParent) {
        outputUnclosed(distance); // Close the unclosed <tr>
      }
    } else if (TAG_TD.equals(lowerLocalName)) {
      distanceToParent = stack.search(TAG_TABLE);
      distance = getPositiveDistance(stack.search(TAG_TD), stack.search(TAG_TH));

      if (distance < distanceToParent) {
        outputUnclosed(distance); // Close the unclosed <td> or <th>
      }
    }

    // Apply rules, if any
    if (removedTagDepth == 0 && (applicableRules == null || applicableRules.size() == 0)) { // if no associated rule
      // With no rules, the element is forwarded as it is.
      next.startElement(uri, localName, qName, attrs);
    }
    else if (removedTagDepth > 0) {
      if (logger.isLoggable(Level.FINE))
        logger.logp(Level.FINE, CLS, "startElement2", MessageFormat.format(
            bundle.getString("removing.start.tag"), new String[] {StreamingSerializer.formatStartTag(
              localName, attrs, sbFormatTag)}));

      // removedTagDepth counts open elements inside a filtered element. While it is above 0,
      // content events are logged instead of forwarded.
      removedTagDepth++;
    } else {
      // Change rule format.
    	applicableRules = changeRuleFormat(applicableRules);
      // Filter tag and/or attributes
      filterElement(applicableRules, uri, localName, qName, attrs);
    }

    // Tag balance check

    stack.add(new Tag(localName, lowerLocalName));

    // HTML empty elements get their end tag right away, unless balancing is left to the parser.
    if (!balanceInParser && EMPTY_TAGS.contains(lowerLocalName)) {
      emptyTagSupplemented = true;
      emptyTagFound = true;

      emptyTag.tagName = localName;
      emptyTag.lowerTagName = lowerLocalName;

      endElement(null, localName, qName);
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "startElement2");
  }

  /**
   * <p>
   * Takes care of out-of-order HTML tags.
   * </p>
   * 
   * @param uri the namespace URI of the element.
   * @param localName the local name of the element.
   * @param qName the qualified name of the element.
   */
  public final void endElement2(final String uri, final String localName,
      final String qName) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "endElement2", new Object[] {uri, localName, qName});

    // This end tag was generated in startElement2 for an empty element and is never passed to
    // next. emptyTagDepth keeps the removal depth from before the decrement, so that a following
    // explicit end tag knows whether it lies inside removed content.
    if (emptyTagSupplemented) {
      // End tag generated for an empty element.
      emptyTagSupplemented = false;
      emptyTagDepth = removedTagDepth;
      stack.pop();

      // Undoes the increment made when the empty element was filtered, or when it was nested in
      // removed content.
      if (removedTagDepth > 0) {
        if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CLS, "endElement2", MessageFormat.format(
              bundle.getString("removing.end.tag"), new String[] {localName}));

        removedTagDepth--;
      }

    } else {

      final String lowerLocalName = localName.toLowerCase();

      // An explicit end tag for the empty element just closed counts only if no other event came
      // in between, because every other handler clears emptyTagFound. It is forwarded only when
      // the element was outside removed content.
      if (emptyTagFound && (lowerLocalName.equals(emptyTag.lowerTagName))) {
        emptyTagFound = false;

        if (emptyTagDepth == 0) {
          next.endElement(uri, localName, qName);
        }
      } else if (stack.isEmpty() || stack.search(lowerLocalName) == -1) {
        // Ignore stray end tag.
        emptyTagFound = false;
      } else {
        emptyTagFound = false;
        Tag startTag = (Tag) stack.peek();

        // if end tag does not match top of stack, generate missing
        // end tags and pop them from the stack.
        while (!lowerLocalName.equals(startTag.lowerTagName) && !stack.isEmpty()) {
          endElement(null, startTag.tagName, null);
          startTag = (Tag) stack.peek();
        }

        stack.pop();

        // At depth 1 this is the end of the filtered element itself. It is swallowed, and the
        // depth returning to 0 resumes forwarding for the events that follow.
        if (removedTagDepth == 0) {
          next.endElement(uri, localName, qName);
        } else if (removedTagDepth > 0) {
          if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLS, "endElement2", MessageFormat.format(
                bundle.getString("removing.end.tag"), new String[] {localName}));

          removedTagDepth--;
        }
      }
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "endElement2");
  }

  /**
   * <p>
   * Passes <tt>ContentHandler</tt> event on to next <tt>ContentHandler</tt>
   * in the chain.
   * </p>
   */
  public final void startPrefixMapping(final String prefix, final String uri)
      throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "startPrefixMapping", new Object[] {prefix, uri});

    emptyTagFound = false;

    if (removedTagDepth == 0) {
      next.startPrefixMapping(prefix, uri);
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "startPrefixMapping", MessageFormat.format(
          bundle.getString("removing.start.prefix.mapping"), new String[] {
              prefix, uri}));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "startPrefixMapping");
  }

  /**
   * <p>
   * Passes <tt>ContentHandler</tt> event on to next <tt>ContentHandler</tt>
   * in the chain.
   * </p>
   */
  public final void endPrefixMapping(final String prefix) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "startPrefixMapping", new Object[] {prefix});

    emptyTagFound = false;

    if (removedTagDepth == 0) {
      next.endPrefixMapping(prefix);
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "endPrefixMapping", MessageFormat.format(
          bundle.getString("removing.end.prefix.mapping"), new String[] {prefix}));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "endPrefixMapping");
  }

  /**
   * <p>
   * Passes <tt>ContentHandler</tt> event on to next <tt>ContentHandler</tt>
   * in the chain.
   * </p>
   */
  public final void characters(final char[] ch, final int start,
      final int length) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "characters", new Object[] {new String(ch, start, length)});

    emptyTagFound = false;

    if (removedTagDepth == 0) {
      next.characters(ch, start, length);
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "characters", MessageFormat.format(
          bundle.getString("removing.characters"), new String[] {new String(ch,
              start, length)}));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "characters");
  }

  /**
   * <p>
   * Passes <tt>ContentHandler</tt> event on to next <tt>ContentHandler</tt>
   * in the chain.
   * </p>
   */
  public final void ignorableWhitespace(final char[] ch, final int start,
      final int length) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "ignorableWhitespace", new Object[] {new String(ch,
          start, length)});

    emptyTagFound = false;

    if (removedTagDepth == 0) {
      next.ignorableWhitespace(ch, start, length);
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "ignorableWhitespace", MessageFormat.format(
          bundle.getString("removing.ignorable.whitespace"), new String[] {new String(
              ch, start, length)}));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "ignorableWhitespace");
  }

  /**
   * <p>
   * Passes <tt>ContentHandler</tt> event on to next <tt>ContentHandler</tt>
   * in the chain.
   * </p>
   */
  public final void processingInstruction(final String target,
      final String data) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "processingInstruction", new Object[] {
          target, data});

    emptyTagFound = false;

    if (removedTagDepth == 0) {
      next.processingInstruction(target, data);
    } else if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, CLS, "processingInstruction", MessageFormat
          .format(bundle.getString("removing.processing.instruction"),
              new String[] {target, data}));
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "processingInstruction");
  }

  /**
   * <p>
   * Passes <tt>ContentHandler</tt> event on to next <tt>ContentHandler</tt>
   * in the chain.
   * </p>
   */
  public final void skippedEntity(final String name) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "skippedEntity", new Object[] {name});

    emptyTagFound = false;

    if (removedTagDepth == 0) {
      next.skippedEntity(name);
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "skippedEntity", MessageFormat.format(
          bundle.getString("removing.skipped.entity"), new String[] {name}));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "skippedEntity");
  }

  /**
   * <p>
   * Passes <tt>LexicalHandler</tt> event on to next <tt>LexicalHandler</tt>
   * in the chain.
   * </p>
   */
  public final void startEntity(final String name) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "startEntity", new Object[] {name});

    emptyTagFound = false;
    if (removedTagDepth == 0) {
      next.startEntity(name);
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "startEntity", MessageFormat.format(
          bundle.getString("removing.start.entity"), new String[] {name}));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "startEntity");
  }

  /**
   * <p>
   * Passes <tt>LexicalHandler</tt> event on to next <tt>LexicalHandler</tt>
   * in the chain.
   * </p>
   */
  public final void endEntity(final String name) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "endEntity", new Object[] {name});

    emptyTagFound = false;
    if (removedTagDepth == 0) {
      next.endEntity(name);
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "endEntity", MessageFormat.format(
          bundle.getString("removing.end.entity"), new String[] {name}));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "endEntity");
  }

  /**
   * <p>
   * Passes <tt>LexicalHandler</tt> event on to next <tt>LexicalHandler</tt>
   * in the chain.
   * </p>
   */
  public final void startCDATA() throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "startCDATA");

    emptyTagFound = false;
    if (removedTagDepth == 0) {
      next.startCDATA();
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "startCDATA", bundle
          .getString("removing.start.cdata"));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "startCDATA");
  }

  /**
   * <p>
   * Passes <tt>LexicalHandler</tt> event on to next <tt>LexicalHandler</tt>
   * in the chain.
   * </p>
   */
  public final void endCDATA() throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "endCDATA");

    emptyTagFound = false;

    if (removedTagDepth == 0) {
      next.endCDATA();
    } else if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "endCDATA", bundle
          .getString("removing.end.cdata"));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "endCDATA");
  }

  /**
   * <p>
   * Passes <tt>LexicalHandler</tt> event on to next <tt>LexicalHandler</tt>
   * in the chain.
   * </p>
   */
  public final void comment2(final char[] ch, final int start, final int length)
      throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "comment2", new Object[] {new String(ch, start,
          length)});

    emptyTagFound = false;

    if (removedTagDepth == 0) {
      next.comment(ch, start, length);
    } else if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, CLS, "comment", MessageFormat.format(
          bundle.getString("removing.comment"), new String[] {new String(ch,
              start, length)}));
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "comment2");
  }

  /**
   * <p>
   * Converts rules given as a <tt>List</tt> of <tt>Map</tt>s into a
   * <tt>List</tt> of <tt>Rule</tt>s. Canonicalization rules set the
   * canonicalization flags instead.
   * </p>
   */
  private final List changeRuleFormat(final List rulesInMap) {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "changeRuleFormat", new Object[] {rulesInMap});

    List ret;

    // If rules in <tt>Map</tt> have not changed, return existing format
    // (code tuning)
    if (cache != null && rulesInMap == rulesInMapForCache) {
      ret = cache;
    } else {
      rulesInMapForCache = rulesInMap;
      ret = new ArrayList();

      for (int i = 0; i < rulesInMap.size(); i++) {
        final Map ruleAttributes = (Map) rulesInMap.get(i);
        boolean c14n = Boolean.valueOf((String) ruleAttributes.get(C14N)
            ).booleanValue();

        if (c14n) {
          // Canonicalization rule: Check rule, and avoid adding to filter list
          if (!c14n_loaded) {
            // If "all" is present it sets every flag to its value, even "false", and the
            // individual keys are not read. Missing keys parse as false.
            String all = (String) ruleAttributes.get(C14N_ALL);

            if (all != null) {
              boolean booleanValue = Boolean.valueOf(all).booleanValue();
              c14n_whitespace = booleanValue;
              c14n_entityReference = booleanValue;
              c14n_url = booleanValue;
              c14n_dataSchema = booleanValue;
              this.c14n = booleanValue;
            } else {
              c14n_dataSchema = Boolean.valueOf(
                  (String) ruleAttributes.get(C14N_DATASCHEMA)).booleanValue();
              c14n_url = Boolean.valueOf(
                  (String) ruleAttributes.get(C14N_URL)).booleanValue();
              c14n_entityReference = Boolean.valueOf(
                  (String) ruleAttributes.get(C14N_ENTITY_REFERENCE))
                  .booleanValue();
              c14n_whitespace = Boolean.valueOf(
                  (String) ruleAttributes.get(C14N_WHITESPACE)).booleanValue();
              this.c14n = c14n_dataSchema || c14n_url || c14n_entityReference
                  || c14n_whitespace;
            }

            c14n_loaded = true;
          }
        } else {
          // Active contents are represented as a tag or attribute.
          final String tag = (String) ruleAttributes.get(TAG);
          final String attribute = (String) ruleAttributes.get(ATTRIBUTE);

          // Maps that have neither a tag nor an attribute produce no Rule.
          if (tag != null || attribute != null) {
            final String attributeCriterion = (String) ruleAttributes
                .get(ATTRIBUTE_CRITERION);
            final String value = (String) ruleAttributes.get(VALUE);
            final String valueCriterion = (String) ruleAttributes
                .get(VALUE_CRITERION);
            final String action = (String) ruleAttributes.get(ACTION);

            ret.add(new Rule(tag, attribute, attributeCriterion, value,
                valueCriterion, action));
          }
        }
      }

      cache = ret;
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "changeRuleFormat", ret);

    return ret;
  }

  /**
   * <p>
   * Tests whether the element specified on <tt>localName</tt> or its
   * attributes match a rule, and process the element accordingly. Once the
   * element itself is filtered, no further rules are applied.
   * </p>
   * 
   * @param validRules the rules to apply, as <tt>Rule</tt>s.
   * @param uri the namespace URI of the element.
   * @param localName the local name of the element.
   * @param qName the qualified name of the element.
   * @param attrs the attributes of the element.
   */
  private final void filterElement(final List validRules, final String uri,
      final String localName, final String qName, final Attributes attrs)
      throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "filterElement", new Object[] {validRules, uri,
          localName, qName, attrs});

    final int attrLength = (attrs != null) ? attrs.getLength() : 0;
    final ACFAttributes nattrs;

    // With no attributes, nattrs stays null. The attribute loops run zero times, and next receives
    // null in place of attrs.
    if (attrLength == 0) {
      nattrs = null;
    } else {
      nattrs = new ACFAttributes(attrs, encoding, c14n, c14n_dataSchema,
          c14n_url, c14n_entityReference, c14n_whitespace);
    }

    Rule rule;
    boolean tagFiltered = false; // only set after a successful tag filter
    boolean attrFiltered = false;
    sbFilterElement.setLength(0);

    String attrName, attrValue;

    rules:
    for (int i = 0, ruleCount = validRules.size(); i < ruleCount; i++) {
      rule = (Rule) validRules.get(i);

      switch (rule.getAction()) {
      case 1: // filter the element
        // An empty attribute means a tag-only rule matched by name, ignoring case. An empty tag on
        // an attribute rule means any element.
        if (rule.getAttribute().equals("")) {
          if (localName.equalsIgnoreCase(rule.getTag())) {
            // A tag-only match hands the original attributes to filterTag. An attribute match
            // passes nattrs, which includes any values already blanked by earlier action-2 rules.
            filterTag(localName, attrs); // filter tag itself.

            tagFiltered = true;

            // Once the tag is filtered, no further rules run. Any attribute comment collected so
            // far is dropped, because the start tag is not forwarded.
            break rules;
          }
        } else {
          if (rule.getTag().equals("")) {
            for (int j = 0; j < attrLength; j++) {
              attrName = nattrs.getLocalName(j);
              attrValue = nattrs.getC14nedValue(j);

              if (checkAttribute(rule, attrName, attrValue)) {
                filterTag(localName, nattrs);
                tagFiltered = true;

                break rules;
              }
            }

            // Leaves only the switch. The remaining rules are still tried.
            break;
          } else if (localName.equalsIgnoreCase(rule.getTag())) {
            for (int j = 0; j < attrLength; j++) {
              attrName = nattrs.getLocalName(j);
              attrValue = nattrs.getC14nedValue(j);

              if (checkAttribute(rule, attrName, attrValue)) {
                filterTag(localName, nattrs);
                tagFiltered = true;

                break rules;
              }
            }

            break;
          }
        }
        break;
      // Every matching attribute, across all action-2 rules, has its value set to "" but stays in
      // the attribute list. The comment prefix is appended once per element.
      case 2: // filter matching attributes
        if (!rule.getAttribute().equals("")) {
          if (rule.getTag().equals("")) {
            for (int j = 0; j < attrLength; j++) {
              attrName = nattrs.getLocalName(j);
              attrValue = nattrs.getC14nedValue(j);

              if (checkAttribute(rule, attrName, attrValue)) {
                if (!attrFiltered) {
                  attrFiltered = true;
                  if (mode == 1) {
                    sbFilterElement
                        .append("<!--ACF filter removed attribute:");
                  }
                }
                filterAttribute(localName, nattrs, j, attrName, attrValue,
                    sbFilterElement);
              }
            }
          } else if (localName.equalsIgnoreCase(rule.getTag())) {
            for (int j = 0; j < attrLength; j++) {
              attrName = nattrs.getLocalName(j);
              attrValue = nattrs.getC14nedValue(j);

              if (checkAttribute(rule, attrName, attrValue)) {
                if (!attrFiltered) {
                  attrFiltered = true;
                  if (mode == 1) {
                    sbFilterElement
                    .append("<!--ACF filter removed attribute:");
                  }
                }
                filterAttribute(localName, nattrs, j, attrName, attrValue,
                    sbFilterElement);
              }
            }
          }
        }

        break;
      default:
        // Other actions are ignored.
        break;
      }
    }

    // The attribute comment is closed and sent as character data right after the forwarded start
    // tag.
    if (!tagFiltered) {
      next.startElement(uri, localName, qName, nattrs);

      if (attrFiltered) {
        if (mode == 1) {
          sbFilterElement.append("-->");

          String msg = sbFilterElement.toString();

          next.characters(msg.toCharArray(), 0, msg.length());
        }
      }
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "filterElement");
  }

  /**
   * <p>
   * Tests whether the attribute name and value match the
   * <tt>Rule</tt> containing data for the active content rule.
   * </p>
   * 
   * <p>
   * The upper-cased attribute name and the trimmed, upper-cased value are
   * compared with the rule as follows:
   * </p>
   * 
   * <ul>
   * <li>"" matches any string</li>
   * <li>otherwise, depending on the criterion, one of:
   *    <ol><li>starts with the rule value</li>
   *        <li>contains the rule value</li>
   *        <li>equals the rule value, ignoring case</li>
   *    </ol>
   * </li>
   * </ul>
   * 
   * @param rule active content rule to match.
   * @param attrName local name of the attribute to match.
   * @param attrValue value of the attribute to match.
   * @return <tt>true</tt> if the attribute matches the rule.
   * 				<tt>false</tt> otherwise.
   */
  private static final boolean checkAttribute(final Rule rule,
      final String attrName, final String attrValue) {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "checkAttribute", new Object[] { rule, attrName,
          attrValue});

    // The name is upper-cased, and the value is trimmed and upper-cased before matching. Criteria
    // 2 and 3 compare case-sensitively, so a rule value containing lower-case letters never
    // matches under them. For example, " javascript:x" becomes "JAVASCRIPT:X", which starts with
    // "JAVASCRIPT:".
    boolean ret = compare(rule.getAttributeCriterion(), rule.getAttribute(),
        attrName.toUpperCase())
        && compare(rule.getValueCriterion(), rule.getValue(),
            attrValue.trim().toUpperCase());

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "checkAttribute", new Boolean(ret));

    return ret;
  }

  /**
   * <p>
   * Tests whether <tt>value</tt> matches <tt>ruleValue</tt> under the given
   * criterion.
   * </p>
   */
  private static final boolean compare(final int criterion,
      final String ruleValue, final String value) {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "compare", new Object[] {
          new Integer(criterion), ruleValue, value});

    boolean ret = false;

    // An empty rule value matches any input under every criterion.
    if ("".equals(ruleValue)) {
      ret = true;
    } else {
      switch (criterion) {
      case 2: // starts with
        ret = value.startsWith(ruleValue);

        break;
      case 3: // contains
        ret = value.indexOf(ruleValue) != -1;

        break;
      // Any criterion other than 2 or 3 means an exact match ignoring case.
      default:
        // exact match
        ret = value.equalsIgnoreCase(ruleValue);

        break;
      }
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "compare", new Boolean(ret));

    return ret;
  }

  /**
   * <p>
   * If a rule indicates that an element should be filtered, do the filtering
   * according to the action the ContentHandler is set to do.
   * </p>
   * 
   * @param localName the local name of the start tag.
   * @param attrs the attributes of the start tag.
   * @throws SAXException wrapping an <tt>ACDetectedExceptionImpl</tt> if
   *           <tt>mode</tt> is 0.
   */
  private final void filterTag(final String localName, final Attributes attrs)
      throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "filterTag", new Object[] {localName, attrs});

    removedContent = StreamingSerializer.formatStartTag(localName, attrs,
        sbFormatTag);

    if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CLS, "removeTag", MessageFormat.format(
          bundle.getString("removing.start.tag"), new String[] {removedContent}));

    // In mode 0, the first match aborts processing and carries the formatted start tag.
    // removedTagDepth is not raised in that case.
    if (mode == 0) {
      // Report the detected content
      throw new SAXException(new ACDetectedExceptionImpl(removedContent));
    } else if (mode == 1) {
      // Leave a comment in place of the removed element
    	sbFilterTag.setLength(0);
    	sbFilterTag.append("<!--ACF filter removed element: \"");
    	sbFilterTag.append(localName);
    	sbFilterTag.append("\"-->");

      String msg = sbFilterTag.toString();

      next.characters(msg.toCharArray(), 0, msg.length());
    }

    // Other modes remove the element silently, and from here its content is suppressed until the
    // matching end tag.
    removedTagDepth++;

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "filterTag");
  }

  /**
   * <p>
   * If a rule indicates that an attribute should be filtered, do the filtering
   * according to the action the ContentHandler is set to do.
   * </p>
   * 
   * @param localName the local name of the start tag.
   * @param attrs the attributes of the start tag.
   * @param index the index of the attribute to filter.
   * @param attrName the local name of the attribute to filter.
   * @param attrValue the attribute value to filter.
   * @param buf a <tt>StringBuffer</tt> to append the filtered content to.
   */
  private final void filterAttribute(final String localName,
      final ACFAttributes attrs, final int index, final String attrName,
      final String attrValue, final StringBuffer buf) throws SAXException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLS, "filterAttribute", new Object[] {localName, attrs,
          new Integer(index), attrName, attrValue, buf});

    // Formatted before this attribute is blanked, so the value being removed is still shown.
    removedContent = StreamingSerializer.formatStartTag(localName, attrs,
        sbFormatTag);

    // In mode 0 the first matching attribute aborts processing, before its value is cleared.
    if (mode == 0) {
      throw new SAXException(new ACDetectedExceptionImpl(removedContent));
    } else if (mode == 1) {
      buf.append(" \"");
      buf.append(attrName);
      buf.append("=");
      buf.append(InsTokenizer.escape(attrValue, sbEscape));
      buf.append("\"");
    }

    attrs.setValue(index, "");

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLS, "filterAttribute");
  }

  /**
   * <p>
   * Retrieve the removed content as a <tt>String</tt>.
   * </p>
   * 
   * @return the start tag of the last filtered element.
   */
  public final String getRemovedContent() {
    // Holds the start tag of the last element with a filtered tag or attribute, and is null before
    // any filtering.
    return removedContent;
  }

  /**
   * Returns the smaller of the two distances, ignoring -1 (not found) unless
   * both are -1.
   */
  private static final int getPositiveDistance(final int distance1,
      final int distance2) {
    // -1 means not found, so it loses unless both are -1. For example, (3, -1) gives 3, (2, 5)
    // gives 2 and (-1, -1) gives -1.
    if ((distance1 == -1) || (distance2 == -1)) {
      return Math.max(distance1, distance2);
    }

    return Math.min(distance1, distance2);
  }

  /**
   * Generate missing end tags for the given number of open tags at the top of
   * the stack.
   */
  private final void outputUnclosed(final int distance) throws SAXException {
    // Each endElement call must remove the top tag from the stack, or this peeks the same tag
    // again. A distance of -1 or 0 emits nothing.
    for (int i = 0; i < distance; i++) {
      final Tag startTag = (Tag) stack.peek();
      endElement(null, startTag.tagName, null);
    }
  }

  private class Tag {
    private String tagName;
    private String lowerTagName;

    Tag(final String tagName, final String lowerTagName) {
      this.tagName = tagName;
      this.lowerTagName = lowerTagName;
    }

    /**
     * Compares this tag's lower-case name with a String. Only a String may be passed, since any
     * other argument fails the cast. TagStack.lastIndexOf depends on this.
     */
    public final boolean equals(final Object o) {
      return this.lowerTagName.equals((String) o);
    }

    public final String toString() {
      return tagName;
    }
  }

  /**
   * An ArrayList of Tag used as a stack, with the top at the end.
   */
  private static class TagStack extends ArrayList {
	private static final long serialVersionUID = 1L;
		private final BaseFilter owner;
  
    private TagStack(final BaseFilter filter) {
      owner = filter;
    }

    /**
     * <p>
     * Defines a support method for <tt>search()</tt>.
     * </p>
     * 
     * @param obj comparator.
     * @return the last index of the specified component in this stack.
     */
    public final int lastIndexOf(final Object obj) {
      // ArrayList.lastIndexOf would call String.equals(Tag), which never matches. This override
      // calls Tag.equals(String) on each element instead, so a lower-case tag name finds the
      // nearest open tag with that name.
      if (obj == null) {
        return super.lastIndexOf(obj);
      }

      for (int i = size() - 1; i >= 0; i--) {
        if (get(i).equals(obj)) {
          return i;
        }
      }

      return -1;
    }

    /**
     * <p>
     * Looks at the object at the top of this stack without removing it from the
     * stack.
     * </p>
     * 
     * @return the object at the top of this stack (the last item of the
     *         <tt>List</tt> object).
     * @throws EmptyStackException if this stack is empty.
     */
    private final Tag peek() {
      final int size = size();

      // An empty stack throws instead of returning null, so callers check isEmpty or search first.
      if (size == 0) {
        throw new EmptyStackException();
      }

      return (Tag) get(size - 1);
    }

    private final Tag pop() {
      final int size = size();

      if (size == 0) {
        throw new EmptyStackException();
      }

      return (Tag) remove(size - 1);
    }

    /**
     * Distance counts from the top of the stack: the top element is 1, the one below it 2, and a
     * name that is not open gives -1. For a stack [ul, li, b], search("li") is 2 and search("ul")
     * is 3.
     */
    private final int search(final String tagName) {
      final int i = lastIndexOf(tagName);

      if (i >= 0) {
        return size() - i;
      }

      return -1;
    }
  }
}
