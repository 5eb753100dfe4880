package zero.assemble.flow.metadata;

import java.io.Serializable;

import org.apache.abdera.model.Link;

/**
 * The URL template link of a service description: href, HTTP method (the "method" attribute, else
 * what follows "url-template/" in the rel, else GET) and response type.
 */
public class ServiceURL implements Serializable {
	private static final long serialVersionUID = 5260592788580120577L;
	private static final String URL_TEMPLATE = "url-template/";

	private final String url;
	private final String httpMethod;
	private final String type;

	public ServiceURL(Link link) {
		url = link.getAttributeValue("href");
		String method = link.getAttributeValue("method");
		String rel = link.getRel();
		if (method == null && rel != null && rel.contains(URL_TEMPLATE)) {
			method = rel.substring(rel.lastIndexOf(URL_TEMPLATE) + URL_TEMPLATE.length());
		}
		httpMethod = method == null ? "GET" : method.toUpperCase();
		type = link.getAttributeValue("type");
	}

	public String getUrl() {
		return url;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public String getType() {
		return type;
	}
}
