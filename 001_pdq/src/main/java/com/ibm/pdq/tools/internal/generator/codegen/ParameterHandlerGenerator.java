package com.ibm.pdq.tools.internal.generator.codegen;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.GenerationException;
import com.ibm.pdq.runtime.internal.metadata.ParameterInfoArray;
import com.ibm.pdq.runtime.internal.metadata.SqlParameterInfo;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.JavaType;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.tools.internal.generator.jdt.TypeHelper;
import com.ibm.pdq.tools.internal.generator.metadata.BeanInformation;
import com.ibm.pdq.tools.internal.generator.metadata.BeanPropertyInformation;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MetaDataInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;
import com.ibm.pdq.tools.internal.generator.metadata.TypeInfo;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.List;
import java.util.Map;

public class ParameterHandlerGenerator {
	
	public ParameterHandlerGenerator(ClassInfo classInfo, StringBuilder stringBuilder) {
		super();
		this.stringBuffer_ = stringBuilder;
		this.classInfo_ = classInfo;
	}


	private StringBuilder stringBuffer_;
	private ClassInfo classInfo_;

	public void generateParameterHandler(MethodInfo methodSpec, List<TypeInfo> actualTypeList)  {

		boolean isCall = methodSpec.getSqlStatementType()==SqlStatementType.CALL;
		generateComments("  ");
		stringBuffer_.append("  public static class "+methodSpec.getParameterHandlerClassName()+" extends BaseParameterHandler \n");
		stringBuffer_.append("  {\n");
		generateComments("    ");
		stringBuffer_.append("    public void handleParameters (PreparedStatement stmt, Object... parameters) throws SQLException\n");
		stringBuffer_.append("    {\n");
		MetaDataInfo metaData = methodSpec.getParameterMetaDataInfo();
		int [] jdbcSQLTypeArray = metaData.getSqlType();
		generateParmHandlerInputParm(jdbcSQLTypeArray, metaData.getSqlPrecision(), metaData.getSqlScale(), metaData.getSqlParmMode(), isCall, methodSpec.getParameterInfoArray(), actualTypeList, methodSpec);
		stringBuffer_.append("    }\n");
		stringBuffer_.append("  }\n\n");

	}
	private void generateComments(String header) {
		stringBuffer_.append(header +  "/**\n") ;
		stringBuffer_.append(header +  " * @generated\n");
		stringBuffer_.append(header +  " */");
		stringBuffer_.append("\n");

	}

	private void generateParmHandlerInputParm(int[] jdbcSQLTypeArray, int[] precisionArray, int[] scaleArray, int[] sqlParmModeArray, boolean isCall, ParameterInfoArray parameterInfoArray, List<TypeInfo> paramTypeList, MethodInfo methodInfo) throws GenerationException {

		String stmtStr = "stmt";
		if (isCall) {
			for (int i=0; i < sqlParmModeArray.length; i++) {
				int sqlParmModeForCol = sqlParmModeArray[i];
				if ((sqlParmModeForCol == DatabaseMetaData.procedureColumnOut) || (sqlParmModeForCol == DatabaseMetaData.procedureColumnInOut)) {
					int sqlType = jdbcSQLTypeArray[i];

					// DECIMAL and NUMERIC out parameters are registered with their scale
					if (sqlType!=Types.DECIMAL && sqlType!=Types.NUMERIC ) { 
						stringBuffer_.append("      registerOutParameter (stmt, " + (i+1) + ", " + TypeHelper.getJdbcSQLTypeString(sqlType) + ");\n");
					}
					else {
						stringBuffer_.append("      registerOutParameter (stmt, " + (i+1) + ", " + TypeHelper.getJdbcSQLTypeString(sqlType) + ", " + scaleArray[i] + ");\n");
					}
				}
			}
		}


		int numberOfParameters = parameterInfoArray.getSqlParameterInfo().size();
		int parameterPositionZeroBased = 0;
		String hostVariableName = null;
		boolean isMap=false;
		boolean[] generateMapCast = new boolean[numberOfParameters];
		boolean[] generateBeanCast = new boolean[numberOfParameters];

		TypeInfo paramType = null;
		JavaType paramJavaType = null;

		// 1st validation check (index into the list 0 based)
		this.validateListAccess(0,  null==paramTypeList?0:paramTypeList.size(), methodInfo);
		int paramTypePositionMax = paramTypeList.size();
		if (paramTypeList!=null && paramTypeList.size() >0){
			paramType = paramTypeList.get(0) ;
		}


		for (int i=0; i < numberOfParameters; i++) {
			SqlParameterInfo sqlParameterEntryInfo = parameterInfoArray.getSqlParameterInfo().get(i);
			SqlParameterInfo.ParameterEntryInfoInSQL sqlType = sqlParameterEntryInfo.getParameterEntryTypeInSQLString();
			parameterPositionZeroBased = sqlParameterEntryInfo.getParameterPositionZeroBased();
			if (sqlParmModeArray[i] == DatabaseMetaData.procedureColumnOut) {
				continue;
			}

			switch (sqlType) {
			case isNonPositionalParameterMarker__:
				// Assume parameter "position" 1
				// Get param type (for this position)
				paramType = paramTypeList.get(0);

				paramJavaType = paramType.getJavaType();
				if (paramJavaType==JavaType.MAP) {
					isMap=true;
				}
				else {
					isMap=false;
				}

				if (isMap || paramJavaType==JavaType.BEAN) {
					throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_SQL_INAVALD_PARAMETERS", isMap ? "map" : "bean", 1), null, 10310, null, methodInfo);
				}

				if (paramType.getJavaType()==JavaType.ARRAY && 
						((TypeInfo)paramType.getParameterizedType().get(0)).getJavaType()==JavaType.OBJECT
						&& paramTypeList.size() ==1) {
					// don't know the actual type
					generateParmHandlerMethodSignature(stmtStr, i+1, parameterPositionZeroBased, jdbcSQLTypeArray[i], scaleArray[i], paramTypeList.get(0));

				} 
				else {
					validateListAccess(i,  paramTypePositionMax, methodInfo);
					generateParmHandlerMethodSignature(stmtStr, i+1, parameterPositionZeroBased, jdbcSQLTypeArray[i], scaleArray[i], paramTypeList.get(i));
				}
				break;

			case isPositionalParameterMarker__:
				validateListAccess(parameterPositionZeroBased, paramTypePositionMax, methodInfo);
				paramType = paramTypeList.get(parameterPositionZeroBased);

				paramJavaType = paramType.getJavaType();
				if (paramJavaType==JavaType.MAP) {
					isMap=true;
				}
				else {
					isMap=false;
				}

				if (isMap || paramJavaType==JavaType.BEAN) {
					throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_SQL_INAVALD_PARAMETERS", isMap? "map": "bean", (parameterPositionZeroBased+1)), null, 10311, null, methodInfo); 
				}


				generateParmHandlerMethodSignature(stmtStr, i+1, parameterPositionZeroBased, jdbcSQLTypeArray[i], scaleArray[i], paramType);

				break;

			case isHostVariable__:

				// Assume parameter "position" 1
				paramType = paramTypeList.get(0);
				if (methodInfo.hasMultiRowParameters()) {
					paramType = paramType.getBaseType();
				}

				hostVariableName = sqlParameterEntryInfo.getHostVariableName();

				if (paramType.getJavaType()==JavaType.MAP) {
					generateParmHandlerMap(stmtStr, generateMapCast, i+1, 0, jdbcSQLTypeArray[i], scaleArray[i], hostVariableName, paramType);
				}
				else {
					// should be a bean type 
					Map<Integer, BeanInformation> beanInfoList = methodInfo.getInputBeanInfo();
					if (beanInfoList==null) {
						throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_BEAN_INFO_NOT_FND",hostVariableName, parameterPositionZeroBased+1), null, 10093, null, methodInfo); 
					}
					BeanInformation beanInformation = (BeanInformation)beanInfoList.get(parameterPositionZeroBased);
					if (beanInformation==null) {
						throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_BEAN_INFO_NOT_FND",hostVariableName, parameterPositionZeroBased+1), null, 10094, null, methodInfo); 
					}

					generateParmHandlerBean(stmtStr, generateBeanCast, hostVariableName, i+1, 0, jdbcSQLTypeArray[i], scaleArray[i], paramType, beanInformation, methodInfo);
				}
				break;
			case isBean_OR_Map__:

				// 0-based array index
				validateListAccess(parameterPositionZeroBased, paramTypePositionMax, methodInfo);

				// Get param type (for this position)
				paramType = paramTypeList.get(parameterPositionZeroBased);

				if (methodInfo.hasMultiRowParameters()) {
					paramType = paramType.getBaseType();
				}

				hostVariableName = sqlParameterEntryInfo.getHostVariableName();

				if (paramType.getJavaType()==JavaType.MAP) {
					generateParmHandlerMap(stmtStr, generateMapCast, i+1, parameterPositionZeroBased, jdbcSQLTypeArray[i], scaleArray[i], hostVariableName, paramType);
				}
				else {
					Map<Integer, BeanInformation> beanInfoList = methodInfo.getInputBeanInfo();
					if (beanInfoList==null) {
						throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_BEAN_INFO_NOT_FND",hostVariableName, parameterPositionZeroBased+1), null, 10093, null, methodInfo); 
					}
					BeanInformation beanInformation = beanInfoList.get(parameterPositionZeroBased);
					if (beanInformation==null) {
						throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_BEAN_INFO_NOT_FND",hostVariableName, parameterPositionZeroBased+1), null, 10094, null, methodInfo); 
					}
					generateParmHandlerBean(stmtStr, generateBeanCast, hostVariableName, i+1, parameterPositionZeroBased, jdbcSQLTypeArray[i], scaleArray[i], paramType, beanInformation, methodInfo);

				}
				break; 
			default:
				break;
			}

		}

	}



	private void validateListAccess(int currentIndex, int paramListSize, MethodInfo methodInfo) {
		if ((currentIndex) >  (paramListSize -1)) {
			throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_DECLARED_PARAM", paramListSize, (currentIndex+1)), null, 10328, null, methodInfo);
		}			
	}

	private void generateParmHandlerMethodSignature(String stmtStr, int i, int parameterPositionZeroBased, int type, int scale, TypeInfo describeVariable) {

		generateParmHandlerSetXXX(stmtStr, "    ", i, type, scale, describeVariable, "parameters["+parameterPositionZeroBased+"]",  parameterPositionZeroBased+","+parameterPositionZeroBased+", parameters", true, describeVariable.getJavaType());

	}

	private void generateParmHandlerBean(String stmtStr, boolean[] generateBeanCast, String keyName, int ordinalPosition, int parameterPositionZeroBased, int type, int scale, TypeInfo paramType, BeanInformation beansInfoForInputParameters, MethodInfo methodInfo) {
		// check if the "keyName" is a valid bean key, if not throw an exception, if yes, get the getter or field name
		String getProperty = null;
		JavaType getterJavaType = null;

		beansInfoForInputParameters.checkBeanValidityAndThrowExceptionIfNeeded(methodInfo);
		
		BeanPropertyInformation propertyInformation = beansInfoForInputParameters.getPropertyUsingCaseSensitiveName(keyName);

		if (propertyInformation==null) {
			throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_INV_HOSTVAR", keyName), null, 10174, null, methodInfo); 
		}

		// Prefer the read method
		if ((getProperty = propertyInformation.getReadMethod())!=null) {
			getProperty = getProperty + "()";
		}
		else {
			// otherwise use the field
			getProperty = propertyInformation.getField();
		}

		getterJavaType = propertyInformation.getPropertyTypeInfo().getJavaType();

		// without a getter or field, fall back to the bean's parameter wrapper get method, if any
		String getParameterWrapper;
		if (getProperty==null && (getParameterWrapper = beansInfoForInputParameters.getParameterWrapperForGetMethod())!=null) {
			getProperty = getParameterWrapper + "( \""+ keyName + "\" )";
			getterJavaType = JavaType.OBJECT;
		}
		
		if (getProperty == null) 
			return;


		if (!generateBeanCast[parameterPositionZeroBased]){
			stringBuffer_.append("      "+paramType.getTypeName()+" bean"+parameterPositionZeroBased+" = ("+paramType.getTypeName()+") parameters["+parameterPositionZeroBased+"];\n");

			generateBeanCast[parameterPositionZeroBased]=true;
		}	
		generateParmHandlerSetXXX(stmtStr, "    ", ordinalPosition, type, scale, paramType,  "bean"+parameterPositionZeroBased+"."+getProperty,  parameterPositionZeroBased+","+parameterPositionZeroBased+", parameters", true, getterJavaType);

		return;

	}

	private void generateParmHandlerMap(String stmtStr, boolean[] generateMapCast, int i, int parameterPositionZeroBased, int type, int scale, String keyName, TypeInfo paramType) {
		if (!generateMapCast[parameterPositionZeroBased]) {
			stringBuffer_.append("      "+removeGeneric(paramType.getTypeName())+" parmMap"+parameterPositionZeroBased+" = ("+removeGeneric(paramType.getTypeName())+") parameters["+parameterPositionZeroBased+"];\n");
			generateMapCast[parameterPositionZeroBased] = true;
		}
		stringBuffer_.append("      setObject ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + ", parmMap"+parameterPositionZeroBased+".get (\"" + keyName + "\"), "+scale+");\n");

	}		



	private void generateParmHandlerSetXXX(String stmtStr, String whitespace,  int i, int type, int scale, TypeInfo paramType, String parmForm1, String parmForm2, boolean doCast, JavaType javaType) {
		switch (javaType){
		case STRING:
			stringBuffer_.append(    whitespace +"  setString ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + ","+ (doCast?" (String)":"") +  parmForm1+");\n");
			break;
		case LONG:
		case SIMPLE_LONG:
			stringBuffer_.append(    whitespace +"  setLong ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," +(doCast?" (Long)":"")  +parmForm1+");\n");
			break;
		case BYTE_ARRAY:
		case SIMPLE_BYTE_ARRAY:
			stringBuffer_.append(    whitespace +"  setBytes ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + ","+ (doCast?" (byte[])":"") + parmForm1+");\n");
			break;
		case BOOLEAN:
		case SIMPLE_BOOLEAN:
			stringBuffer_.append(    whitespace +"  setBoolean ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (Boolean)":"")  +parmForm1+");\n");
			break;
		case BLOB:
			stringBuffer_.append(    whitespace +"  setBlob ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (java.sql.Blob)":"") +parmForm1+");\n");
			break;
		case CLOB:
			stringBuffer_.append(    whitespace +"  setClob ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (java.sql.Clob)":"") +parmForm1+");\n");
			break;
		case DATE: 
			stringBuffer_.append(    whitespace +"  setDate ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," +  (doCast?" (java.sql.Date)":"") +parmForm1+");\n");
			break;
		case BIGDECIMAL: 
			stringBuffer_.append(    whitespace +"  setBigDecimal ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (java.math.BigDecimal)":"") +parmForm1+");\n");
			break;
		case DOUBLE:
		case SIMPLE_DOUBLE:
			stringBuffer_.append(    whitespace +"  setDouble ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (Double)":"") +  parmForm1+");\n");
			break;
		case INTEGER:
		case SIMPLE_INTEGER:
			stringBuffer_.append(    whitespace +"  setInteger ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (Integer)":"") + parmForm1+");\n");
			break;
		case FLOAT:
		case SIMPLE_FLOAT:
			stringBuffer_.append(    whitespace +"  setFloat ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (Float)":"") + parmForm1+");\n");
			break;
		case SHORT:
		case SIMPLE_SHORT:
			stringBuffer_.append(    whitespace +"  setShort ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (Short)":"") + parmForm1+");\n");
			break;
		case TIME:
			stringBuffer_.append(    whitespace +"  setTime ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (java.sql.Time)":"") + parmForm1+");\n");
			break;
		case TIMESTAMP:
			stringBuffer_.append(    whitespace +"  setTimestamp ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (java.sql.Timestamp)":"") + parmForm1+");\n");
			break;
		case BYTE:
		case SIMPLE_BYTE:
			stringBuffer_.append(    whitespace +"  setByte ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + "," + (doCast?" (Byte)":"") + parmForm1+");\n");
			break;
		default:
			// any other type is set as an object with its scale
			stringBuffer_.append(    whitespace +"  setObject ("+stmtStr+", " + i + ", " + TypeHelper.getJdbcSQLTypeString(type) + ", " + parmForm1+", "+scale+");\n");
			break;
		}

	}



	private String removeGeneric(String javaType) {
		int index;
		if ((index = javaType.indexOf('<'))!=-1) {
			return javaType.substring(0, index);
		}
		else {
			return javaType;
		}
	}  


}
