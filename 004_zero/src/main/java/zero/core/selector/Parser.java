/*
 * Turns a URI template into an anchored regular expression plus a list of names, and hands both to
 * URIPattern. The list is built while the regex is written, so its Nth entry names the Nth
 * capturing group, and URIPattern.match relies on that to sort each group into named, positional
 * or path-info results. Brackets become non-capturing groups so they never shift that numbering.
 */
package zero.core.selector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Parser
{
    /**
     * Each type pattern holds exactly one capturing group; element takes one path segment,
     * stopping at a slash.
     */
    public static final String element = "([^/]+)";
    public static final String digit = "(\\d+)";
    public static final String word = "(\\w+)";
    public static final String any = "(.+)";

    private static final HashMap<String, String> typeMap = new HashMap<>();

    static
    {
        // The empty key lets "{id:}" fall back to the element pattern.
        typeMap.put("", element);
        typeMap.put("element", element);
        typeMap.put("digit", digit);
        typeMap.put("word", word);
        typeMap.put("any", any);
    }

    private String template;
    private List<String> params = new ArrayList<>();
    /**
     * These sentinel names are compared by URIPattern.processParams to route groups to positional
     * matches or path info.
     */
    protected static final String defaultName = "__noname__";
    protected static final String matchedURI = "__match__";
    protected static final String pathInfo = "__pathInfo__";
	private static final String CLASS_NAME = "zero.selector.Parser";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Creates a Parser instance for the given template
     *
     * @param _template the template
     */
    public Parser(String _template)
    {
        this.template = _template;
    }

    /**
     * Returns a URIPattern instance to use for matching URI's
     *
     * @return the URIPattern instance
     */
    public URIPattern parse()
    {
        String regex = createRegularExpression();
        Pattern pattern = Pattern.compile(regex);
        if(logger.isLoggable(Level.FINE))
        	logger.logp(Level.FINE, CLASS_NAME, "parse", "Selector pattern : {0},  params {1}", new Object[]{pattern, params});
        return new URIPattern(pattern, params);
    }

    /**
     * Creates the regular expression
     *
     * @return the regular expression
     */
    private String createRegularExpression()
    {
        StringBuffer buffer = new StringBuffer();
        // The ^ and $ anchors make the template describe the whole URI, not part of it.
        buffer.append('^');
        createRegularExpression(buffer);
        buffer.append('$');
        return buffer.toString();
    }

    /**
     * Creates a regular expression from the template
     *
     * @param result buffer to store the result
     */
    private void createRegularExpression(StringBuffer result)
    {
        int length = template.length();
        int openGroups = 0;

        for (int n = 0; n < length; n++)
        {
            char c = template.charAt(n);
            switch (c)
            {
                // Only dots are escaped; every other character, including regex metacharacters, is
                // appended as it stands.
                case '.':
                    result.append("\\.");
                    break;

                case '[':
                    // An optional part, e.g. "/a[/{id}]" becomes "^/a(?:/([^/]+))?$".
                    result.append("(?:");
                    openGroups++;
                    break;

                case ']':
                    result.append(")?");
                    openGroups--;
                    if (openGroups < 0)
                        throw new RuntimeException("Invalid template: " +
                                "there is an extra (unnecessary) closing bracket.");
                    break;

                case '{':
                    // param returns the index of '}', and the loop's n++ then moves past it.
                    n = param(result, n);
                    break;

                case '|' :
                    // everything after a pipe must be closing brackets
                    for (int i = n+1; i < length; i++)
                        if (template.charAt(i) != ']')
                            throw new RuntimeException("Invalid template: " +
                                    "the pipe \"|\" character must be the last character in the required " +
                                    "or optional part of the pattern.");

                    // For "/x[/y|]" the tail becomes "(/.*)?" and each trailing ']' closes its
                    // group, giving "^/x(?:/y(/.*)?)?$"; the loop leaves n on the last character
                    // so the outer loop ends.
                    result.append("(/.*)?");
                    while (n < length - 1)
                    {
                        result.append(")?");
                        n++;
                        openGroups--;
                    }
                    // Added here because the path-info group comes after any parameter groups
                    // already in the regex.
                    params.add(pathInfo);
                    break;

                default:
                    result.append(c);
                    break;
            }
        }

        // Checked after the loop because a missing ']' shows only once the whole template is read.
        if (openGroups > 0)
            throw new RuntimeException("Invalid template: " +
                    "you are missing a closing bracket.");
        if (openGroups < 0)
            throw new RuntimeException("Invalid template: " +
                    "there is an extra (unnecessary) closing bracket.");
    }

    /**
     * Handles a parameter
     *
     * @param result buffer to store the result
     * @param index current index in the template
     * @return the last index used
     */
    private int param(StringBuffer result, int index)
    {
        // A '{' with no later '}' leaves paramEnd at -1, and the substring call then throws.
        int paramEnd = template.indexOf('}', index);
        String param = template.substring(index + 1, paramEnd).trim();
        int paramTypeIdx = param.indexOf(':');
        String paramTemplate = element;

        if (paramTypeIdx >= 0)
        {
            String paramType = param.substring(paramTypeIdx + 1).trim();
            // An unknown type such as "{n:hex}" finds no entry and is rejected below.
            paramTemplate = typeMap.get(paramType);
            if (paramTemplate == null)
                throw new RuntimeException("Invalid template, type " +
                        paramType + " is not recognized");

            param = param.substring(0, paramTypeIdx);
        }

        // "{}" or "{:digit}" has no name, so its value becomes a positional match.
        if (param.length() == 0)
            params.add(defaultName);
        else
            params.add(param);

        result.append(paramTemplate);
        return paramEnd;
    }
}
