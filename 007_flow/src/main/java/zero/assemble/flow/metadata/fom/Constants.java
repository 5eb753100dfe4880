package zero.assemble.flow.metadata.fom;

import javax.xml.namespace.QName;

/**
 * The elements of the component namespace.
 */
public interface Constants {
	/** the namespace that ComponentExtensionFactory handles */
	String COMPONENT_NS = new ComponentExtensionFactory().getNamespaces()[0];
	QName QN_PARAMETER = new QName(COMPONENT_NS, "parameter");
	QName QN_INPUT = new QName(COMPONENT_NS, "input");
	QName QN_OUTPUT = new QName(COMPONENT_NS, "output");
}
