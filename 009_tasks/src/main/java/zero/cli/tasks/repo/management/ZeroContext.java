package zero.cli.tasks.repo.management;

import org.apache.ivy.core.IvyContext;

/**
 * The Ivy context of the tasks' resolves (a thread's stack of contexts).
 */
public class ZeroContext extends IvyContext {
}
