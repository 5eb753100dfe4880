package zero.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

/**
 * Directory provides easy access code for accessing files within your virtural directory structure of mixed directories.
 */
public class VDirectory {

    /**
     * Returns a list of files that match the specified path, in order of preference
     * @param virtualizedFilePath the vitural file path based on the dependency structure
     * @return a list of files
     */
    public static List<File> listFiles(String virtualizedFilePath){
        return listFiles(virtualizedFilePath, new FileFilter() {
        	public boolean accept(File pathname) {
        		return true;
        	}
		});
    }
    
    /**
     * Returns a list of files that match the specified path, in order of preference
     * @param virtualizedFilePath the vitural file path based on the dependency structure
     * @param filter the filter applied to the children
     * @return a list of files
     */
    public static List<File> listFiles(String virtualizedFilePath, FileFilter filter){
        List<File> results = new ArrayList<File>();
        List<String> vpaths = new ArrayList<String>();
        // Dependencies are searched in configured order. For each relative path only the first
        // dependency's child is kept, so earlier dependencies take precedence.
        List<String> listOfDependencies = (List<String>) GlobalContext.zget("/config/dependencies");
        for(String dependency : listOfDependencies){
        	String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/"+dependency);
        	File root = new File(dependencyRoot,virtualizedFilePath);
        	if(!root.exists()) continue;
    		File[] children = root.listFiles(filter);
    		for(File child : children){
    			try{
	    			String path = child.getCanonicalPath();
	    			// The relative path is the dedup key: root "/a" and child "/a/app/x.groovy"
	    			// give "app/x.groovy".
	    			File f = new File(path.substring(dependencyRoot.length()+1)); // strip the dependency root
	    			String vpath = f.getPath();
	    			if(!vpaths.contains(vpath)){
	                	vpaths.add(vpath);
	            		results.add(child);
	    			}
    			}
    	    	catch(IOException e){
    	    		throw new RuntimeException(e);
    	    	}
    		}
        }
        return results;
    }
    
    /**
     * Gets a single file at the specified virtual file path
     * @param virtualizedFilePath the path
     * @return the file if found, otherwise null
     */
    public static File getVFile(String virtualizedFilePath){
        // Null extensions mean the path is looked up exactly as given.
        return getVFile(virtualizedFilePath, (List<String>) null);
    }

    /**
     * Gets a single file at the specified virtual file path if one of the extensions match
     * @param virtualizedFilePath the path
     * @param extensions the file extensions to try if any
     * @return the file if found, otherwise null
     */
    public static File getVFile(String virtualizedFilePath, List<String> extensions){
    	return getVFile(virtualizedFilePath, extensions, GlobalContext.getContext());
    }
    /**
     * Gets a single file at the specified virtual file path if one of the extensions match
     * @param virtualizedFilePath the path
     * @param extensions the file extensions to try if any
     * @return the file if found, otherwise null
     */
    public static File getVFile(String virtualizedFilePath, List<String> extensions, Context ctx){
        List<String> listOfDependencies = (List<String>) ctx.zget("/config/dependencies");
        // The first dependency that yields a file wins; later ones are not consulted.
        for(String dependency : listOfDependencies){
        	String dependencyRoot = (String) ctx.zget("/config/dependencies/"+dependency);
        	File f = getFileInDirectory(dependencyRoot, virtualizedFilePath, extensions);
        	if(f != null){
        		return f;
        	}
        }
        return null;
    }

	/*
	 * Gets the specified virtual file path based on the dependency root.
	 * Returns null if the canonical path does not end with the requested path.
	 */
	private static File getFileInDirectory(String dependencyRoot, String virtualizedFilePath, List<String> extensions) {
		if(extensions == null){
       		File f = new File(dependencyRoot, virtualizedFilePath);
    		if(f.exists()){
    			try{
					String path = f.getCanonicalPath();
					path = path.replace('\\', '/');
					virtualizedFilePath = virtualizedFilePath.replace('\\', '/');
					// Separators are normalized so the comparison also holds for Windows paths. A
					// path reached through "..", a link or a different letter case has a canonical
					// form that ends differently, so it is rejected.
					if(!path.endsWith(virtualizedFilePath)){
						return null;
					}
        			return f;
    			}
    			catch(IOException e){
    				// An unresolvable path counts as not found.
    				return null;
    			}
    		}
    		return null;
		}
        // Extensions are tried in list order and appended as is, so "app/tasks/run" with ".groovy"
        // looks for "app/tasks/run.groovy".
        for(String extension : extensions){
        	File scriptFile = new File(dependencyRoot, virtualizedFilePath + extension);
            if (scriptFile.exists() == false){
            	continue;
            }
        	
        	try{
				String path = scriptFile.getCanonicalPath();
				path = path.replace('\\', '/');
				virtualizedFilePath = virtualizedFilePath.replace('\\', '/');
				// The first existing candidate decides. If it fails this check, null is returned
				// without trying later extensions in this dependency.
				if(!path.endsWith(virtualizedFilePath + extension)){
					return null;
				}
				return scriptFile;
			}
			catch(IOException e){
				return null;
			}
        }
        return null;
	}
}
