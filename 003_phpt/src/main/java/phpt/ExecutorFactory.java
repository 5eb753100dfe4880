package phpt;

import com.ibm.phpj.reflection.ExtensionInformation;
import com.ibm.phpj.sapi.SAPIException;
import com.ibm.phpj.xapi.ExtensionManager;
import com.ibm.phpj.xapi.RuntimeServices;

import java.util.HashMap;

import phpt.extensions.NetworkExtension;

/**
 * Helper for initialising, running and disposing of the PHP runtime via 
 * ScriptExecutor objects, one per thread.
 * 
 *
 */
public final class ExecutorFactory {
	
	private String[] configurationOptions = {};
	/**
	 * Keyed by thread id, one executor per thread. HashMap is not thread-safe, so every access
	 * holds the lock on this.
	 */
	private HashMap<Long, ScriptExecutor> runtimeInstances = new HashMap<Long, ScriptExecutor>(); 
	
	/**
	 * Initializes the PHP runtime for the calling thread.<br>
	 * Retrieves the executor using the current ThreadId.<br>
	 * If it doesn't exist, then a call is made to createRuntimeInstance().
	 * @return Returns an instance of ScriptExecutor
	 * @throws StopBuildDisasterException
	 */
	public ScriptExecutor getRuntimeInstance() throws StopBuildDisasterException {		
		Thread t = Thread.currentThread();
        Long id = Long.valueOf(t.getId());
        
        // The executor is created while the lock is held, so creation is serialised across all
        // threads.
        synchronized (this) {
	        if (!runtimeInstances.containsKey(id))
	        {
	        	ScriptExecutor exec = createRuntimeInstance();
	        	runtimeInstances.put(id, exec);
	        	return exec;
	        }
	        else
	        {
	        	return runtimeInstances.get(id);
	        }
        }
	}
	
	/**
	 * Note the use of synchronized, which should correctly prove the thread safety of
	 * the java.util.HashMap
	 * @return Returns true if the current Thread is already initialised for PHP
	 * @throws StopBuildDisasterException
	 */
	public boolean isRuntimeInstance() throws StopBuildDisasterException {
		Thread t = Thread.currentThread();
        Long id = Long.valueOf(t.getId());

		synchronized (this) {
			return runtimeInstances.containsKey(id);
		}
	}
	
	/**
	 * Reset the runtime instance for the current thread by clearing
	 * the cookies of its network extension.
	 * @throws StopBuildDisasterException
	 */
	public void resetRuntimeInstance() throws StopBuildDisasterException
	{
		try {
			// Does nothing for a thread without an executor, and never creates one.
			if (isRuntimeInstance())
			{
				ScriptExecutor se = getRuntimeInstance();
				// Makes this thread's runtime current before its services and extensions are used.
				se.getRuntimeManager().switchTo();
				RuntimeServices rs = se.getRuntimeServices();
				ExtensionManager em = rs.getExtensionManager();
				ExtensionInformation ei = em.getExtensionInformation("NetworkExtension");
				if (ei != null)
				{
					// The cast assumes whatever is registered under that name is a
					// NetworkExtension.
					NetworkExtension ext = (NetworkExtension) ei.getExtension();
					if (ext != null)
						ext.clearCookies();
				}	
			}
		} catch (SAPIException e)
		{
			System.err.println("Failed to reset runtime instance: " + e);
			e.printStackTrace();
			throw new StopBuildDisasterException(e);
		}
	}

	/**
	 * Creates a new instance of a ScriptExecutor with its configurationOptions 
	 * set.
	 * @return Returns a new instance of a ScriptExecutor
	 * @throws StopBuildDisasterException
	 */
	public ScriptExecutor createRuntimeInstance() throws StopBuildDisasterException
	{
        // Options {"a=1","b=2"} become {"-d","a=1","-d","b=2"}. No options give an empty array.
        String[] opts = new String[configurationOptions.length * 2];
        
        // Setup the additional configuration directives
        for (int i = 0; i < configurationOptions.length; i++)
        {
        	// format is: { "-d", configurationOption [, ...] } 
        	opts[(i << 1)] = "-d";
        	opts[(i << 1) + 1] = configurationOptions[i];
        }		
        
        return new ScriptExecutor(opts);
	}
	
	/**
	 * Disposes of the thread-specific ScriptExecutor and removes this 
	 * runtimeInstance from the local store.
	 * @throws StopBuildDisasterException
	 */
	public void disposeRuntimeInstance() throws StopBuildDisasterException {
		Thread t = Thread.currentThread();
        Long id = Long.valueOf(t.getId());
        
        synchronized (this) {
        	ScriptExecutor currentInstance = runtimeInstances.get(id);
        	if (currentInstance != null) {
        		// The entry is removed before dispose, so it is gone even if dispose throws.
        		runtimeInstances.remove(id);
        		currentInstance.dispose();
        	}
        }
	}

	/**
	 * @return the configurationOptions
	 */
	public String[] getConfigurationOptions() {
		return configurationOptions;
	}

	/**
	 * @param options the configurationOptions to set
	 */
	public void setConfigurationOptions(String[] options) {
		// The array is stored as given. Only executors created after this call use it.
		this.configurationOptions = options;
	}	
}
