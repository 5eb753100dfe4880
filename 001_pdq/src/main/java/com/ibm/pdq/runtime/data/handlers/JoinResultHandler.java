/*
 * Turns a flattened join result set into a list of root beans, each with its @Join fields filled
 * with nested beans or collections. handle drives the cursor, and doResults builds one bean from
 * the current row and recurses into each @Join field found on the class and its superclasses. Rows
 * that share the parent's id column values are folded into the same parent's collections. The
 * hasNext and hasAdvanced fields are shared by every recursive call, so each level can tell
 * whether a deeper level already moved the cursor. Id column names come from @Id fields or
 * getters, renamed by @Column and class-level overrides.
 */
package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.annotation.Column;
import com.ibm.pdq.annotation.ColumnOverride;
import com.ibm.pdq.annotation.ColumnOverrides;
import com.ibm.pdq.annotation.Id;
import com.ibm.pdq.annotation.Join;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.metadata.Accessor;
import com.ibm.pdq.runtime.internal.metadata.BeanUtils;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles hierarchial result sets.
 * <p>
 * Processing result sets with recursive join associations (Parents have Children and Children have Parents) is not 
 * supported for most scenarios as this will lead to JVM failures.  
 * </p>
 *  @param T 
 *            Root object type for join hierarchy
 */
public class JoinResultHandler<T> implements ResultHandler<List<T>> {
    /**
     * Class built for each top-level element of the returned list.
     */
    private Class<T> root;
    /**
     * True while the cursor is on a row; set by every rs.next() call in this handler and read by
     * both handle and doResults.
     */
    private boolean hasNext = false;

    public JoinResultHandler(Class<T> root) {
        this.root = root;
    }

    /**
     * Reads the whole result set. Each doResults call builds one root bean, the cursor moves
     * past the rows it consumed, and the loop stops once no row is left. An empty result set gives
     * an empty list.
     */
    public List<T> handle(ResultSet rs) {
        final String METHOD_NAME = "handle"; 
        
        List<T> list = new ArrayList<T>();
        try {
            // The first row is read here so an empty result set skips the loop and returns an
            // empty list.
            hasNext = rs.next();

            while (hasNext) {
                // Reset before each root bean so the check below can see whether doResults already
                // moved past its last row.
                hasAdvanced = false;
                list.add(doResults(root, rs));
                if (!hasAdvanced) {
                    hasNext = rs.next();
                }
            }
            
            return list;
        } catch (PrivilegedActionException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(
                    null, 
                    Messages.getText("ERR_HAND_ROW"),
                    e, 
                    10578);
        } catch (SQLException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(
                    null, 
                    Messages.getText("ERR_HAND_ROW"),
                    e, 
                    10330);
        } catch (IllegalAccessException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(
                    null, 
                    Messages.getText("ERR_INSTANTIATE"),
                    e, 
                    10331);
        } catch (InstantiationException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(
                    null, 
                    Messages.getText("ERR_INSTANTIATE"),
                    e, 
                    10332);
        } catch (ClassNotFoundException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(
                    null, 
                    Messages.getText("ERR_CLASS_NOT_FND2"),
                    e, 
                    10333);
        }
    }

    protected <K> K doResults(Class<K> klass, ResultSet rs) throws SQLException, IllegalAccessException,
            InstantiationException, ClassNotFoundException, PrivilegedActionException {
        final String METHOD_NAME = "doResults"; 
        
        BeanRowHandler<K> rowHandler = new BeanRowHandler<K>(klass);
        // Maps the current row into a new instance of klass before any join fields are handled.
        K bean = rowHandler.handle(rs, null);

        // The id values are read now, while the cursor is still on this bean's first row, so later
        // rows can be compared against them.
        List<String> idNames = getIdColumnNames(klass);

        List<Object> idValues = new ArrayList<Object>(idNames.size());

        for (String idName : idNames) {
            idValues.add(rs.getObject(idName));
        }

        // Walks up to Object, so @Join fields declared in superclasses are filled too.
        for (Class cls = klass; cls != null; cls = cls.getSuperclass()) { 
            for (Field field : getDeclaredFieldsForClass(cls)) {

                if (field.isAnnotationPresent(Join.class)) {

                    if (Collection.class.isAssignableFrom(field.getType())) {

                        Class nestedClass = getNestedClass(field);
                        List<String> nestedIdNames = getIdColumnNames(nestedClass);

                        // A collection already set on the bean is reused, so items are added to it
                        // rather than replaced.
                        Collection sublist = newOrExistingCollection(bean, field);

                        // The current row is added first, because the loop below only tests rows
                        // after the cursor moves.
                        doAddLogic(sublist, nestedClass, rs, nestedIdNames);
                        if (!hasAdvanced) {
                            hasNext = rs.next();  
                            hasAdvanced = true;
                        }

                        // Consumes every following row with the same parent ids. For example, with
                        // parent id DEPT_ID=5, rows 5,5,7 put two children in this collection and
                        // stop on the row with 7.
                        while (hasNext && isSameParentEntity(idValues, idNames, rs)) {
                            // Cleared so a nested doResults that does not move the cursor still
                            // lets this loop advance by exactly one row.
                            hasAdvanced = false; // so we don't skip a row
                            // if we are in this loop
                            doAddLogic(sublist, nestedClass, rs, nestedIdNames);
                            if (!hasAdvanced) {
                                hasNext = rs.next();
                                hasAdvanced = true;
                            }
                        }
                        // The collection is set back on the bean, which matters when it was newly
                        // created above.
                        BeanUtils.setValue(bean, field.getName(), sublist);
                    }

                    else {

                        Class nestedClass = field.getType();
                        List<String> nestedIdNames = getIdColumnNames(nestedClass);

                        // A single nested bean is built only when all its id columns hold real
                        // values, so an all-null outer-join side leaves the field unset.
                        if (isValidResult(rs, nestedIdNames)) {
                            BeanUtils.setValue(bean, field.getName(), doResults(nestedClass, rs));
                        }

                        // The cursor moves at most once here; if the nested call already advanced
                        // it, moving again would skip a row.
                        if (!hasAdvanced) {
                            hasNext = rs.next();
                            hasAdvanced = true;
                        }
                    }

                }

            }

        }
        return bean;
    }

    // this variable is needed to track when there are
    // no more rows for us to iterate over
    // we do it this way because of the flattening of the
    // hierarchy. This way we are sure that we are no skipping
    // rows
    private boolean hasAdvanced = false;

    private void doAddLogic(Collection list, Class klass, ResultSet rs, List<String> idNames) throws SQLException,
            IllegalAccessException, InstantiationException, ClassNotFoundException, PrivilegedActionException {
        
        final String METHOD_NAME = "doAddLogic"; 
        
        // Rows whose nested ids are null or "0" add nothing, but the caller still advances the
        // cursor.
        if (isValidResult(rs, idNames)) {
            list.add(doResults(klass, rs));
        }

    }

    private boolean isSameParentEntity(List<Object> values, List<String> names, ResultSet rs) throws SQLException {
        final String METHOD_NAME = "isSameParentEntity"; 
        try 
        {
	        // The two lists are built together in doResults, so their sizes match there.
	        if (values.size() != names.size())
	            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(
	                    null, 
	                    Messages.getText("ERR_VAL_ID_MISMATCH"),
	                    null, 
	                    10334);
	
	        for (int i = 0; i < values.size(); i++) {
	            // Compares with equals on the saved value, so ids must map to the same Java type
	            // on each row.
	            if (!values.get(i).equals(rs.getObject(names.get(i))))
	                return false;
	        }
	
	        return true;
        } 
        catch (Throwable t)
        {
            throw t;
        }

    }

    private boolean isValidResult(ResultSet rs, List<String> idNames) {
        final String METHOD_NAME = "doResults"; 
        try 
        {
	        for (String idName : idNames) {
	            Object value = rs.getObject(idName);
	            // A null value or one that prints as "0" counts as no nested entity. An empty id
	            // list gives true.
	            if (value != null && !value.toString().equals("0"))
	                continue;
	            else
	                return false;
	        }
	
	        return true;
        } 
        catch (SQLException sqle) {
            // an id column missing from the result set makes the row invalid
            return false;
        } 
        catch (Throwable t)
        {
            throw t;
        }

    }

    private <D> Collection newDefaultInstance(Class<D> klass) throws IllegalAccessException, InstantiationException {
        final String METHOD_NAME = "newDefaultInstance"; 
        
        Collection list = null;
        // Interface types get a default implementation: List and Collection give ArrayList, Set
        // gives HashSet.
        if (klass.equals(List.class)) {
            list = ArrayList.class.newInstance();
        }

        else if (klass.equals(Set.class)) {
            list = HashSet.class.newInstance();
        }

        else if (klass.equals(Collection.class))
            list = ArrayList.class.newInstance();
        else {
            // Any other declared type must be a concrete collection class with a public
            // no-argument constructor.
            list = (Collection) klass.newInstance();
        }

        return list;

    }

    private List<String> getIdColumnNames(Class klass) {
        final String METHOD_NAME = "getIdColumnNames"; 
        
        // Names are collected from the given class first and then its superclasses, in
        // declared-field order.
        List<String> idFields = new ArrayList<String>(2);

        // must iterate over declared fields
        for (Class cls = klass; null != cls; cls = cls.getSuperclass()) {
            for (Field field : getDeclaredFieldsForClass(cls)) {
                PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(cls, field.getName(), Accessor.get);
                // Each declared field needs a readable property, since annotations on the getter
                // are checked too.
                Method method = descriptor.getReadMethod();

                if (field.isAnnotationPresent(Id.class) || method.isAnnotationPresent(Id.class)) {

                    // Later steps override earlier ones: field name, then field @Column, then
                    // getter @Column, then class overrides. For example, a field named id with
                    // @Column(name="DEPT_ID") yields DEPT_ID unless an override on the getter's
                    // declaring class names id.
                    String fieldname = field.getName();

                    if (field.isAnnotationPresent(Column.class)) {
                        fieldname = field.getAnnotation(Column.class).name();
                    }

                    if (method.isAnnotationPresent(Column.class)) {
                        fieldname = method.getAnnotation(Column.class).name();
                    }

                    if (method.getDeclaringClass().isAnnotationPresent(ColumnOverride.class)) {
                        ColumnOverride override = method.getDeclaringClass().getAnnotation(ColumnOverride.class);

                        if (override.propertyName().equals(field.getName()))
                            fieldname = override.column();
                    }

                    if (method.getDeclaringClass().isAnnotationPresent(ColumnOverrides.class)) {
                        ColumnOverrides overrides = method.getDeclaringClass().getAnnotation(ColumnOverrides.class);

                        // When several overrides name the same property, the last one in the array
                        // wins.
                        for (ColumnOverride override : overrides.value()) {
                            if (override.propertyName().equals(field.getName())) {
                                fieldname = override.column();
                            }
                        }
                    }

                    if (fieldname != null)
                        idFields.add(fieldname);
                }
            }
        }

        return idFields;
    }

    private Class getNestedClass(Field field) throws PrivilegedActionException {
        final String METHOD_NAME = "getNestedClass"; 
        
        Type type = null;

        // The @Join collection field must be declared with a generic type such as List<Emp>, or
        // this cast fails.
        ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();

        Type[] types = parameterizedType.getActualTypeArguments();

        if (types.length != 1) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(
                    null, 
                    Messages.getText("ERR_PARM_TYPE_NOT_ONE"),
                    null, 
                    10335);
        } else {
            type = types[0];
        }

        // The type argument is turned into a Class by loading it by name, not by casting the Type.
        Class cls = parseType(type);
        return cls;
    }

    private Collection newOrExistingCollection(Object bean, Field field) throws IllegalArgumentException,
            IllegalAccessException, InstantiationException {
        final String METHOD_NAME = "newOrExistingCollection"; 
        
        Collection sublist = null;

        if (null == BeanUtils.getValue(bean, field.getName())) {
            sublist = newDefaultInstance(field.getType());
        } else {
            sublist = (Collection) BeanUtils.getValue(bean, field.getName());
        }
        
        return sublist;
    }
    
    private Class parseType(Type type) throws PrivilegedActionException {
        final String METHOD_NAME = "parseType"; 
        
        Class cls = parseType(type.toString());
        return cls;

    }

    private Class parseType(String typeString) throws PrivilegedActionException {
        final String METHOD_NAME = "parseType"; 
        
        // Type.toString() gives a form such as "class com.x.Emp", and stripping "class " and ";"
        // leaves the binary name for loading.
        typeString = typeString.replaceAll("class ", "").replaceAll(";", "");

        // The class is loaded with the thread context class loader inside a privileged block.
        return AccessController.doPrivileged(PrivilegedActionHelper.getClassForNameUseThreadContextClassLoader(typeString));
    }

    private Field[] getDeclaredFieldsForClass(final Class cls) {
        // Reflection runs inside doPrivileged only when a security manager is active.
        if (DataProperties.runningUnderSecurityManager_) {
            return AccessController.doPrivileged(getDeclaredFields(cls));
        } else {
            return getDeclaredFieldsNoSM(cls);
        }
    }

    private static Field[] getDeclaredFieldsNoSM(final Class cls) {
        return cls.getDeclaredFields();
    }

    private static final PrivilegedAction<Field[]> getDeclaredFields(final Class cls) {
        return new PrivilegedAction<Field[]>() {
            public Field[] run() {
                return getDeclaredFieldsNoSM(cls);
            }
        };
    }

}
