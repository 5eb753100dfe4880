package zero.core.context.uri;

public class URIParser
{
    /**
     * The separator used to split components
     */
    public static final char SEPARATOR = '/';
    
    /**
     * The character that marks the path of an URI with the beginning of
     * the Value Path.  The 'Value Path' is that portion of the URI that
     * designates a part of a stored value like JSON.  In other words:
     * it's a URI designator for a node within a JSON tree.
     */
    public static final char PATH_PARAM_SEPARATOR = '#';

    /**
     * Parse a URI 
     *
     *
     * @param uri the URI to parse.
     * 
     * @return a Parsed URI object.
     */
    public static ParsedURI parse(String uri)
    {
        if (uri == null)
            throw new IllegalArgumentException("uri cannot be null");

        if (uri.length() == 0 || uri.charAt(0) != SEPARATOR)
            throw new IllegalArgumentException(uri +
                                               " does not begin with " +
                                               SEPARATOR);

        ParsedURI parsedURI = new ParsedURI();

        parsedURI.setUri(uri);

        // Searching from 1 skips the leading separator, so this finds the end of the zone.
        int separatorOffset = uri.indexOf(SEPARATOR, 1);
        // A '#' before that separator ends the zone, so the slash belongs to the value path.
        int zoneFragmentOffset = uri.indexOf(PATH_PARAM_SEPARATOR, 1);
        if (zoneFragmentOffset != -1 && zoneFragmentOffset < separatorOffset)
            separatorOffset = -1;
        // '#' is looked for only after that separator, or from the start when there is none.
        int fragmentOffset = uri.indexOf(PATH_PARAM_SEPARATOR, separatorOffset+1);

        // "/app" → zone "app", empty path, no value path.
        if((separatorOffset == -1) && (fragmentOffset==-1)){

            parsedURI.setZone(uri.substring(1));
            parsedURI.setPath("");

        }else if(separatorOffset==-1){

            // "/app#x" → zone "app", empty path, value path "x".
            parsedURI.setZone(uri.substring(1,fragmentOffset));
            parsedURI.setPath("");
            parsedURI.setValuePath(uri.substring(fragmentOffset+1));

        }else if(fragmentOffset==-1){

            // Rejects "/app/" and "/app/a/".
            if (uri.endsWith("/"))
            {
                throw new IllegalArgumentException("path cannot end with slash:  " +
                                                   uri);
            }

            parsedURI.setZone(uri.substring(1, separatorOffset));
            parsedURI.setPath(uri.substring(separatorOffset + 1));


        }else if(separatorOffset<fragmentOffset){
            // Rejects a slash right before '#', e.g. "/app/a/#x".
            if ( uri.charAt(fragmentOffset-1) == '/')
            {
                throw new IllegalArgumentException("path cannot end with slash:  " +
                                                   uri);
            }

           parsedURI.setZone(uri.substring(1,separatorOffset));
           parsedURI.setPath(uri.substring(separatorOffset+1,fragmentOffset));
           parsedURI.setValuePath(uri.substring(fragmentOffset+1));
        }

        // The value path stays null unless a '#' was found.
        return parsedURI;
    }

}
