/*
 * Reads and writes the XML files of statement sets. The writer's sample is read back and copied
 * unchanged. A capture file with extra elements becomes runtime statement descriptors. Malformed
 * or invalid files all raise location 10299. CAPTURE is also StaticBinderTest's bind input.
 */
package pdq.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.xml.PDQXmlReader;
import com.ibm.pdq.runtime.internal.xml.PDQXmlWriter;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D7: the XML files of statement sets, read and written. */
class XmlCaptureFileTest {

	/** A capture file as the client optimizer writes it, with elements the reader skips. */
	static final String CAPTURE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<programSet version=\"1\"><origin>"
			+ "<originType>ClientOptimizer</originType><captureRecord lastSqlIndex=\"1\"/><originEnvironment>"
			+ "<connection><urlString>jdbc:derby:memory:x</urlString><url><ipName>localhost</ipName></url></connection>"
			+ "</originEnvironment></origin><statementSet><package name=\"EMP\" isBindable=\"true\" consistencyToken=\"00000000000000ff\""
			+ " collection=\"NULLID\"/><statements><statement id=\"1\" sectionNumber=\"3\"><statementDescriptor>"
			+ "<prepareSql>SELECT name FROM emp WHERE id = ? AND a &lt; 3</prepareSql><statementType>QUERY</statementType>"
			+ "<parameterMetadata><parameter columnName=\"p1\" db2type=\"497\" precision=\"10\" scale=\"0\" length=\"4\"/></parameterMetadata>"
			+ "<statementAttributes resultSetType=\"TYPE_SCROLL_INSENSITIVE\" resultSetConcurrency=\"CONCUR_UPDATABLE\" prepareOptions=\"\"/>"
			+ "</statementDescriptor><statementMetadata><captureStatistics><executionCount>4</executionCount></captureStatistics>"
			+ "</statementMetadata></statement></statements></statementSet></programSet>";

	@Test
	void writerSampleIsReadBackAndCopied(@TempDir Path dir) throws Exception {
		File sample = dir.resolve("sample.xml").toFile();
		File copy = dir.resolve("copy.xml").toFile();
		// The writer's main writes its sample statement set to the given path.
		PDQXmlWriter.main(new String[] { sample.getPath() });
		// Given two paths, the reader's main parses the first and writes the second; its summary
		// goes to standard output, captured here.
		String output = Tools.captureOut(() -> PDQXmlReader.main(new String[] { sample.getPath(), copy.getPath() }));
		assertTrue(output.contains("Number of statements found: 1"), output);
		String text = Files.readString(sample.toPath());
		assertTrue(text.contains("<originType>OpenJPA</originType>") && text.contains("<statement id=\"1\" sectionNumber=\"1\">"), text);
		// The copy must equal the sample text exactly, so reading and writing loses nothing for
		// this file.
		assertEquals(text, Files.readString(copy.toPath()));
	}

	@Test
	void captureFileGivesRuntimeDescriptors() {
		PDQXmlReader reader = new PDQXmlReader();
		reader.parseStream(new ByteArrayInputStream(CAPTURE.getBytes(StandardCharsets.UTF_8)));
		assertEquals("ClientOptimizer", reader.getPDQXml().getOrigin().getOriginType());
		assertEquals("jdbc:derby:memory:x", reader.getPDQXml().getConnectionURL());
		List<StatementDescriptor> descriptors = reader.getStatementDescriptorsForRuntime();
		StatementDescriptorImpl sd = (StatementDescriptorImpl) descriptors.get(0);
		// The &lt; entity comes back as '<' in the processed SQL.
		assertEquals("SELECT name FROM emp WHERE id = ? AND a < 3", sd.getProcessedSql());
		// The section is taken from the statement's sectionNumber attribute.
		assertEquals(3, sd.getSection());
		assertEquals("EMP", sd.getPackageName());
		// The 16 hex digits of the consistency token make eight bytes; read back as a number they
		// give 0xff, or 255.
		assertEquals(255, StatementDescriptorImpl.bytesToTimestamp(sd.getConsistencyToken()));
		// the file's database type code 497 (nullable INTEGER) becomes the JDBC type
		assertEquals(Types.INTEGER, sd.getParameterMetaData()[0][0]);
		// The resultSetType attribute becomes the ResultSet constant, and the concurrency is
		// stored at index 2 of the statement attributes.
		assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, sd.getType());
		assertEquals(ResultSet.CONCUR_UPDATABLE, sd.getStatementAttributes()[2]);
	}

	@Test
	void badFilesAreRefused() {
		// A truncated document, a token that is not hex, and an unknown result set type each fail
		// with the same location.
		for (String bad : new String[] { "<programSet><statementSet", "<programSet><statementSet><package consistencyToken=\"zz\"/>"
				+ "</statementSet></programSet>", CAPTURE.replace("TYPE_SCROLL_INSENSITIVE", "SIDEWAYS") }) {
			DataRuntimeException e = assertThrows(DataRuntimeException.class,
					() -> new PDQXmlReader().parseStream(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8))));
			assertEquals(10299, e.getExceptionLocation());
		}
	}
}
