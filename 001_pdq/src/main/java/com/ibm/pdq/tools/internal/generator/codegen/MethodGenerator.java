package com.ibm.pdq.tools.internal.generator.codegen;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.metadata.StatementAttributes;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.JavaType;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.binder.BindLexer;
import com.ibm.pdq.tools.internal.generator.jdt.TypeHelper;
import com.ibm.pdq.tools.internal.generator.metadata.BeanInformation;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MetaDataInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;
import com.ibm.pdq.tools.internal.generator.metadata.TypeInfo;

import java.util.List;
import java.util.logging.Level;

public class MethodGenerator
{
  private StringBuilder stringBuffer_;
  private ClassInfo classInfo_;
  private RowHandlerGenerator rowHandlerGenerator_;
  private CallHandlerGenerator callHandlerGenerator_;
  private ParameterHandlerGenerator parameterHandlerGenerator_;


  /*
   * Constructor
   */
  public MethodGenerator (ClassInfo classInfo, StringBuilder stringBuilder)
  {
    stringBuffer_ = stringBuilder;
    classInfo_ = classInfo;

    rowHandlerGenerator_ = new RowHandlerGenerator (classInfo_,stringBuffer_);
    callHandlerGenerator_ = new CallHandlerGenerator (classInfo_,stringBuffer_);
    parameterHandlerGenerator_ = new ParameterHandlerGenerator (classInfo_,stringBuffer_);
  }

  /**
   * Generate method 
   * @param methodInfo : MethodInfo containing the method attributes that need to be generated.
   */
  public void generate (MethodInfo methodInfo) 
  {
    ToolsLogger.getLogger ().log (Level.FINEST, "generating implementation with method information: " + methodInfo.toString ());

    TypeInfo returnType;

    /*
     * Step 1: Generate the method
     */
    generateMethod (methodInfo);   

    /*
     * Step 2: Generate the statement descriptor
     */

    // Retrieve the return type of the method
    returnType = methodInfo.getReturnType();
    generateStatementDescriptor (methodInfo);

    /*
     * Step 3: Get the list of parameters
     */
    List<TypeInfo> parameterList = methodInfo.getParameterList();


    /*
     * Step 4: Generate the parameter data handler if required
     */
    if (methodInfo.getParameterHandlerType() == MethodInfo.HandlerType.GeneratedHandler)
    {
      parameterHandlerGenerator_.generateParameterHandler (methodInfo, parameterList);
    }

    /*
     * Step 5: Generate the row data handler if required
     */
    if ((methodInfo.getSqlStatementType() == SqlStatementType.QUERY) && 
        (returnType.getBaseType().getJavaType() != JavaType.JDBCRESULTSET))
    {
      if (methodInfo.getRowHandlerType() == MethodInfo.HandlerType.GeneratedHandler)
      {
        rowHandlerGenerator_.generateRowHandler (methodInfo,returnType);
      }
    }

    /*
     * Step 6: Generate the call data handler if required
     */
    if (methodInfo.getCallHandlerType() == MethodInfo.HandlerType.GeneratedHandler)
    {
      callHandlerGenerator_.generateCallHandler (methodInfo, returnType);
    }

    if (parameterList != null &&
        methodInfo.getRowHandlerType() == MethodInfo.HandlerType.GeneratedHandler)
    {
      rowHandlerGenerator_.generateGeneratedKeyRowHandler(methodInfo, parameterList);
    }

  }

  /*
   * Generate the method signature, method body and the call to the generic executor 
   */
  private void generateMethod (MethodInfo methodInfo)
  {
    ToolsLogger.getLogger ().log (Level.FINEST, "generating implementation with method information: " + methodInfo.toString ());

    generateComments ("  ", BindLexer.getJavaLineBreakCommentedString (methodInfo.getSql ()));

    boolean isCall = methodInfo.getSqlStatementType() == SqlStatementType.CALL;

    // Retrieve the return type of the method
    TypeInfo returnType = methodInfo.getReturnType();
    boolean isVoid = returnType.getJavaType() == JavaType.VOID;

    String modifier = methodInfo.getModifier ();
    if (modifier == null || "".equals (modifier))
      modifier = "public";
    // First gen the method signature: public [Static] int updateString (String p0, int p1)
    stringBuffer_.append ("  " + modifier + " " + returnType.getTypeString () + " " + methodInfo.getMethodName () + " (");
    
    // Then gen the parameter list.
    List<TypeInfo> parameterList = methodInfo.getParameterList();
    
    int index = 0;
    if (parameterList != null)
    {
      for(TypeInfo parameter : parameterList)
      {
        if( index++ != 0)
          stringBuffer_.append(", ");

        stringBuffer_.append(parameter.getTypeString () + " " + parameter.getName ());
      }
    }
    stringBuffer_.append(")\n");

    // Generate the method body with the call to the data method
    stringBuffer_.append ("  {\n    ");

    if (!isVoid && !isCall)
      stringBuffer_.append ("return ");
    generateCodeToInvokeDataMethod (methodInfo, isVoid);
    if (methodInfo.hasAutoGeneratedKeys() && 
        (methodInfo.getSqlStatementType() == SqlStatementType.UPDATE || methodInfo.getSqlStatementType() == SqlStatementType.INSERT))
    {
      // Add auto-generated keys input to the call of the data method
      stringBuffer_.append (parameterList.get(0).getName() + ", ");
    }
    stringBuffer_.append (methodInfo.getStatementDescriptorInstanceName());
    if (methodInfo.getSqlStatementType() == SqlStatementType.QUERY && returnType.getJavaType() == JavaType.ARRAY) 
    {
      TypeInfo baseType = returnType.getBaseType();
      if (baseType.getJavaType() == JavaType.MAP) 
        stringBuffer_.append (", Map.class");
      else
        stringBuffer_.append (", " + baseType.getTypeName() + ".class");
    }

    // Starts at 1 so every parameter follows the descriptor name with a separator
    index = 1;
    if (parameterList != null)
    {
      // Add parameters to the call
      for(TypeInfo parameter : parameterList)
      {
        if( index++ != 0)
          stringBuffer_.append(", ");

        if (classInfo_.isGenerateForQOC() && methodInfo.getSqlStatementType() == SqlStatementType.QUERY &&
            parameter.isArrayType()) {
          if (parameter.getBaseType().getJavaType() != JavaType.OBJECT)
            stringBuffer_.append("(Object)");
        }

        stringBuffer_.append (parameter.getName());
      }
    }
    
    stringBuffer_.append (");\n");
    stringBuffer_.append("  }\n\n");
  }
  

    /*
     * Appends the name of the data method to invoke for the statement type.
     */
    private boolean generateCodeToInvokeDataMethod(MethodInfo methodInfo, boolean isVoid)
    {
      boolean callStmtThatReturnsResultSet = false;
      String methodString = "";
      SqlStatementType statementType = methodInfo.getSqlStatementType();
      if (statementType == SqlStatementType.QUERY || statementType == SqlStatementType.XQUERY)
      {  // Query statements
        
        JavaType returnJavaType = methodInfo.getReturnType().getJavaType();
        switch (returnJavaType)
        {
          case LIST:
            methodString = "queryList (";
            break;
          case ITERATOR:
            methodString = "queryIterator (";
            break;
          case ARRAY:
            methodString = "queryArray (";
            break;
          case JDBCRESULTSET:
            methodString = "queryResults (";
            break;
          case BEAN:
          case MAP:
     	  case BIGDECIMAL:
     	  case BLOB:
     	  case BOOLEAN:
     	  case SIMPLE_BOOLEAN:
     	  case BYTE:
     	  case SIMPLE_BYTE:
     	  case BYTE_ARRAY:
     	  case SIMPLE_BYTE_ARRAY:
     	  case CLOB:
     	  case DOUBLE:
     	  case SIMPLE_DOUBLE:
     	  case DATE:
     	  case TIME:
     	  case TIMESTAMP:
     	  case FLOAT:
     	  case SIMPLE_FLOAT:
     	  case INTEGER:
     	  case SIMPLE_INTEGER:
     	  case LONG:
     	  case SIMPLE_LONG:
     	  case CHARACTER:
     	  case SIMPLE_CHAR:
     	  case STRING:
     	  case SHORT:
     	  case SIMPLE_SHORT:
     	  case DERIVEDLIST:
            methodString = "queryFirst (";
            break;
          default:
          	throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_TYPE_NOTSUP", returnJavaType.name()), null, 10216, null, methodInfo);
          	
        }
     
      }
      else
      {  // CALL, UPDATE, BATCH, OTHER
        if (statementType == SqlStatementType.CALL)
        {
          if(isVoid)
            methodString = "call (";
          else
            methodString = "return call (";
      }
      else
      {     
        // All other Stmt types
        methodString = "update (";
        if ((methodInfo != null) && (methodInfo.getParameterList() != null))
        {      
          TypeInfo type = (TypeInfo)methodInfo.getParameterList().get(0);
          JavaType javaTypeInfo = type.getJavaType(); // if the first param is a collection create an updateMany call
          if( (javaTypeInfo == JavaType.LIST) || (javaTypeInfo == JavaType.ITERATOR) ||
              (type.isArrayType() && type.getBaseType().getJavaType() != JavaType.OBJECT && type.getBaseType().getJavaType() != JavaType.SIMPLE_BYTE ))
          {
            methodString = "updateMany (";
            // updateMany has only one parameter
            if (methodInfo.getParameterList().size() > 1)
            {
              throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_BATCH_UPDGEN_PARAM"), null, 10217, null, methodInfo);
            }
          }
        }
      }
      }
      
      stringBuffer_.append (methodString);
      return callStmtThatReturnsResultSet; 
    }
  

  /**
   * Generates the StatementDescriptor field for the method.
   */
  private void generateStatementDescriptor(final MethodInfo methodInfo) {

    List<String> generatedKeys = null;    

    // First get the StatementType
    SqlStatementType statementType = methodInfo.getSqlStatementType();
    // Generate the code to initialize the StatementDescriptor object.
    
    // If autoGeneratedKeys is being used we take the field names for what is currently the first(only) parameter.
    if (methodInfo.hasAutoGeneratedKeys() && 
        (methodInfo.getSqlStatementType() == SqlStatementType.UPDATE || methodInfo.getSqlStatementType() == SqlStatementType.INSERT)) {
      generatedKeys = ((BeanInformation) methodInfo.getInputBeanInfo().get(0)).getAutoGeneratedKeys();
    }
    
    generateComments ("  ", null);
    stringBuffer_.append ("  @Metadata ()\n");
    stringBuffer_.append ("  public static final StatementDescriptor " + 
                          methodInfo.getStatementDescriptorInstanceName () +
                           " = createStatementDescriptor" + " (\n");
    
    // Method Signature
    stringBuffer_.append ("    \""  + methodInfo.getMethodNameAndParameterTypesString() + "\",\n");
    
    // Append the SQL as a properly split java string   
    stringBuffer_.append (BindLexer.getJavaLineBreakQuotedString(methodInfo.getEscapedProcessedSql ()) + ",\n");
    
    
      // Statement attributes (first[ParameterAttributes] second[ResultAttributes] third[Concurrency] fourth[holdability] fifth[Type])
     // We compute the attributes of the statement descriptor using static strings
     // First dimension is the Attributes which is the array of ints
     // This is the StatementParameterAttribute of the statement
     stringBuffer_.append ("    new int[] {");
     
     if (methodInfo.hasMultiRowParameters ())
     {
       stringBuffer_.append ("MULTI_ROW_PARAMETERS");
     }
     else if (methodInfo.getParameterHandlerType() != MethodInfo.HandlerType.NoHandler)
     {
       // We have parameters but they are not batch
       stringBuffer_.append ("SINGLE_ROW_PARAMETERS");
     }
     else // No parameters
     {
       stringBuffer_.append ("NO_PARAMETERS");
     }
     
     if (statementType == SqlStatementType.QUERY || statementType == SqlStatementType.XQUERY)
     {
       // If this is a query or xquery we add the second, third, fourth and fifth dimension of the int array attributes.
       
       // Result attributes
       if (methodInfo.isSingleRowQuery())
       {
         stringBuffer_.append (", SINGLE_ROW_RESULT");  // Query statement returns single row or single value
       }
       else
       {
         stringBuffer_.append (", MULTI_ROW_RESULT");
       }
      
       // Concurrency
       stringBuffer_.append (", " + StatementAttributes.getReadableConcurrency(methodInfo.getCursorConcurrency ()));
       
       // Holdability
       stringBuffer_.append (", " + StatementAttributes.getReadableHoldability(methodInfo.getCursorHoldability ()));
       
        
       // Cursor Type
       stringBuffer_.append (", " + StatementAttributes.getReadableType(methodInfo.getCursorType()));
     }
     
     // End Attributes
     stringBuffer_.append ("},\n");
     
     // Statement Type
     stringBuffer_.append ("    SqlStatementType." + methodInfo.getSqlStatementType() + ",\n");

     // Append the auto generated key column names as a String array
     if (generatedKeys != null) {
       stringBuffer_.append ("    new String[]{" );
       
       for (int i=0, len=generatedKeys.size(); i < len; ++i) {
         stringBuffer_.append ("\"" + generatedKeys.get(i) + "\"");
         
         if (i + 1 < len) stringBuffer_.append (", ");
       }
       
       stringBuffer_.append ("},\n");
     }
     else {
       stringBuffer_.append ("    null,\n");       
     }
     

       // Parameter Data Handler
     if (methodInfo.getParameterHandlerType() != MethodInfo.HandlerType.NoHandler)
     {
         stringBuffer_.append ("    new " + methodInfo.getParameterHandlerClassName () + " (),\n");  
     }
     else
     {
       stringBuffer_.append ("    null,\n");
     }

     // Append the parameter meta data as an array of int arrays
     appendObjectArrayForParameterMetaData(methodInfo);

     // Row Data Handler
     if (methodInfo.getRowHandlerType () != MethodInfo.HandlerType.NoHandler)
     {
         stringBuffer_.append ("    new " + methodInfo.getRowHandlerClassName  () + " (),\n");  
     }
     else
     {
       stringBuffer_.append ("    null,\n");
     }

     // Append the result set meta data as an array of int arrays
     appendObjectArrayForResultSetMetaData(methodInfo);
     
     // Call Data Handler
     if (methodInfo.getCallHandlerType () != MethodInfo.HandlerType.NoHandler)
     {
         stringBuffer_.append ("    new " + methodInfo.getCallHandlerClassName  () + " (),\n");  
     }
     else
     {
       stringBuffer_.append ("    null,\n");
     }
     
     stringBuffer_.append ("    identifier,\n");
     stringBuffer_.append ("    generationTime,\n");
     stringBuffer_.append ("    collection,\n");
     stringBuffer_.append ("    " + methodInfo.getValue());
     stringBuffer_.append (");\n\n");
  }
  
    private void appendObjectArrayForParameterMetaData(final MethodInfo methodInfo) {
     MetaDataInfo parameterMetadata = methodInfo.getParameterMetaDataInfo();

     if (parameterMetadata != null) {
       // Generate the code for this section
       // - an array of 4 arrays (sql type, precision, scale, parameter mode)
       int parmCount = parameterMetadata.getColumnCount();

       stringBuffer_.append ("    new int[][]{");
       
       // Append the sql type
       stringBuffer_.append("{");
       int[] types = parameterMetadata.getSqlType();
       for (int i=0; i< parmCount; ++i) {
         if (i != 0) stringBuffer_.append(", ");
         stringBuffer_.append(TypeHelper.getJdbcSQLTypeString(types[i]));
       }
       stringBuffer_.append("},");       

       // Append the sql precision
       stringBuffer_.append(" {");
       int[] sqlPrecision = parameterMetadata.getSqlPrecision();
       for (int i=0; i< parmCount; ++i) {
         if (i != 0) stringBuffer_.append(", ");
         stringBuffer_.append(sqlPrecision[i]);
       }
       stringBuffer_.append("},");                
             
       // Append the sql scale
       stringBuffer_.append(" {");
       int[] sqlScale = parameterMetadata.getSqlScale();
       for (int i=0; i< parmCount; ++i) {
         if (i != 0) stringBuffer_.append(", ");
         stringBuffer_.append(sqlScale[i]);
       }
       stringBuffer_.append("},");   

       // Append the sql parameter mode
       stringBuffer_.append(" {");
       int[] sqlMode = parameterMetadata.getSqlParmMode();
       for (int i=0; i< parmCount; ++i) {
         if (i != 0) stringBuffer_.append(", ");
         stringBuffer_.append(sqlMode[i]);
       }
       stringBuffer_.append("}");   
       
       stringBuffer_.append("},\n");
     }
     else {
       stringBuffer_.append ("    null,\n");
     }
  }
  
  private void appendObjectArrayForResultSetMetaData(final MethodInfo methodInfo) {

    
    MetaDataInfo resultMetadata = methodInfo.getResultMetaDataInfo();

    if (resultMetadata != null) {
       // Generate the code for this section
       // - an array of 4 arrays (sql type, precision, scale, ccsid)

       stringBuffer_.append ("    new int[][]{");
       
       // First append the sql type
       stringBuffer_.append(" {");
       int[] types = resultMetadata.getSqlType();
       for (int i=0; i< types.length; ++i) {
         if (i != 0) stringBuffer_.append(", ");
         stringBuffer_.append(TypeHelper.getJdbcSQLTypeString(types[i]));
       }
       stringBuffer_.append("},");       

       // Then append the sql precision
       stringBuffer_.append(" {");
       int[] sqlPrecision = resultMetadata.getSqlPrecision();
       for (int i=0; i< sqlPrecision.length; ++i) {
         if (i != 0) stringBuffer_.append(", ");
         stringBuffer_.append(sqlPrecision[i]);
       }
       stringBuffer_.append("},");                
             
       // Then append the sql scale
       stringBuffer_.append(" {");
       int[] sqlScale = resultMetadata.getSqlScale();
       for (int i=0; i< sqlScale.length; ++i) {
         if (i != 0) stringBuffer_.append(", ");
         stringBuffer_.append(sqlScale[i]);
       }
       stringBuffer_.append("},");
       
       // Then append the ccsid
       stringBuffer_.append(" {");
       int[] sqlCcsid = resultMetadata.getSqlCcsid();
       for (int i=0; i< sqlCcsid.length; ++i) {
         if (i != 0) stringBuffer_.append(", ");
         stringBuffer_.append(sqlCcsid[i]);
       }
       stringBuffer_.append("}"); 
       
       stringBuffer_.append("},\n");
       
    }
    else {
      stringBuffer_.append ("    null,\n");
    }
    
  }
  
  private void generateComments (String space, String additionalComment)
  {
    stringBuffer_.append (space + "/**\n");
    if (null != additionalComment)
       stringBuffer_.append (space + " * " + additionalComment + "\n");
    stringBuffer_.append (space + " * @generated\n");
    stringBuffer_.append (space + " */");
    
    stringBuffer_.append ("\n");
  }

}
