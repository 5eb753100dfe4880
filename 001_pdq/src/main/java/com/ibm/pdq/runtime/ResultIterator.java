package com.ibm.pdq.runtime;

import java.util.Iterator;

/**
 * An iterator over query rows that holds the result set open until the last row is read or
 * close is called.
 */
public interface ResultIterator<T> extends Iterator<T> {

	/** Closes the result set and its statement; later calls do nothing. */
	void close();
}
