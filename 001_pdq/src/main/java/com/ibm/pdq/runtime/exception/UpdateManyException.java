/*
 * Batch failure carrying the driver's update counts: one array for a plain batch and a
 * two-dimensional array for a heterogeneous batch.
 */
package com.ibm.pdq.runtime.exception;

/**
 * A batch update failed; carries the update counts the driver reported before the failure.
 */
public class UpdateManyException extends DataRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Both arrays are held exactly as passed and returned as the same objects, without copying.
	 */
	private final int[] updateCounts_;
	private final int[][] heterogeneousUpdateCounts_;

	protected UpdateManyException(String message, Throwable cause, int exceptionLocation, String productVersion,
			int[] updateCounts, int[][] heterogeneousUpdateCounts) {
		super(message, cause, exceptionLocation, productVersion);
		updateCounts_ = updateCounts;
		heterogeneousUpdateCounts_ = heterogeneousUpdateCounts;
	}

	public int[] getUpdateCounts() {
		return updateCounts_;
	}

	public int[][] getHeterogeneousUpdateCounts() {
		return heterogeneousUpdateCounts_;
	}
}
