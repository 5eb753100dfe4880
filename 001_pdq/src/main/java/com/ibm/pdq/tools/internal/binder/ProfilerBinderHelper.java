package com.ibm.pdq.tools.internal.binder;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.SQLJColumnMetaData;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.db2.XmlFileHelper;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.wrappers.db2.StatementProxyHandler;
import com.ibm.pdq.tools.internal.ToolsLogger;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProfilerBinderHelper {

  private NodeList statementSetList_ = null;
  private XmlFileHelper xmlHelper_;
  private ArrayList<Integer> bindablePkgIndex_ = new ArrayList<Integer>();
  private ArrayList<Integer> bindableStmtInPkgList_ = new ArrayList<Integer>();
  private Boolean[] autoGenStmtIndArray_;
  private String[] sqlStmtArray_;
  private ArrayList<String> bindStatements_;

  // Attributes for typeSqlResultSet sql statement
  private String[] resultSetCon_;
  private ArrayList<Integer> bindSectionNum_; // holds section numbers stored for bind usage
  private ArrayList<Integer> savedBindSectionNum_; // holds section numbers saved for MRI, INSERT, MERGE
  private ArrayList<SQLJColumnMetaData> hostVariableInfo_;
  private ArrayList<SQLJColumnMetaData> savedHostVariableInfo_;
  private DB2Connection bindConn_;
  private BindMetaDataInfo bindMetaDataInfo_ = null;

  private String[] resultSetHold_;
  private String[] cursorNames_;
  private String[] cursorAttributes_;
  private String[] processedSQL_;
  private File xmlFile_;
  private String storedBindOptions_;
  private String[] statementType_;
  private String[] statementParamType_;
  private boolean prepareOptionReadOnly_;

  public void loadData(String xmlfileName) {
    Element rootElem = null;

    try {
      xmlFile_ = new File(xmlfileName);
      xmlHelper_ = new XmlFileHelper();

      xmlHelper_.createXmlDocumentFromFile(xmlFile_);
      xmlHelper_.initRootElementForXmlDocument();
      if ((rootElem = xmlHelper_.getRootElement()) != null) {
        Configuration.checkCompatibilityOfXmlForClientOptmizier(rootElem);
        statementSetList_ = rootElem.getElementsByTagName("statementSet");

        // getElementsByTagName never returns null, it returns an empty NodeList if none were found.
        if (statementSetList_ != null & statementSetList_.getLength() > 0) {
          Element pkgElement = null;
          Element stmtsElement = null;

          for (int i = 0; i < statementSetList_.getLength(); i++) {
            pkgElement =
                (Element) ((Element) statementSetList_.item(i))
                    .getElementsByTagName("package").item(0);
            stmtsElement =
                (Element) ((Element) statementSetList_.item(i))
                    .getElementsByTagName("statements").item(0);

            // A statement set counts as bindable only when its package is marked bindable and at
            // least one of its statements is. A missing attribute reads as "" and counts as not
            // bindable.
            if (pkgElement.getAttribute("isBindable").equalsIgnoreCase("true")) {
              // check whether the package contains at least one bindable statement
              Element secElem = null;
              String bindableStmt = null;
              int validStmtCount = 0;
              NodeList nodeList = stmtsElement.getElementsByTagName("statement");

              for (int j = 0; j < nodeList.getLength(); j++) {
                secElem = (Element) nodeList.item(j);
                bindableStmt =
                    ((Element) secElem.getElementsByTagName("statementAttributes")
                        .item(0)).getAttribute("isBindable");

                if (bindableStmt.equalsIgnoreCase("true")) {
                  validStmtCount++;
                  // Scanning stops at the first bindable statement, so validStmtCount is never
                  // more than 1.
                  break;
                  // there is at least one valid statement, so we will store the bind info.
                  // otherwise do not store
                }
              }

              if (validStmtCount > 0) {
                // add index of the current statement set to the array list of bindable packages.
                bindablePkgIndex_.add(new Integer(i));
              }
            }
          }
        }
      }
    } catch (PrivilegedActionException x) {
      throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText(
          "ERR_IO_XML", xmlfileName), x, 10581);
    } catch (IOException x) {
      throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText(
          "ERR_IO_XML", xmlfileName), x, 10491);
    } catch (TransformerException x) {
      throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText(
          "ERR_INV_XML", xmlfileName), x, 10492);
    } catch (ParserConfigurationException x) {
      throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText(
          "ERR_INV_XML", xmlfileName), x, 10493);
    } catch (SAXException x) {
      throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText(
          "ERR_INV_XML", xmlfileName), x, 10490);
    }
  }

  public void setBindMetaDataInfo(BindMetaDataInfo bindMetaDataInfo) {
    bindMetaDataInfo_ = bindMetaDataInfo;
  }

  /**
   * loadData, setBindMetaDataInfo and setBindConnection must all have been called first. pkgIndex
   * is a position in the statementSet list, normally one of the values from getBindablePkgList.
   * The same BindMetaDataInfo object is filled in and returned for every package.
   */
  public BindMetaDataInfo getBindMetaDataInfo(int pkgIndex) throws SQLException {
    // populate data for next package
    loadDataForNextPackage(pkgIndex);

    return bindMetaDataInfo_;
  }

  private void loadDataForNextPackage(int pkgIndex) throws SQLException {
    Element statementSet = (Element) statementSetList_.item(pkgIndex);
    Element pkgNode =
        (Element) statementSet.getElementsByTagName("package").item(0);
    String collectionName = pkgNode.getAttribute("collection");
    String rootPkgName = pkgNode.getAttribute("name");
    String version = pkgNode.getAttribute("version");
    String conToken = pkgNode.getAttribute("consistencyToken");
    storedBindOptions_ = pkgNode.getAttribute("bindOptions");

    NodeList stmtNodelist = statementSet.getElementsByTagName("statement");

    if (stmtNodelist != null && stmtNodelist.getLength() > 0) {
      populateData(statementSet);

      BindUtils parser = new BindUtils();

      // build Bind statements using statement and parametermetadata information
      for (int j = 0; j < sqlStmtArray_.length; j++) {
        // **** remove final semicolon  from the statement for all statements ****
        sqlStmtArray_[j] = BindLexer.removeFinalSemicolon(sqlStmtArray_[j]);

        boolean isautoGenKeyArrayStmt = autoGenStmtIndArray_[j];
        if (statementType_[j].equalsIgnoreCase("Query") || isautoGenKeyArrayStmt) {
          // cursor entry
          buildCursorEntry(j, parser);
        } else {
          // non-cursor entry
          buildNonCursorEntry(j, parser);
        }
      }

      bindMetaDataInfo_.setCollectionName(collectionName);
      bindMetaDataInfo_.setRootPkgName(rootPkgName);
      bindMetaDataInfo_.validateCollectionAndPackageNameLength(collectionName, rootPkgName);
      // Bind statements, section numbers and host variable info are parallel arrays, so their
      // order must match.
      bindMetaDataInfo_.setBindStatements(bindStatements_.toArray(new String[bindStatements_.size()]));
      bindMetaDataInfo_.setPkgVersion(version);

      // setSectionNumber requires an array of ints
      int[] sectionNumArray = new int[bindSectionNum_.size()];

      for (int i = 0; i < sectionNumArray.length; i++) {
        sectionNumArray[i] = bindSectionNum_.get(i).intValue();
      }
      bindMetaDataInfo_.setSectionNumber(sectionNumArray);
      bindMetaDataInfo_.setHostVariableInfo(hostVariableInfo_.toArray(new SQLJColumnMetaData[hostVariableInfo_.size()]));
      bindMetaDataInfo_.setConsistencyToken(XmlFileHelper.getConsistencyTokenAsByteArray(conToken));
      // Bind options are set only when the attribute is present and non-empty. DOM getAttribute
      // returns "" when the attribute is missing.
      if (storedBindOptions_ != null && storedBindOptions_.length() > 0) {
        bindMetaDataInfo_.setStoredBindOptions(storedBindOptions_);
      }
    }
  }

  /**
   * This returns the internal list itself, not a copy.
   */
  public ArrayList getBindablePkgList() {
    return bindablePkgIndex_;
  }

  private String getPreparedSQL(Element stmtEle) {
    String sqlStr =
        stmtEle.getElementsByTagName("prepareSql").item(0).getTextContent();
    return StatementProxyHandler.filterComments(sqlStr, true);
  }

  private String getStatementType(Element stmtEle) {
    return stmtEle.getElementsByTagName("statementType").item(0).getTextContent();
  }

  private String getProcessedSQL(Element stmtEle) {
    String processedSQL = null;
    NodeList nl =
        stmtEle.getElementsByTagName("processedSql");

    if (nl != null && nl.getLength() > 0) {
      processedSQL = nl.item(0).getTextContent();
    }

    // processedSql is optional. Null is returned when the element is absent.
    return processedSQL == null ? null : StatementProxyHandler.filterComments(processedSQL, true);
  }

  private boolean isBindableStmt(Element stmtEle) {
    Element stmtAttrNode =
        (Element) stmtEle.getElementsByTagName("statementAttributes").item(0);
    String isBindStr = stmtAttrNode.getAttribute("isBindable");

    if (isBindStr.equalsIgnoreCase("true")) {
      return true;
    }
    return false;
  }

  private Integer getSectionNumber(Element stmtEle) {
    // A missing or non-numeric sectionNumber makes new Integer throw NumberFormatException, since
    // getAttribute returns "" for a missing attribute.
    return new Integer(stmtEle.getAttribute("sectionNumber"));
  }

  private String getValuefromStatementAttributes(Element stmtEle, String propName) {
    Element stmtAttrNode =
        (Element) stmtEle.getElementsByTagName("statementAttributes").item(0);

    return stmtAttrNode.getAttribute(propName);
  }

  private boolean isAutoGeneratedKeysArrayStatement(Element stmtEle) {
    boolean isAutoGenKeyArrayStmt = false;
    NodeList autoGenColName =
        stmtEle.getElementsByTagName("autoGeneratedColumnNames");
    NodeList autoGenColIndex =
        stmtEle.getElementsByTagName("autoGeneratedColumnIndexes");
    // getElementsByTagName never returns null, it returns an empty NodeList if none were found.
    if ((autoGenColName != null && autoGenColName.getLength() > 0)
        || (autoGenColIndex != null && autoGenColIndex.getLength() > 0)) {
      isAutoGenKeyArrayStmt = true;
    }

    return isAutoGenKeyArrayStmt;
  }

  private void populateData(Element stmtSetNode) throws SQLException {
    // initialize temporary variables
    int columns = 0;
    SQLJColumnMetaData paramMetaDataInfo = null;
    String sqlStr = null; // for use with interim statement string when creating Bind statement
    // get all the statement elements
    NodeList nodelist =
        stmtSetNode.getElementsByTagName("statement");

    if (nodelist != null && nodelist.getLength() > 0) {
      // loop through nodelist to create new list that contains the indices of the
      // isBindable statements.
      bindableStmtInPkgList_ = new ArrayList<Integer>();

      for (int i = 0; i < nodelist.getLength(); i++) {
        if (isBindableStmt((Element) nodelist.item(i))) {
          bindableStmtInPkgList_.add(new Integer(i));
        }
      }
    }

    if (!bindableStmtInPkgList_.isEmpty()) {
      int numHostVars = 0;

      // init rest of fields typically the size of sqlStmtArray.
      initialize(bindableStmtInPkgList_.size());

      // loop through and populate initial data values.
      // i is used as the index for the data arrays.
      Iterator itr = bindableStmtInPkgList_.iterator();
      int ind = 0;
      int i = 0;

      while (itr.hasNext()) {
        ind = ((Integer) itr.next()).intValue();

        // store statement information at bind time objects
        Element nodeElement = (Element) nodelist.item(ind);
        sqlStr = getPreparedSQL(nodeElement);
        boolean isautoGenKeyArrayStmt = isAutoGeneratedKeysArrayStatement(nodeElement);

        // convert the prepare string to native SQL
        sqlStmtArray_[i] = bindConn_.nativeSQL(sqlStr);
        bindSectionNum_.add(getSectionNumber(nodeElement));
        // save section number here as well so that it is available later for INSERT and MERGE multi_row_parameter.
        savedBindSectionNum_.add(getSectionNumber(nodeElement));

        // store processed SQL for auto-generated key arrays
        processedSQL_[i] = getProcessedSQL(nodeElement);

        // store statement type information
        statementType_[i] = getStatementType(nodeElement);

        autoGenStmtIndArray_[i] = new Boolean(isautoGenKeyArrayStmt && statementType_[i].equals("INSERT"));

        // store statement parameter type information
        statementParamType_[i] = getValuefromStatementAttributes(nodeElement, "parameterType");

        // store typeSqlResultSet attributes through temporary strings
        resultSetCon_[i] = getValuefromStatementAttributes(nodeElement, "resultSetConcurrency");
        resultSetHold_[i] = getValuefromStatementAttributes(nodeElement, "resultSetHoldability");
        cursorAttributes_[i] = getValuefromStatementAttributes(nodeElement, "prepareOptions");
        cursorNames_[i] = getValuefromStatementAttributes(nodeElement, "cursorName");

        // handle typeHost variables
        NodeList topMetaDatalist =
            nodeElement.getElementsByTagName("parameterMetadata");

        if (topMetaDatalist != null && topMetaDatalist.getLength() > 0) {
          Element topMetaDataElement = (Element) topMetaDatalist.item(0);

          // load the metadatainfo
          NodeList metaDataNodeList =
              topMetaDataElement.getElementsByTagName("parameter");

          if (metaDataNodeList != null && metaDataNodeList.getLength() > 0) {
            columns = metaDataNodeList.getLength();

            // array initializations
            boolean[] nullables = new boolean[columns];
            int[] sqlPrecisions = new int[columns];
            int[] sqlScales = new int[columns];
            long[] sqlLengths = new long[columns];
            int[] sqlTypes = new int[columns];
            int[] sqlCcsids = new int[columns];
            String[] sqlNames = new String[columns];

            for (int j = 0; j < metaDataNodeList.getLength(); j++) {
              Element metaDataElement = (Element) metaDataNodeList.item(j);

              // store the metadata attributes for each parameter
              nullables[j] = Boolean.valueOf(metaDataElement.getAttribute("nullable")).booleanValue();

              // Each numeric attribute must be present and a valid int, or NumberFormatException
              // is thrown. The length is read as an int and then widened to long.
              sqlPrecisions[j] =
                  new Integer(metaDataElement.getAttribute("precision")).intValue();
              sqlScales[j] = new Integer(metaDataElement.getAttribute("scale")).intValue();
              sqlLengths[j] = new Integer(metaDataElement.getAttribute("length")).intValue();
              sqlTypes[j] = new Integer(metaDataElement.getAttribute("db2type")).intValue();
              sqlCcsids[j] = new Integer(metaDataElement.getAttribute("ccsid")).intValue();
              sqlNames[j] = metaDataElement.getAttribute("columnName");
            }

            paramMetaDataInfo =
                new SQLJColumnMetaData(columns, nullables, sqlPrecisions, sqlScales, sqlLengths, sqlTypes, sqlCcsids,
                    sqlNames);

            // allow for two host variables per parameter (value and indicator)
            numHostVars = paramMetaDataInfo.columns * 2;
          }
        }

        // typeHost variable data needs to be added to hostvariableinfo even if this is null because of possible MRI/NOT ATOMIC
        // data to be added
        processHostVariables(paramMetaDataInfo, numHostVars, i);

        // These are reset so that a statement without parameterMetadata does not reuse the
        // previous statement's parameters.
        paramMetaDataInfo = null;
        numHostVars = 0;
        i++;
      } // end while
    } // bindablestmt
  }

  private void initialize(int elementCount) {
    sqlStmtArray_ = new String[elementCount];
    hostVariableInfo_ = new ArrayList<SQLJColumnMetaData>(elementCount);
    savedHostVariableInfo_ = new ArrayList<SQLJColumnMetaData>(elementCount);
    bindStatements_ = new ArrayList<String>(elementCount);
    bindSectionNum_ = new ArrayList<Integer>(elementCount);
    savedBindSectionNum_ = new ArrayList<Integer>(elementCount);
    autoGenStmtIndArray_ = new Boolean[elementCount];

    resultSetCon_ = new String[elementCount];
    resultSetHold_ = new String[elementCount];
    cursorAttributes_ = new String[elementCount];
    cursorNames_ = new String[elementCount];
    processedSQL_ = new String[elementCount];
    statementType_ = new String[elementCount];
    statementParamType_ = new String[elementCount];
  }

  private void processHostVariables(SQLJColumnMetaData paramInfo, int numHostVars, int nodeIndex) {
    // paramInfo may be null when numHostVars is 0. The loop then never runs, and an empty entry is
    // still added so that both lists keep one entry per statement.
    SQLJColumnMetaData hostVarInfo = new SQLJColumnMetaData(numHostVars);

    int twiceIndex = 0;
    // Each parameter takes two slots: the value at an even position and its indicator right after
    // it. For example, 3 parameters give numHostVars 6, with values at 0, 2 and 4 and indicators
    // ind@1, ind@2 and ind@3 at 1, 3 and 5.
    for (int index = 0; index < numHostVars / 2; index++) {
      // Copy the data for the typeHost Variables into the first cloned column
      twiceIndex = index * 2;
      hostVarInfo.sqlTypes[twiceIndex] = paramInfo.sqlTypes[index];
      hostVarInfo.nullables[twiceIndex] = paramInfo.nullables[index];

      // DB2 decimal types (484, 485) keep precision and scale, other types keep the length
      if (hostVarInfo.sqlTypes[twiceIndex] == 484 || hostVarInfo.sqlTypes[twiceIndex] == 485) {
        hostVarInfo.sqlPrecisions[twiceIndex] = paramInfo.sqlPrecisions[index];
        hostVarInfo.sqlScales[twiceIndex] = paramInfo.sqlScales[index];
        hostVarInfo.sqlLengths[twiceIndex] = 0;
      } else {
        hostVarInfo.sqlPrecisions[twiceIndex] = 0;
        hostVarInfo.sqlScales[twiceIndex] = 0;
        hostVarInfo.sqlLengths[twiceIndex] = paramInfo.sqlLengths[index];
      }
      hostVarInfo.sqlCcsids[twiceIndex] = paramInfo.sqlCcsids[index];

      if ((paramInfo.sqlNames[index] == null) || paramInfo.sqlNames[index].equals("")) {
        // if Java doesn't think there is a label for parameters, set host variable
        // names to "p<#>".
        hostVarInfo.sqlNames[twiceIndex] = "p" + index;
      } else {
        hostVarInfo.sqlNames[twiceIndex] = paramInfo.sqlNames[index];
      }

      // The indicator variable: type 501, length 2, not nullable
      hostVarInfo.nullables[twiceIndex + 1] = false;
      hostVarInfo.sqlLengths[twiceIndex + 1] = 2;
      hostVarInfo.sqlPrecisions[twiceIndex + 1] = 0;
      hostVarInfo.sqlScales[twiceIndex + 1] = 0;
      hostVarInfo.sqlTypes[twiceIndex + 1] = 501;
      hostVarInfo.sqlNames[twiceIndex + 1] = "ind@" + (index + 1);
    }
    hostVariableInfo_.add(hostVarInfo);
    savedHostVariableInfo_.add(hostVarInfo);
  }

  private void buildNonCursorEntry(int index, BindUtils parser) {
    String bindText = null;
    String tempSqlStr = null;

    /*
     * Because non cursor statements can contain named prepare markers, we need to use the parseSQLTextForDB2 function then add
     * indicator variables
     */
    if (savedHostVariableInfo_.get(index).columns > 0) {
      tempSqlStr = parser.parseSQLTextForDB2(sqlStmtArray_[index]);
      bindText = parser.addIndicatorMarkers(tempSqlStr);
      String not_atomic_clause = " NOT ATOMIC CONTINUE ON SQLEXCEPTION ";
      String multi_row_clause = " FOR :H ROWS ";
      // Special processing to handle Insert and Merge for multi_row_parameters.
      if (statementType_[index].equals("INSERT") && statementParamType_[index].equals("MULTI_ROW_PARAMETERS")
          && bindMetaDataInfo_.isSupportsZosMRIFormat()) {
        // we need to create a separate bindStatements_ entry for INSERT MULTI_ROW_PARAMETER as well as
        // a separate section number and host variable array.
        // The original insert statement is stored first, then the multi row form is inserted as well.
        bindStatements_.add(bindText);

        // now need to insert the section number for the NOT ATOMIC using the section number of the current statement
        // plus one, based on the saved section number.
        int reservedSectionNumber = savedBindSectionNum_.get(index).intValue() + 1;
        // The saved section number of this statement is used as the list position, and the value
        // stored there is that number plus one. For example, saved section 3 puts 4 at position 3,
        // and later entries shift right.
        bindSectionNum_.add(savedBindSectionNum_.get(index).intValue(), new Integer(reservedSectionNumber));

        bindText = bindText + multi_row_clause + not_atomic_clause;
        // Host variable info for the MRI form goes in at the same position as its bind statement
        // and section number, so the three lists stay parallel.
        addHostVariableForMRI(savedBindSectionNum_.get(index).intValue(), savedHostVariableInfo_.get(index), statementType_[index]);
        // This call to bindStatement.add must be done AFTER we retrieve the new section number.
        bindStatements_.add(savedBindSectionNum_.get(index).intValue(), bindText);

        // The early return skips the rowset stripping and the final add below, because both INSERT
        // entries are already stored.
        return;
      } // if Insert
      else if (statementType_[index].equals("MERGE") && bindMetaDataInfo_.isSupportsZosMRIFormat()) {
        // For MERGE, the original statement gets modified, it does NOT get a new section number.
        Pattern AS_Pat = Pattern.compile("(\\)\\s*[Aa][Ss])\\s+");
        Pattern noAS_Pat = Pattern.compile("(\\)\\s*[Oo][Nn])\\s*");
        Matcher m1 = AS_Pat.matcher(bindText);
        Matcher m2 = noAS_Pat.matcher(bindText);
        StringBuffer sb = new StringBuffer();

        if (m1.find()) {
          m1.appendReplacement(sb, multi_row_clause + " )" + " AS ");
          m1.appendTail(sb);
        } else if (m2.find()) {
          m2.appendReplacement(sb, multi_row_clause + " )" + " ON ");
          m2.appendTail(sb);
        } else {
          sb.append(bindText);
        }

        // Add NOT ATOMIC STATEMENT to the end
        bindText = sb.toString() + not_atomic_clause;

        // for Merge Host Variables, we just modify the current host variable info entry
        // as the Merge statement text gets modified, not a new MRI entry added.
        addHostVariableForMRI(savedBindSectionNum_.get(index).intValue(), savedHostVariableInfo_.get(index), statementType_[index]);
      }// if Merge
    } // the host variable is > 0
    else {
      bindText = sqlStmtArray_[index];
    }

    // Handle the special case for inserts with arrays where bindtext will be FOR ROW :H:H OF ROWSET
    Pattern pat1 = Pattern.compile("\\s*FOR\\s+ROW\\s+:H:H\\s+OF\\s+ROWSET");
    Matcher m1 = pat1.matcher(bindText);
    StringBuffer tempSB = new StringBuffer();

    if (m1.find()) {
      m1.appendReplacement(tempSB, " ");
      m1.appendTail(tempSB);
      bindText = tempSB.toString();
      ToolsLogger.getLogger().log(Level.FINER, Messages.getText("MSG_PROFILER_ROWSET_NOT_SUPPORTED"));
    }

    // store SQL string (cursor or non-cursor or NOT ATOMIC)
    bindStatements_.add(bindText);
  }

  private void addHostVariableForMRI(int index, SQLJColumnMetaData hostVarInfoForThisStmt, String stmtType) {
    // copy the host variable info of the statement and add one more entry for the row count
    SQLJColumnMetaData mriHostVar = new SQLJColumnMetaData(hostVarInfoForThisStmt.columns + 1);
    mriHostVar.isDescribed = hostVarInfoForThisStmt.isDescribed;
    int destPos = 0;

    if (hostVarInfoForThisStmt.nullables != null) {
      System.arraycopy(hostVarInfoForThisStmt.nullables, 0, mriHostVar.nullables, destPos, hostVarInfoForThisStmt.nullables.length);
    }

    if (hostVarInfoForThisStmt.sqlCcsids != null) {
      System.arraycopy(hostVarInfoForThisStmt.sqlCcsids, 0, mriHostVar.sqlCcsids, destPos, hostVarInfoForThisStmt.sqlCcsids.length);
    }

    if (hostVarInfoForThisStmt.sqlLabels != null) {
      System.arraycopy(hostVarInfoForThisStmt.sqlLabels, 0, mriHostVar.sqlLabels, destPos, hostVarInfoForThisStmt.sqlLabels.length);
    }

    if (hostVarInfoForThisStmt.sqlLengths != null) {
      System.arraycopy(hostVarInfoForThisStmt.sqlLengths, 0, mriHostVar.sqlLengths, destPos, hostVarInfoForThisStmt.sqlLengths.length);
    }

    if (hostVarInfoForThisStmt.sqlNames != null) {
      System.arraycopy(hostVarInfoForThisStmt.sqlNames, 0, mriHostVar.sqlNames, destPos, hostVarInfoForThisStmt.sqlNames.length);
    }

    if (hostVarInfoForThisStmt.sqlPrecisions != null) {
      System.arraycopy(hostVarInfoForThisStmt.sqlPrecisions, 0, mriHostVar.sqlPrecisions, destPos, hostVarInfoForThisStmt.sqlPrecisions.length);
    }

    if (hostVarInfoForThisStmt.sqlScales != null) {
      System.arraycopy(hostVarInfoForThisStmt.sqlScales, 0, mriHostVar.sqlScales, destPos, hostVarInfoForThisStmt.sqlScales.length);
    }

    if (hostVarInfoForThisStmt.sqlTypes != null) {
      System.arraycopy(hostVarInfoForThisStmt.sqlTypes, 0, mriHostVar.sqlTypes, destPos, hostVarInfoForThisStmt.sqlTypes.length);
    }

    // The added last parameter holds the number of rows: an integer that
    // is not nullable
    int ndx = hostVarInfoForThisStmt.columns;
    mriHostVar.nullables[ndx] = false;
    mriHostVar.sqlLengths[ndx] = 4;
    mriHostVar.sqlPrecisions[ndx] = 0;
    mriHostVar.sqlScales[ndx] = 0;
    mriHostVar.sqlTypes[ndx] = 496; // INTEGER
    mriHostVar.sqlNames[ndx] = "numRows";

    // if we have an multi_row insert, we have already inserted the original host variable data
    if (stmtType.equals("INSERT")) {
      hostVariableInfo_.add(index, mriHostVar);
    } else if (stmtType.equals("MERGE")) {
      hostVariableInfo_.set(index - 1, mriHostVar);
    }
  }

  private void buildCursorEntry(int index, BindUtils parser) {
    String resultSetConcurrency = resultSetCon_[index];
    String resultSetHoldability = resultSetHold_[index];
    String cursorAttributes = cursorAttributes_[index];

    String cursorName = cursorNames_[index];

    StringBuffer bindTextSB = new StringBuffer();

    // Quote the cursor name unless it is a DB_PDQ_SPC cursor name
    if (!cursorName.startsWith("DB_PDQ_SPC")) {
      cursorName = "\"" + cursorName + "\"";
    }
    bindTextSB.append("DECLARE " + cursorName);

    // prepareOptionReadOnly_ is assigned only inside appendCursorAttributes, and the check below
    // reads it.
    if (cursorAttributes != null) {
      appendCursorAttributes(bindTextSB, cursorAttributes, resultSetHoldability);
    }

    bindTextSB.append(" FOR ");

    // for INSERT with auto generated keys string should be processed SQL
    // not the original user SQL
    String tempSqlStr = null;
    boolean isautoGenKeyArrayStmt = autoGenStmtIndArray_[index];

    if (isautoGenKeyArrayStmt) {
      tempSqlStr = processedSQL_[index];
    } else {
      tempSqlStr = sqlStmtArray_[index];
    }

    // columns here counts host variables (two per parameter), so markers are rewritten only when
    // the statement has parameters.
    if (savedHostVariableInfo_.get(index).columns > 0) {
      tempSqlStr = parser.parseSQLTextForDB2(tempSqlStr);
      tempSqlStr = parser.addIndicatorMarkers(tempSqlStr);
    }

    String bindText = bindTextSB.toString() + tempSqlStr;

    // Append "FOR UPDATE" or "FOR READ ONLY" unless the statement already has such a clause
    if (resultSetConcurrency.equalsIgnoreCase("CONCUR_UPDATABLE") && !prepareOptionReadOnly_) {
      if (!StaticProfileConstants.forUpdatePat.matcher(bindText).find()) {
        bindText = bindText + " FOR UPDATE ";
      }
    } else if (resultSetConcurrency.equalsIgnoreCase("CONCUR_READ_ONLY")
        && (!StaticProfileConstants.forReadOnlyPat.matcher(bindText).find()
            && !StaticProfileConstants.forUpdatePat.matcher(bindText).find() && !StaticProfileConstants.forFetchOnlyPat.matcher(bindText).find())) {
      bindText = bindText + " FOR READ ONLY ";
    }

    bindStatements_.add(bindText);
  }

  private void appendCursorAttributes(StringBuffer bindTextSB, String cursorAttributes, String resultSetHoldability) {
    String scrollStr = "";
    /* Case where we have WITH ROWSET POSITIONING, NO SCROLL*/
    String tempStr = cursorAttributes;

    // WITH ROWSET POSITIONING and then FOR UPDATE are stripped from the prepare options before the
    // SCROLL clause is taken from what is left.
    Pattern pat1 = Pattern.compile("\\s*WITH\\s+ROWSET\\s+POSITIONING");
    Matcher m1 = pat1.matcher(cursorAttributes);
    StringBuffer tempSB = new StringBuffer();

    if (m1.find()) {
      m1.appendReplacement(tempSB, " ");
      m1.appendTail(tempSB);
      tempStr = tempSB.toString();
    }

    tempSB = new StringBuffer();

    // Case where we have FOR UPDATE, it could be in non-forUpdate statement...
    Pattern pat2 = Pattern.compile("\\s*FOR\\s+UPDATE");
    Matcher m2 = pat2.matcher(tempStr);

    if (m2.find()) {
      m2.appendReplacement(tempSB, " ");
      m2.appendTail(tempSB);
      tempStr = tempSB.toString();
    }

    tempSB = new StringBuffer();

    // Case where we have FOR READ ONLY, it could be in non-ReadOnly statement...
    Pattern pat4 = Pattern.compile("\\s*FOR\\s+READ\\s+ONLY");
    Matcher m4 = pat4.matcher(tempStr);

    // This records whether the prepare options ask for FOR READ ONLY, so the FOR UPDATE clause is
    // not added later.
    if (m4.find()) {
      prepareOptionReadOnly_ = true;
    } else {
      prepareOptionReadOnly_ = false;
    }

    // Case where we the SQL string is just NO scroll.
    Pattern pat3 = Pattern.compile("([\\s\\S]+\\sSCROLL)");
    Matcher m3 = pat3.matcher(tempStr);

    if (m3.find()) {
      scrollStr = m3.group(1);
    }

    bindTextSB.append(" " + tempSB.toString() + " " + scrollStr);
    bindTextSB.append(" " + "CURSOR ");

    // Only HOLD_CURSORS_OVER_COMMIT, in any case, adds WITH HOLD.
    if (resultSetHoldability.equalsIgnoreCase("HOLD_CURSORS_OVER_COMMIT")) {
      bindTextSB.append(" " + "WITH HOLD ");
    }
  }

  public void setBindConnection(DB2Connection bindConn) {
    bindConn_ = bindConn;
  }
}
