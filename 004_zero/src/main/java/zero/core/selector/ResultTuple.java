package zero.core.selector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Result of one URIPattern.match call. URIPattern fills the protected fields directly. When the
 * URI does not match, match stays false and the other fields stay empty or null.
 */
public class ResultTuple
{
    protected HashMap<String, String> namedMatches = new HashMap<>();
    protected List<String> positionalMatches = new ArrayList<>();
    protected String matchedURI;
    protected String pathInfo;
    protected boolean match = false;

    /**
     * Creates a ResultTuple
     */
    public ResultTuple()
    {
        matchedURI = null;
        pathInfo = null;
    }

    /**
     * Returns the named matches
     *
     * @return named matches as a hashmap
     */
    public HashMap<String, String> getNamedMatches()
    {
        // Returns the live map, not a copy, so changes show in this tuple.
        return namedMatches;
    }

    /**
     * Returns the positional matches
     *
     * @return as a list
     */
    public List<String> getPositionalMatches()
    {
        return positionalMatches;
    }

    /**
     * Returns the matched URI
     *
     * @return the matched URI
     */
    public String getMatchedURI()
    {
        return matchedURI;
    }

    /**
     * Returns the path info
     *
     * @return the path info
     */
    public String getPathInfo()
    {
        return pathInfo;
    }

    /**
     * Returns whether or not the URI matches the filter
     *
     * @return true if the URI matches the filter, else false
     */
    public boolean matches()
    {
        return match;
    }

    /**
     * Returns a string representation of this class
     *
     * @return the string representation
     */
    public String toString()
    {
        // Values are joined without separators, e.g. "true{id=1}[]".
        StringBuilder builder = new StringBuilder();
        builder.append(match);
        builder.append(namedMatches);
        builder.append(positionalMatches);
        return builder.toString();
    }
}
