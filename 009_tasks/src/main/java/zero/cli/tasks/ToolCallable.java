package zero.cli.tasks;

/**
 * An extension of the resolver, called once for each artifact that a resolve finds.
 */
public interface ToolCallable {
	void invoke(ToolsContext toolsContext) throws CliException;
}
