package com.ibm.pdq.runtime.internal.qoc;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The table functions that QOCEscapeLexer writes for a collection argument, as the engine calls
 * them (QueryOveryCollectionConnectionHelper declares them): L(list, class), A(array, class),
 * IR(iterator, class), IE(iterable, class), and P<primitive>(array) such as PINT. Each gives the
 * rows of its argument, one per element, with the columns of the element class.
 */
public class QocTableFunctions {

	public static ResultSet list(Object list, String elementClass) throws Exception {
		return new QocIteratorResultSet((List) list, elementClass);
	}

	public static ResultSet array(Object array, String elementClass) throws Exception {
		return new QocIteratorResultSet(Arrays.asList((Object[]) array), elementClass);
	}

	public static ResultSet iterator(Object iterator, String elementClass) throws Exception {
		return new QocIteratorResultSet((Iterator) iterator, elementClass);
	}

	public static ResultSet iterable(Object iterable, String elementClass) throws Exception {
		return new QocIterableResultSet((Iterable) iterable, elementClass);
	}

	/** The elements of a primitive array, boxed; the element class is the wrapper class. */
	public static ResultSet primitiveArray(Object array) throws Exception {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < Array.getLength(array); i++) {
			values.add(Array.get(array, i));
		}
		return new QocIteratorResultSet(values, MethodType.methodType(array.getClass().getComponentType()).wrap().returnType().getName());
	}
}
