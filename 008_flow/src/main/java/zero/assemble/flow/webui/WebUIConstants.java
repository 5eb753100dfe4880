package zero.assemble.flow.webui;

/**
 * Constants of the web-UI activity (none are needed beyond those it declares itself).
 */
public interface WebUIConstants {
}
