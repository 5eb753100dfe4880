package com.ibm.pdq.tools.internal.binder;

import com.ibm.pdq.runtime.internal.StaticProfileConstants;

/**
 * SQL text checks of the binder and generator.
 */
public class BindLexer {

	/** True for a query (SELECT, WITH or VALUES) without a FOR UPDATE clause. */
	public static boolean isSingleRowEligible(String sql) {
		if (sql == null) {
			return false;
		}
		boolean query = StaticProfileConstants.SELECTPat.matcher(sql).lookingAt() || StaticProfileConstants.WITHPat.matcher(sql).lookingAt()
				|| StaticProfileConstants.VALUESPat.matcher(sql).lookingAt();
		return query && !StaticProfileConstants.forUpdatePat.matcher(sql).find();
	}
}
