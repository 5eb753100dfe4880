package com.ibm.pdq.runtime;

/**
 * Kind of a heterogeneous batch (startBatch/endBatch); only DB2 connections run such batches.
 */
public enum HeterogeneousBatchKind {
	heterogeneousNone__
}
