/*
 * Holds an activity's declared output: a URI, a data type, an inline sample and a sample file
 * name, all read from a map. The other two constructors leave these fields null.
 */
package zero.assemble.flow.metadata;

import java.util.List;
import java.util.Map;

public class Output extends ElementWithTags {
	private static final String URI = "uri";
	private static final String TYPE = "type";
	private static final String SAMPLE = "sample";
	private static final String SAMPLE_FILE = "sampleFile";
	private static final long serialVersionUID = 7005428583900160170L;
	private String uri;
	private String type;
	private Object sample;
	private String sampleFile;
	
	public Output() {
		
	}
	
	public Output(Map<String, Object> output) {
		super(output);
		uri = (String) output.get(URI);
		type = (String) output.get(TYPE);
		Object obj = output.get(SAMPLE);
		// With no explicit type, the sample's class decides it. A Map or List gives "json", a
		// String gives "string", a Boolean gives "boolean" and a Number gives "number". Any other
		// sample, or none, leaves type null.
		if (type == null) {
			if (obj instanceof Map || obj instanceof List) {
				type = "json";
			} else if (obj instanceof String) {
				type = "string";
			} else if (obj instanceof Boolean) {
				type = "boolean";
			} else if (obj instanceof Number) {
				type = "number";
			}
		} else {
			// Explicit types are lower-cased, so "JSON" becomes "json".
			type = type.toLowerCase();
		}
		sample = obj;
		sampleFile = (String)output.get(SAMPLE_FILE);
	}
	
	public Output(zero.assemble.flow.metadata.fom.Output output) {
		super(output);
	}
	
	public String getUri() {
		return uri;
	}
	public String getType() {
		return type;
	}
	public Object getSample() {
		return sample;
	}
	public String getSampleFile() {
		return sampleFile;
	}	
	
	
}
