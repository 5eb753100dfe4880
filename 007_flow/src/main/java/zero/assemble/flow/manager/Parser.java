package zero.assemble.flow.manager;

import java.io.InputStream;
import java.io.Reader;

import zero.assemble.flow.core.Flow;

/**
 * Reads a flow from its text.
 */
public interface Parser {
	Flow parse(InputStream inputStream, boolean validate) throws Exception;

	Flow parse(Reader reader, boolean validate) throws Exception;
}
