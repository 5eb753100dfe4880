/*
 * Describes one input of an activity and produces its value at run time as an InvocationResult
 * holding the value and a content type. When a file is set it wins over the expression: the file
 * is looked up through VDirectory and read whole as UTF-8 text. Otherwise the expression is
 * evaluated against the flow's variables.
 */
package zero.assemble.flow.splice;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.core.utils.VDirectory;

/**
 * An input of an activity: the value of an expression, or the text of a file of the application,
 * with its content type (given, or else that of the one variable the expression reads).
 */
public class Input implements Serializable {
	private static final long serialVersionUID = 3016335547301873470L;

	private String name;
	private final Expression value;
	private final String contentType;
	private final String file;

	public Input(String name, Expression value, String contentType, String file) {
		this.name = name;
		this.value = value;
		this.contentType = contentType;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Expression getValue() {
		return value;
	}

	public String getFile() {
		return file;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * With neither a file nor a value, the result is null and the content type is the given one. A
	 * file that is missing or cannot be read raises FlowException.
	 */
	public InvocationResult getEvalValue(FlowContext context) {
		String type = contentType;
		Object result = null;
		if (file != null) {
			File f = VDirectory.getVFile(file);
			if (f == null) {
				throw new FlowException("Can not find the input file " + file);
			}
			try {
				result = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			} catch (IOException ex) {
				throw new FlowException("Can not read the input file " + file, ex);
			}
		} else if (value != null) {
			result = ExpressionHelper.eval(context.getVariableResolver(), value);
			// The content type is borrowed only when none was given and the expression reads
			// exactly one variable. For an expression that reads only order, the contentType
			// metadata of order is used; when it reads both order and customer, the type stays
			// null.
			Collection<String> variables = value.getDataDependencies();
			if (type == null && variables.size() == 1) {
				type = context.getVariableMetadata(variables.iterator().next(), "contentType");
			}
		}
		return new InvocationResult(result, type);
	}
}
