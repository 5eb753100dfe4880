package zero.core.selector;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches URIs against a regex built by Parser. params.get(i) names capturing group i+1.
 */
public class URIPattern
{

    private Pattern pattern;
    private List<String> params;
	private static final String CLASS_NAME = URIPattern.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Creates a URIPattern
     *
     * @param pattern the compiled pattern
     * @param params the list of params
     */
    public URIPattern(Pattern pattern, List<String> params)
    {
        this.pattern = pattern;
        // The list is kept as given, not copied.
        this.params = params;
    }

    /**
     * Returns the compiled pattern
     *
     * @return compiled pattern
     */
    public Pattern pattern()
    {
        return pattern;
    }

    /**
     * Returns the list of params
     *
     * @return list of params
     */
    public List<String> params()
    {
        return params;
    }

    /**
     * Attempts to matchs the given URI
     *
     * @param uri the uri
     * @return the result of the match
     */
    public ResultTuple match(String uri)
    {
    	if(logger.isLoggable(Level.FINE))
    		logger.logp(Level.FINE, CLASS_NAME, "match", "Matching : "+uri);
        ResultTuple tuple = new ResultTuple();
        Matcher m = pattern.matcher(uri);
        if (m.matches())
        {
            tuple.match = true;
            processParams(m, tuple, uri);
        }
        else
        {
            tuple.match = false;
        }
        return tuple;
    }
    
    /**
     * A lighter matching function ...
     * @param uri
     * @return bool
     */
    public boolean matches(String uri){
    	Matcher m = pattern.matcher(uri);
        return m.matches();
    }

    /**
     * Processes the params from the regular expression matcher and creates
     * a result tuple
     *
     * @param m the regex matcher
     * @param tuple the tuple class
     * @param uri the current uri
     */
    private void processParams(Matcher m, ResultTuple tuple, String uri)
    {
        // Group 0 is the whole match, so parameter i lives in group i+1. Groups inside an
        // unmatched optional part yield null.
        for (int i = 0; i < m.groupCount(); i++)
        {
            String param = m.group(i + 1);
            
            String name = params.get(i);

            if (name.equals(Parser.defaultName)){
                tuple.positionalMatches.add(param);
            }
            else if (name.equals(Parser.pathInfo)) {
                tuple.pathInfo = param;
                // With no trailing path, the whole URI counts as matched.
                if (param == null){
                    tuple.matchedURI = uri;
                }
                else
                {
                    // Path info is the captured tail, so everything before its last occurrence is
                    // the matched URI. For example, "/foo/1/bar" against "/foo[/{id}|]" gives
                    // pathInfo "/bar" and matchedURI "/foo/1".
                    int start = uri.lastIndexOf(param);
                    tuple.matchedURI = uri.substring(0, start);
                }
            }
            else{
                tuple.namedMatches.put(name, param);
            }
        }
    }
}
