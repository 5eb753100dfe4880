/*
 * Fetches an HTML page, collects the href of every anchor, and picks the link that names the
 * highest zero build version. findMostRecentBuild adds a trailing slash to the page address and
 * calls findLinks. It tests each link against a pattern of three numeric groups ending in the
 * extension from InstallUtility.getDownloadFileExtension, and keeps the link with the highest
 * major, minor and build numbers. The result is the href text exactly as the page wrote it, or
 * null when no link qualifies.
 */
package phpt.zero;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import phpt.StopBuildDisasterException;

/**
 *  Functions to access download pages
 */
public final class LinkFinder
{
    private LinkFinder()
    {
    }

    /**
     *  Find the most recent build from a page of zip files
     *  @param downloadPage page containing references to builds
     *  @return the most recent build.
     */
    public static String findMostRecentBuild( final String downloadPage ) throws StopBuildDisasterException
    {
        // The running best starts at 0.0.0 with no link, so a link whose three numbers are all
        // zero never becomes the result.
        int bestMatchingMajor = 0 ;
        int bestMatchingMinor = 0 ;
        String bestMatchingLink = null ;
        int bestMatchingBuild = 0 ;
        
        String downloadPageAdjusted = downloadPage ;
        if( !downloadPageAdjusted.endsWith("/") )
        {
            downloadPageAdjusted = downloadPageAdjusted.concat("/") ;
        }

        String[] links = findLinks(downloadPageAdjusted) ;
        for( String currentLink : links ) 
        {
            String extension = InstallUtility.getDownloadFileExtension() ;
            System.out.println( "Link " + currentLink ) ;

            // find is used instead of a full match, so the pattern may sit anywhere in the link,
            // and its unescaped dots match any single character.
            String buildLinkPattern = "zero_(\\d+).(\\d+).(\\d+).+." + extension ;
            Pattern pattern = Pattern.compile( buildLinkPattern ) ;
            Matcher matcher = pattern.matcher( currentLink ) ;
            if( matcher.find() )
            {
                System.out.println( "Matched build: " + currentLink ) ;
                int majorVersion = Integer.parseInt( matcher.group(1) ) ;
                System.out.println( "Major version: " + majorVersion ) ;
                int minorVersion = Integer.parseInt( matcher.group(2) ) ;
                System.out.println( "Minor version: " + minorVersion ) ;
                int buildNumber = Integer.parseInt( matcher.group(3) ) ;
                System.out.println( "Build number: " + buildNumber ) ;
                
                // Each of the three tests compares against the best so far: a higher major wins
                // outright, a higher minor wins when the major is not lower, and a higher build
                // wins when neither is lower. With best 2.0.3, candidate 2.1.0 wins on its minor;
                // with best 2.1.0, candidate 2.0.9 loses because its minor 0 is below 1.
                if( majorVersion > bestMatchingMajor )
                {
                    bestMatchingLink = currentLink ;
                }
                if( (majorVersion >= bestMatchingMajor) 
                &&  (minorVersion > bestMatchingMinor) )
                {
                    bestMatchingLink = currentLink ;
                }                
                if( (majorVersion >= bestMatchingMajor) 
                &&  (minorVersion >= bestMatchingMinor)
                &&  (buildNumber > bestMatchingBuild) )
                {
                    bestMatchingLink = currentLink ;
                }                
                // remember the version of the newest build found so far
                if( currentLink.equals(bestMatchingLink) )
                {
                    bestMatchingMajor = majorVersion ;
                    bestMatchingMinor = minorVersion ;
                    bestMatchingBuild = buildNumber ;
                }
            }
        }
        
        return bestMatchingLink ;
    }
    
    /**
     *  Extract a list of links from any URL
     *  @param url url of document to search
     */
    public static String[] findLinks(String url) throws StopBuildDisasterException
    {
        EditorKit editorKit = new HTMLEditorKit() ;
        ArrayList<String> links = new ArrayList<String>() ;
        Document doc = editorKit.createDefaultDocument() ;
        // Makes the HTML parser ignore a charset declared inside the page, so such a declaration
        // does not interrupt the read; the reader below decodes with the platform default charset.
        doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE ) ;
        
        try
        {
            URL downloadURL = new URL(url) ;
            URLConnection connection = downloadURL.openConnection() ;
            InputStream inputStream = connection.getInputStream() ;
            Reader reader = new InputStreamReader(inputStream) ;
            
            try
            {
                editorKit.read(reader, doc, 0) ;
            }
            finally
            {
                // The reader is closed even when parsing throws, and that exception then reaches
                // the outer catch.
                reader.close() ;
            }

            ElementIterator scan = new ElementIterator(doc) ;
            Element currentElement = null ;
            while ((currentElement = scan.next()) != null)
            {
                // Anchor attributes are stored on the text elements under the HTML.Tag.A key, so
                // every element is walked and checked for that key.
                SimpleAttributeSet attributeSet = 
                    (SimpleAttributeSet)currentElement.getAttributes().getAttribute(HTML.Tag.A) ;
                if( attributeSet == null )
                {
                    continue ;
                }
                Object href = attributeSet.getAttribute(HTML.Attribute.HREF) ;
                if( href == null )
                {
                    continue ;
                }
                String linkContent = href.toString() ;
                // Links beginning with a question mark are query-only links back to the same page
                // and are dropped.
                if( linkContent.startsWith("?") )
                {
                    // skip link
                    continue ;
                }
                else
                {
                    links.add(linkContent) ; 
                }
            }
        }
        catch( Exception exception )
        {
            System.err.println("Exception getting links [" + url + "] " + exception) ;
            exception.printStackTrace() ;
            throw new StopBuildDisasterException(exception) ;
        }           
        
        return links.toArray(new String[0]) ;
    }

}
