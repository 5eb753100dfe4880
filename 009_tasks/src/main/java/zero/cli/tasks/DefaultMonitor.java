/*
 * Turns Ivy transfer events into log records: a completed download is logged at FINE with its
 * resource name and total length, and a failed one at WARNING with its exception; other event
 * types are ignored.
 */
package zero.cli.tasks;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.plugins.repository.TransferEvent;

import zero.core.logging.LogHelper;

/**
 * Logs each finished download (FINE) and each failed one (WARNING).
 */
public class DefaultMonitor implements Monitor {
	private static final String CLASS_NAME = DefaultMonitor.class.getName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	public void transferProgress(TransferEvent evt) {
		// The FINE level is checked first so the argument array is built only when it will be
		// logged; errors skip that check.
		if (evt.getEventType() == TransferEvent.TRANSFER_COMPLETED && log.isLoggable(Level.FINE)) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, "transferProgress", "downloaded {0} ({1} bytes)",
					new Object[]{evt.getResource().getName(), evt.getTotalLength()});
		} else if (evt.getEventType() == TransferEvent.TRANSFER_ERROR) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, "transferProgress", "download of {0} failed",
					new Object[]{evt.getResource().getName()}, evt.getException());
		}
	}
}
