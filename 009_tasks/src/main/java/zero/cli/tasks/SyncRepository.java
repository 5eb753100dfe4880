package zero.cli.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.cli.tasks.commands.Search;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.GetModules;

/**
 * Utility class to synchronize local modules with the content of local 
 * repositories
 */

public class SyncRepository {
	
	/**
	 * Keys read from the options map of getDependencies and updateDependencies.
	 */
	public static final String LATEST = "latest";
	
	public static final String NUM_OF_VERSIONS = "numOfVersions";
	
	public static final String REPORT_ONLY = "report";
	
	/**
	 * Stays null until a get or update call, and is replaced by a new list at the start of each
	 * one.
	 */
	private List<String> modules = null;
		
	private Repository repository;
	
	/**
	 * <p>
	 * Constructor for the class {@code SyncRepository}.
	 * 
	 * @param repository - the {@code Repository} object containing the configuration
	 */
	public SyncRepository(Repository repository) {
		super();
		
		this.repository = repository;
	}
	
	/**
	 * <p>
	 * Given an initial set of dependency coordinates and the names of a resolver 
	 * used to find the dependencies and another resolver used to retrieve the modules,
	 * this method first searches for all the dependencies corresponding to the initial set
	 * and then retrieves those not existing or changed and copies them to the local
	 * repository associated with this object.
	 * 
	 * @param dependencies - the {@code List} of {@code Dependency} objects used as input
	 * @param syncResolverName - the name of the resolver used to search dependencies
	 * @param getResolverName - the name of the resolver used to get them
	 * @param options - the options of the synchronization
	 * 
	 * @throws ResolveException 
	 * @throws CliException 
	 * @throws TimeOutException 
	 *
	 */
	public void getDependencies(List<Dependency> dependencies, String syncResolverName, String getResolverName, Map<String, String> options) 
			throws ResolveException, CliException, TimeOutException {
    	
		List<Dependency> deps = dependencies;
		
		// An empty input list means "match everything". The wildcard dependency is added to the
		// caller's own list.
		if (deps.isEmpty()) {
			// get everything by default
			Dependency dep = new Dependency();
			dep.org = "*";
			dep.name = "*";
			dep.name = "*";
			
			deps.add(dep);
		}
		
    	modules = new ArrayList<String>();
    	
    	Integer numOfVersions = null;
    	
    	// A "latest" value of "true" takes precedence and limits the search to one version, so
    	// numOfVersions is then ignored. With neither, every version is searched.
    	if (options.get(LATEST) != null && options.get(LATEST).equalsIgnoreCase("true")) {
    		numOfVersions = Integer.valueOf(1);
    	}
    	
    	if (numOfVersions == null && options.get(NUM_OF_VERSIONS) != null) {
    		String num = options.get(NUM_OF_VERSIONS);
    		
    		// A non-numeric version count is reported as a CliException.
    		try {
				numOfVersions = Integer.valueOf(num);
			} catch (NumberFormatException ex) {
				throw new CliException(ex);
			}
		}
    	    	
    	Search search = new Search();
    	search.setRepository(repository);
    	    	    		
		List<Dependency> allDependencies = new ArrayList<Dependency>();
		
		for (Dependency dep:deps) {
    		// get the list of dependencies based on search filter
    		List<Dependency> results = search.search(dep, syncResolverName, numOfVersions == null ? Integer.MAX_VALUE : numOfVersions.intValue());
    		
    		allDependencies.addAll(results);
    	}
    	
    	boolean reportOnly = false;
    	
    	// get the report only option
    	String report = options.get(REPORT_ONLY);
    	if (report != null) {
    		reportOnly = Boolean.parseBoolean(report);
    	}
    	    		
		// Duplicate search results are collapsed by their string form, keeping first-seen order.
		List<String> foundDeps = new ArrayList<String>();
		
		for(Dependency all : allDependencies) {
			String found = all.toString(); 
			
			if (!foundDeps.contains(found)) {
	    		foundDeps.add(found);
			}			    			    			
		}
		
    	getModules(foundDeps, getResolverName, reportOnly);
	}
	
	/**
	 * <p>
	 * Searches the modules existing in the local repository, then searches the
	 * corresponding dependencies with the sync resolver and retrieves them with
	 * the get resolver into the local repository associated with this object.
	 * 
	 * @param localResolverName - the name of the local resolver
	 * @param syncResolverName - the name of the resolver used to search dependencies
	 * @param getResolverName - the name of the resolver used to get them
	 * @param options - the options of the synchronization
	 * 
	 * @throws ResolveException 
	 * @throws CliException 
	 * @throws TimeOutException 
	 *
	 */
	public void updateDependencies(String localResolverName, String syncResolverName, String getResolverName, Map<String, String> options) 
			throws ResolveException, CliException, TimeOutException {
		
		// The list is always empty here, so the search always starts from the wildcard with
		// revision "+".
		List<Dependency> deps = new ArrayList<Dependency>();
		
		if (deps.isEmpty()) {
			// get everything by default
			Dependency dep = new Dependency();
			dep.org = "*";
			dep.name = "*";
			dep.revision = "+";
			
			deps.add(dep);
		}
		
    	modules = new ArrayList<String>();
    	
    	Integer numOfVersions = null;
    	
    	if (options.get(LATEST) != null && options.get(LATEST).equalsIgnoreCase("true")) {
    		numOfVersions = Integer.valueOf(1);
    	}
    	
    	if (numOfVersions == null && options.get(NUM_OF_VERSIONS) != null) {
    		String num = options.get(NUM_OF_VERSIONS);
    		
    		try {
				numOfVersions = Integer.valueOf(num);
			} catch (NumberFormatException ex) {
				throw new CliException(ex);
			}
		}
    	
    	Search search = new Search();
    	search.setRepository(repository);
    	
		List<Dependency> localModules = new ArrayList<Dependency>();
		
		for (Dependency dep:deps) {
    		// get the list of dependencies based on search filter
    		List<Dependency> results = search.search(dep, localResolverName, 1);
    		
    		localModules.addAll(results);
    	}
		
		// When nothing is installed locally, nothing is fetched and the modules list stays empty.
		if (!localModules.isEmpty()) {
			List<Dependency> updateDependencies = new ArrayList<Dependency>();
			
			for (Dependency localModule:localModules) {
				// getDynamicRevision always returns "+", so each local module is looked up in the
				// sync resolver at any revision.
				String revision = getDynamicRevision(localModule, deps);
						
				updateDependencies.add(new Dependency(localModule.org, localModule.name, revision));
			}
			
			List<Dependency> remoteModules = new ArrayList<Dependency>();
			
			for (Dependency dep:updateDependencies) {
	    		// get the list of dependencies based on search filter
	    		List<Dependency> results = search.search(dep, syncResolverName, numOfVersions == null ? Integer.MAX_VALUE : numOfVersions.intValue());
	    		
	    		remoteModules.addAll(results);
	    	}
	    	
	    	boolean reportOnly = false;
	    	
	    	// get the report only option
	    	String report = options.get(REPORT_ONLY);
	    	if (report != null) {
	    		reportOnly = Boolean.parseBoolean(report);
	    	}
	    		    	    		
			List<String> foundDeps = new ArrayList<String>();
			
			for(Dependency all : remoteModules) {
				String found = all.toString(); 
				
				if (!foundDeps.contains(found)) {
		    		foundDeps.add(found);
				}			    			    			
			}
			
	    	getModules(foundDeps, getResolverName, reportOnly);
		}
	}
	
	protected void getModules(List<String> requestedDeps, String getResolverName, boolean reportOnly) 
			throws ResolveException, CliException, TimeOutException {
		// An empty request list skips retrieval entirely.
		if (requestedDeps.size() > 0) {
			// retrieve the resolved dependencies
	    	GetModules getModules = new GetModules(repository);
	    	
	    	getModules.setReportOnly(reportOnly);
	    	getModules.setResolver(getResolverName);
	    	getModules.setConflictManager("zero-non-strict-conflict-manager");
	    	
	    	try {
	    		getModules.resolveDependencies(requestedDeps);
			} catch (ResolveException ex) {			
				// When some downloads failed and "remote" was not already the resolver, only those
				// failed dependencies are retried from "remote" without transitives. Any other
				// failure is rethrown, and a failure during the retry also propagates.
				List<Dependency> failedDownloads = ex.getFailedDownloads();
				
				// the failed dependencies exist
                if (failedDownloads.size() > 0) {
                    // try with the remote resolver if not already set
                    if ("remote".equals(getResolverName) == false) {
                        getModules.setTransitives(false);
                        getModules.setResolver("remote");
                        
                        getModules.getDependencies(failedDownloads);
                    } 
                    else {					
                    	// just re-throw the exception
                        throw ex; 
                    }
                } else {
                    // just re-throw the exception
                    throw ex; 
                }						
			} finally {
				// retrieve the list of retrieved modules from the last attempt
		    	List<Dependency> resolvedModules = getModules.getRemoteModules();
		    	 
		    	for (Dependency resolvedModule:resolvedModules) {
		    		String resolved = resolvedModule.toString();
		    		
		    		if (!this.modules.contains(resolved)) {
		    			modules.add(resolved);
		    		}
		    	}
			}
		}		
	}
	
	protected String getDynamicRevision(Dependency localModule, List<Dependency> deps) {
		// Both arguments are ignored, and the result is always "+".
		String revision = "+";
		
		return revision;
	}

	public List<String> getModules() {
		return modules;
	}

	protected void setModules(List<String> modules) {
		this.modules = modules;
	}
}
