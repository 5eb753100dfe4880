package zero.core.context.uri;

/**
 * The pieces of a URI as split by URIParser. Setters are package-private, so only code in this
 * package fills them.
 */
public class ParsedURI
{
    private String  path;
    private String  uri;
    private String  zone;

    private String _valuePath = null;
    /**
     * Index into the value path of the next character still to process. Callers advance it with
     * setValuePathOffset.
     */
    private int    _valuePathOffset = 0;

    void setPath(String uriPath)
    {
        path = uriPath;
    }

    /**
     * For instance: given zone '/demandStore', and a URI
     * /demandStore/my_inventory
     * => path = my_inventory
     */
    public String getPath()
    {
        return path;
    }


    /**
     * The original uri
     * @return the uri
     */
    public String getUri()
    {
        return uri;
    }

    /**
     * set the uri
     * @param uri the uri to set
     */
    void setUri(String uri)
    {
        this.uri = uri;
    }

    public String getZone()
    {
        return zone;
    }

    void setZone(String zone)
    {
        this.zone = zone;
    }
    
    /**
     * Get the part of the URI that references a value
     * or something within a value like a function that
     * references something in the context of the value
     */
    public String getValuePath()
    {
        return _valuePath;
    }
    
    /**
     * Check if there is more of the value path left to process
     */
    public boolean hasRemainingValuePath()
    {
        // False when there is no value path or the offset has reached its end, e.g. value path
        // "a.b" with offset 3.
        if ( _valuePath != null && (_valuePath.length() > _valuePathOffset)) 
            return true;
        else return false;
    }

    /**
     * Set the part of the URI that references a value
     * or something within a value like a function that
     * references something in the context of the value
     */
    void setValuePath(String valuePath)
    {
        this._valuePath = valuePath;
    }

    public int getValuePathOffset()
    {
        return _valuePathOffset;
    }

    public void setValuePathOffset(int offset)
    {
        this._valuePathOffset = offset;
    }

    @Override
    public String toString()
    {
        // Starts with a newline. Fragment prints "null" when the URI had no '#'.
        StringBuilder result = new StringBuilder();

        result.append("\n");
        result.append("Zone : ");
        result.append(zone);
        result.append("\n");
        result.append("Original URI : ");
        result.append(uri);
        result.append("\n");
        result.append("URI Path : ");
        result.append(getPath());
        result.append("\n");
        result.append("Fragment : ");
        result.append(getValuePath());
        result.append("\n");

        return result.toString();
    }
}
