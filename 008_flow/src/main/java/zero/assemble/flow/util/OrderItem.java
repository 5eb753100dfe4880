package zero.assemble.flow.util;

import java.text.Collator;
import java.util.HashSet;
import java.util.Set;

/*
 * Represents an item in the order-by.
 */
public class OrderItem {

	public static final String NUMBER = "number";

	public static final String STRING = "string";

	public static final String DATE_TIME = "dateTime";

	public static final Set<String> SUPPORTED_TYPES = new HashSet<String>();

	static {
		SUPPORTED_TYPES.add(STRING);
		SUPPORTED_TYPES.add(NUMBER);
		SUPPORTED_TYPES.add(DATE_TIME);
	}

	/*
	 * Collator used to compare string values.
	 */
	private static final Collator collator = Collator.getInstance();

	/*
	 * The select string.
	 */
	private String select = null;

	/*
	 * If direction is ascending?
	 */
	private boolean ascending = false;

	/*
	 * The type of the element being selected.
	 */
	private String type = STRING;

	/*
	 * Constructor from a select String.
	 */
	public OrderItem(String item) {
		select = item.trim();
		if (select.startsWith("+")) {
			ascending = true;
			select = select.substring(1);
		} else if (select.startsWith("-")) {
			select = select.substring(1);
		} // No else, missing is equivalent to descending.
		int op = select.indexOf('(');
		if (op != -1) {
			// Checking for closing parentheses.
			if (!select.endsWith(")")) {
				throw new IllegalArgumentException("Bad order format! It should be sth like \"-number(age)\"!");
			}
			type = select.substring(0, op);
			if (type.length() == 0) {
				type = STRING;
			}
			if (!SUPPORTED_TYPES.contains(type)) {
				throw new IllegalArgumentException("Bad data type format! \"string\", \"number\" and \"dateTiem\" are supported!");
			}
			select = select.substring(op + 1, select.length() - 1).trim();
			if (select.length() == 0) {
				throw new IllegalArgumentException("Bad XPath! \"string\", \"number\" and \"dateTiem\" are supported!");
			}
		}
	}

	public boolean isAscending() {
		return ascending;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getType() {
		return type;
	}

	/*
	 * Returns an object, subclass of Comparable corresponding to the type, for a given String value.
	 */
	public Comparable<?> getValue(String value) {
		Comparable<?> result = null;
		if (type.equals(STRING)) {
			result = collator.getCollationKey(value);
		} else if (type.equals(NUMBER)) {
			result = Double.valueOf(value);
		} else if (type.equals(DATE_TIME)) {
			result = DateUtil.parseDate(value);
		}
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		if (ascending) {
			sb.append('+');
		} else {
			sb.append('-');
		}
		if (!type.equals(STRING)) {
			sb.append(type);
			sb.append('(');
			sb.append(select);
			sb.append(')');
		} else {
			sb.append(select);
		}
		return sb.toString();
	}

	public void setType(String type) {
		this.type = type;
	}
}
