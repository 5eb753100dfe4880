package zero.assemble.flow.util;

import java.util.Locale;

/**
 * A content type: its base type and charset, and what kind of data it names.
 */
public class MIME {
	private String type;
	private String charset;

	public MIME(String contentType) {
		if (contentType != null) {
			String[] parts = contentType.split(";");
			type = parts[0].trim().toLowerCase(Locale.ENGLISH);
			for (int i = 1; i < parts.length; i++) {
				String[] param = parts[i].trim().split("=", 2);
				if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset")) {
					charset = param[1].trim().replace("\"", "");
				}
			}
		}
	}

	public String getType() {
		return type;
	}

	public String getCharset() {
		return charset;
	}

	public boolean isJSON() {
		return type != null && (type.equals("application/json") || type.endsWith("+json") || type.equals("text/json"));
	}

	public boolean isXML() {
		return type != null && (type.equals("text/xml") || type.equals("application/xml") || type.endsWith("+xml"));
	}

	public boolean isPlainText() {
		return "text/plain".equals(type);
	}

	public boolean isFormDataSet() {
		return "application/x-www-form-urlencoded".equals(type);
	}
}
