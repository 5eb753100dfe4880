/*
 * Wraps parsed Abdera elements in the component namespace as typed objects. getElementWrapper
 * picks Parameter, Input or Output by qualified name, and handlesNamespace and getNamespaces
 * report the single namespace URI this factory serves.
 */
package zero.assemble.flow.metadata.fom;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.ExtensionFactory;
import org.apache.abdera.model.Base;
import org.apache.abdera.model.Element;

public class ComponentExtensionFactory implements ExtensionFactory {

	@Override
	public <T extends Base> String getMimeType(T arg0) {
		return null;
	}
	
  public <T extends Element> T getElementWrapper(Element internal) {
	  QName qname = internal.getQName();
		if (qname.equals(Constants.QN_PARAMETER))
		  return (T) new Parameter(internal);
		if (qname.equals(Constants.QN_INPUT))
		{
		  return (T) new Input(internal);
		}
		if (qname.equals(Constants.QN_OUTPUT))
		  return (T) new Output(internal);
		// Any other element name comes back as the plain Element, unwrapped.
		return (T) internal;
	}

	@Override
	public boolean handlesNamespace(String ns) {
		return ns.equals("http://www.projectzero.org/assemble/component");
	}

	@Override
	public String[] getNamespaces() {
		String[] namespaces = { "http://www.projectzero.org/assemble/component" };
		return namespaces;
	}


}
