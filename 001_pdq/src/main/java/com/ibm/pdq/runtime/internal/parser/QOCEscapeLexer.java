/*
 * Rewrites one parameter-marker token of a SQL string for queries over Java collections. It
 * appends either a plain marker or a TABLE(...) call to the output builder. It also records in the
 * supplied SqlParameterInfo which argument (zero-based) feeds the marker and, for bean references,
 * which property. The constructor keeps the statement's argument array, which handlePositionalParm
 * and isVTIParam read to decide whether an argument is a collection or array. For such arguments
 * named with an element class, getClassForName resolves the class and
 * getVTIUsingGenericComponentClassName builds the table-function text from the argument's runtime
 * type.
 */
package com.ibm.pdq.runtime.internal.parser;

import com.ibm.pdq.runtime.exception.DataSQLException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.metadata.ParameterInfoArray;
import com.ibm.pdq.runtime.internal.metadata.SqlParameterInfo;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public class QOCEscapeLexer extends EscapeLexer {

    /**
     * The statement's arguments; marker numbers are one-based indexes into this array, so ?1 reads
     * element 0.
     */
    private Object[] parameters_ = null;

    /**
     * @param sqlString the original SQL text
     * @param parameters the parameters passed for the statement
     */
    public QOCEscapeLexer(String sqlString, Object... parameters) {

        super(sqlString);
        parameters_ = parameters;
    }

    /**
     * Handles one token in three shapes: a bean reference such as ?2.name, a collection marker
     * that names an element class (with or without a number), or a bare ?n. The caller's
     * paramValueNum is used unchanged only when the token carries no number.
     */
    protected void handlePositionalParm(StringBuilder returnObj, SqlParameterInfo parameterInfo, String groupItem,
                                        int paramValueNum, ParameterInfoArray methodParameterArrayInfo) throws DataSQLException {

        // value to be replaced with the positional marker , eg; ?1 will be replaced starting index
        // at 1 and going up
        String valueStr = null; // this is the number instead of the property to replace the ? with
        String propValueToSetInBean = null;
        int vtiIdx = 0;
        // A bean reference is assumed first. It is dropped when the numbered argument turns out to
        // be a collection or array, and the token then goes through the collection and bare-number
        // branches below.
        Matcher pat = regExPatternBeanRef.matcher(groupItem);
        boolean isBeanRef = false;
        if (pat.matches()) {
            isBeanRef = true;
            String inner = pat.group(1);
            int i = inner.indexOf(".");
            // A dot at position 0, e.g. ?.name, leaves no argument number, so the token is
            // rejected with code 10014.
            if (i == 0) {
                throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_LEX_INV_PARM", groupItem),
                                                                            null, 10014);
            }
            // get the index portion
            valueStr = inner.substring(0, i);
            if (valueStr != null && valueStr.length() > 0) {
                paramValueNum = Integer.parseInt(valueStr); // check if this is VTI
                positionalParameterExists_ = true;
                // One-based range check: with three arguments, ?3.x passes, while ?4.x or ?0.x
                // throws 10014.
                if (paramValueNum < 1 || paramValueNum > parameters_.length) {
                    throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_LEX_INV_PARM", groupItem),
                                                                                null, 10014);
                }
                if (isVTIParam(paramValueNum - 1, parameters_)) {
                    // java bean does not support vti.
                    isBeanRef = false;
                }
            }
            // The property after the dot, e.g. name from 2.name, is kept for the recording step at
            // the end.
            if (isBeanRef) {
                returnObj.append(" ? ");
                propValueToSetInBean = inner.substring(i + 1, inner.length());
            }
        }
        if (!isBeanRef) {
            // since not a bean get the string name if any.
            String clsStr = null;
            // The numberless collection form leaves valueStr null, so the caller's paramValueNum
            // becomes the index. The numbered form supplies both the number and the class.
            Matcher patVTI = regExPatternVtiWithoutNum.matcher(groupItem);
            if (patVTI.matches()) {
                nonPositionalParameterExists_ = true;
                clsStr = patVTI.group(1);
            } else {
                patVTI = regExPatternVtiWithNum.matcher(groupItem);
                if (patVTI.matches()) {
                    // vti with a positional # e.g. ?1;<xxx>
                    positionalParameterExists_ = true;
                    valueStr = patVTI.group(1);
                    clsStr = patVTI.group(2);
                } else {
                    // parm refers to just position, e.g.; ?3
                    valueStr = groupItem.substring(1);
                }
            }

            // Worked case: ?3 gives valueStr 3, paramValueNum 3 and vtiIdx 2, the third argument.
            // A non-numeric remainder throws code 10015.
            if (valueStr != null) {
                positionalParameterExists_ = true;
                // generate number
                try {
                    paramValueNum = Integer.valueOf(valueStr).intValue();
                } catch (NumberFormatException nfe) {
                    throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_LEX_QMARK"), nfe,
                                                                                10015);
                }
                vtiIdx = paramValueNum - 1;
            } else {
                vtiIdx = paramValueNum;
            }
            // Table-function text is emitted only when an element class was named and the argument
            // really is a collection or array; otherwise the token becomes a plain marker.
            if (clsStr != null && isVTIParam(vtiIdx, parameters_)) {
                String vtiStr = getVTIUsingGenericComponentClassName(parameters_[vtiIdx].getClass(), getClassForName(clsStr));
                returnObj.append(vtiStr);
            } else {
                returnObj.append(" ? ");
            }
        }
        try {
            if (valueStr != null) {
                // The number is parsed again and made zero-based for the recorded entry, so ?3 is
                // recorded as index 2; without a number the caller's paramValueNum is recorded as
                // passed.
                paramValueNum = Integer.valueOf(valueStr).intValue();
                paramValueNum -= 1;
            }
            // Bean entries also mark the method's parameter array as having a host variable.
            if (propValueToSetInBean != null) {
                parameterInfo.setSqlParameterInfo(SqlParameterInfo.ParameterEntryInfoInSQL.isBean_OR_Map__, paramValueNum, propValueToSetInBean);
                methodParameterArrayInfo.setHasHostVariable(true);
            } else
                parameterInfo.setSqlParameterInfo(SqlParameterInfo.ParameterEntryInfoInSQL.isPositionalParameterMarker__, paramValueNum, null);
        } catch (NumberFormatException nfe) {
            throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_LEX_QMARK"), nfe,
                                                                        10015);
        }
    }

    /**
     * True when the argument at vtiIdx is non-null and is an Iterable, an Iterator or any array.
     * An index outside args throws ArrayIndexOutOfBoundsException.
     */
    public boolean isVTIParam(int vtiIdx, Object[] args) {

        if (args[vtiIdx] != null && (args[vtiIdx] instanceof Iterable || args[vtiIdx] instanceof Iterator
                                     || args[vtiIdx].getClass().isArray())) {
            return true;
        } else
            return false;
    }

    /**
     * The seven primitive keywords map straight to their class objects, because class loading
     * cannot find them by those names. Any other name is loaded through the thread context class
     * loader inside a privileged action, and a load failure becomes code 10013.
     */
    private Class getClassForName(String clsStr) throws DataSQLException {
        Class elementClass = null;

        try {
            if (clsStr.equals("int"))
                elementClass = int.class;
            else if (clsStr.equals("boolean"))
                elementClass = boolean.class;
            else if (clsStr.equals("byte"))
                elementClass = byte.class;
            else if (clsStr.equals("short"))
                elementClass = short.class;
            else if (clsStr.equals("long"))
                elementClass = long.class;
            else if (clsStr.equals("float"))
                elementClass = float.class;
            else if (clsStr.equals("double"))
                elementClass = double.class;
            else
                elementClass = AccessController.doPrivileged(PrivilegedActionHelper.getClassForNameUseThreadContextClassLoader(clsStr));

            return elementClass;
        } catch (PrivilegedActionException e) {
            throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_CLASS_NOT_FND2", clsStr), e,
                                                                        10013);
        }
    }

    private String getVTIUsingGenericComponentClassName(Class collType, Class genCompClassName) throws DataSQLException {

        String startVtiSyntaxStr = null;
        // Arrays are tested before the collection interfaces. A primitive element gives e.g.
        // TABLE(PINT(?)) for int; an object element gives e.g. TABLE(A(?,'java.lang.String')).
        if (collType.isArray()) {
            startVtiSyntaxStr = "TABLE(A(?,'"; // find array with the type of A

            if (genCompClassName.isPrimitive()) {
                String in = "TABLE(P" + genCompClassName.getName().toUpperCase() + "(?))";
                return in;
            }

            String in = startVtiSyntaxStr + genCompClassName.getName() + "'))";
            return in;
        }

        // List is tested first because a List is also an Iterable, so an ArrayList of String
        // yields TABLE(L(?,'java.lang.String')) rather than the IE form.
        if (List.class.isAssignableFrom(collType)) {
            startVtiSyntaxStr = "TABLE(L(?,'"; // find list
        }
        else if (Iterator.class.isAssignableFrom(collType)) {
            startVtiSyntaxStr = "TABLE(IR(?,'"; // find Iterator
        }
        else if (Iterable.class.isAssignableFrom(collType)) {
            startVtiSyntaxStr = "TABLE(IE(?,'"; // find Iterable
        }

        // A type matching none of List, Iterator or Iterable throws code 10016.
        if (startVtiSyntaxStr == null) {
            throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_UNSUP_COLL", collType), null,
                                                                        10016);
        }

        String endVtiSyntaxStr = "'))";
        String in = startVtiSyntaxStr + genCompClassName.getName() + endVtiSyntaxStr;
        return in;
    }

}
