package com.ibm.pdq.runtime.internal.db.db2;

import com.ibm.db2.jcc.DB2CallableStatement;
import com.ibm.db2.jcc.DB2PreparedStatement;
import com.ibm.db2.jcc.DB2Wrapper;
import com.ibm.db2.jcc.PDQConnection;
import com.ibm.db2.jcc.PDQConnectionCallback;
import com.ibm.pdq.runtime.internal.db.JdbcData;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.statement.Hook;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Data over a DB2 connection (product name starting with "DB2" or "AS"). It runs statements as
 * JdbcData does and notes what kind of driver connection it holds, for DB2StaticData.
 */
public class DB2JdbcData extends JdbcData {

	public enum ConnectionType {
		PDQCONNECTION, DB2WRAPPER, UNKNOWNCONNECTION
	}

	protected ConnectionType connectionType_;
	/** State that DB2StaticData sets for the driver callback while it prepares a statement. */
	protected StatementDescriptorImpl currStatementDescriptor_;
	protected boolean isStaticExecution_;
	protected boolean getJccStmtViaCallback_;
	protected DB2PreparedStatement jccPstmt_;
	protected DB2CallableStatement jccCallStmt_;

	public DB2JdbcData(Connection connection, Hook hook, Map<Object, Object> sqlOverrides) {
		super(connection, hook, sqlOverrides);
		if (connection instanceof PDQConnection) {
			connectionType_ = ConnectionType.PDQCONNECTION;
		} else if (connection instanceof DB2Wrapper) {
			connectionType_ = ConnectionType.DB2WRAPPER;
		} else {
			connectionType_ = ConnectionType.UNKNOWNCONNECTION;
		}
	}

	protected PDQConnection unwrapDB2WrapperForPDQConnection(DB2Wrapper wrapper) throws SQLException {
		return wrapper.unwrap(PDQConnection.class);
	}

	/** The callback registered on the driver connection; it finds the asking Data through the thread local. */
	static class PDQConnectionCallbackImpl implements PDQConnectionCallback {
		static final ThreadLocal<DB2JdbcData> threadLocalContext_ = new ThreadLocal<DB2JdbcData>();
		static final PDQConnectionCallbackImpl pdqConnectionCallbackInstance_ = new PDQConnectionCallbackImpl();
	}
}
