/*
 * Log file handler reading pattern, limit, count and exceptionFormat from TraceHandler-named
 * logging properties.
 */
package zero.core.logging;

import java.io.IOException;

/**
 * The Trace handler.
 * 
 */
public class TraceHandler extends BaseFileHandler {
	
	public TraceHandler() throws IOException, SecurityException {
		super(TraceHandler.class); 
	}	
}
