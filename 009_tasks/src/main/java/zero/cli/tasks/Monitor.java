package zero.cli.tasks;

import org.apache.ivy.plugins.repository.TransferListener;

/**
 * Follows the downloads of a resolve (Ivy transfer events).
 */
public interface Monitor extends TransferListener {
}
