package phpt;

/**
 * Helper to determine supported build bundle types
 */
public enum BuildType {
    OneP8,
    P8,
    Zero,
 
    /**
     * Indicates this is a PHP internal build
     */
    PHP;	
    
    /**
     * Helper to determine supported build bundle types
     * @param buildName Build bundle name
     * @return Returns the relevant build type
     */
    public static BuildType getBuildType(String buildName)
    {
    	// Matching ignores case. Any other name, including an empty one, maps to PHP. A null name
    	// throws NullPointerException.
    	if (buildName.equalsIgnoreCase("OneP8"))
    	{
    		return OneP8;
    	}
    	if (buildName.equalsIgnoreCase("P8"))
    	{
    		return P8;
    	}
    	if (buildName.equalsIgnoreCase("Zero"))
    	{
    		return Zero;
    	}
    	return PHP; // Unknown build type - PHPT
    }
}
