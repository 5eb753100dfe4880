/*
 * Stand-in for the data source of the database vendor's JDBC driver: the settings the client
 * optimizer reads.
 */
package com.ibm.db2.jcc;

public class DB2BaseDataSource {

	private String serverName_;
	private int portNumber_;
	private String currentSchema_;
	private String pdqProperties_;

	public String getServerName() {
		return serverName_;
	}

	public void setServerName(String serverName) {
		serverName_ = serverName;
	}

	public int getPortNumber() {
		return portNumber_;
	}

	public void setPortNumber(int portNumber) {
		portNumber_ = portNumber;
	}

	public String getCurrentSchema() {
		return currentSchema_;
	}

	public void setCurrentSchema(String currentSchema) {
		currentSchema_ = currentSchema;
	}

	/** The client optimizer settings, "key=value" pairs separated by commas. */
	public String getPdqProperties() {
		return pdqProperties_;
	}

	public void setPdqProperties(String pdqProperties) {
		pdqProperties_ = pdqProperties;
	}
}
