package zero.assemble.flow.groovy;

import java.util.List;

import org.codehaus.groovy.ast.DynamicVariable;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.classgen.VariableScopeVisitor;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Collects the free variables of an expression (those the script does not declare), once each:
 * the flow variables it reads. Visiting the contents of the script class visits the whole class,
 * once, so that names are looked up from the class scope.
 */
public class FlowVariableScopeVisitor extends VariableScopeVisitor {
	private final List<String> dependencies;
	private boolean inClass;
	private boolean visited;

	public FlowVariableScopeVisitor(SourceUnit source, List<String> dependencies) {
		super(source);
		this.dependencies = dependencies;
	}

	@Override
	protected void visitConstructorOrMethod(MethodNode node, boolean isConstructor) {
		if (inClass) {
			super.visitConstructorOrMethod(node, isConstructor);
		} else if (!visited) {
			visited = inClass = true;
			visitClass(node.getDeclaringClass());
			inClass = false;
		}
	}

	@Override
	public void visitVariableExpression(VariableExpression expression) {
		super.visitVariableExpression(expression);
		String name = expression.getName();
		if (expression.getAccessedVariable() instanceof DynamicVariable && !expression.isThisExpression()
				&& !expression.isSuperExpression() && !dependencies.contains(name)) {
			dependencies.add(name);
		}
	}
}
