package com.ibm.pdq.runtime.generator;

import com.ibm.pdq.runtime.handlers.RowHandler;

/**
 * Base of the row handlers that the generator writes into an implementation class.
 */
public abstract class BaseRowHandler<T> implements RowHandler<T> {
}
