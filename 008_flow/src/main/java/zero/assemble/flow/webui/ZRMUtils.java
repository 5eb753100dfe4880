/*
 * Converts posted form fields into a record map and uses an optional JSON model of the type to
 * convert the fields it knows. Each form field contributes its first value, and the record keeps
 * the form's iteration order.
 */
package zero.assemble.flow.webui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.FlowException;
import zero.core.utils.VDirectory;
import zero.json.Json;
import zero.util.FirstElementList;

/**
 * Turns the fields of a posted form into a record of a model type. The model, when the application
 * has one, is app/assemble/models/&lt;type&gt;.json: {"fields": {"&lt;field&gt;": {"type": "integer" | "number" |
 * "boolean" | ...}}}; such fields are converted, any other field keeps its text.
 */
public class ZRMUtils {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map fromFormData(Map<String, FirstElementList<String>> form, String typeName) {
		// Without a model file, or with a model that lacks fields, no field has a type and every
		// value stays text.
		Map<String, Map> fields = Collections.emptyMap();
		File model = VDirectory.getVFile("app/assemble/models/" + typeName + ".json");
		if (model != null) {
			try (InputStream in = new FileInputStream(model)) {
				Map fieldMap = (Map) ((Map) Json.decode(in)).get("fields");
				if (fieldMap != null) {
					fields = fieldMap;
				}
			} catch (IOException ex) {
				throw new FlowException("Can not read the model " + typeName, ex);
			}
		}
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, FirstElementList<String>> field : form.entrySet()) {
			List<String> values = field.getValue();
			// A missing or empty value list gives null.
			String value = values == null || values.isEmpty() ? null : values.get(0);
			Map definition = fields.get(field.getKey());
			String type = definition == null ? null : (String) definition.get("type");
			record.put(field.getKey(), convert(value, type, field.getKey()));
		}
		return record;
	}

	/**
	 * Null, empty and untyped values are returned unchanged. Values are trimmed before conversion:
	 * integer " 42 " gives 42L, number "1.50" gives a BigDecimal of 1.50, and boolean gives true
	 * only for true in any case, so "yes" gives false. An unparsable number, such as integer
	 * "4.2", raises FlowException. Unknown types keep the text.
	 */
	private static Object convert(String value, String type, String field) {
		if (value == null || value.length() == 0 || type == null) {
			return value;
		}
		try {
			if ("integer".equals(type)) {
				return Long.valueOf(value.trim());
			} else if ("number".equals(type)) {
				return new BigDecimal(value.trim());
			} else if ("boolean".equals(type)) {
				return Boolean.valueOf(value.trim());
			}
		} catch (NumberFormatException ex) {
			throw new FlowException("The field " + field + " is not a " + type + ": " + value, ex);
		}
		return value;
	}
}
