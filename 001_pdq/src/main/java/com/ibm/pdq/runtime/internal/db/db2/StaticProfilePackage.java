package com.ibm.pdq.runtime.internal.db.db2;

import com.ibm.db2.jcc.SQLJPackage;

/**
 * A package of a capture file that static execution runs sections of: root name (the package name
 * without its isolation digit), database, collection, consistency token and version. The package
 * name is set per connection, as the root name plus the digit of its isolation level.
 */
public class StaticProfilePackage extends SQLJPackage {

	private final String rootPkgName_;
	private final String databaseName_;
	private final String collectionName_;
	private final byte[] consistencyToken_;
	private final String version_;
	private String packageName_;

	public StaticProfilePackage(String rootPkgName, String databaseName, String collectionName, byte[] consistencyToken, String version) {
		rootPkgName_ = rootPkgName;
		databaseName_ = databaseName;
		collectionName_ = collectionName;
		consistencyToken_ = consistencyToken;
		version_ = version;
	}

	public String getRootPkgName() {
		return rootPkgName_;
	}

	public void setPackageName(String packageName) {
		packageName_ = packageName;
	}

	@Override
	public String toString() {
		return databaseName_ + ":" + collectionName_ + "." + (packageName_ == null ? rootPkgName_ : packageName_) + " " + version_ + " "
				+ (consistencyToken_ == null ? null : consistencyToken_.length + " byte token");
	}
}
