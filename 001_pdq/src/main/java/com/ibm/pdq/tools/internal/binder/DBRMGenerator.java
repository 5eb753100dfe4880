package com.ibm.pdq.tools.internal.binder;

import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.xml.XmlTags;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.PossibleArgs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Writes the packages of an artifact as DBRM files instead of binding them: one file
 * <root name><isolation digit>.dbrm per package in the -outputDBRMPath directory, listing the
 * package (collection, name, consistency token, version, isolation) and its statements by section,
 * each with its own line breaks, so that a line comment ends where it ended in the SQL.
 */
public class DBRMGenerator {

	private BindMetaDataInfo bindMetaDataInfo_;

	/** The DBRM files of a generated implementation class, for the -isolationLevel or all four levels. */
	public void generateDBRM(String toolsVersion, ArtifactOptionsSet artifactOptionsSet, String implClassName) throws IOException, SQLException {
		bindMetaDataInfo_ = new BindMetaDataInfo();
		bindMetaDataInfo_.setMetaData(implClassName, null, toolsVersion);
		if (!bindMetaDataInfo_.packageContainsStatementsToBind()) {
			return;
		}
		String isolation = artifactOptionsSet.getOption(Tool.BINDER, PossibleArgs.ISOLATION_LEVEL);
		if (isolation != null) {
			generateDBRM(bindMetaDataInfo_, artifactOptionsSet, implClassName, bindMetaDataInfo_.checkIsolationLevelOptionReturnNumericLevel(isolation));
		} else {
			for (int level = 1; level <= 4; level++) {
				generateDBRM(bindMetaDataInfo_, artifactOptionsSet, implClassName, level);
			}
		}
	}

	public void generateDBRM(BindMetaDataInfo info, ArtifactOptionsSet artifactOptionsSet, String artifactName, int isolationLevel)
			throws IOException, SQLException {
		bindMetaDataInfo_ = info;
		String packageName = info.getRootPkgName() + isolationLevel;
		File file = new File(artifactOptionsSet.getOption(Tool.BINDER, PossibleArgs.OUTPUT_DBRM_PATH, "."), packageName + ".dbrm");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write("-- DBRM of " + artifactName + XmlTags.CRLF);
			out.write("PACKAGE " + info.getCollectionName() + "." + packageName + " CONSISTENCYTOKEN "
					+ StatementDescriptorImpl.getTimestampAsString(StatementDescriptorImpl.bytesToTimestamp(info.getConsistencyToken())) + " VERSION "
					+ info.getPackageVersion() + " ISOLATION " + info.checkNumericLevelAndReturnIsolation(isolationLevel) + XmlTags.CRLF);
			int[] sections = info.getBindSectionNum();
			String[] statements = info.getBindStatements();
			for (int i = 0; i < statements.length; i++) {
				out.write("SECTION " + sections[i] + ": " + statements[i].replaceAll("\\R", XmlTags.CRLF) + XmlTags.CRLF);
			}
		}
	}

	public BindMetaDataInfo getBindMetaDataInfo() {
		return bindMetaDataInfo_;
	}
}
