package zero.assemble.flow.core;

/**
 * When a flow instance is stored: always (on), only when it failed, or never (off).
 */
public enum PersistPolicy {
	on, failed, off
}
