package zero.assemble.flow.manager.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zero.core.context.zones.GCSerializer;
import zero.core.context.zones.support.GCNullObject;
import zero.core.context.zones.support.JsonEncoder;
import zero.core.context.zones.support.UnSupportedDataTypeException;
import zero.json.Json;

/**
 * The serializer of the /app zone in applications with flows, which keep their instances and
 * timers there: a string, number, boolean, null, plain map or list of JSON values is stored as
 * JSON; any other value (a sorted map, a map of a class of its own, a flow object, a map whose only
 * key is "java.io.Serializable") as the JSON
 * object {"java.io.Serializable": base64 of its Java serialization}, so it comes back as it was.
 */
public class AppZoneSerializer implements GCSerializer {
	private static final String SERIALIZED = "java.io.Serializable";

	public byte[] serialize(Object value) {
		value = value == GCNullObject.NULL_OBJECT ? null : value;
		try {
			try {
				if (!(value == null || value instanceof String || value instanceof Number || value instanceof Boolean
						|| value.getClass() == HashMap.class || value.getClass() == LinkedHashMap.class || value.getClass() == ArrayList.class)
						|| value instanceof Map && ((Map<?, ?>) value).size() == 1 && ((Map<?, ?>) value).containsKey(SERIALIZED)) {
					throw new UnSupportedDataTypeException(value);
				}
				return json(value);
			} catch (UnSupportedDataTypeException ex) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				return json(Collections.singletonMap(SERIALIZED, Base64.getEncoder().encodeToString(bytes.toByteArray())));
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public Object deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			Object value = Json.decode(new ByteArrayInputStream(data), true);
			if (value instanceof Map && ((Map<?, ?>) value).size() == 1 && ((Map<?, ?>) value).get(SERIALIZED) instanceof String) {
				byte[] bytes = Base64.getDecoder().decode((String) ((Map<?, ?>) value).get(SERIALIZED));
				return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
			}
			return value;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public String getType() {
		return "json";
	}

	private static byte[] json(Object value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
		JsonEncoder.encode(value, writer);
		writer.flush();
		return bytes.toByteArray();
	}
}
