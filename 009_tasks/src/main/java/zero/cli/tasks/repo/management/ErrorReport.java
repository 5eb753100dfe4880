package zero.cli.tasks.repo.management;

/**
 * One problem of a module in a resolve.
 */
public class ErrorReport {
	public final String module;
	public final String message;

	public ErrorReport(String module, String message) {
		this.module = module;
		this.message = message;
	}
}
