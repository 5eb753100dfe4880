package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;

/**
 * The elements of the flow language that are not activities. They have no namespace.
 */
public interface Constants {
	QName QN_PROCESS = new QName("process");
	QName QN_VARIABLE = new QName("variable");
	QName QN_INPUT = new QName("input");
	/** a control link from another activity: source activity="a" transitionCondition="..." error="yes|no" */
	QName QN_SOURCE = new QName("source");
	/** a copy of an assign activity: copy from="expression" to="variable" */
	QName QN_COPY = new QName("copy");
	/** a choice of a pick activity: choice name="c" url="selector" outputVariable="v", or for="PT5S" / until="dateTime" */
	QName QN_CHOICE = new QName("choice");
}
