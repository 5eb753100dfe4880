package com.ibm.pdq.runtime.handlers;

/**
 * Result of a heterogeneous batch; only DB2 connections run such batches.
 */
public interface BatchHandler<T> {
}
