/*
 * Runs the static binder as a separate process and checks its help text, and its exit code when
 * binding a capture file. It then builds a connection handler directly over a proxied driver
 * connection, to show that capture mode ON is refused and OFF is accepted. The bind input is
 * XmlCaptureFileTest.CAPTURE, and Tools.java starts the child processes.
 */
package pdq.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.db2.jcc.DB2BaseDataSource;
import com.ibm.db2.jcc.DB2Connection;
import com.ibm.pdq.runtime.internal.wrappers.db2.ConnectionProxyHandler;
import com.ibm.pdq.tools.StaticBinder;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D8: the static binder and the client optimizer run to their licence refusal; help and pass-through need none. */
class StaticBinderTest {

	@BeforeAll
	static void derbyLog() {
		// Set before any connection so Derby's error log goes under target.
		System.setProperty("derby.stream.error.file", "target/derby.log");
	}

	@Test
	void helpPrintsTheUsage() throws Exception {
		// run[0] is the exit code and run[1] the combined output.
		Object[] run = Tools.java(StaticBinder.class.getName(), "-help");
		assertEquals(0, run[0], (String) run[1]);
		assertTrue(((String) run[1]).contains("Usage: java com.ibm.pdq.tools.StaticBinder -url"), (String) run[1]);
		assertTrue(((String) run[1]).contains("-isolationLevel UR|CS|RS|RR"), (String) run[1]);
	}

	@Test
	void bindStopsAtTheLicence(@TempDir Path dir) throws Exception {
		// The shared capture file is written to the temp directory as the binder's input.
		Path xml = Files.writeString(dir.resolve("capture.xml"), XmlCaptureFileTest.CAPTURE);
		Object[] run = Tools.java(StaticBinder.class.getName(), "-url", "jdbc:derby:memory:bind;create=true", "-xmlFile", xml.toString());
		// The bind parses the file and then exits with 255, reporting code 10308.
		assertEquals(255, run[0], (String) run[1]);
		assertTrue(((String) run[1]).contains("[10308]") && ((String) run[1]).contains("needs a licence"), (String) run[1]);
	}

	@Test
	void captureNeedsTheLicencePassThroughDoesNot() throws SQLException {
		Connection derby = DriverManager.getConnection("jdbc:derby:memory:capture;create=true");
		// the vendor's driver hands its own connection over; a Derby connection stands in for it
		Connection physical = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DB2Connection.class },
				(proxy, method, args) -> method.getName().equals("getJccLogWriter") ? null : method.invoke(derby, args));
		DB2BaseDataSource dataSource = new DB2BaseDataSource();
		dataSource.setPdqProperties("captureMode(ON)");
		// With captureMode(ON) the handler's constructor throws code 10434; the same physical
		// connection is accepted once capture is OFF.
		SQLException refused = assertThrows(SQLException.class, () -> new ConnectionProxyHandler(physical, dataSource, new Properties()));
		assertTrue(refused.getMessage().contains("[10434]"), refused.getMessage());
		dataSource.setPdqProperties("captureMode(OFF)");
		assertNotNull(new ConnectionProxyHandler(physical, dataSource, new Properties()));
	}
}
