/*
 * Binds static SQL packages through DB2Binder from three sources: a named implementation class, a
 * profiler XML file, and the statement sets of an XML descriptor. Each entry point opens one bind
 * connection with auto-commit off through BindMetaDataInfo and loads one package's metadata at a
 * time into the shared bindMetaDataInfo_ field. It then calls processBindStatements, or
 * DBRMGenerator instead when DBRMs are requested, commits once at the end, and on failure rolls
 * back and closes. Bind properties come from the bind option string and the command-line isolation
 * option via setupBindProps and setupBindOptions, which also record which options appeared in the
 * instance's flag fields. When no isolation level is chosen, a package is bound once for each
 * numeric level 1 to 4, and the level is appended to the root package name.
 */
package com.ibm.pdq.tools.internal.binder;

import com.ibm.db2.jcc.DB2Binder;
import com.ibm.db2.jcc.DB2Connection;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.WarningFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.xml.PDQXmlReader;
import com.ibm.pdq.runtime.internal.xml.PDQXmlStatementSet;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.PossibleArgs;
import com.ibm.pdq.tools.internal.ToolsLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Binds static SQL packages using the DB2 binder.
 */

public class StaticBinderImpl {

    /**
     * processBindStatements first loads this from metadata and only then calls setupBindProps, so
     * a COLLECTION bind option, written here through setCollectionName, wins for that bind.
     */
    private String collectionName_; // cached Schema (collection) name from metadata

    /**
     * Holds the package currently being bound, the root name plus a numeric isolation level, so
     * root "PKG" with level 2 gives "PKG2"; tryCommentOnPackage reads it, so it must be set before
     * each comment.
     */
    private String pkgName_; // cached package name from metadata
    /**
     * setupBindProps uses this string only when the artifact options hold no BIND_OPTIONS value.
     */
    private String bindOptionStr_; // cached BIND OPTION String

    // Following will be set to true, when
    // these options have been explicitly specified
    // in the BindOption string.
    private boolean isolationSet_ = false;
    private boolean staticReadOnlySet_ = false;
    /**
     * Set by a VALIDATE option; while false, the default bindObjectExistenceRequired of "true"
     * from setupBindOptions stays in force.
     */
    private boolean bindObjectExistenceSet_ = false;
    private boolean dbprotocolSet_ = false;
    /**
     * Set only by a BLOCKING option; CURRENTDATA writes the same queryBlockProtocol property but
     * leaves this flag alone.
     */
    private boolean queryBlockProtocolSet_ = false;
    /**
     * Replaced at each entry point and, in the profiler path, swapped for each package's own
     * instance; setupBindOptions validates ISOLATION values through it, so it must be non-null
     * before an ISOLATION option is parsed.
     */
    BindMetaDataInfo bindMetaDataInfo_ = null;

    /**
     * When non-null, tryCommentOnPackage labels packages as coming from an XML descriptor rather
     * than a Java program, and the XML entry points name it in their error and completion
     * messages.
     */
    private String xmlFileName_;

    /**
     * Key under which every option is read from or written to the ArtifactOptionsSet.
     */
    private static final Tool tool_ = Tool.BINDER;

    /**
     * bind the statements of the named class
     *
     * @param toolsVersion
     *            the tools version passed on to the metadata
     * @param artifactOptionsSet
     *            the options used for the bind
     * @param implClassName
     *            the fully-qualified name of the class to bind
     */
    public void runBind(String toolsVersion, ArtifactOptionsSet artifactOptionsSet, String implClassName) {
        bindMetaDataInfo_ = new BindMetaDataInfo();

        // Obtained before the try block, so a failure here is not wrapped in ERR_BIND_FAIL and
        // there is no connection for the cleanup code to roll back or close.
        DB2Connection bindConn = bindMetaDataInfo_.getDB2ConnectionForBindAndUnsetAutoCommit(artifactOptionsSet);
        try {
            bindMetaDataInfo_.setMetaData(implClassName, bindConn, toolsVersion);
            // A package with no statements to bind is skipped: nothing is bound or committed, but
            // the finally block still closes the connection.
            if (this.bindMetaDataInfo_.packageContainsStatementsToBind()) {
                this.collectionName_ = bindMetaDataInfo_.getCollectionName();
                this.processBindStatements(artifactOptionsSet, implClassName, bindConn);
                // One commit after processBindStatements returns covers every isolation variant
                // bound for this class.
                bindConn.commit();
            }
        }
        catch (Exception e) {
            DataRuntimeException dre;
            // A DataRuntimeException, such as a bind option error from setupBindOptions, is
            // rethrown unchanged so its specific message is not buried under ERR_BIND_FAIL.
            if (e instanceof DataRuntimeException) {
                dre = (DataRuntimeException) e;
            }
            else {
                dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                              Messages.getText("ERR_BIND_FAIL",
                                                                                               implClassName), e, 10243);
            }
            // The rollback undoes uncommitted work; its own SQLException is swallowed so that dre,
            // not a cleanup error, reaches the caller.
            try {// add safety net so don't mask actual exception on
                // failure.
                if (null != bindConn && !bindConn.isClosed()) {
                    bindConn.rollback();
                }
            }
            catch (SQLException sqle) {
            }
            throw dre;
        }
        finally {
            // Runs on success and on failure alike, and closing is skipped when the connection is
            // already closed.
            try {// add safety net so don't mask actual exception on failure.
                if (null != bindConn && !bindConn.isClosed()) {
                    bindConn.close();
                }
            }
            catch (SQLException sqle) {
            }
        }
    }

    /**
     * Binds every bindable package listed in a profiler XML file, or with generateDBRM writes
     * DBRMs for them, all on one connection with a single commit at the end.
     */
    public void runBindForProfilerXml(ArtifactOptionsSet artifactOptionsSet, String xmlFileToBind, boolean generateDBRM) {

        DB2Connection bindConn = null;
        try {
            // there can be multiple packages in the xml,
            // process each of them.
            ProfilerBinderHelper profilerHelper = new ProfilerBinderHelper();
            // The file is loaded before the connection is opened, so if loading fails, bindConn is
            // still null and the cleanup checks below skip it.
            profilerHelper.loadData(xmlFileToBind);

            bindMetaDataInfo_ = new BindMetaDataInfo();
            bindConn = bindMetaDataInfo_.getDB2ConnectionForBindAndUnsetAutoCommit(artifactOptionsSet);
            // Only database-level metadata is loaded here; the per-package metadata is fetched
            // from the helper inside bindProfilerXml.
            bindMetaDataInfo_.setDatabaseMetaData(bindConn);
            // The helper gets the same connection and BindMetaDataInfo so that its per-package
            // metadata objects use this bind session.
            profilerHelper.setBindConnection(bindConn);
            profilerHelper.setBindMetaDataInfo(bindMetaDataInfo_);

            bindProfilerXml(artifactOptionsSet, xmlFileToBind, bindConn, profilerHelper, generateDBRM);

            bindConn.commit();
        }
        catch (Exception ex) {
            // Unlike runBind, every exception is wrapped here, including a DataRuntimeException,
            // and the message names xmlFileName_ as set through setXmlFileName.
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                               Messages.getText("ERR_BIND_FAILX",
                                                                                                                xmlFileName_), ex, 10341);
            try {
                // add safety net so don't mask actual exception on failure.
                if (null != bindConn && !bindConn.isClosed()) {
                    bindConn.rollback();
                }
            }
            catch (SQLException sqle) {
            }
            throw dre;
        }
        finally {
            try {
                // add safety net so don't mask actual exception on failure.
                if (null != bindConn && !bindConn.isClosed()) {
                    bindConn.close();
                }
            }
            catch (SQLException sqle) {
            }
        }
    }

    /**
     * Walks the helper's list of bindable package indexes, makes each package's BindMetaDataInfo
     * current in bindMetaDataInfo_, and then binds it or generates its DBRM on the shared
     * connection.
     */
    private void
                    bindProfilerXml(ArtifactOptionsSet artifactOptionsSet, String xmlFileName, DB2Connection bindConn,
                                    ProfilerBinderHelper profilerHelper, boolean generateDBRM) throws FileNotFoundException,
                                                                                              IOException, SQLException {

        // get list of bindable packages
        ArrayList pkgList = profilerHelper.getBindablePkgList();
        // A null or empty list is not an error: it is only logged at FINER, and nothing is bound.
        if (pkgList != null && !pkgList.isEmpty()) {
            Iterator pkgListItr = pkgList.iterator();
            int ind = 0;
            // Starts true and becomes false when the user passed no BIND_OPTIONS value.
            boolean isbindOptionsSpecified = true;

            // Read once before the loop so the flag reflects only the user's options, not values
            // copied in from a package below.
            String bindoptions = artifactOptionsSet.getOption(tool_, PossibleArgs.BIND_OPTIONS);
            if (bindoptions == null) {
                isbindOptionsSpecified = false;
            }

            while (pkgListItr.hasNext()) {
                // Each entry is an Integer index used to fetch that package's metadata from the
                // helper.
                ind = (Integer) pkgListItr.next();
                this.bindMetaDataInfo_ = profilerHelper.getBindMetaDataInfo(ind);

                // With no user bind options, a package's stored options are written into
                // artifactOptionsSet, and setupBindProps then reads them. The value stays there,
                // so a later package with no stored options is bound with the last stored ones.
                if (bindMetaDataInfo_.getStoredBindOptions() != null && isbindOptionsSpecified == false) {
                    artifactOptionsSet.setOption(tool_, PossibleArgs.BIND_OPTIONS,
                                                 bindMetaDataInfo_.getStoredBindOptions());
                }

                // In DBRM mode no package is bound; DBRM generation replaces the bind.
                if (!generateDBRM) {
                    processBindStatements(artifactOptionsSet, xmlFileName, bindConn);
                }
                else {
                    invokeDBRMGenerator(artifactOptionsSet, xmlFileName);
                }
            }
        }
        else {
            ToolsLogger.getLogger().log(Level.FINER, Messages.getText("MSG_PROFILER_NO_BINDABLE_PKG", xmlFileName));
        }

    }

    /**
     * Produces DBRMs for the current bindMetaDataInfo_, either once at the isolation level chosen
     * by options or once for each level 1 to 4. setupBindProps runs first because it validates the
     * options and decides isIsolationSet.
     */
    private void invokeDBRMGenerator(ArtifactOptionsSet artifactOptionsSet, String xmlFileName)
                    throws FileNotFoundException, IOException, SQLException {

        Properties bindProps = setupBindProps(artifactOptionsSet, xmlFileName);
        DBRMGenerator dbrmGenerator = new DBRMGenerator();
        System.out.println(Messages.getText("MSG_DBRM_START"));
        if (this.isIsolationSet()) {
            // The property holds the decimal string written by setupBindOptions or setupBindProps,
            // so parseInt sees a number whenever the flag is true.
            Integer isolationLevel = Integer.parseInt(bindProps.getProperty("isolationLevel"));
            dbrmGenerator.generateDBRM(bindMetaDataInfo_, artifactOptionsSet, xmlFileName, isolationLevel.intValue());
        }
        else {
            for (int isolationLevel = 1; isolationLevel <= 4; isolationLevel++) {
                bindProps.put("isolationLevel", "" + isolationLevel);
                dbrmGenerator.generateDBRM(bindMetaDataInfo_, artifactOptionsSet, xmlFileName, isolationLevel);
            }

        }

        System.out.println(Messages.getText("MSG_DBRM_END", xmlFileName));
    }

    /**
     * Binds every statement set of an XML descriptor, reloading one shared BindMetaDataInfo per
     * set, on one connection with one commit.
     */
    @SuppressWarnings("unchecked")
    public void
                    runBindStatementDescriptors(ArtifactOptionsSet artifactOptionsSet, PDQXmlReader xmlReader,
                                                boolean generateDBRM) {
        this.bindMetaDataInfo_ = new BindMetaDataInfo();

        List<PDQXmlStatementSet> pdqXmlStatementSets;
        DB2Connection bindConn;

        // Statement sets are read before the connection is opened, and any failure in these two
        // lines propagates unwrapped.
        pdqXmlStatementSets = xmlReader.getPDQXml().getStatementSets();
        bindConn = bindMetaDataInfo_.getDB2ConnectionForBindAndUnsetAutoCommit(artifactOptionsSet);
        try {
            for (PDQXmlStatementSet pdqXmlStatementSet : pdqXmlStatementSets) {
                // setMetaData overwrites the shared metadata, so each set must be fully bound
                // before the loop moves on to the next.
                bindMetaDataInfo_.setMetaData(pdqXmlStatementSet, bindConn);
                // A set with no statements to bind is skipped without error.
                if (this.bindMetaDataInfo_.packageContainsStatementsToBind()) {
                    if (!generateDBRM) {
                        this.processBindStatements(artifactOptionsSet, this.xmlFileName_, bindConn);
                    }
                    else {
                        invokeDBRMGenerator(artifactOptionsSet, this.xmlFileName_);
                    }
                }
            }
            // No commit happens until every set has been processed, so a failure in any set
            // reaches the rollback below before anything is committed.
            bindConn.commit();
            // Printed only after a successful commit.
            System.out.println(Messages.getText("MSG_BIND_COMPX", this.xmlFileName_));
        }
        catch (Exception e) {
            String excpt = e.getMessage();
            // Every exception, including a DataRuntimeException, is wrapped in ERR_BIND_FAILX
            // naming xmlFileName_.
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                               Messages.getText("ERR_BIND_FAILX",
                                                                                                                this.xmlFileName_), e, 10306);
            try {
                // add safety net so don't mask actual exception on failure.
                if (null != bindConn && !bindConn.isClosed()) {
                    bindConn.rollback();
                }
            }
            catch (SQLException sqle) {
            }
            throw dre;
        }
        finally {
            try {// add safety net so don't mask actual exception on failure.
                if (null != bindConn && !bindConn.isClosed()) {
                    bindConn.close();
                }
            }
            catch (SQLException sqle) {
            }
        }
    }

    /**
     * @param xmlFileName
     *            the name of the XML descriptor being bound
     */
    public void setXmlFileName(String xmlFileName) {
        // Call this before runBindStatementDescriptors so its messages name the file. A non-null
        // value also makes tryCommentOnPackage use the XML descriptor wording for every later bind
        // on this instance.
        this.xmlFileName_ = xmlFileName;
    }

    /**
     * Binds the package described by bindMetaDataInfo_ with DB2Binder; implClassName is used only
     * for logging and for the package comment.
     */
    private void processBindStatements(ArtifactOptionsSet artifactOptionsSet, String implClassName,
                                       DB2Connection bindConn) throws SQLException {

        byte[] consistencyToken;

        int[] bindSectionNum;
        String[] bindStatements;

        ToolsLogger.getLogger().log(Level.FINER, "binding file: " + implClassName);
        // Token and collection are taken from metadata before setupBindProps runs, so a COLLECTION
        // option parsed there can still replace collectionName_.
        consistencyToken = bindMetaDataInfo_.getConsistencyToken();
        collectionName_ = bindMetaDataInfo_.getCollectionName();

        String rootPkgName = bindMetaDataInfo_.getRootPkgName();
        // A null or empty root package name stops the bind with ERR_BIND_PACKAGENAME before any
        // binder call. runBind passes that error on unchanged; the XML entry points wrap it.
        if (null != rootPkgName && !"".equals(rootPkgName)) {

            bindSectionNum = bindMetaDataInfo_.getBindSectionNum();
            bindStatements = bindMetaDataInfo_.getBindStatements();

            Properties bindProps = setupBindProps(artifactOptionsSet, implClassName);

            // One binder instance is reused for every isolation variant of this package.
            DB2Binder db2Binder = new DB2Binder();

            // isIsolationSet() is read only after setupBindProps, because either the ISOLATION
            // bind option or the command-line isolation level turns it on there. The flag is cleared
            // at the start of setupBindProps, so each package decides it from its own options.
            if (this.isIsolationSet()) {
                // Package name generation is based on isolation level attribute
                // if its set.
                Integer isolationLevel = Integer.parseInt(bindProps.getProperty("isolationLevel"));
                // For example, root "PKG" with the options resolved to numeric level 3 produces
                // the single package "PKG3".
                pkgName_ = bindMetaDataInfo_.getRootPkgName() + isolationLevel;
                ToolsLogger.getLogger().log(Level.FINER, "bind: " + bindProps + " collectionName: " + collectionName_
                                                         + " pkgName: " + pkgName_ + " consistencyToken: "
                                                         + Arrays.toString(consistencyToken) + " packageVersion: "
                                                         + bindMetaDataInfo_.getPackageVersion() + " sections: "
                                                         + Arrays.toString(bindSectionNum) + " statements: "
                                                         + Arrays.toString(bindStatements));

                db2Binder.bindPackage(collectionName_, pkgName_, consistencyToken,
                                      bindMetaDataInfo_.getPackageVersion(), bindProps, bindSectionNum, bindStatements,
                                      bindMetaDataInfo_.getHostVariableInfo(), bindConn);
                // Called after each bind so the comment targets the package just bound. A failing
                // comment does not stop the bind.
                tryCommentOnPackage(bindConn, implClassName);
                // checkNumericLevelAndReturnIsolation turns the numeric level back into isolation
                // text for the message.
                System.out.println(Messages.getText("MSG_BIND_PCK", pkgName_,
                                                    this.bindMetaDataInfo_.checkNumericLevelAndReturnIsolation(isolationLevel.intValue())));
                ToolsLogger.getLogger().log(Level.FINER, "bind complete for " + pkgName_);

            }
            else {
                // bind the package for all the files when isolation attribute
                // is not specified
                for (int isolationLevel = 1; isolationLevel <= 4; isolationLevel++) {
                    // Overwritten on each pass so the isolationLevel property given to bindPackage
                    // matches the suffix on the package name.
                    bindProps.put("isolationLevel", "" + isolationLevel);
                    // Root "PKG" yields the four packages PKG1, PKG2, PKG3 and PKG4, bound in that
                    // order.
                    pkgName_ = rootPkgName + isolationLevel;
                    ToolsLogger.getLogger().log(Level.FINER, "binding: " + bindProps + " collectionName: "
                                                             + collectionName_ + " pkgName: " + pkgName_
                                                             + " consistencyToken: " + Arrays.toString(consistencyToken)
                                                             + " packageVersion: "
                                                             + bindMetaDataInfo_.getPackageVersion() + " sections: "
                                                             + Arrays.toString(bindSectionNum) + " statements: "
                                                             + Arrays.toString(bindStatements));
                    db2Binder.bindPackage(collectionName_, pkgName_, consistencyToken,
                                          bindMetaDataInfo_.getPackageVersion(), bindProps, bindSectionNum,
                                          bindStatements, bindMetaDataInfo_.getHostVariableInfo(), bindConn);
                    tryCommentOnPackage(bindConn, implClassName);
                    System.out.println(Messages.getText("MSG_BIND_PCK", pkgName_, this.bindMetaDataInfo_
                                    .checkNumericLevelAndReturnIsolation(isolationLevel)));
                }
            }
        }
        else {
            // Thrown with a null cause because no exception led to it.
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                          Messages.getText("ERR_BIND_PACKAGENAME",
                                                                                           rootPkgName), null, 10391);
        }
    }

    /**
     * Builds the bind properties for one package and decides isIsolationSet from two places: an
     * ISOLATION bind option or the command-line ISOLATION_LEVEL argument, never both.
     */
    private Properties setupBindProps(ArtifactOptionsSet artifactOptionsSet, String implClassName) {
        String bindOptionString;
        Properties bindProps = null;
        // Bind options given as artifact options take precedence over the
        // cached bind option string.
        if (null == artifactOptionsSet.getOption(tool_, PossibleArgs.BIND_OPTIONS)) {
            bindOptionString = bindOptionStr_;
        }
        else {
            bindOptionString = artifactOptionsSet.getOption(tool_, PossibleArgs.BIND_OPTIONS);
        }
        // parse bind options. Required to resolve the required isolation levels
        this.setIsolation(false);
        // Passing this as the binder lets the parser update this instance's collection name and
        // option flags directly.
        bindProps = setupBindOptions(bindOptionString, this);

        // ###############################################################
        // Now check and validate isolation object parameters against bind
        // properties
        // ###############################################################

        String isolationLevelfromBindOptions = bindProps.getProperty("isolationLevel");
        // -1 means no command-line level was given, so the conflict check below can tell whether
        // this path was used.
        int isolationLevelfromCommandLine = -1;
        String testCmdLineIsolationLevel = artifactOptionsSet.getOption(tool_, PossibleArgs.ISOLATION_LEVEL);
        if (null != testCmdLineIsolationLevel) {
            // check for error, and convert to numeric isolation level
            isolationLevelfromCommandLine = bindMetaDataInfo_
                            .checkIsolationLevelOptionReturnNumericLevel(testCmdLineIsolationLevel);
            // The command-line level overwrites the property, but isolationLevelfromBindOptions
            // was read beforehand, so it still shows only what the option string set.
            bindProps.put("isolationLevel", Integer.toString(isolationLevelfromCommandLine));
            this.setIsolation(true);
        }
        // isolation levels can't be specified both as bindOptions and single
        // value command line arg
        if ((null != isolationLevelfromBindOptions) && (-1 != isolationLevelfromCommandLine)) {
            // For example, a bind option string containing ISOLATION together with an
            // ISOLATION_LEVEL argument fails here, even when both name the same level.
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                          Messages.getText("ERR_BIND_ISO",
                                                                                           implClassName,
                                                                                           PossibleArgs.ISOLATION_LEVEL,
                                                                                           PossibleArgs.BIND_OPTIONS),
                                                                          null, 10286);
        }
        return bindProps;
    }

    /**
     * Adds a database comment to the package just bound that records its source. A non-null
     * xmlFileName_ makes the text name the XML descriptor; otherwise it names implClassName as a
     * Java program.
     */
    private void tryCommentOnPackage(Connection bindConn, String implClassName) {
        if (xmlFileName_ != null) {
            Statement cmntStmt = null;
            // quotes in the file name must not end the SQL string literal
            String escapedXmlFileName = xmlFileName_.replace("'", "''");
            try {
                cmntStmt = bindConn.createStatement();
                String packageVersion = this.bindMetaDataInfo_.getPackageVersion();
                // The VERSION clause is used only when the metadata has a package version and the
                // database supports it; otherwise the unversioned form is used.
                if (null != packageVersion && this.bindMetaDataInfo_.supportsCommentOnPackage()) {

                    // Names are double-quoted. For example, collection C, package P2, version V
                    // and file a.xml give: COMMENT ON PACKAGE "C"."P2" VERSION "V" IS 'Package
                    // Origin: XML descriptor a.xml'.
                    String sql = "COMMENT ON PACKAGE \"" + collectionName_ + "\".\"" + pkgName_
                                 + "\" VERSION \"" + packageVersion + "\" IS 'Package Origin: " + "XML descriptor "
                                 + escapedXmlFileName + "'";
                    ToolsLogger.getLogger().log(Level.FINER, "SQL: " + sql);
                    cmntStmt.executeUpdate(sql);
                }
                else {
                    String sql = "COMMENT ON PACKAGE \"" + collectionName_ + "\".\"" + pkgName_
                                 + "\" IS 'Package Origin: " + "XML descriptor " + escapedXmlFileName + "'";
                    ToolsLogger.getLogger().log(Level.FINER, "SQL: " + sql);
                    cmntStmt.executeUpdate(sql);
                }
            }
            catch (SQLException s) {
                // A failed comment becomes a binder warning carrying the SQL error code instead of
                // an exception, so binding continues.
                WarningFactory.createPureQueryWarningForBinderOnly(
                                                                   "COMMENT ON PACKAGE Failed" + " with a "
                                                                                   + s.getErrorCode(), 10293, bindMetaDataInfo_, null,
                                                                   null, getClass(), "tryCommentOnPackage (Connection, String)");

            }
            finally {
                // The statement is closed whether or not the comment succeeded, and close errors
                // are ignored.
                try {
                    if (null != cmntStmt) {
                        cmntStmt.close();
                    }

                }
                catch (SQLException sqle) {
                }
            }
        }
        else {
            // For the Java program wording, the class name gets ".java" appended, so com.x.Foo
            // gives 'Package Origin: Java Program com.x.Foo.java'.
            Statement cmntStmt = null;
            try {

                cmntStmt = bindConn.createStatement();
                String packageVersion = this.bindMetaDataInfo_.getPackageVersion();
                if (null != packageVersion && this.bindMetaDataInfo_.supportsCommentOnPackage()) {

                    cmntStmt.executeUpdate("COMMENT ON PACKAGE \"" + collectionName_ + "\".\"" + pkgName_
                                           + "\" VERSION \"" + packageVersion + "\" IS 'Package Origin: " + "Java Program "
                                           + implClassName + ".java'");
                }
                else {
                    cmntStmt.executeUpdate("COMMENT ON PACKAGE \"" + collectionName_ + "\".\"" + pkgName_
                                           + "\" IS 'Package Origin: " + "Java Program " + implClassName + ".java'");

                }

            }
            catch (SQLException s) {
                // In this branch a failure is only logged at FINER; no warning object is created.
                ToolsLogger.getLogger().log(Level.FINER, "Warning: COMMENT ON PACKAGE Failed" + " with a "
                                                         + s.getErrorCode());
            }
            finally {
                try {
                    if (null != cmntStmt) {
                        cmntStmt.close();
                    }
                }
                catch (SQLException sqle) {
                }
            }
        }
    }

    /**
     * Bind option string is checked for invalid options and translated into bind properties.
     *
     * @param bindOptionString
     *            the bind option string, may be null
     * @param binder
     *            the binder whose option flags are updated
     * @return the bind properties
     */
    public Properties setupBindOptions(String bindOptionString, StaticBinderImpl binder) {

        // Defaults go in first; an option later in the string replaces its default because it
        // writes the same key.
        Properties bindOptions = new Properties();
        String implicitBindOptionsOverridePossible = "";

        // Always set these default BIND OPTIONs
        bindOptions.put("bindObjectExistenceRequired", "true");
        bindOptions.put("packageAuthorizationRules", "1");
        bindOptions.put("dateFormat", "0");
        bindOptions.put("queryBlockProtocol", "1"); // used as default if not
        // mentioned
        bindOptions.put("timeFormat", "0");

        // null can be passed in if Bind option is missing or the system
        // defaults are to be used.
        if (bindOptionString != null) {
            // Parentheses count as delimiters, so "BLOCKING(NO)" and "BLOCKING NO" both give the
            // tokens BLOCKING and NO.
            StringTokenizer options = new StringTokenizer(bindOptionString, "\t\n\r ()");
            String token = null;
            // False means the current token was read ahead, by ACTION REPLACE, and must be handled
            // as the next keyword without reading another one.
            boolean tokenUsed = true;

            while (options.hasMoreElements()) {
                if (tokenUsed) {
                    token = options.nextToken();
                }
                else {
                    tokenUsed = true;
                }

                // Keywords and their fixed values are matched without regard to case.
                if (token.equalsIgnoreCase("BLOCKING")) {
                    // A keyword at the end of the string, with no value after it, fails with
                    // ERR_UNREC_OPTSTR.
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    if (token.equalsIgnoreCase("UNAMBIG")) {
                        bindOptions.put("queryBlockProtocol", "0"); // UNAMBIG
                        binder.setQueryBlockProtocolSet(true);
                    }
                    else if (token.equalsIgnoreCase("ALL")) {
                        bindOptions.put("queryBlockProtocol", "1"); // ALL
                        binder.setQueryBlockProtocolSet(true);
                    }
                    else if (token.equalsIgnoreCase("NO")) {
                        bindOptions.put("queryBlockProtocol", "2"); // NO
                        binder.setQueryBlockProtocolSet(true);
                    }
                    else {
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                      Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                       token), null, 10065);
                    }
                }
                else if (token.equalsIgnoreCase("DEC")) {
                    StaticBinderImpl.checkForMoreTokens(options);
                    token = options.nextToken();

                    short dec = (short) -1;
                    try {
                        // Short.parseShort rejects non-numbers and values outside the short range,
                        // such as "40000", and either fails with ERR_UNREC_OPTVAL.
                        dec = (short) Short.parseShort(token);
                    }
                    catch (NumberFormatException ne) {
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                      Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                       token), ne, 10066);
                    }

                    bindOptions.put("decimalPrecision", "" + dec);
                }
                else if (token.equalsIgnoreCase("COLLECTION")) {
                    StaticBinderImpl.checkForMoreTokens(options);
                    token = options.nextToken();
                    // Unlike other options, COLLECTION adds no property; it sets the binder's
                    // collection name, which processBindStatements passes to bindPackage.
                    binder.setCollectionName(token); // override collection name
                    // generated by metadata
                }
                else if (token.equalsIgnoreCase("DEGREE")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    if (token.equalsIgnoreCase("ANY")) {
                        // ANY is stored as -1, and a number such as "DEGREE 4" is stored as "4".
                        bindOptions.put("degreeIOParallelism", "-1"); // ANY
                    }
                    else {
                        int degree = 1;
                        try {
                            degree = (new Integer(token)).intValue();
                        }
                        catch (NumberFormatException ex) {
                            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                          Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                           token), ex, 10067);
                        }

                        bindOptions.put("degreeIOParallelism", "" + degree);
                    }
                }
                else if (token.equalsIgnoreCase("EXPLAIN")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    if (token.equalsIgnoreCase("YES")) {
                        bindOptions.put("explainSQLStatements", "0"); // YES
                    }
                    else if (token.equalsIgnoreCase("ALL")) {
                        bindOptions.put("explainSQLStatements", "1"); // ALL
                    }
                    else if (token.equalsIgnoreCase("NO")) {
                        bindOptions.put("explainSQLStatements", "3"); // NO
                    }
                    else if (token.equalsIgnoreCase("REOPT")) {
                        bindOptions.put("explainSQLStatements", "2"); // REOPT
                    }
                    else {
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                      Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                       token), null, 10068);
                    }
                }
                else if (token.equalsIgnoreCase("EXPLSNAP")) {
                    // Generic options are stored under the keyword exactly as written, so
                    // "queryopt 5" gives key "queryopt" while "QUERYOPT 5" gives "QUERYOPT",
                    // because Properties keys are case-sensitive.
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("FEDERATED")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("FUNCPATH")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("INSERT")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("ISOLATION")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    // bindMetaDataInfo_ turns the text into its numeric level, so it must already
                    // be set when this option is parsed.
                    int isolationLevel = bindMetaDataInfo_.checkIsolationLevelOptionReturnNumericLevel(token);
                    bindOptions.put("isolationLevel", Integer.toString(isolationLevel));
                    // This flag makes processBindStatements bind one package at that level instead
                    // of four.
                    binder.setIsolation(true);
                }
                else if (token.equalsIgnoreCase("OWNER")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    // The owner value is stored as written, with no check.
                    bindOptions.put("packageOwnerIdentifier", token);
                }
                else if (token.equalsIgnoreCase("QUALIFIER")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    bindOptions.put("defaultQualifierName", token);
                }
                else if (token.equalsIgnoreCase("QUERYOPT")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("SQLERROR")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    if (token.equalsIgnoreCase("CHECK")) {

                        // CHECK is rejected with the same error as an unknown value.
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                      Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                       token), null, 10070);
                    }
                    else if (token.equalsIgnoreCase("CONTINUE")) {
                        bindOptions.put("bindPackageCreationControl", "2"); // CONTINUE
                    }
                    else if (token.equalsIgnoreCase("NOPACKAGE")) {
                        bindOptions.put("bindPackageCreationControl", "0"); // NOPACKAGE
                    }
                    else {
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                      Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                       token), null, 10071);
                    }
                }
                else if (token.equalsIgnoreCase("SQLWARN")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("CURRENTDATA")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    if (token.equalsIgnoreCase("YES")) {
                        // This writes the same key as BLOCKING, so whichever of the two comes
                        // later in the string wins.
                        bindOptions.put("queryBlockProtocol", "0"); // YES
                    }
                    else if (token.equalsIgnoreCase("NO")) {
                        bindOptions.put("queryBlockProtocol", "1"); // NO
                    }
                    else {
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                      Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                       token), null, 10072);
                    }
                }
                else if (token.equalsIgnoreCase("VALIDATE")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    if (token.equalsIgnoreCase("BIND")) {
                        bindOptions.put("bindObjectExistenceRequired", "true");
                        // Both BIND and RUN mark the option as explicitly set; only the property
                        // value differs.
                        binder.setBindObjectExistence(true);
                    }
                    else if (token.equalsIgnoreCase("RUN")) {
                        bindOptions.put("bindObjectExistenceRequired", "false");
                        binder.setBindObjectExistence(true);
                    }
                    else {
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                      Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                       token), null, 10073);
                    }
                }
                else if (token.equalsIgnoreCase("ACTION")) {
                    StaticBinderImpl.checkForMoreTokens(options);

                    token = options.nextToken();

                    if (token.equalsIgnoreCase("ADD")) {
                        // ADD only sets the property and does not read ahead.
                        bindOptions.put("bindObjectExistenceRequired", "false");
                    }
                    else if (token.equalsIgnoreCase("REPLACE")) {

                        // REPLACE may be followed by REPLVER and a version: "ACTION REPLACE
                        // REPLVER V1 OWNER X" stores replacedVersionName V1, while in "ACTION
                        // REPLACE OWNER X" the read-ahead OWNER is handled on the next pass.
                        if (options.hasMoreElements()) {
                            token = options.nextToken();

                            if (token.equalsIgnoreCase("REPLVER")) {
                                bindOptions.put("bindObjectExistenceRequired", "true");

                                StaticBinderImpl.checkForMoreTokens(options);

                                token = options.nextToken();

                                // set version parameter in bindProps.
                                bindOptions.put("replacedVersionName", token);
                            }
                            else {
                                // token belongs to the next option
                                tokenUsed = false;
                            }
                        }
                    }
                    else {
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                      Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                       token), null, 10074);
                    }
                }
                else if (token.equalsIgnoreCase("VERSION")) {
                    // VERSION always ends parsing with ERR_UNSUP_OPT_BIND naming the keyword. A
                    // missing value fails first with ERR_UNREC_OPTSTR from checkForMoreTokens.
                    String versionToken = token;
                    StaticBinderImpl.checkForMoreTokens(options);
                    token = options.nextToken();

                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                  Messages.getText("ERR_UNSUP_OPT_BIND",
                                                                                                   versionToken), null, 10307);

                }
                else if (token.equalsIgnoreCase("DBPROTOCOL")) {
                	  setGenericValues(token, options, bindOptions);
                    // Only records that DBPROTOCOL appeared; the value itself is stored by
                    // setGenericValues.
                    binder.setDbprotocol(true);
                }
                else if (token.equalsIgnoreCase("IMMEDWRITE")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("OPTHINT")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("OPTPROFILE")) {
                    // An OPTPROFILE value may hold spaces inside double quotes, so it is cut from
                    // the raw option string rather than taken as one token.
                    String[] retvals = getDelimitedValue("OPTPROFILE", bindOptionString);

                    String value = retvals[0];
                    String trimmedValue = trimParens(value);
                    // The key is the keyword as typed, the same case-sensitive behavior as the
                    // generic options.
                    bindOptions.put(token, trimmedValue);

                    // update the option tokens, to skip past the delimited
                    // value.
                    String remainingOptionString = retvals[1];
                    // Tokenizing restarts on the text after the value. The new tokenizer uses the
                    // default whitespace delimiters, so parentheses are no longer split off for
                    // any options that follow.
                    options = new StringTokenizer(remainingOptionString);
                }
                else if (token.equalsIgnoreCase("PATH")) {
                    String key = token;
                    StaticBinderImpl.checkForMoreTokens(options);
                    token = options.nextToken();
                    String path = token;
                    // Comma-separated parts with spaces are joined: "PATH A, B, C" gives the
                    // tokens "A,", "B," and "C", stored as "A,B,C".
                    while (token.endsWith(",")) {
                        StaticBinderImpl.checkForMoreTokens(options);
                        token = options.nextToken();
                        path = path + token;
                    }
                    bindOptions.put(key, path);
                }
                else if (token.equalsIgnoreCase("RELEASE")) {
                    StaticBinderImpl.checkForMoreTokens(options);
                    token = options.nextToken();
                    // A value other than COMMIT or DEALLOCATE is consumed without setting a
                    // property or raising an error.
                    if (token.equalsIgnoreCase("COMMIT")) {
                        bindOptions.put("releasePackageResourcesAtCommit", "true");
                    }
                    else if (token.equalsIgnoreCase("DEALLOCATE")) {
                        bindOptions.put("releasePackageResourcesAtCommit", "false");
                    }
                }
                else if (token.equalsIgnoreCase("REOPT")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("NOREOPT")) {
                    setGenericValues(token, options, bindOptions);
                }
                else if (token.equalsIgnoreCase("STATICREADONLY")) {
                	setGenericValues(token, options, bindOptions);
                    // Only records that STATICREADONLY appeared; the value is stored as a generic
                    // property.
                    binder.setStaticReadOnly(true);
                }
                else {
                    // Any keyword not matched above fails with ERR_UNREC_OPTVAL naming that
                    // keyword.
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                                  Messages.getText("ERR_UNREC_OPTVAL",
                                                                                                   token), null, 10075);
                }
            } // while(options.hasMoreElements()) {
        }

        // now check for any implicit options left over that have not been
        // explicitly set
        if (!binder.isQueryBlockProtocolSet()) {
            implicitBindOptionsOverridePossible += "BLOCKING ALL ";
        }

        if (!binder.isBindObjectExistenceSet()) {
            implicitBindOptionsOverridePossible += "VALIDATE BIND ";
        }

        return bindOptions;
    }

    /**
     * <p/>
     * Checks if the set of tokens has more elements.
     *
     * @param tokens
     *            The set of tokens
     * @throws DataRuntimeException
     *             Throws if tokens has no more elements.
     */
    private static void checkForMoreTokens(StringTokenizer tokens) {
        // Called before every nextToken on a value so that a missing value fails with an option
        // error rather than NoSuchElementException.
        if (tokens.hasMoreElements()) {
            return;
        }
        else {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_UNREC_OPTSTR"), null,
                                                                          10076);
        }
    }

    /**
     * <p/>
     * Sets a generic option in the given properties, using the next token as its value.
     *
     * @param key
     *            The name of the value in the map.
     * @param options
     *            The tokens containing the option
     * @param genericBindOptions
     *            The map to update
     */
    private static void setGenericValues(String key, StringTokenizer options, Properties genericBindOptions) {
        StaticBinderImpl.checkForMoreTokens(options);

        // The value is exactly one token, so a value containing delimiters would be cut at the
        // first one.
        String value = options.nextToken();
        // put value in property bag.
        genericBindOptions.put(key, value);
    }

    /**
     * Method returns the value following the option, terminated by a whitespace character or ')' outside of quotes,
     * and the remainder of the option string.
     *
     * @param optionName
     *            The string to search for.
     * @param bindOptionString
     *            The fullString in which to search.
     * @return String[] The value and the remaining option string.
     */
    private static String[] getDelimitedValue(String optionName, String bindOptionString) {
        // store the value, then tokenization can occur, leaving us with the
        // remainder of bindOptionString as a
        // convenience.
        String[] retvals = { null, // value substring
                        null, // remaining optionString for
                        // tokenization
                        };

        // traverse bindOptionString, assuming the input is balanced. Output is
        // uppercase internal string, but output data is original.
        StringTokenizer st = new StringTokenizer(bindOptionString.toUpperCase(), "\t\n\r ()");
        // Tokens are counted on the upper-cased string on the assumption that keywords and values
        // alternate, so the option itself sits at an odd position. For "QUALIFIER OPTPROFILE
        // OPTPROFILE X", position 2 counts as a value and position 3 stops the scan, giving one
        // value occurrence.
        int tokenCount = 0;
        int numValueOccurrences = 0;
        while (st.hasMoreTokens()) {
            tokenCount += 1;
            if (st.nextToken().equals(optionName)) {
                // an even token position counts as an occurrence inside a value,
                // an odd one is the option itself.
                if ((tokenCount % 2) == 0) {
                    numValueOccurrences += 1;
                }
                else {
                    break;
                }
            }
        }

        String value = bindOptionString;
        int valueIndex = 0; // iteratively scan towards the start

        // Each pass clips the string just past one earlier occurrence that is a value, so in the
        // example above the OPTPROFILE after QUALIFIER is skipped.
        for (int i = 0; i < numValueOccurrences; i++) {
            // keep finding the index, clipping, searching again.
            valueIndex = value.toUpperCase().indexOf(optionName);
            value = value.substring(valueIndex + optionName.length()).trim();
        }

        // skip past the option name to reach its value
        valueIndex = value.toUpperCase().indexOf(optionName) + optionName.length();
        // The search is case-insensitive, but substring works on the string in its original case,
        // so the value keeps its original case, such as ("my prof") OWNER X.
        value = value.substring(valueIndex).trim();

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer inputBuffer = new StringBuffer(value); // to stringbuffer,
        // as interface
        // for char
        // traversal
        boolean inEscapedIdentifier = false;
        char curr = ' ';
        int bufferLength = inputBuffer.length();
        boolean done = false;

        // Scanning stops after the first space, tab, newline or ')' outside double quotes, and
        // that character is kept. ("my prof") OWNER X gives ("my prof"), and trimParens then
        // yields "my prof".
        for (int i = 0; i < bufferLength; i++) {
            curr = inputBuffer.charAt(i);
            switch (curr) {
            case '\t':
            case '\n':
            case ' ':
            case ')': {
                if (!inEscapedIdentifier) {
                    done = true;
                }
                outputBuffer.append(curr);
                break;
            }

            // Each double quote toggles quoting, so blanks and ')' inside a quoted name do not end
            // the value.
            case '"': {
                if (inEscapedIdentifier) {
                    inEscapedIdentifier = false;
                }
                else {
                    inEscapedIdentifier = true;
                }
                outputBuffer.append(curr);
                break;
            }
            default: {
                outputBuffer.append(curr);
            }
            }
            if (done) {
                break;
            }
        }

        retvals[0] = outputBuffer.toString();

        // The value is a prefix of value, so indexOf returns 0 and the remainder is everything
        // after it, " OWNER X" in the example.
        retvals[1] = value.substring(value.indexOf(retvals[0]) + retvals[0].length());

        return retvals;
    }

    /**
     * Trim parentheses characters from a string, leaving the inner content alone.
     *
     * @param value
     *            The valuestring to trim '(' or ')' off.
     * @return String The trimmed string input
     */
    private static String trimParens(String value) {
        // At most one leading '(' and one trailing ')' are removed, so "((x))" becomes "(x)".
        String trimmed = value.trim();
        // drop parens if present
        if (trimmed.startsWith("(")) {
            trimmed = trimmed.substring(1, trimmed.length());
        }
        if (trimmed.endsWith(")")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;

    }

    /**
     * set the collection name.
     */
    public void setCollectionName(String collectionName) {
        // Also called by setupBindOptions for a COLLECTION option, and the value overrides the
        // metadata's collection for the bind in progress.
        this.collectionName_ = collectionName;
    }

    public boolean isIsolationSet() {
        return isolationSet_;
    }

    /**
     * setupBindProps clears this before each package and sets it again when an isolation level is
     * given.
     */
    public void setIsolation(boolean isolationSet) {
        this.isolationSet_ = isolationSet;
    }

    public void setStaticReadOnly(boolean staticReadOnlySet) {
        this.staticReadOnlySet_ = staticReadOnlySet;
    }

    public void setDbprotocol(boolean dbprotocolSet) {
        this.dbprotocolSet_ = dbprotocolSet;
    }

    public boolean isQueryBlockProtocolSet() {
        return queryBlockProtocolSet_;
    }

    public void setQueryBlockProtocolSet(boolean queryBlockProtocolSet) {
        this.queryBlockProtocolSet_ = queryBlockProtocolSet;
    }

    public boolean isBindObjectExistenceSet() {
        return bindObjectExistenceSet_;
    }

    public void setBindObjectExistence(boolean bindObjectExistenceSet) {
        this.bindObjectExistenceSet_ = bindObjectExistenceSet;
    }

    /**
     * After a profiler bind this is the metadata of the last package processed, not the one
     * created in runBindForProfilerXml.
     */
    public BindMetaDataInfo getBindMetaDataInfo() {
        return bindMetaDataInfo_;
    }

}
