package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.DataSQLException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.db.JdbcData;
import com.ibm.pdq.runtime.internal.metadata.BeanInformationCache;
import com.ibm.pdq.runtime.internal.metadata.BeanIntrospection;
import com.ibm.pdq.runtime.internal.metadata.BeanPropertyInformation;
import com.ibm.pdq.runtime.internal.metadata.ParameterInfoArray;
import com.ibm.pdq.runtime.internal.metadata.SqlParameterInfo;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.wrappers.PDQResultSetProxyHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//----------------------------------------------------------
/// <summary>
///   BaseStoredProcedureResult class for Java.  The job of this class is to extract the primary
///   results of a stored procedure and then to do the work for getting the output parms as well.
///
public  class BaseStoredProcedureResult  implements StoredProcedureResult
{
  
  //============================================================================
  //Start of field/data member desc section
  //----------------------------------------------------------------------------
  
  /// <summary> the statement descriptor of the stored procedure call </summary>
  public StatementDescriptorImpl statementDescriptor_ = null;
  
  /// <summary> the callable statement of the procedure </summary>
  public CallableStatement cstmt_ = null;
    
  /// <summary> the user parms of the procedure call for refresh out parms </summary>
  public Object [] parametersFromMethod_ = null;
    
  /// <summary> handles the temporary call statement update count </summary>
  protected int callStmtUpdateCount_ = -1;
    
  /// <summary> flag of whether the call statement has a result set or not </summary>
  protected boolean callStmtHasResultSet_ = false;
    
  /// <summary> alreadyHaveMoreResults_ boolean </summary>
  protected boolean alreadyHaveMoreResults_ = true;

  /// <summary> array to hold the output parameters from a call to a stored procedure </summary>
  public Object [] outputParameters_ = null;  

  /// <summary> single slot for one ahead result sets support </summary>
  private ResultSet resultSet_ = null;  



  //============================================================================
  //Start of contructor section
  //----------------------------------------------------------------------------
    
  /// <summary>
  ///   default constructor which doesn't do much
  ///
  public BaseStoredProcedureResult ()
  {
    // Nothing can be read until a statement descriptor and callable statement are set through the
    // setters.
    statementDescriptor_ = null;
    cstmt_ = null;
    callStmtHasResultSet_ = false;
    callStmtUpdateCount_ = -1;
    alreadyHaveMoreResults_ = true;
    outputParameters_ = null;
    parametersFromMethod_ = null;
    
  }
                           
  /// <summary>
  ///   StoredProcedureResult contructor
  /// 
  /// <param name="statementDescriptor">StatementDescriptor</param>
  /// <param name="callStmt">CallableStatement</param>
  /// <param name="parameters">user parameters of the procedure call</param>
  /// <returns type ="void">--none--</returns>
  ///
  public BaseStoredProcedureResult ( StatementDescriptorImpl statementDescriptor, CallableStatement callStmt, Object ... parameters ) 
  {
            
    statementDescriptor_ = statementDescriptor;
    cstmt_ = callStmt;
    callStmtHasResultSet_ = false;
    callStmtUpdateCount_ = -1;
    alreadyHaveMoreResults_ = true;
    
    // array to hold the output parameters from a call to a stored procedure
    outputParameters_ = null;

    // The array is kept by reference, and OUT values are written back into its elements and the
    // objects they hold.
    parametersFromMethod_ = parameters;

  }




  //----------------------------------------------------------
  /// <summary>
  ///   Inner Method - will extract the out and inout parameters from the callable statement 
  ///   and will store them in an object array, optionally pushing them back into the
  ///   user parameters.
  /// 
  /// <param name="cstmt">CallableStatement</param>
  /// <param name="returnOutParms">whether to push the out parms back into the user parameters</param>
  /// <returns type ="void">--none--</returns>
  ///
  public void getOutAndInOutParameters ( CallableStatement cstmt, boolean returnOutParms )
  throws DataRuntimeException
  {
    // Replaces any statement set earlier; later getters and close act on this one.
    cstmt_ = cstmt;
    
    // With no parameter info array, outputParameters_ stays null, and getOutputParms fills it
    // later from the parameter metadata.
    ParameterInfoArray parameterInfoArray = statementDescriptor_.getMethodInfoArray();

    // Some stored procedure interfaces don't have output parms.
    if ( parameterInfoArray == null )
      return;
    
    // One output slot per SQL parameter marker, in marker order.
    int parameterMarkerCount = parameterInfoArray.getSqlParameterInfo().size();

    outputParameters_ = new Object[ parameterMarkerCount ];
    
    int [] sqlParameterModeArray = null;
    
    int [][] parameterMetaData = statementDescriptor_.getParameterMetaData();


    if ( parameterMetaData != null )
    {
      // extract the parameter modes, stored in parameterMetaData[3]
      sqlParameterModeArray = parameterMetaData[3];    
    }

    // actually do the work of processing the out parameters
    if (fillOutputParametersArray(cstmt, parameterMarkerCount,sqlParameterModeArray))
    {
        // push output parameters back into the the user parameters
        if ( returnOutParms ) {

          // The user arguments are written only when at least one OUT or INOUT value was read.
          try
          {
            processOutParmsToUserParameters ( parameterInfoArray
                                        , parameterMarkerCount
                                        , sqlParameterModeArray
                                        , parametersFromMethod_ 
                                        );
          } // end-try
          catch ( DataSQLException se ) {
               
            // The checked DataSQLException from the copy-back is rethrown as an unchecked
            // DataRuntimeException with code 10018.
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_SP_FAILED_OUTP" ),
                    se, 10018);
          } //end-catch
        }  
    
    } 
    
  }


  /**
   * Reads the OUT and INOUT parameters from the callable statement into outputParameters_.
   * 
   * @param cstmt
   * @param parameterMarkerCount
   * @param sqlParameterModeArray
   * @return true if at least one output parameter was found
   */
  private boolean  fillOutputParametersArray(CallableStatement cstmt,
                                          int parameterMarkerCount, 
                                          int[] sqlParameterModeArray) 
  {
    boolean outParmFound = false;

      
    // fill in all out parms, other positions are left null
    for ( int index = 0; index < parameterMarkerCount; index++ ) {
        
      // Modes come from parameterMetaData[3], one per parameter marker, so that array must be at
      // least parameterMarkerCount long. 4 and 2 are the JDBC mode constants for OUT and INOUT,
      // and only those slots are filled. For example, modes {1, 4, 2} give {null, value2, value3}.
      int mode = sqlParameterModeArray[ index ];
    
      // java.sql.ParameterMetaData.parameterModeOut or parameterModeInOut
      if( mode == 4 || mode == 2 ) 
      { 
        try
        {
          // JDBC parameter indexes are 1-based, so slot 0 reads parameter 1.
          outputParameters_[ index ] = cstmt.getObject(index+1);
          outParmFound = true;
        }
        catch ( SQLException e) 
        { 
          // The message reports the 1-based parameter index.
          throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_SP_OUTP" , index+1), e, 10028);
        } //end-catch
      } 
      else 
      { 
        outputParameters_[ index ] = null;
      }
    } //end-for
      
    return outParmFound;

  }




  /// <summary>
  ///   Inner Method to process output parms from the output parameter array
  ///   and then stick the values into the original user parms saved from the method call.
  ///   This handles all cases of the enum ParameterEntryInfoInSQL.
  ///   
  /// 
  /// <param name="parameterInfoArray">ParameterInfoArray</param>
  /// <param name="parameterMarkerCount">number of parameter markers</param>
  /// <param name="sqlParameterModeArray">int array holding the list of parameter modes</param>
  /// <param name="userParameters">Object array of user defined parms</param>
  /// <returns type ="void">--none--</returns>
  ///
  private void processOutParmsToUserParameters (  ParameterInfoArray parameterInfoArray 
                                                  , int parameterMarkerCount
                                                  , int[] sqlParameterModeArray
                                                  , Object ... userParameters
                                               ) 
  throws DataSQLException
  {
                                                                                                        
    String hostVariableName = null;
    
    JdbcData.InputParameterType[] parameterTypeInMethod = statementDescriptor_.getParameterTypeinMethod();

    Map<Integer, Map<String, BeanPropertyInformation>> outputBeansInfo = new HashMap<Integer,Map<String, BeanPropertyInformation>>();

    // grab the total parameters passed
    int paramsPassed = parameterTypeInMethod.length;

    // First pass caches the property map of every bean argument, keyed by its zero-based position,
    // for the per-marker loop below.
    for ( int parameterPosition = 0;  parameterPosition < paramsPassed;  parameterPosition++ )
    {
      if ( parameterTypeInMethod[ parameterPosition ] == JdbcData.InputParameterType.INPUT_PARAMETERS_AS_BEAN )
      {
        // collect the bean property information of each bean parameter
        Map<String, BeanPropertyInformation> singleBeanInfo = BeanInformationCache.getBeanInformation(
                                                                                                         userParameters[  parameterPosition   ]
                                                                                                                       .getClass() )
                                                                                  .getBeanPropertyMap();

        outputBeansInfo.put (parameterPosition, singleBeanInfo);
      } //end-if
    } //end-for
                

                
    // fill in all out parms but only return the original call user parameters to show this
    for ( int index = 0; index < parameterMarkerCount; index++ ) {
          
      int mode = sqlParameterModeArray[ index ];
    
      // java.sql.ParameterMetaData.parameterModeOut or parameterModeInOut
      if( mode == 4 || mode == 2 ) 
      { 
        SqlParameterInfo.ParameterEntryInfoInSQL parameterInfoForSQLString = ((SqlParameterInfo) parameterInfoArray.getSqlParameterInfo().get(index)).getParameterEntryTypeInSQLString();                                  

        int positionOfParam;
        
        //decide which kind  of parameter-passing it is                            
        switch (  parameterInfoForSQLString ) {
            
          case isPositionalParameterMarker__: { 

            // Positional parameter marker from user parameters - use the marker position from the sql parameter
            positionOfParam = ((SqlParameterInfo) parameterInfoArray.getSqlParameterInfo().get( index )).getParameterPositionZeroBased();
            
            // The marker's own zero-based position selects the user argument, e.g. a marker at
            // position 2 writes into userParameters[2] whatever its index among the markers.
            returnOutParameter( index, outputParameters_, userParameters[  positionOfParam ] );
            
          } break;

          case isNonPositionalParameterMarker__: { 

            // Markers and user arguments line up one to one here, so the marker index is also the
            // argument index.
            returnOutParameter( index, outputParameters_, userParameters[  index ] );
          
          } break;

          case isHostVariable__: {
            
            // A host variable without a position is resolved against the single user argument, so
            // more than one argument is rejected with 10029.
            if ( userParameters.length > 1 ) {
                   
                  throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly("Positional Parameters may be needed", null, 10029);
            
            } //end-if                
            hostVariableName = ((SqlParameterInfo) parameterInfoArray.getSqlParameterInfo().get(index)).getHostVariableName();

            // A Map argument receives the value under the host variable name, replacing any input
            // value stored there.
            if ( parameterTypeInMethod[ 0 ] == JdbcData.InputParameterType.INPUT_PARAMETERS_AS_OBJECT_MAP ) {

              ( (Map) userParameters[  0 ] ).put( hostVariableName,  outputParameters_[  index ] );

            }

            else {
                
              // Bean information is taken from position 0, the only argument allowed in this case.
              returnOutputParameterUsingBean( outputParameters_[ index  ], hostVariableName, outputBeansInfo.get(0), userParameters[ 0 ] );

            } //end-if
          } //end-case
          
          break;

          case isOutputParmMarker__: {
        
            
            // just stick the parm into the user parms obtained from the original call to the proc
            returnOutParameter( index, outputParameters_, userParameters[  index ] );

          } break;

          case isBean_OR_Map__: { 

            // grab the position out of the ParameterInfo object
            positionOfParam =  ((SqlParameterInfo) parameterInfoArray.getSqlParameterInfo().get(index)).getParameterPositionZeroBased();

            // grab the host variable reference before putting anything into the map field
            hostVariableName = ((SqlParameterInfo) parameterInfoArray.getSqlParameterInfo().get(index)).getHostVariableName();
                                                
                                             
            // a map parameter gets the value under the host variable name, otherwise it is a bean
            if ( parameterTypeInMethod[  positionOfParam ] == JdbcData.InputParameterType.INPUT_PARAMETERS_AS_OBJECT_MAP )  {  
            
              ( (Map) userParameters[  positionOfParam ] ).put( hostVariableName,  outputParameters_[  index ] );

            } 
            else {
                

              // Bean information comes from the first pass, under the same position.
              returnOutputParameterUsingBean( outputParameters_[  index ], hostVariableName,  outputBeansInfo.get(positionOfParam), userParameters[  positionOfParam ] );



            } //end-if
          } //end-case
          
          break;
        
          // Other parameter entry kinds leave the user arguments untouched.
          default:break;          
        } //end-switch
      } //end-if
    } //end-for
  } //end processOutParmsToUserParameters  method


  /**
   * Closes the CallableStatement. If there are any errors in closing the 
   * CallableStatement then we will throw an 10030 DataRuntimeException.
   * This should be called by the caller when they are done accessing
   * and getting data from a CallableStatement.  
   */
  public void close ()
  {

    // Calling close again, or after moveToNext has closed the statement, does nothing.
    if ( cstmt_ == null ) {
      return;
    }

    try
    {
      cstmt_.close();

    } //end-try
    catch ( SQLException e ) {


      // sql error closing
      throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_STMT_CLOSE"), e, 10030);
    } //end-catch
    finally
    {
      // Cleared even when close fails. The error is thrown once, later close calls return quietly,
      // and other calls report the statement as closed.
      cstmt_ = null;
    } //end-finally
  }  //end-close method
  



  /**
   * Get the Statement Descriptor associated with this query result
   * set.
   * @return the statement descriptor for this query.
   */
  public StatementDescriptorImpl getStatementDescriptor()
  {
    return statementDescriptor_;
  }
  
  /**
   * Set the Statement Descriptor associated with this query result
   * set.
   */
  public void setStatementDescriptor( StatementDescriptorImpl statementDescriptor )
  {
    statementDescriptor_ = statementDescriptor;
  }



  //----------------------------------------------------------
  /// <summary>
  ///   Inner Method to return an output parms back to the user
  ///   by getting the property descriptor, getting the method
  ///   to write to and writing to it.
  ///   If the beanPropertyName is not found in the bean, we will
  ///   then try the BeanWrapper method.
  ///   If all that fails, we throw a DataSQLException
  /// 
  /// <param name="parmValue">Object value to stick into the bean</param>
  /// <param name="hostVariableName">name of the host variable</param>
  /// <param name="beanProperty">Map of the Java Bean properties from the Introspector</param>
  /// <param name="beanObject">Object reference to the Bean</param>
  /// <returns type ="void">--none--</returns>
  ///
  private void returnOutputParameterUsingBean(  Object parmValue
                                    , String  hostVariableName
                                    , Map<String, BeanPropertyInformation> beanProperty
                                    , Object beanObject
                                   )  
  throws DataSQLException
  {
    
    Class beanClass = beanObject.getClass();

    Method wrapperMethod = null;
    
    Method writeMethod = null;
    
    Field propertyField = null;

    // The property is matched to the host variable name case-sensitively.
    BeanPropertyInformation propertyInfo = null;

      
    // check for a java bean property matching the host variable name
    propertyInfo = BeanIntrospection.getPropertyUsingCaseSensitiveName( beanProperty, hostVariableName );

    if ( propertyInfo != null )
    {
      writeMethod = propertyInfo.getWriteMethod();
      
      propertyField = propertyInfo.getFieldFromIntrospector();
    } //end-if


    try
    {  
      // Attempts run in this order: setter, then the introspected field, then a public get(String,
      // Object) method on the bean class. If none exists, 10031 is thrown.
      if ( writeMethod != null )
      {
        writeMethod.invoke( beanObject, parmValue );

      } //end-if 
      else if ( propertyField != null ) {

        // Field.set throws IllegalAccessException for a field not accessible here; that is
        // reported as 10032.
        propertyField.set( beanObject, parmValue );
      }
      else
      {
        // check for a beanwrapper method in the bean that we could potentially use for this property
        wrapperMethod = findSetWrapperMethodInBean( beanClass );

        if ( wrapperMethod == null )
        {
          throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(  Messages.getText("ERR_FIELD_NOT_FND", hostVariableName)
                                                  , null
                                                  , 10031
                                                  );
        } //end-if 
        else 
        {
          wrapperMethod.invoke( beanObject, hostVariableName, parmValue );
        } //end-else
      } //end-else
    } //end-try
        
    catch ( IllegalAccessException iae) 
    {
      throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly( Messages.getText("ERR_GET_VAL", hostVariableName), iae, 10032);
    } //end-catch
    catch ( InvocationTargetException ite) 
    {
      // Exceptions thrown inside the setter or wrapper method arrive wrapped in
      // InvocationTargetException and are reported as 10262.
      throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly( Messages.getText("ERR_GET_VAL", hostVariableName), ite, 10262);
    } //end-catch
  } //end-private void returnOutputParameterUsingBean method




  /**
   * Method to find the BeanWrapper method in the bean reference so we can stick values
   * in the bean just in case there isn't a bean setter method for the host variable.
   * 
   * @param beanClass
   * @return the wrapper method, or null if it can't be found
   */
  private Method findSetWrapperMethodInBean(Class beanClass)
  {
    Method wrapperMethod;
    // Any failure to look the method up is treated as no wrapper, so the caller reports the
    // missing field (10031) instead of the lookup error.
    try
    {
      wrapperMethod = getMethodWithParmsForClass( beanClass );
      return wrapperMethod;

    }
    catch (PrivilegedActionException e)
    {
    } //end-catch
    catch (SecurityException e)
    {
    } //end-catch
    catch (NoSuchMethodException e)
    {
    } //end-catch

    return null;

  } //end findSetWrapperMethodInBean method




  //----------------------------------------------------------
  /// <summary>
  ///   Method to return an output parm back to the user parameters.
  ///   If the user parameter is an Object array, the output value is
  ///   stored in its first element; other parameters are left untouched.
  /// 
  /// <param name="index">int current index of the mode values array coming in</param>
  /// <param name="outputParameters">Object array of output parms</param>
  /// <param name="mutableObject">the user parameter receiving the value</param>
  /// <returns type ="void">--none--</returns>
  ///
  public void returnOutParameter ( int index, Object [] outputParameters, Object mutableObject )
  {

    // Only a non-null Object[] argument can receive a value, and it goes into element 0. An
    // argument passed directly is left as is, so a caller that wants an OUT value wraps it in a
    // one-element array.
    if ( mutableObject == null )
    {
      return;
    }
      
    if ( mutableObject instanceof Object [] ) 
    {
      Object[] parm = ( Object [] )mutableObject;
      
      parm[ 0 ] = outputParameters[ index ];
    }

  }




  /**
   * Accessor method for the user parms
   * 
   * @return
   */
  public Object[] getUserParameters()
  {
    return parametersFromMethod_;
  }

  /**
   * Setter method for the user parameters
   * 
   */
  public void setUserParameters( Object [] parameters )
  {
    parametersFromMethod_ = parameters;
  }

  /**
   * Accessor method to set the callable statement.
   * 
   * @param cstmt
   */
  public void setCallableStatement ( CallableStatement cstmt )
  {
    cstmt_ = cstmt;
  }

  
  /**
   * Reduce the code for calling getResultSet.
   * 
   * @param wrapper
   * @return
   * @throws DataRuntimeException
   */
  private ResultSet checkPreconditionsAndGetResultSet(boolean wrapper)
  throws DataRuntimeException
  {
    // Advancing comes first, so each getter call consumes the next result: two getList calls read
    // two different results. Null means the results are exhausted and the statement is already
    // closed.
    if( !moveToNext() )
    {
      return null;
    }
    ResultSet resultSet;
    if( !callStmtHasResultSet_ )
    {
      throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_NO_RS") ,null,10034 ); 
    } //end-if
    else 
    {
      if( cstmt_ == null )
      {
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_SP_CLOSED"),null ,10033 ); 
      }
    }
    // Marks this result as consumed so the next moveToNext fetches a new one instead of returning
    // this one again.
    alreadyHaveMoreResults_ = false;

    // use the resultSet_ like a single slot cache
    
    resultSet = resultSet_;
    
    // A result set held in resultSet_ is returned once and the slot is cleared. Otherwise the
    // result set is read from the statement.
    if ( resultSet == null ) {
      try {
      
        resultSet = cstmt_.getResultSet();
      
      } catch ( SQLException  sql ) {
         
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_GET_RS") ,sql,10035 ); 
      }

    }
    else {
      resultSet_ = null;
    }
      
    // Result sets that go to user-supplied RowHandler or ResultHandler code, or out through
    // getResults, are wrapped in PDQResultSetProxyHandler, built inside doPrivileged. The internal
    // Map and bean handlers get the raw result set.
    if( wrapper )
    {
      return AccessController.doPrivileged( new PDQResultSetProxyHandler( resultSet, true ) ); 
    }
    else 
    {
      return resultSet;
    }
  }
  
  /**
   * Return all the rows in the result set for a single procedure call.
   * They are returned as <code>Map</code>.
   * @return the rows in the result set for a single procedure call.
   * @throws DataRuntimeException for any error.
   */
  public Map<String,Object>[] getArray()
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( false );
    if ( resultSet == null)
    {
      return null;
    }


    MapRowHandler rowHandler = new MapRowHandler();
    ListResultHandler<Map<String,Object>> handler = new ListCallResultHandler<Map<String,Object>>(rowHandler); 
    List<Map<String,Object>> list = handler.handle(resultSet);
    // Array.newInstance gives the returned array the runtime type Map[]; an empty result gives a
    // zero-length array.
    return list.toArray( (Map<String,Object>[])Array.newInstance(Map.class,list.size()));
  } //end getArray method
  
  /**
   * Return all the rows in the result set for a single procedure call.
   * They are returned as the Bean in the Class object.
   * @return the rows in the result set for a single procedure call.
   * @throws DataRuntimeException for any error.
   */
  public <T> T[] getArray( Class<T> beanClass)
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( false );
    if ( resultSet == null)
    {
      return null;
    }

    ListResultHandler<T> handler = new ListCallResultHandler<T>(beanClass);
    List<T> list = handler.handle(resultSet);
    // The array's runtime type is beanClass[], so callers can cast or store it as such.
    return list.toArray( (T[])Array.newInstance(beanClass,list.size()));
  } //end getArray method

  /**
   * Return all the rows in the result set for a single procedure call.
   * They are returned as the user defined class.
   * they are passed individually to the RowHandler. The user can use them as
   * they want (instantiate a bean, execute logic ...)
   * The user should:
   * 1. extend the RowHandler abstract class
   * 2. implement the handle() method
   * The implementation should be as simple as possible.
   * @return the rows in the result set for a single procedure call.
   * @throws DataRuntimeException for any error.
   */
  public <T> T[] getArray( RowHandler<T> singleRowHandler)
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( true );
    if ( resultSet == null)
    {
      return null;
    }

    ListResultHandler<T> handler = new ListCallResultHandler<T>( singleRowHandler );
    List<T> list = handler.handle(resultSet);
    // The element type is the runtime class of the first row, so every row must be an instance of
    // that class. An empty result gives a zero-length Object array.
    return list.toArray( (T[])Array.newInstance(list.isEmpty() ? Object.class : list.get(0).getClass(),list.size()));
  } //end getArray method

  /**
   * Return all the rows in the result set for a single procedure call.
   * They are returned as the user defined class.
   * they are passed individually to the RowHandler. The user can use them as
   * they want (instantiate a bean, execute logic ...)
   * The user should:
   * 1. extend the RowHandler abstract class
   * 2. implement the handle() method
   * The implementation should be as simple as possible.
   * @return the rows in the result set for a single procedure call.
   * @throws DataRuntimeException for any error.
   */
  public <T> T[] getArray( Class<T> returnClass, RowHandler<T> singleRowHandler)
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( true );
    if ( resultSet == null)
    {
      return null;
    }

    ListResultHandler<T> handler = new ListCallResultHandler<T>( singleRowHandler );
    List<T> list = handler.handle(resultSet);
    // The element type comes from returnClass, so each row the handler returns must be assignable
    // to it.
    return list.toArray( (T[])Array.newInstance(returnClass,list.size()) );
  } //end getArray method
    
  /**
   * Returns the <code>CallableStatement</code> of the procedure call.
   * 
   * @return
   */
  public CallableStatement getCallStatement ()
  {
    return cstmt_;
  }
  
  /**
   * Get the rows of the next result set as an Iterator of Maps.
   * This is also useful for additional proc calls that return resultSets.
   * @return an Iterator over the rows in the result set.
   * @throws DataRuntimeException for any error.
   */
  public Iterator<Map<String,Object>> getIterator()
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( false );
    if ( resultSet == null)
    {
      return null;
    }

    MapRowHandler rowHandler = new MapRowHandler();
    IteratorResultHandler<Map<String,Object>> handler = new IteratorCallResultHandler<Map<String,Object>>(rowHandler);
    // The iterator reads rows lazily from the open result set. It stays usable after moving to the
    // next result because of KEEP_CURRENT_RESULT.
    return handler.handle( resultSet );
  } //end getIterator method

  /**
   * Get the rows of the next result set as an Iterator of beans of the given class.
   * This is also useful for additional proc calls that return resultSets.
   * @return an Iterator over the rows in the result set.
   * @throws DataRuntimeException for any error.
   */
  public <T> Iterator<T> getIterator(Class<T> beanClass)
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( false );
    if ( resultSet == null)
    {
      return null;
    }

    IteratorResultHandler<T> handler = new IteratorCallResultHandler<T>(beanClass);
    return handler.handle( resultSet );
  } //end getIterator method

  /**
   * Get the rows of the next result set as an Iterator, each row produced by the RowHandler.
   * This is also useful for additional proc calls that return resultSets.
   * @return an Iterator over the rows in the result set.
   * @throws DataRuntimeException for any error.
   */
  public <T> Iterator<T> getIterator( RowHandler<T> singleRowHandler)
  { ResultSet resultSet = checkPreconditionsAndGetResultSet( true );
    if ( resultSet == null)
    {
      return null;
    }

    IteratorResultHandler<T> handler = new IteratorCallResultHandler<T>( singleRowHandler);
    return handler.handle( resultSet );
  } //end getIterator method

  /**
   * Return all the rows in the result set for a single procedure call.
   * They are returned as a <code>List</code> of <code>Map</code>.
   * @return the rows in the result set for a single procedure call.
   * @throws DataRuntimeException for any error.
   */
  public List<Map<String,Object>> getList()
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( false );
    if ( resultSet == null)
    {
      return null;
    }

    MapRowHandler rowHandler = new MapRowHandler();
    ListResultHandler<Map<String,Object>> handler = new ListCallResultHandler<Map<String,Object>>(rowHandler); 
    return handler.handle(resultSet);
  } //end getList method

  /**
   * Return all the rows in the result set for a single procedure call.
   * They are returned as the Bean in the Class object.
   * @return the rows in the result set for a single procedure call.
   * @throws DataRuntimeException for any error.
   */
  public <T> List<T> getList( Class<T> beanClass)
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( false );
    if ( resultSet == null)
    {
      return null;
    }

    ListResultHandler<T> handler = new ListCallResultHandler<T>(beanClass);
    return handler.handle(resultSet);
  } //end getList method

  /**
   * Return all the rows in the result set for a single procedure call.
   * They are returned as the user defined class.
   * They are passed individually to the RowHandler. The user can use them as
   * they want (instantiate a bean, execute logic ...).
   * The user should:
   * 1. extend the RowHandler abstract class
   * 2. implement the handle() method
   * The implementation should be as simple as possible.
   * @return the rows in the result set for a single procedure call.
   * @throws DataRuntimeException for any error.
   */
  public <T> List<T> getList( RowHandler<T> singleRowHandler)
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( true );
    if ( resultSet == null)
    {
      return null;
    }

    ListResultHandler<T> handler = new ListCallResultHandler<T>( singleRowHandler );
    return handler.handle(resultSet);
  } //end getList method


  /**
   * Return all the OUT/INOUT parameters for a single procedure call.  
   * These are put into an Object[] and should be retrieved using a 
   * consistent interface both in the case of if they were in the 
   * original user parameters or not.
   * The user must know what they are getting since the order and type 
   * of the objects must be known.
   * 
   * @return outputParms object array of objects
   */
  public Object[] getOutputParms ()
  {

    if ( cstmt_ == null )
    {
      // Output parameters can only be read while the statement is open, even when they were
      // already read once. Because moveToNext closes the statement when results run out, read them
      // before exhausting the results.
      throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_SP_CLOSED"),null, 10036);
    }

    // Filled lazily only when getOutAndInOutParameters has not already built the array; later
    // calls return the same array. Here the slot count is the length of the mode array, not the
    // size of the SQL parameter list.
    if ( outputParameters_ == null ) {
            
      int  parameterMarkerCount = 0;

         
      //get the modes from the parameter meta data
      int [][] parameterMetaData = statementDescriptor_.getParameterMetaData();
       
         
       
      int [] sqlParameterModeArray = null;
         
      if ( parameterMetaData != null )
      {
        // extract the parameter modes, stored in parameterMetaData[3]
        sqlParameterModeArray = parameterMetaData[3];
        
        // Without parameter metadata the count stays 0 and an empty array is returned.
        parameterMarkerCount = sqlParameterModeArray.length;      
      
        } //end-if
      outputParameters_ = new Object[ parameterMarkerCount  ];
    
      // actually do the work of processing the out parameters
      fillOutputParametersArray( cstmt_, parameterMarkerCount, sqlParameterModeArray );
    }

    return outputParameters_ ;
  } //end- getOutputParms(


  /**
   * Process the result set for a single procedure call with the ResultHandler.
   * The user should:
   * 1. extend the ResultHandler abstract class
   * 2. implement the handle() method
   * The implementation should be as simple as possible.
   * @return the result of the handler.
   * @throws DataRuntimeException for any error.
   */
  public <T> T getQuery( ResultHandler<T> handler)
  {
    ResultSet resultSet = checkPreconditionsAndGetResultSet( true );
    if ( resultSet == null)
    {
      return null;
    }
    // The handler receives the wrapped result set.
    return (T)handler.handle( resultSet );
  } //end getQuery method
    
  
  /**
   * Return the current result set for the call.
   * 
   * @return
   */
  public ResultSet getResults()
  {
    
    // Returns null once there are no more results; the statement is closed by then.
    ResultSet resultSet = checkPreconditionsAndGetResultSet( true ); 
    return resultSet;
  } //end getResults method 
    

  /**
   * Return true if the current result of the call is a result set
   * or an update count, otherwise return false.
   * @return whether there is another result or not.
   */
  private boolean hasMoreResults()
  {
    if (cstmt_ == null) // end of results at close previously called
    {
      throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_SP_CLOSED"),null, 10038);
    }
      
    // test for moreResults by updateCounts or resultSet
    return hasResultSet() || callStmtUpdateCount_ != -1;
    
  } //end hasMoreResults method
  
  private boolean hasResultSet() 
  {
    if ( cstmt_ == null ) { // end of results at close previously called
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_SP_CLOSED"),null, 10039);
    }
    return callStmtHasResultSet_;
  }

  /**
   *  Moves to the next result of the call. If the current result has not
   *  been consumed yet it is kept, otherwise cstmt.getMoreResults() is called.
   *  The statement is closed when there are no more results.
   * 
   * @return whether there is another result or not.
   * @throws DataRuntimeException
   */
  public boolean moveToNext() 
  {
    if ( cstmt_ == null ) { // end of results at close previously called
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_SP_CLOSED"),null, 10040);
    }
    // The flag is true while a result is available but not yet consumed. On the first call after
    // construction, this uses the result of the execute itself instead of calling getMoreResults.
    // So callStmtHasResultSet_ and callStmtUpdateCount_ must reflect that execute before the first
    // call. With the constructor defaults (false, -1), the first call reports no result and closes
    // the statement.
    if ( !alreadyHaveMoreResults_ ) { // need more results
      
      alreadyHaveMoreResults_ = true; // don't get it again if call again on hasMoreResults
      // -1 means no update count. It stays -1 when the next result is a result set.
      callStmtUpdateCount_ = -1;
      try { 
        // KEEP_CURRENT_RESULT leaves result sets that were already handed out open, so iterators
        // returned earlier can still read after the call moves on. A plain getMoreResults() would
        // close them.
        callStmtHasResultSet_ = cstmt_.getMoreResults( java.sql.Statement.KEEP_CURRENT_RESULT );
        if ( !callStmtHasResultSet_ ) {
          callStmtUpdateCount_ = cstmt_.getUpdateCount();
        }
      } catch (SQLException e) {
        throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly( null, Messages.getText("ERR_MORE_RES"), e, 10263);
      } 
    } else  { // already had more results so use the current one
      // The pending result is consumed now, so the next call fetches a new one.
      alreadyHaveMoreResults_ = false;   // we have used up our new result 
    }

    // No result set and an update count of -1 means the JDBC result chain is exhausted; an update
    // count of 0 still counts as a result. Once exhausted, the statement is closed, and every
    // later call that needs cstmt_ throws ERR_SP_CLOSED.
    boolean tmp = hasMoreResults();
    if ( !tmp ) {
      this.close();
    }

    return tmp;
  }
  
  /**
   * Set the call statement.
   * 
   * @param callStatement
   */
  public void setCallStatement( CallableStatement callStatement ) 
  {
    cstmt_ = callStatement;
  }

  
  /**
   * Parameter types of the wrapper method: (String name, Object value).
   */
  private final static Class[]  SHORT_SET_PARAMS = new Class[]{ String.class, Object.class };  

  /**
   * Return the public method "get" taking a String and an Object, which is used
   * as a beanwrapper to set a value by the hostVariableName when the bean has no
   * property for it.
   * 
   * @param beanClass
   * @return
   * @throws PrivilegedActionException
   * @throws SecurityException
   * @throws NoSuchMethodException
   */
  private Method getMethodWithParmsForClass( Class beanClass) 
    throws PrivilegedActionException, SecurityException, NoSuchMethodException
  {    
    // Under a security manager the reflective lookup runs in doPrivileged, and a
    // NoSuchMethodException then arrives wrapped in PrivilegedActionException.
    if ( DataProperties.runningUnderSecurityManager_ ) {
    
      return (Method) AccessController.doPrivileged(
                                          getMethodWithParms( beanClass, "get", (Class[])SHORT_SET_PARAMS )
                                          );
    }
    else {
    
      return (Method) getMethodWithParmsNoSM( beanClass, "get", (Class[])SHORT_SET_PARAMS );
    }
 
  }


  /**
   * Static method to return the method of the class beanClass using the passed
   * <tt>methodName</tt> and the <tt>methodParms</tt>.
   * 
   * @param beanClass
   * @param methodName
   * @param methodParms
   * @return
   * @throws SecurityException
   * @throws NoSuchMethodException
   */
  private static Method getMethodWithParmsNoSM(Class beanClass, String methodName, Class[] methodParms)
      throws SecurityException, NoSuchMethodException
  {
    // getMethod finds public methods only, including inherited ones.
    return beanClass.getMethod(methodName, methodParms);
  } //end getMethodWithParmsNoSM
  
  
  /**
   * Static method to return a PrivilegedExceptionAction to get the BeanWrapper method
   * for a passed in bean class.
   * 
   * @param beanClass
   * @param methodName
   * @param parmTypes
   * @return
   */
  private final static PrivilegedExceptionAction<Method> getMethodWithParms( 
                                                final Class beanClass
                                              , final String methodName
                                              , final Class[] parmTypes
                                              )
  {
    
    return new PrivilegedExceptionAction<Method>()
    {
      
      public Method run() throws NoSuchMethodException
      {
        return getMethodWithParmsNoSM( beanClass, methodName, parmTypes );
      } 
    };
  } //end getMethodWithParms

}
