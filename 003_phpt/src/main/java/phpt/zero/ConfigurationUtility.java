package phpt.zero;

import java.io.File;
import java.util.ArrayList;

import phpt.FileHandler;
import phpt.StopBuildDisasterException;

/**
 *  Configuration utility functions
 */
public final class ConfigurationUtility
{
    private String configurationFile ;
    
    /**
     *  @param configurationFile configuration file name (or path)
     */
    public ConfigurationUtility(final String configurationFile) throws StopBuildDisasterException
    {
        this.configurationFile = configurationFile ;

        File checkExists = new File(this.configurationFile) ;
        if( !checkExists.exists() )
        {
            System.err.println("Configuration file missing! ") ;
            throw new StopBuildDisasterException(configurationFile) ;
        }
    }
        
    /**
     *  Get the list of extension names available
     *  @param prefix optional prefix, only return those starting with the prefix, 
     *                set to empty string to return all
     *  @return names of extensions
     */
    public String[] getExtensions( final String prefix ) throws StopBuildDisasterException
    {
        ArrayList<String> extensions = new ArrayList<String>() ;

        String[] fileContents = FileHandler.readFile(this.configurationFile) ;
        for( String currentLine : fileContents )
        {
            if( currentLine.startsWith(EXTENSION_NAME) )
            {
                int startPosition = currentLine.indexOf("=") ;
                if( startPosition > 0
                && currentLine.substring(0, startPosition).trim().equals(EXTENSION_NAME) )
                {
                    String extension = currentLine.substring(startPosition + 1).trim() ;
                    if( prefix.length() <= 0
                    || (extension.startsWith(prefix)) )
                    {
                        extensions.add(extension) ;
                    }
                }
            }
        }
        
        return extensions.toArray(new String[0]) ;
    }
    
    /**
     *  Update the configuration options for this build
     *  @param configurationOptions options to update
     */
    public void updateOptions(final String[] configurationOptions) throws StopBuildDisasterException
    {
        String[] fileContents = FileHandler.readFile(this.configurationFile) ;
        ArrayList<String> updatedContents = new ArrayList<String>() ;
        for( String currentLine : fileContents )
        {
            if( currentLine.startsWith(ConfigurationUtility.CONFIGURATION_MARKER) )
            {
                break ;
            }
            updatedContents.add(currentLine) ;
        }
        updatedContents.add(CONFIGURATION_MARKER) ;
        for( String currentLine : configurationOptions )
        {
            updatedContents.add(currentLine) ;
        }
        
        FileHandler.writeFile(this.configurationFile, updatedContents.toArray(new String[0])) ;
    }

    /** marker used to identify additional configuration options */
    public static final String CONFIGURATION_MARKER = "; <PHPT!>" ; 
    
    /** identifier of extensions in configuration file */
    public static final String EXTENSION_NAME = "extension" ;
}
