package com.ibm.pdq.tools.internal.generator.codegen;

import com.ibm.pdq.runtime.statement.JavaType;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;
import com.ibm.pdq.tools.internal.generator.metadata.TypeInfo;

/**
 * Writes the call handler classes of a generated implementation class: a call handler turns the
 * StoredProcedureResult of a CALL into the method's return type (the result itself, a List, array
 * or Iterator of the first result set, or its first row).
 */
public class CallHandlerGenerator {

	private final StringBuilder stringBuffer_;

	public CallHandlerGenerator(ClassInfo classInfo, StringBuilder stringBuilder) {
		stringBuffer_ = stringBuilder;
	}

	public void generateCallHandler(MethodInfo methodInfo, TypeInfo returnType) {
		String type = RowHandlerGenerator.getReferenceTypeName(returnType);
		TypeInfo rowType = returnType.getBaseType();
		String rowClass = rowType.getJavaType() == JavaType.MAP ? "" : RowHandlerGenerator.getClassLiteralName(rowType) + ".class";
		String conversion;
		if (returnType.getQualifiedName().endsWith("StoredProcedureResult")) {
			conversion = "result";
		} else if (returnType.getJavaType() == JavaType.LIST) {
			conversion = "result.getList (" + rowClass + ")";
		} else if (returnType.getJavaType() == JavaType.ARRAY) {
			conversion = "result.getArray (" + rowClass + ")";
		} else if (returnType.getJavaType() == JavaType.ITERATOR) {
			conversion = "result.getIterator (" + rowClass + ")";
		} else {
			conversion = "first (result.getList (" + rowClass + "))";
		}
		stringBuffer_.append("  /**\n   * @generated\n   */\n");
		stringBuffer_.append("  public static class " + methodInfo.getCallHandlerClassName() + " extends BaseGeneratorCallHandler<" + type + ">\n");
		stringBuffer_.append("  {\n");
		stringBuffer_.append("    /**\n     * @generated\n     */\n");
		stringBuffer_.append("    public " + type + " handleCall (CallableStatement cstmt, Object... parameters) throws SQLException\n");
		stringBuffer_.append("    {\n");
		stringBuffer_.append("      StoredProcedureResult result = getStoredProcedureResult (cstmt, parameters);\n");
		stringBuffer_.append("      return " + conversion + ";\n");
		stringBuffer_.append("    }\n");
		if (conversion.startsWith("first")) {
			stringBuffer_.append("\n    private static <E> E first (java.util.List<E> rows)\n");
			stringBuffer_.append("    {\n");
			stringBuffer_.append("      return rows.isEmpty () ? null : rows.get (0);\n");
			stringBuffer_.append("    }\n");
		}
		stringBuffer_.append("  }\n\n");
	}
}
