/*
 * Exercises the Data API against a new in-memory Derby database in every test. It covers inline
 * statements with positional, numbered, named and bean-property markers, batches, transactions,
 * hooks, SQL overrides, a Java stored procedure, joined rows in nested beans, interface binding,
 * tracing in a child JVM and error codes. connect() names each database from a static counter so
 * tests never share tables, and empTable() adds the emp schema on top. Failures are asserted
 * mostly by exception location number.
 */
package pdq.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pdq.annotation.Column;
import com.ibm.pdq.annotation.Id;
import com.ibm.pdq.annotation.Join;
import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.data.handlers.JoinResultHandler;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.UpdateManyException;
import com.ibm.pdq.runtime.factory.DataFactory;
import com.ibm.pdq.runtime.generator.BaseData;
import com.ibm.pdq.runtime.statement.Hook;
import com.ibm.pdq.runtime.statement.SqlStatementType;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Data API of 001 on embedded Derby, in memory. */
public class DataRuntimeTest {

	/**
	 * Incremented before each use, so the first database is pdq1, the next pdq2, and each URL with
	 * create=true makes a fresh one.
	 */
	private static int databases;

	@BeforeAll
	static void derbyLog() {
		// Set before any connection is opened, so Derby writes its error log under target.
		System.setProperty("derby.stream.error.file", "target/derby.log");
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:derby:memory:pdq" + (++databases) + ";create=true");
	}

	private static Data empTable() throws SQLException {
		Data data = DataFactory.getData(connect());
		// The identity column numbers rows from 1, which the key and id checks rely on; the UNIQUE
		// name lets the batch test force a failing second insert.
		data.update("CREATE TABLE emp (id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, name VARCHAR(20) UNIQUE, salary INT)");
		return data;
	}

	/**
	 * Filled from columns by field name; salary is an Integer so a NULL column stays null instead
	 * of becoming 0.
	 */
	public static class Emp {
		public int id;
		public String name;
		public Integer salary;
	}

	// D1: inline SQL

	@Test
	void inlineSqlReadsAndWritesEveryWay() throws SQLException {
		// Records one "pre"/"post" entry per statement run, tagged with its statement type, so the
		// order of calls can be checked at the end.
		List<String> hooked = new ArrayList<String>();
		Hook hook = new Hook() {
			public void pre(String key, Data d, SqlStatementType type, Object... params) {
				hooked.add("pre " + type);
			}

			public void post(String key, Data d, Object result, SqlStatementType type, Object... params) {
				hooked.add("post " + type);
			}
		};
		// A second Data over the same connection carries the hook, so the CREATE TABLE run by
		// empTable() is not recorded.
		Data data = DataFactory.getData(empTable().getConnection(), hook);
		// Asking for Object[] with the ID column name returns the generated key; the identity
		// starts at 1, so Ann's key is 1.
		Object[] key = data.update("INSERT INTO emp (name, salary) VALUES (?, ?)", Object[].class, new String[] {"ID"}, "Ann", 100);
		assertEquals(1, ((Number) key[0]).intValue());
		assertEquals(1, key[1]);
		// Named markers take their values from the map's keys.
		assertEquals(1, data.update("INSERT INTO emp (name, salary) VALUES (:name, :salary)", Map.of("name", "Bob", "salary", 200)));
		Emp cy = new Emp();
		cy.name = "Cy";
		// ?1.name reads the name property of the first argument; salary is left null on the bean,
		// so Cy's row has a NULL salary.
		assertEquals(1, data.update("INSERT INTO emp (name, salary) VALUES (?1.name, ?1.salary)", cy));
		// ?2 comes first in the text, so each row array is {salary, name}: Di gets 400 and Ed 500.
		assertArrayEquals(new int[] {1, 1},
				data.updateMany("INSERT INTO emp (name, salary) VALUES (?2, ?1)", List.of(new Object[] {400, "Di"}, new Object[] {500, "Ed"})));

		// Bob 200, Di 400 and Ed 500 pass "salary > 150"; Ann (100) and Cy (NULL) do not. The keys
		// are read as "name" and "SALARY", so the row map matches keys in either case.
		List<Map<String, Object>> rows = data.queryList("SELECT name, salary FROM emp WHERE salary > ? ORDER BY id", 150);
		assertEquals(3, rows.size());
		assertEquals("Bob", rows.get(0).get("name"));
		assertEquals(200, rows.get(0).get("SALARY"));
		List<Emp> emps = data.queryList("SELECT * FROM emp ORDER BY id", Emp.class);
		assertEquals("Cy", emps.get(2).name);
		assertNull(emps.get(2).salary);
		assertEquals(5, data.queryFirst("SELECT COUNT(*) FROM emp", Integer.class));
		assertArrayEquals(new String[] {"Ann", "Bob", "Cy", "Di", "Ed"}, data.queryArray("SELECT name FROM emp ORDER BY name", String.class));
		// Ids 4 and 5 are Di and Ed, inserted fourth and fifth.
		Iterator<Emp> iterator = data.queryIterator("SELECT * FROM emp WHERE id > ?", Emp.class, 3);
		assertEquals("Di", iterator.next().name);
		assertEquals("Ed", iterator.next().name);
		assertFalse(iterator.hasNext());
		// Given several statement strings and no parameters, updateMany runs each one once; each
		// here touches one row.
		assertArrayEquals(new int[] {1, 1}, data.updateMany("UPDATE emp SET salary = 0 WHERE name = 'Di'", "DELETE FROM emp WHERE name = 'Ed'"));

		// With auto-commit off, the full delete is undone by rollback and only Di's delete is
		// committed: five rows, less Ed (deleted above) and Di, leaves 3.
		data.setAutoCommit(false);
		data.update("DELETE FROM emp");
		data.rollback();
		data.update("DELETE FROM emp WHERE name = ?", "Di");
		data.commit();
		assertEquals(3, data.queryFirst("SELECT COUNT(*) FROM emp", Integer.class));
		// The first hook calls come from the first insert; the last comes from the COUNT query
		// just before.
		assertEquals(List.of("pre INSERT", "post INSERT"), hooked.subList(0, 2));
		assertEquals("post QUERY", hooked.get(hooked.size() - 1));
	}

	@Test
	void sqlOverridesReplaceTheStatementByItsText() throws SQLException {
		Connection connection = empTable().getConnection();
		// The override map is keyed by the exact statement text, and the mapped text is what runs,
		// so the query returns the VALUES row.
		Data data = DataFactory.getData(connection, Map.<Object, Object>of("SELECT name FROM emp", "VALUES 'overridden'"));
		assertEquals("overridden", data.queryFirst("SELECT name FROM emp", String.class));
	}

	// D2: stored procedures

	/** CALL twice(IN a, OUT b): b = 2 * a, and a result set of the numbers 1..a. */
	public static void twice(int a, int[] b, ResultSet[] rows) throws SQLException {
		// With Java parameter style, the OUT parameter arrives as a one-element array and the
		// result set is returned through rows[0].
		b[0] = 2 * a;
		// jdbc:default:connection is Derby's connection of the calling statement, so the procedure
		// reads in the caller's session.
		PreparedStatement statement = DriverManager.getConnection("jdbc:default:connection")
				.prepareStatement("SELECT n FROM (VALUES 1, 2, 3, 4) AS t(n) WHERE n <= ? ORDER BY n");
		statement.setInt(1, a);
		rows[0] = statement.executeQuery();
	}

	@Test
	void storedProcedureGivesRowsAndOutValue() throws SQLException {
		Data data = DataFactory.getData(connect());
		// The procedure is bound by class name plus ".twice", so moving or renaming the method
		// breaks the CALL.
		data.update("CREATE PROCEDURE twice(IN a INT, OUT b INT) PARAMETER STYLE JAVA LANGUAGE JAVA READS SQL DATA"
				+ " DYNAMIC RESULT SETS 1 EXTERNAL NAME '" + DataRuntimeTest.class.getName() + ".twice'");
		Object[] out = new Object[1];
		// The out array fills the OUT marker's place; after the call it holds 2 * 3 = 6.
		StoredProcedureResult result = data.call("CALL twice(?, ?)", 3, out);
		assertEquals(6, out[0]);
		// Output parameters are indexed by marker, so [0] is the IN value and [1] the OUT value.
		assertEquals(6, result.getOutputParms()[1]);
		// a = 3 keeps the values 1, 2 and 3 of the procedure's four; that single result set is the
		// only one, so moveToNext finds no other.
		assertEquals(List.of(1, 2, 3), result.getList(Integer.class));
		assertFalse(result.moveToNext());
		result.close();
	}

	// D3: joined rows into nested beans

	public static class Dept {
		@Id
		private int id;
		private String name;
		@Join
		private List<Worker> workers;

		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public List<Worker> getWorkers() { return workers; }
		public void setWorkers(List<Worker> workers) { this.workers = workers; }
	}

	public static class Worker {
		/**
		 * The WID and WNAME column names keep the worker's columns apart from the department's ID
		 * and NAME in one joined row.
		 */
		@Id
		@Column(name = "WID")
		private int id;
		@Column(name = "WNAME")
		private String name;

		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	@Test
	void joinResultHandlerGroupsChildRowsUnderTheirParent() throws SQLException {
		Data data = DataFactory.getData(connect());
		data.update("CREATE TABLE dept (id INT, name VARCHAR(20))");
		data.update("CREATE TABLE worker (id INT, name VARCHAR(20), dept INT)");
		data.updateMany("INSERT INTO dept VALUES (?, ?)", List.of(new Object[] {1, "R&D"}, new Object[] {2, "Sales"}, new Object[] {3, "None"}));
		data.updateMany("INSERT INTO worker VALUES (?, ?, ?)", List.of(new Object[] {10, "Ann", 1}, new Object[] {11, "Bob", 1}, new Object[] {12, "Cy", 2}));
		// LEFT JOIN keeps department 3 with NULL worker columns; ordering by d.id keeps each
		// department's rows together for grouping.
		List<Dept> depts = data.query("SELECT d.id, d.name, w.id AS wid, w.name AS wname FROM dept d LEFT JOIN worker w ON w.dept = d.id"
				+ " ORDER BY d.id, w.id", new JoinResultHandler<Dept>(Dept.class));
		assertEquals(3, depts.size());
		assertEquals(List.of("Ann", "Bob"), depts.get(0).getWorkers().stream().map(Worker::getName).toList());
		assertEquals(12, depts.get(1).getWorkers().get(0).getId());
		assertEquals(1, depts.get(1).getWorkers().size());
		// Department 3's one row has only NULL worker columns, and it yields an empty list rather
		// than a worker filled with nulls.
		assertTrue(depts.get(2).getWorkers().isEmpty());
		// Worker has no @Join field; the timeout turns a hang in that case into a failure after
		// ten seconds instead of a stalled run.
		List<Worker> workers = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> data.query(
				"SELECT id AS wid, name AS wname FROM worker ORDER BY id", new JoinResultHandler<Worker>(Worker.class)));
		assertEquals(List.of("Ann", "Bob", "Cy"), workers.stream().map(Worker::getName).toList());
	}

	@Test
	void namedMarkersReadAColumnPropertyByItsJavaName() throws SQLException {
		Data data = DataFactory.getData(connect());
		data.update("CREATE TABLE w (wid INT, wname VARCHAR(20))");
		Worker ann = new Worker();
		ann.setId(10);
		ann.setName("Ann");
		// ?1.id and ?1.name name the Java properties, not the WID and WNAME columns they are
		// mapped to.
		data.update("INSERT INTO w VALUES (?1.id, ?1.name)", ann);
		ann.setId(11);
		// The same bean, now with id 11, fills named markers through its properties as well.
		data.update("INSERT INTO w VALUES (:id, :name)", ann);
		// SELECT * returns WID and WNAME, which @Column maps back to id and name.
		List<Worker> workers = data.queryList("SELECT * FROM w ORDER BY wid", Worker.class);
		assertEquals(List.of(10, 11), workers.stream().map(Worker::getId).toList());
		assertEquals("Ann", workers.get(1).getName());
	}

	// D4: annotated interface bound to its implementation

	public interface Names {
		List<String> names();
	}

	/**
	 * Names is matched by NamesImpl, a BaseData subclass; Orphan has no such class and StrayImpl
	 * does not extend BaseData, and the test expects a different code for each.
	 */
	public static class NamesImpl extends BaseData implements Names {
		public List<String> names() {
			return queryList("SELECT name FROM emp ORDER BY name", String.class);
		}
	}

	public interface Orphan {
	}

	public interface Stray {
	}

	public static class StrayImpl {
	}

	@Test
	void interfaceIsBoundToItsImplementation() throws SQLException {
		Data data = empTable();
		data.update("INSERT INTO emp (name) VALUES ('Zoe')");
		// Binding to a connection returns a working implementation that queries through it.
		Names names = DataFactory.getData(Names.class, data.getConnection());
		assertEquals(List.of("Zoe"), names.names());
		// Binding again with the first result, cast to Data, shares its underlying Data instead of
		// making a new one, which assertSame checks.
		Names again = DataFactory.getData(Names.class, (Data) names);
		assertSame(((BaseData) names).getData(), ((BaseData) again).getData());
		assertEquals(10006, assertThrows(DataRuntimeException.class, () -> DataFactory.getData(Orphan.class, data)).getExceptionLocation());
		assertEquals(10007, assertThrows(DataRuntimeException.class, () -> DataFactory.getData(Stray.class, data)).getExceptionLocation());
	}

	// D6: settings, trace, errors

	/** Runs in a child JVM started with pdq.traceLevel and pdq.traceFile. */
	public static class TracedRun {
		/**
		 * Run in its own JVM so that trace settings given as system properties apply from startup
		 * and leave the test JVM untouched.
		 */
		public static void main(String[] args) throws SQLException {
			Data data = DataFactory.getData(DriverManager.getConnection("jdbc:derby:memory:traced;create=true"));
			data.update("CREATE TABLE t (n INT)");
			data.update("INSERT INTO t VALUES (?)", 7);
			try {
				// No column named "nothing" exists, so the query fails; the printed location lets
				// the parent check the code from the output.
				data.queryList("SELECT nothing FROM t");
			} catch (DataRuntimeException expected) {
				System.out.println("caught " + expected.getExceptionLocation());
			}
		}
	}

	@Test
	void traceSettingsWriteATraceFile() throws Exception {
		File trace = new File("target/pdq-trace-test.log");
		// Removed first so a file from an earlier run cannot satisfy the checks below.
		trace.delete();
		// The child uses this JVM's java binary and class path, so it finds TracedRun, the library
		// and Derby.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dpdq.traceLevel=FINER", "-Dpdq.traceFile=" + trace.getPath(), "-Dderby.stream.error.file=target/derby.log",
				"-cp", System.getProperty("java.class.path"), TracedRun.class.getName()).redirectErrorStream(true).start();
		// All output is read before waitFor, so a child blocked on a full pipe cannot stall the
		// wait.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		assertTrue(output.contains("caught 10101"), output);
		String text = Files.readString(trace.toPath());
		assertTrue(text.contains("ENTRY [INSERT INTO t VALUES (?), [7]]"), text);
		assertTrue(text.contains("SQL INSERT INTO t VALUES (?)"), text);
		assertTrue(text.contains("RETURN 1"), text);
		assertTrue(text.contains("SEVERE: THROW"), text);
	}

	@Test
	void badStatementRaisesDataRuntimeExceptionWithItsText() throws SQLException {
		Data data = empTable();
		// The misspelled keyword makes Derby reject the statement, which surfaces as location
		// 10101 with the SQL exception in the message.
		DataRuntimeException error = assertThrows(DataRuntimeException.class, () -> data.queryFirst("SELEC name FROM emp"));
		assertEquals(10101, error.getExceptionLocation());
		assertTrue(error.getMessage().startsWith("[pdq][10101][1.3.108]Error while running the query.;  Caused by: java.sql.SQLSyntaxErrorException"),
				error.getMessage());
	}

	// rules and error paths

	@Test
	void markersAreFoundOutsideQuotesAndCommentsAndNotMixed() throws SQLException {
		Data data = empTable();
		// The ? and : inside the quoted literal and the -- comment are not markers, so exactly one
		// parameter is taken.
		data.update("INSERT INTO emp (name, salary) VALUES ('?x:y', ?) -- ? :z", 1);
		// The ?1 in the block comment is ignored too, so the lone ? is not mixed with a numbered
		// marker.
		assertEquals("?x:y", data.queryFirst("SELECT name /* ?1 */ FROM emp WHERE salary = ?", String.class, 1));
		DataRuntimeException mixed = assertThrows(DataRuntimeException.class,
				() -> data.queryFirst("SELECT name FROM emp WHERE salary = ? OR salary = ?1", 1));
		assertEquals(10266, mixed.getExceptionLocation());
		assertTrue(mixed.getMessage().contains("[10009]"), mixed.getMessage());
		DataRuntimeException missing = assertThrows(DataRuntimeException.class,
				() -> data.update("UPDATE emp SET salary = ?2 WHERE name = ?1", "x"));
		assertTrue(missing.getMessage().contains("parameter 2, but 1 parameters were given"), missing.getMessage());
		DataRuntimeException noKey = assertThrows(DataRuntimeException.class,
				() -> data.update("UPDATE emp SET salary = :pay", Map.of("salary", 1)));
		assertTrue(noKey.getMessage().contains("no property or key named pay"), noKey.getMessage());
	}

	@Test
	void failedBatchReportsItsUpdateCounts() throws SQLException {
		Data data = empTable();
		// The UNIQUE name makes the second "Ann" fail, and the exception still carries the batch's
		// update counts.
		UpdateManyException error = assertThrows(UpdateManyException.class, () -> data.updateMany("INSERT INTO emp (name) VALUES (?)",
				List.of(new Object[] {"Ann"}, new Object[] {"Ann"})));
		assertEquals(10105, error.getExceptionLocation());
		assertNotNull(error.getUpdateCounts());
	}

	@Test
	void staticExecutionStaysBehindTheLicence() throws SQLException {
		Connection derby = connect();
		// The proxy passes every call to the Derby connection except getMetaData, whose product
		// name is replaced, so the factory sees a different database product.
		Connection db2 = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> method.getName().equals("getMetaData")
						? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
								(p, m, a) -> m.getName().equals("getDatabaseProductName") ? "DB2/LINUXX8664" : m.invoke(derby.getMetaData(), a))
						: method.invoke(derby, args));
		Properties properties = new Properties();
		properties.setProperty("pdq.executionMode", "STATIC");
		// With executionMode STATIC the factory refuses the connection with location 10305;
		// without that property the same connection runs dynamically, and the DDL counts 0 rows.
		assertEquals(10305, assertThrows(DataRuntimeException.class, () -> DataFactory.getData(db2, properties)).getExceptionLocation());
		assertEquals(0, DataFactory.getData(db2).update("CREATE TABLE t (n INT)"));
	}
}
