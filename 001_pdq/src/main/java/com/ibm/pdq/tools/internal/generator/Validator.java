/*
 * Decides which handlers the generator will emit for each method of a generated class, checks
 * return and bean types, and gathers the imports that generated class needs. The public entry
 * point first adds class-wide imports and then validates each method in list order. Each method's
 * validation sets its call, row and parameter handler types, runs type checks, and only then adds
 * imports based on those handler types. Finally, annotation imports that the generated code no
 * longer needs are stripped. All state shared between the steps lives in the ClassInfo import set
 * and in the handler fields of each MethodInfo.
 */
package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.annotation.Metadata;
import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.generator.BaseData;
import com.ibm.pdq.runtime.generator.BaseGeneratorCallHandler;
import com.ibm.pdq.runtime.generator.BaseParameterHandler;
import com.ibm.pdq.runtime.generator.BaseRowHandler;
import com.ibm.pdq.runtime.generator.QOCBaseResultSetMetaData;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.JavaType;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.runtime.statement.StatementDescriptor;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.PossibleArgs;
import com.ibm.pdq.tools.internal.generator.metadata.BeanInformation;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MetaDataInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;
import com.ibm.pdq.tools.internal.generator.metadata.TypeInfo;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains code that validates the generator's perspective of values that were specified by the user.
 * This validation also contains checks against the runtime's idea of the values that the user has specified.
 * 
 */
public class Validator {

    /**
     * Class being generated; its method list is read and its import set is added to and pruned by
     * every step below.
     */
    private ClassInfo classInfo_;

    /**
     * This constructor just takes in ClassInfo object , needed to get the methodInfo
     * 
     * @param classInfo ClassInfo object
     */
    public Validator(ClassInfo classInfo) {
        this.classInfo_ = classInfo;
    }

    /**
     * This function does all class and method validations and takes actions.
     * 
     * 
     */
    public void classAndMethodValidation() {

        List<MethodInfo> methodInfoList = classInfo_.getListOfMethods();

        // Class-level imports do not depend on any handler type, so they can be added before the
        // per-method loop runs.
        addImportForClass(methodInfoList);

        for (MethodInfo methodInfo : methodInfoList) {
            // A generation exception thrown for one method ends the loop, so later methods are not
            // validated and the import pruning does not run.
            methodLevelValidation(methodInfo);
        }
        // Remove imports that are not required.
        removeImportsThatAreNotRequired();
    }

    /**
     * Reads handler types, so it must run after methodLevelValidation has set them for this
     * method; java.sql.Types is imported if either parameter or result metadata exists.
     */
    private void addImportsForMethod(MethodInfo methodInfo) {

        MetaDataInfo parameterMetadataInfo = methodInfo.getParameterMetaDataInfo();
        MetaDataInfo resultsetMetadataInfo = methodInfo.getResultMetaDataInfo();

        // Add imports
        if (parameterMetadataInfo != null || resultsetMetadataInfo != null) {
            classInfo_.addImportDeclaration(Types.class.getName());
        }
        if (parameterMetadataInfo != null && methodInfo.getParameterHandlerType() == MethodInfo.HandlerType.GeneratedHandler) {
            classInfo_.addImportDeclaration(SQLException.class.getName());
            classInfo_.addImportDeclaration(PreparedStatement.class.getName());
            classInfo_.addImportDeclaration(BaseParameterHandler.class.getName());

        }
        if (methodInfo.getRowHandlerType() == MethodInfo.HandlerType.GeneratedHandler) {
            getUnderlyingBaseType(methodInfo);

            classInfo_.addImportDeclaration(BaseRowHandler.class.getName());

        }
        // Call-handler imports require both a CALL statement and a generated call handler; a void
        // CALL gets NoHandler and adds none of these.
        if ((methodInfo.getSqlStatementType() == SqlStatementType.CALL)
                && (methodInfo.getCallHandlerType() == MethodInfo.HandlerType.GeneratedHandler)) {

            classInfo_.addImportDeclaration(BaseGeneratorCallHandler.class.getName());
            classInfo_.addImportDeclaration(StoredProcedureResult.class.getName());
            classInfo_.addImportDeclaration(CallableStatement.class.getName());
        }

    }

    /**
     * Handler types the user supplied are never overwritten here; only handlers that are absent or
     * not user-provided are set to GeneratedHandler or NoHandler.
     */
    private void methodLevelValidation(MethodInfo methodInfo) {

        // Scenario - calls
        if ((methodInfo.getCallHandlerType() != MethodInfo.HandlerType.UserProvidedHandler)
                && (methodInfo.getSqlStatementType() == SqlStatementType.CALL)) {
            // For a CALL returning void the call handler becomes NoHandler; any other return type
            // gets a GeneratedHandler.
            setCallHandlerTypeInMethodInfo(methodInfo, methodInfo.getReturnType());
        }

        // Scenario - Select
        TypeInfo returnType = methodInfo.getReturnType();
        // A query whose return base type is a JDBC ResultSet is returned as-is, so it gets no
        // generated row handler; a query returning, for example, a bean base type gets one and its
        // bean is validated for output.
        if (methodInfo.getRowHandlerType() != MethodInfo.HandlerType.UserProvidedHandler
                && methodInfo.getSqlStatementType() == SqlStatementType.QUERY
                && returnType.getBaseType().getJavaType() != JavaType.JDBCRESULTSET) {
            methodInfo.setRowHandlerType(MethodInfo.HandlerType.GeneratedHandler);

            // Bean return types must be valid output beans.
            TypeInfo baseReturnType = returnType.getBaseType();
            if (baseReturnType.isBeanType()) {
                BeanInformation beanInformation = methodInfo.getOutputBeanInfo(baseReturnType);
                beanInformation.checkBeanValidityAndThrowExceptionIfNeeded(methodInfo);
            }
        }

        // Scenario - Parameter Handler
        // If parameterMetaData is there , then parameterHandler should be there.
        if ((methodInfo.getParameterHandlerType() != MethodInfo.HandlerType.UserProvidedHandler)
                && (null != methodInfo.getParameterMetaDataInfo())) {
            // Parameter metadata can only be applied through a handler, so a generated one is used
            // unless the user gave their own.
            methodInfo.setParameterHandlerType(MethodInfo.HandlerType.GeneratedHandler);
        }

        // getAutoGeneratedColumns
        if (methodInfo.hasAutoGeneratedKeys()
                && (methodInfo.getSqlStatementType() == SqlStatementType.UPDATE || (methodInfo.getSqlStatementType() == SqlStatementType.INSERT))
                && methodInfo.getRowHandlerType() != MethodInfo.HandlerType.UserProvidedHandler) {

            BeanInformation beanInformation = methodInfo.getInputBeanInfo().get(0);
            beanInformation.checkBeanValidityAndThrowExceptionIfNeeded(methodInfo);

            List<String> generatedKeys = beanInformation.getAutoGeneratedKeys();
            if (generatedKeys != null) {
                methodInfo.setRowHandlerType(MethodInfo.HandlerType.GeneratedHandler);

            }

        }

        validateReturnTypeIsInterface(methodInfo);

        addImportsForMethod(methodInfo);

        methodInfo.validateStatementAttributes();
    }

    /**
     * Both checks throw instead of returning a result, so a method that passes simply falls
     * through.
     */
    private void validateReturnTypeIsInterface(MethodInfo methodInfo) {
        TypeInfo underlyingBaseType = getUnderlyingBaseType(methodInfo);

        JavaType javaType = methodInfo.getReturnType().getJavaType();
        // Only Map itself is accepted for a Map base type: a qualified name such as
        // java.util.HashMap fails the prefix test and raises error 10314.
        if (underlyingBaseType.getJavaType() == JavaType.MAP) {
            // Instantiatable subclasses of map are not supported.
            if (!underlyingBaseType.getQualifiedName().startsWith("java.util.Map")) {
                throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_MAP_SUBCLASS_NOT_SUPPORTED_ON_RETURN"), null, 10314, null,
                        methodInfo);
            }
        }
        if (javaType == JavaType.DERIVEDLIST) {
            // Instantiatable subclasses of list are not supported
            if (methodInfo.getReturnType() != methodInfo.getReturnType().getBaseType()) {
                throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_LIST_SUBCLASS_NOT_SUPPORTED_ON_RETURN"), null, 10315, null,
                        methodInfo);
            }
        }
    }

    private void addImportForClass(List<MethodInfo> methodInfoList) {

        // BaseData is imported when the BASE_DATA_OVERRIDE option is unset (its default here is
        // "BaseData") or set to that same value, even if the class has no methods.
        if (classInfo_.getArtifactOptionsSet().getOption(Tool.GENERATOR, PossibleArgs.BASE_DATA_OVERRIDE, "BaseData").equals("BaseData")) {
            classInfo_.addImportDeclaration(BaseData.class.getName());
        }

        // With a null or empty method list, only the BaseData import can have been added.
        if (methodInfoList == null || methodInfoList.size() <= 0) {
            return;
        }

        classInfo_.addImportDeclaration(StatementDescriptor.class.getName());

        classInfo_.addImportDeclaration(Metadata.class.getName());

        classInfo_.addImportDeclaration(SqlStatementType.class.getName());

        // The ResultSet import is needed once if any method is a query, so the loop stops at the
        // first query found.
        for (MethodInfo methodInfo : methodInfoList) {
            if (methodInfo.getSqlStatementType() == SqlStatementType.QUERY) {

                classInfo_.addImportDeclaration(ResultSet.class.getName());
                break;
            }

        }

        if (classInfo_.isGenerateForQOC()) {
            classInfo_.addImportDeclaration(QOCBaseResultSetMetaData.class.getName());
        }
    }

    private void setCallHandlerTypeInMethodInfo(MethodInfo methodInfo, TypeInfo returnType) {

        // Same guard as the caller's, so a user-provided call handler is left untouched when this
        // is reached from elsewhere.
        if (methodInfo.getCallHandlerType() != MethodInfo.HandlerType.UserProvidedHandler) {

            if (returnType.getJavaType() == JavaType.VOID) {
                methodInfo.setCallHandlerType(MethodInfo.HandlerType.NoHandler);
            } else {
                methodInfo.setCallHandlerType(MethodInfo.HandlerType.GeneratedHandler);
            }
        }

    }

    /**
     * Imports such as com.ibm.pdq.annotation.Update have already been
     * resolved when generator creates metadata. These annotations are not there in-class
     * so need to remove these imports.
     */
    private void removeImportsThatAreNotRequired() {
        Set<String> setOfImports = classInfo_.getListOfImportDeclaration();
        String importString;
        // An explicit iterator lets matching entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<String> iter = setOfImports.iterator();
        while (iter.hasNext()) {
            importString = iter.next();

            if (importString.equals("com.ibm.pdq.annotation.Update"))
                iter.remove();

            else if (importString.equals("com.ibm.pdq.annotation.Select"))
                iter.remove();

            else if (importString.equals("com.ibm.pdq.annotation.Call"))
                iter.remove();

            else if (importString.equals("com.ibm.pdq.annotation.Handler"))
                iter.remove();
        }

    }

    /**
     * This function tells if the update statement needs batching. Does some basic
     * validation
     * 
     * 
     * @param methodInfo
     * @return true - if the batch update style - parameter is of type
     *         java.util.List,Iterator or array.
     */
    private boolean checkForUpdateMany(MethodInfo methodInfo) {

        // Batch style is decided from the first parameter only: a List, derived list, Iterator, or
        // an array whose element type is neither OBJECT nor SIMPLE_BYTE, so byte[] stays a single
        // value.
        SqlStatementType statementType = methodInfo.getSqlStatementType();

        if (methodInfo == null || methodInfo.getParameterList() == null) {
            return false;
        }

        TypeInfo type = methodInfo.getParameterList().get(0);

        JavaType javaTypeInfo = type.getJavaType();

        // Only UPDATE, DELETE, INSERT and MERGE can batch; any other statement type falls out of
        // the switch and returns false.
        switch (statementType) {
            case UPDATE:
            case DELETE:
            case INSERT:
            case MERGE:

                if (javaTypeInfo == JavaType.LIST || javaTypeInfo == JavaType.DERIVEDLIST || javaTypeInfo == JavaType.ITERATOR
                        || (type.isArrayType() && type.getBaseType().getJavaType() != JavaType.OBJECT
                                && type.getBaseType().getJavaType() != JavaType.SIMPLE_BYTE)) {

                    // A batch parameter must be the sole parameter: insert(List<Bean>) returns
                    // true, while insert(List<Bean>, int) throws error 10484.
                    if (methodInfo.getParameterList().size() > 1) {
                        throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_BATCH_UPDGEN_PARAM"), null, 10484, null, methodInfo);
                    }
                    return true;
                }

        }
        return false;
    }

    private TypeInfo getUnderlyingBaseType(MethodInfo methodInfo) {

        // The return type's base type is the type against which the Map check and the row-handler
        // decisions are made.
        TypeInfo baseType = methodInfo.getReturnType().getBaseType();
        return baseType;
    }

}
