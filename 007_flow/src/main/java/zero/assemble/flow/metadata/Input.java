/*
 * Describes one input of a flow activity: its name, its type and how many values it accepts. It
 * keeps the raw occurrence text along with the parsed min and max bounds. Every constructor except
 * the no-argument one sends the occurrence through parseOccurrence, which fills all three.
 */
package zero.assemble.flow.metadata;

import java.util.Map;

public class Input extends ElementWithTags {
	
	private static final long serialVersionUID = 6122177773795222763L;
	private static final String OCCURRENCE = "occurrence";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	
	private String name;
	private String occurrence;
	private int min;
	private int max;
	private String type;
	
	public Input() {
		
	}
	
	public Input(Object occurrence) {
		parseOccurrence(occurrence);
	}
	
	public Input(zero.assemble.flow.metadata.fom.Input input) {
		super(input);
		name = input.getName();
		parseOccurrence(input.getOccurrence());
	}
	
	public Input(Map<String, Object> input) {
		super(input);
		name = (String)input.get(NAME);
		type = (String)input.get(TYPE);
		parseOccurrence(input.get(OCCURRENCE));
	}

	/**
	 * Accepts a Number, a String or null. A Number is turned into its text first, so 3 becomes "3"
	 * with min and max both 3. Null means exactly one and stores "1". Non-numeric bounds throw
	 * NumberFormatException from Integer.valueOf.
	 */
	private void parseOccurrence(Object occurrence) {
		if (occurrence instanceof Number) {
			this.occurrence = occurrence.toString();
		} else {
			this.occurrence = (String)occurrence;
		}
		if (this.occurrence != null) {
			// A range splits on "..". For example, "2..5" gives min 2 and max 5, and "1..*" gives
			// min 1 and max Integer.MAX_VALUE. A lone "*" gives 0 to Integer.MAX_VALUE.
			String[] inputNumber = this.occurrence.split("\\.\\.");
			if (inputNumber.length == 1) {
				if (this.occurrence.equals("*")) {
					min = 0;
					max = Integer.MAX_VALUE;
				} else {
					min = Integer.valueOf(this.occurrence);
					max = min;
				}
			} else if (inputNumber.length == 2) {
				min = Integer.valueOf(inputNumber[0]);
				if (inputNumber[1].equals("*")) {
					max = Integer.MAX_VALUE;
				} else {
					max = Integer.valueOf(inputNumber[1]);
				}
			}
		} else {
			min = 1;
			max = 1;
			this.occurrence = "1";
		}
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

}
