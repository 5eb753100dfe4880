package com.ibm.pdq.runtime.internal.db.db2;

import com.ibm.db2.jcc.SQLJColumnMetaData;
import com.ibm.db2.jcc.SQLJSection;
import com.ibm.db2.jcc.sqlj.StaticSection;

import java.sql.SQLException;

public class StaticProfileSection extends StaticSection {

	private static final long serialVersionUID = -6744258303307963157L;

	/**
	 * Typed reference to the package passed to the constructor; clone replaces it and the
	 * inherited parentPackage together so both point at the same object.
	 */
	private StaticProfilePackage staticProfilePackage_;
	private SQLJColumnMetaData paramMetaData_;
	private SQLJColumnMetaData resultSetMetaData_;
	private int resutSetType_;
	private int resultSetConcurrency_;
	private int resultSetHoldability_;
	private String posUpdateCursorName_;
	private String autoGenKeySql_ = null;
	private String []  autoGenKeyColNames_;
	private int [] autoGenKeyColIndexes_;
	private int autoGenKeyIndicator_;
	private String stmtParameterType_;


	public StaticProfileSection(StaticProfilePackage staticProfilePackage, int sectionNum) {
		super(staticProfilePackage,sectionNum,0,null);
		staticProfilePackage_ = staticProfilePackage;
	}
	

	/**
	 * Always returns null, so no separate positioned-update section is ever handed out from here.
	 */
	public SQLJSection getPositionedUpdateSection()
			throws SQLException {
		return null;
	}
	/**
	 * Does nothing, so a section keeps all its settings after free and can still be read.
	 */
	public void free() {
	}

	public boolean isStatic() {
		return true;
	}


	public boolean isReservedPositionedUpdate() {
		return false;
	}

	public int getStaticStatementType() {
		return 0;
	}

	/**
	 * Writes the inherited sectionNumber, so the number given at construction can be replaced
	 * after the section is created.
	 */
	public void setSectionNumber(int sectNumber) {
		super.sectionNumber = sectNumber;
	}

	public StaticProfilePackage getStaticProfilePackage() {
		return staticProfilePackage_;
	}

	public SQLJColumnMetaData getParamMetaData() {
		return paramMetaData_;
	}

	public void setParamMetaData(SQLJColumnMetaData paramMetaData) {
		paramMetaData_ = paramMetaData;
	}

	public SQLJColumnMetaData getResultSetMetaData() {
		return resultSetMetaData_;
	}

	public void setResultSetMetaData(SQLJColumnMetaData resultSetMetaData) {
		resultSetMetaData_ = resultSetMetaData;
	}

	public int getResutSetType() {
		return resutSetType_;
	}

	public void setResutSetType(int resutSetType) {
		resutSetType_ = resutSetType;
	}

	public int getResultSetConcurrency() {
		return resultSetConcurrency_;
	}

	public void setResultSetConcurrency(int resultSetConcurrency) {
		resultSetConcurrency_ = resultSetConcurrency;
	}

	public int getResultSetHoldability() {
		return resultSetHoldability_;
	}

	public void setResultSetHoldability(int resultSetHoldability) {
		resultSetHoldability_ = resultSetHoldability;
	}

	/**
	 * The cursor name is not kept in a field of this class but in the inherited serverCursorName,
	 * so getCursorName and the superclass see the same value.
	 */
	public void setCursorName(String name) {
		super.serverCursorName = name;
	}

    public String getCursorName() {
		return super.serverCursorName;
	}

	public String getPosUpdateCursorName() {
		return posUpdateCursorName_;
	}

	public void setPosUpdateCursorName(String posUpdateSqlStr) {
		posUpdateCursorName_ = posUpdateSqlStr;
	}
	
	public String getAutoGenKeySql() {
		return autoGenKeySql_;
	}


	public void setAutoGenKeySql(String autoGenKeySql) {
		autoGenKeySql_ = autoGenKeySql;
	}

	public int[] getAutoGenKeyColindexes() {
		return autoGenKeyColIndexes_;
	}

	public void setAutoGenKeyColIndexes(int [] autoGenKeyColindexes) {
		autoGenKeyColIndexes_ = autoGenKeyColindexes;
	}

	public String []  getAutoGenKeyColNames() {
		return autoGenKeyColNames_;
	}

	public void setAutoGenKeyColNames(String [] autoGenKeyColNames) {
		autoGenKeyColNames_ = autoGenKeyColNames;
	}

	public int getAutoGenKeyIndicator() {
		return autoGenKeyIndicator_;
	}

	public void setAutoGenKeyIndicator(int autoGenKeyIndicator) {
		autoGenKeyIndicator_ = autoGenKeyIndicator;
	}

	public String getStmtParameterType(){
		return stmtParameterType_;
	}

	public void setStmtParameterType(String stmtParameterType){
		stmtParameterType_ = stmtParameterType;
	}

	/**
	 * Starts from the superclass copy, then gives the copy its own clone of the package and points
	 * the inherited parentPackage at that clone, so the copy and the original no longer share a
	 * package object.
	 */
	public Object clone() throws CloneNotSupportedException {
		StaticProfileSection spSection = null;
		spSection = (StaticProfileSection) super.clone();
		spSection.staticProfilePackage_ = 
			(StaticProfilePackage)staticProfilePackage_.clone();
		spSection.parentPackage = spSection.staticProfilePackage_;
		return spSection;
	}
}
