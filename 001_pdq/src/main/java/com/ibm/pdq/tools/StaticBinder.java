package com.ibm.pdq.tools;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.PureQueryWarning;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.xml.PDQXmlOrigin;
import com.ibm.pdq.runtime.internal.xml.PDQXmlReader;
import com.ibm.pdq.tools.internal.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.Help;
import com.ibm.pdq.tools.internal.OptionsProcessor;
import com.ibm.pdq.tools.internal.PossibleArgs;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.binder.BindMetaDataInfo;
import com.ibm.pdq.tools.internal.binder.DBRMGenerator;
import com.ibm.pdq.tools.internal.binder.StaticBinderImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Binds the SQL statements of artifacts to the database.
 * The artifacts are either interfaces, whose generated implementation classes
 * are bound (or for which DBRMs are generated), or XML files describing the SQL statements.
 */
public class StaticBinder
{   

   public StaticBinder() {
       super();
       // verify the correct license
       if(!Configuration.isLicensed_){
           throw ExceptionFactory.createDataRuntimeExceptionForToolsOnlyNoLogging(Messages.getText("ERR_BINDER_LICENSE"),null,10308);
       }
       // Warnings stay null until a bind stores some.
       this.pureQueryWarnings_ = null;
   }
    
    public static final short PROFILER_PRE_BIND = 1;
    
    public static final short PROFILER_JCC_PROPERTIES = 2;
    /**
     * 
     * The tool whose options are processed.
     * 
     */
    private static final Tool tool_ = Tool.BINDER;
    /**
     * 
     * The list of non-blocking warnings collected during the last bind, or null if none have been collected.
     * 
     */
    private List<PureQueryWarning> pureQueryWarnings_;

    /**
     * 
     * The purpose of this method is to provide a command line interface to the bind process.
     * The main method does all the command line error processing and calls the bind method
     * to do the actual work.
     * 
     * The list of arguments passed to the method as command line arguments.
     * 
     */
    public static void main(String[] args) {
        try {
            Configuration.printProductNameAndCopyrightInformation();
            boolean noFailures = true;
            // parse the command line arguments into the global StaticBinder options
            ArtifactOptionsSet globalArtifactOptionsSet = OptionsProcessor.parseCommandLineArgumentsForTheGlobalArtifactOptionsSet(tool_, args, OptionsProcessor.TypeOfOptions.GLOBAL_OR_COMMAND_LINE);
            if (globalArtifactOptionsSet.isHelpRequested()) {
                Help.displayHelp(tool_);
            } else {
                // The license check runs in the constructor, so a help request is served without a
                // license. Without a license, the constructor throws and main exits with 255.
                StaticBinder staticBinder = new StaticBinder();
                // call bind
                noFailures = noFailures && staticBinder.bind(globalArtifactOptionsSet);
            }
            // Exit code 0 means every artifact was bound, or only help was shown. 255 means at
            // least one failure.
            int exitValue = noFailures ? 0 : 255;
            System.exit(exitValue);
        } catch (Throwable t) {
            // Any Throwable, including a license or option-parsing failure, ends with exit code
            // 255 after the message is logged.
            try {
                // The logger may not exist yet if the failure happened before it was configured.
                // In that case nothing is logged.
                if (ToolsLogger.getLogger() != null) {
                    ToolsLogger.getLogger().log(Level.SEVERE, t.getMessage());
                }
            } catch (Exception ex3) {
                // If logging the failure itself fails, the stack trace goes to standard error, and
                // the exit below still happens.
                ex3.printStackTrace();
            }
            System.exit(255);
        }

    }
    
    /**
     * 
     * The purpose of this method is to provide a way to read an options file into a properties object.
     * 
     * The name of the options file you wish to parse
     * 
     * The Properties object that results from the parse
     * 
     */
    public Properties parseOptionsFile(String optionsFileName){
        return OptionsProcessor.parseOptionsFile(optionsFileName);
    }

    /**
     * 
     * This method sets the warnings back to null
     *
    */
    private void clearWarnings(){
        // Called at the start of each bind, so getWarnings only reflects the most recent bind.
        pureQueryWarnings_ = null;
    }
    
    /**
     * 
     * Binds the given artifact using the given connection details and the options
     * from the Properties object. Any failure is thrown as an exception.
     * 
     * An properties object that contains the properties for this call to bind.
     * 
     */
    public void bind(String username, String password, String url, String artifactName, Properties optionsFileContents){
        // initialize the non-blocking warnings
        clearWarnings();
        // merge command line arguments with global options file values to get
        // the global options
        ArtifactOptionsSet globalArtifactOptionsSet = OptionsProcessor.getGlobalArtifactOptionsSetFromTooling(tool_, username, password, url);
        // merge the global options with the artifact specific options and file
        // defaults to get the artifact options
        ArtifactOptionsSet artifactOptionsSet = OptionsProcessor.getArtifactOptionsSetFromFileAsPropertiesAndUpdateGlobalOptionsWithDefaultsForTooling(tool_, globalArtifactOptionsSet, artifactName,
                optionsFileContents);
        // configure the logger with any values from the ArtifactOptionsSet
        ToolsLogger.configureLogger(globalArtifactOptionsSet.getOption(tool_, PossibleArgs.TRACE_FILE), globalArtifactOptionsSet.getOption(tool_, PossibleArgs.TRACE_LEVEL));
        ToolsLogger.attachDriverManagerLog();
        try {
        // checkOptionsAndLogWarnings and errors
        if (!globalArtifactOptionsSet.checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored(tool_)) {
            // The tooling entry point reports invalid global options by throwing. The command-line
            // entry point prints them and returns false.
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_PERF_BIND", globalArtifactOptionsSet.getToolsOptionsErrorMessages(false)), null, 10344);
        }
            // bind the artifacts
            bindArtifactOptionsSets(new ArtifactOptionsSet[] { artifactOptionsSet }, true);
        } finally {
            // The driver manager log is detached whether the bind returns or throws.
            ToolsLogger.detachDriverManagerLog();
        }
    }
    
    /**
     * 
     * This method binds all artifacts described by the global options.
     * The properties object for all global information
     * 
     * returns true if there are no errors
     */
    public boolean bind(ArtifactOptionsSet globalArtifactOptionsSet) {
        // initialize the non-blocking warnings
        clearWarnings();

        ArtifactOptionsSet[] artifactOptionsSets = null;
        // merge the command line arguments with the global properties file and
        // global defaults to get the effective global options
        artifactOptionsSets = OptionsProcessor.getAllArtifactOptionsSetsAndUpdateGlobalOptionsWithDefaultsNotForTooling(tool_, globalArtifactOptionsSet);
        // configure the logger
        ToolsLogger.configureLogger(globalArtifactOptionsSet.getOption(tool_, PossibleArgs.TRACE_FILE), globalArtifactOptionsSet.getOption(tool_, PossibleArgs.TRACE_LEVEL));
        ToolsLogger.attachDriverManagerLog();
        try {
        // checkOptionsAndLogWarnings and errors
        if (!globalArtifactOptionsSet.checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored(tool_)) {
            // The errors are printed without an artifact name because they belong to the global
            // options.
            OptionsProcessor.printErrorsForFailure(tool_, globalArtifactOptionsSet, null, null);
            return false;
        }
            // bind and return the results
            return bindArtifactOptionsSets(artifactOptionsSets, false);
        } finally {
            // Detaching in finally keeps the driver manager log from staying attached after an
            // exception.
            ToolsLogger.detachDriverManagerLog();
        }

    }

    
    
    /**
     * This performs bind processing for the different artifacts specified in the set
     * An array of artifactOptionsSet details for artifacts to be processed
     *           Whether exceptions should be thrown (true for the tooling
     *           bind call and false for the command line).
     *           
     *  returns true if there are no errors
     */
    private boolean bindArtifactOptionsSets(ArtifactOptionsSet[] artifactOptionsSets, boolean throwExceptionsForTooling) {
        
        boolean noFailures = true;
        try {
            int numberOfSuccesses = 0;
            int numberOfFailures = 0;
            // process each artifactOptionsSet
            for (ArtifactOptionsSet artifactOptionsSet : artifactOptionsSets) {
                // get the artifact names and types associated with the options set
                Map<String, PossibleArgs> artifactNamesAndTypes = artifactOptionsSet.getArtifactNamesAndTypes();
                // For each artifact check option compatibility and then
                // call the bind process
                for (Map.Entry<String, PossibleArgs> artifact : artifactNamesAndTypes.entrySet()) {
                    // process a single artifact printing a delimiter between each artifact
                    OptionsProcessor.printHorizontalLine();
                    String artifactName = artifact.getKey();

                    // The options set is checked once per artifact it names. Each artifact is
                    // printed and counted as a separate failure.
                    if (!artifactOptionsSet.checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored(tool_)) {
                        // print the errors
                        OptionsProcessor.printErrorsForFailure(tool_, artifactOptionsSet, artifactName, null);
                        // failure for this artifact
                        numberOfFailures++;
                        if (throwExceptionsForTooling) {
                            // In tooling mode, the first invalid artifact ends the whole bind.
                            // Totals are not printed.
                            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(artifactOptionsSet.getToolsOptionsErrorMessages(false), null, 10355);
                        } else {
                            // On the command line, an invalid artifact is counted and processing
                            // moves on to the next one.
                            continue;
                        }
                    }
                    // get the artifact type
                    PossibleArgs artifactType = artifact.getValue();
                    // Each artifact type maps to one bind path. Any other type is treated as an
                    // internal error and thrown in both modes.
                    if (PossibleArgs.INTERFACE == artifactType) {
                        if (bindFromInterfaceImpl(artifactName, artifactOptionsSet, throwExceptionsForTooling)) {
                            numberOfSuccesses++;
                        } else {
                            numberOfFailures++;
                        }
                    } else if (PossibleArgs.PUREQUERY_XML_FILE == artifactType) {
                        if (bindFromBindXml(artifactName, artifactOptionsSet, throwExceptionsForTooling)) {
                            numberOfSuccesses++;
                        } else {
                            numberOfFailures++;
                        }
                    } else {
                        // ERROR: This should not occur. Above checks should
                        // have verified this was an interface or xml file
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ARTIFACT_ILLEGAL_TYPE", artifactType, artifactName), null, 10346);
                    }
                }// artifact in artifacts
            }// artifactsOptionsSet
            // determine the overall success or failure
            noFailures = noFailures && (0 == numberOfFailures) ? true : false;
            // print the results
            OptionsProcessor.printResults(tool_, numberOfSuccesses, numberOfFailures);
            return noFailures;
        } catch (DataRuntimeException dre) {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw dre;
        }catch (Exception e) {
            // Any other exception, including one from printing or option handling, becomes a
            // single ERR_BIND_FAIL2 failure.
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_BIND_FAIL2"), e, 10327);
        } 

    }
    
    /**
     * 
     * The purpose of this method is to perform the bind process for an XML file
     * using the StaticBinderImpl and print the results.
     * 
     * The name of the xml file  
     * 
     * The ArtifactOptionsSet object holding the bind details for the artifact.
     * 
     * Whether the bind driver exceptions should be thrown
     * (true) or displayed in the stdout (false).
     * 
     * returns true if successful false otherwise.
     * 
     */
    private boolean bindFromBindXml(String xmlFileName, ArtifactOptionsSet artifactOptionsSet, boolean throwExceptionsForTooling) {

        boolean noFailures = true;
        // reader for the xml file
        PDQXmlReader xmlReader;
        StaticBinderImpl xmlStaticBinder = null;
        // GENERATE_DBRM calls for generating DBRM only
        boolean generateDBRM = artifactOptionsSet.isOptionSetToTrue(tool_, PossibleArgs.GENERATE_DBRM);
        try {
            ToolsLogger.getLogger().log(Level.FINER, "begin binding: " + xmlFileName);
            // read the xml file
            xmlReader = new PDQXmlReader();
            InputStream ins = AccessController.doPrivileged(PrivilegedActionHelper.getResourceOrFileAsInputStream(xmlFileName));
            // The stream is closed even when parsing throws. The failure then reaches the catches
            // below as a failed artifact.
            try {
                xmlReader.parse(ins);
            } finally {
                ins.close();
            }
            PDQXmlOrigin origin = xmlReader.getPDQXml().getOrigin();
            xmlStaticBinder = new StaticBinderImpl();
            xmlStaticBinder.setXmlFileName(xmlFileName);
            // Profiler-origin XML is bound from the file name, so the parsed reader is not passed
            // on and the reference is dropped before the bind runs. Any other origin, including a
            // missing one, binds the statement descriptors from the parsed reader.
            if (origin != null && "ClientOptimizer".equals(origin.getOriginType())) {
                xmlReader = null;
                System.out.println(Messages.getText("MSG_BIND_XML_BEGIN", xmlFileName));
                ToolsLogger.getLogger().log(Level.FINER, Messages.getText("MSG_BIND_XML_BEGIN", xmlFileName));
                // The begin message is printed and logged only for profiler XML.
                xmlStaticBinder.runBindForProfilerXml(artifactOptionsSet, xmlFileName, generateDBRM);
            } else
                xmlStaticBinder.runBindStatementDescriptors(artifactOptionsSet, xmlReader, generateDBRM);
            // Warnings are stored only after a bind that did not throw. A failed artifact adds
            // none.
            storeWarningsFromBind(xmlStaticBinder.getBindMetaDataInfo());

            // print the success
 
                OptionsProcessor.printSuccess(tool_, artifactOptionsSet, xmlFileName);
        } catch (DataRuntimeException dre) {
                OptionsProcessor.printErrorsForFailure(tool_, artifactOptionsSet, xmlFileName, dre);
            noFailures = false;
            // Tooling callers get the exception after the failure has already been printed.
            // Command-line callers only get false.
            if (throwExceptionsForTooling) {
                throw dre;
            }
        } catch (FileNotFoundException ex) {
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_FILE_NOTFND2", xmlFileName), ex, 10300);
                OptionsProcessor.printErrorsForFailure(tool_, artifactOptionsSet, xmlFileName, dre);
            noFailures = false;
            if (throwExceptionsForTooling) {
                throw dre;
            }
        } catch (IOException ex) {
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_IO_XML", xmlFileName), ex, 10489);
                OptionsProcessor.printErrorsForFailure(tool_, artifactOptionsSet, xmlFileName, dre);
            noFailures = false;
            if (throwExceptionsForTooling) {
                throw dre;
            }
        } catch (Exception e) {
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_BIND_FAILX", xmlFileName), e, 10345);
                OptionsProcessor.printErrorsForFailure(tool_, artifactOptionsSet, xmlFileName, dre);
            noFailures = false;
            if (throwExceptionsForTooling) {
                throw dre;
            }
        }
        return noFailures;

    }
    

    
    /**
     * 
     * The purpose of this method is to perform the bind process for the interfaces
     * using the StaticBinderImpl.runBind method, or to generate DBRMs with the
     * DBRMGenerator, and print the results.
     * 
     * The name of the interface 
     * 
     * The ArtifactOptionsSet object holding the bind details for the artifact.
     * 
     * Whether the bind driver exceptions should be thrown
     * (true) or displayed in the stdout (false).
     * 
     * returns true if successful false otherwise.
     * 
     */
    private boolean bindFromInterfaceImpl(String interfaceName, ArtifactOptionsSet artifactOptionsSet, boolean throwExceptionsForTooling) {
        boolean generateDBRM = artifactOptionsSet.isOptionSetToTrue(tool_, PossibleArgs.GENERATE_DBRM);
        boolean noFailures = true;
        // append Impl to the interface to get the interfaceImpl name
        String interfaceImplName = interfaceName + "Impl";
        // Success, failure and error messages all name the Impl class, not the interface.
        try {
            BindMetaDataInfo bindMetaDataInfo; 
            if (generateDBRM) {
                // GENERATE_DBRM: generate the DBRM only
                // debug
                ToolsLogger.getLogger().log(Level.FINER, "begin generating DBRM: " + interfaceImplName);

                DBRMGenerator dbrmGenerator = new DBRMGenerator();
                // Only the DBRM is generated for the Impl class. No bind is run in this branch.
                dbrmGenerator.generateDBRM(DataVersion.getProductVersion(), artifactOptionsSet, interfaceImplName);
                bindMetaDataInfo = dbrmGenerator.getBindMetaDataInfo();               
                // debug
                ToolsLogger.getLogger().log(Level.FINER, "completed generating DBRMs: " + interfaceImplName);
            } else {
                // debug
                ToolsLogger.getLogger().log(Level.FINER, "begin binding: " + interfaceImplName);

                StaticBinderImpl staticBinder = new StaticBinderImpl();
                // The Impl class is bound directly. GENERATE_DBRM is false here.
                staticBinder.runBind(DataVersion.getProductVersion(), artifactOptionsSet, interfaceImplName);
                bindMetaDataInfo = staticBinder.getBindMetaDataInfo();               
                // debug
                ToolsLogger.getLogger().log(Level.FINER, "completed binding: " + interfaceImplName);
            }
            storeWarningsFromBind(bindMetaDataInfo);
                OptionsProcessor.printSuccess(tool_, artifactOptionsSet, interfaceImplName);
        } catch (DataRuntimeException dre) {
                OptionsProcessor.printErrorsForFailure(tool_, artifactOptionsSet, interfaceImplName, dre);
            noFailures = false;
            if (throwExceptionsForTooling) {
                throw dre;
            }
        } catch (Exception e) {
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_BIND_FAIL", interfaceImplName), e, 10285);
                OptionsProcessor.printErrorsForFailure(tool_, artifactOptionsSet, interfaceImplName, dre);
            noFailures = false;
            if (throwExceptionsForTooling) {
                // In the tooling case, the dre built above is thrown after it has been printed,
                // so the caller receives the bind error as its cause.
                throw dre;
            }
        }
        return noFailures;

    }
    
    /** store any warning found in the bind process in pureQueryWarnings_ list object
     * 
     * @param bindMetaDataInfo metadata returned by the bind process, may be null
     */
    private void storeWarningsFromBind(BindMetaDataInfo bindMetaDataInfo){
        // create warning list if it has not previously been created
        if(null == pureQueryWarnings_){
            // The list is created even when the metadata has no warnings. So after any artifact
            // succeeds, getWarnings returns a non-null, possibly empty, list. It returns null only
            // when no artifact has succeeded since clearWarnings.
            pureQueryWarnings_ = new ArrayList<PureQueryWarning>();
        }
        if(null != bindMetaDataInfo){
            // add the warnings
            List<PureQueryWarning> bindWarnings = bindMetaDataInfo.getWarnings();
            if(null !=  bindWarnings){
                pureQueryWarnings_.addAll(bindWarnings);
            }
            // clear the warnings off the metadata
            bindMetaDataInfo.clearWarningsAndInitialize();
        }
    }

    /**
     * Returns a list of warnings (non-blocking problems). This list consists of
     * PureQueryWarning objects. If no artifact has stored warnings since the last
     * bind started, then null is returned. The client is responsible for handling
     * these warnings.
     * 
     * A list of PureQueryWarning objects
     * 
     */
    public List<PureQueryWarning> getWarnings(){
        return pureQueryWarnings_;
    }
}
