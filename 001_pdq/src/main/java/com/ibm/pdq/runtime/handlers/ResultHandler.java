package com.ibm.pdq.runtime.handlers;

import java.sql.ResultSet;

/**
 * Turns a whole result set into one object (a list, an iterator, a tree of beans...). Errors are
 * reported as DataRuntimeException.
 */
public interface ResultHandler<T> {

	T handle(ResultSet rs);
}
