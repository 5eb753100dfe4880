/*
 * Builds the metadata a source parser would give for one query method, runs the validator and the
 * method generator on it, and compiles the output inside a hand-written BaseData subclass. The
 * compiled method is then called against an in-memory Derby table. find() is the shared setup: it
 * lexes the SQL to collect markers, fills a MethodInfo that returns List<Emp> with one int
 * parameter and INTEGER metadata for each marker, and adds it to the ClassInfo. Validation runs
 * before generation in both tests; the second shows a marker count beyond the parameter list is
 * refused at generation.
 */
package pdq.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.exception.GenerationException;
import com.ibm.pdq.runtime.factory.DataFactory;
import com.ibm.pdq.runtime.generator.BaseData;
import com.ibm.pdq.runtime.internal.metadata.ParameterInfoArray;
import com.ibm.pdq.runtime.internal.parser.EscapeLexer;
import com.ibm.pdq.runtime.statement.JavaType;
import com.ibm.pdq.tools.internal.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.generator.Validator;
import com.ibm.pdq.tools.internal.generator.codegen.MethodGenerator;
import com.ibm.pdq.tools.internal.generator.metadata.BeanInformation;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MetaDataInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;
import com.ibm.pdq.tools.internal.generator.metadata.TypeInfo;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generator fragment: the source of one method (with its descriptor and handlers) for a MethodInfo. */
public class GeneratorTest {

	@BeforeAll
	static void derbyLog() {
		// Set before any connection so Derby's error log goes under target.
		System.setProperty("derby.stream.error.file", "target/derby.log");
	}

	/**
	 * Public and static, so the generated source, compiled in another package, can name it by its
	 * canonical name.
	 */
	public static class Emp {
		public int id;
		public String name;
	}

	/** find(int p0): List<Emp> for the SQL, as the missing source parser would describe it. */
	static MethodInfo find(ClassInfo classInfo, String sql) throws Exception {
		// Filled by the lexer as it scans the SQL; its size is the marker count used for the
		// metadata arrays.
		ParameterInfoArray markers = new ParameterInfoArray();
		EscapeLexer lexer = new EscapeLexer(sql);
		String processed = lexer.parseSql(markers);
		MethodInfo method = new MethodInfo();
		method.setMethodName("find");
		method.setPrefixForObjectNames("find");
		method.setSql(sql);
		method.setEscapedProcessedSql(processed);
		method.setSqlStatementType(lexer.getSqlStatementType());
		method.setParameterInfoArray(markers);
		// The canonical name, with '.' rather than '$', is used because it is pasted into Java
		// source.
		TypeInfo emp = new TypeInfo(Emp.class.getCanonicalName(), JavaType.BEAN, null);
		method.setReturnType(new TypeInfo("java.util.List<" + emp.getTypeName() + ">", JavaType.LIST, emp));
		method.addOutputBeanInfoMap(emp.getFullyQualifiedName(), new BeanInformation(Emp.class, null));
		TypeInfo p0 = new TypeInfo("int", JavaType.SIMPLE_INTEGER, null);
		p0.setName("p0");
		method.addParameterToList(p0);
		// The metadata arrays are sized by markers, not parameters: for "?1 AND ?2" they hold two
		// entries while the method has one parameter.
		int markerCount = markers.getSqlParameterInfo().size();
		method.setParameterMetaDataInfo(new MetaDataInfo(new int[markerCount], new int[markerCount], new int[markerCount], new int[markerCount],
				new int[markerCount]));
		// Every marker is typed INTEGER, matching the single int parameter.
		java.util.Arrays.fill(method.getParameterMetaDataInfo().getSqlType(), Types.INTEGER);
		java.util.Arrays.fill(method.getParameterMetaDataInfo().getSqlParmMode(), 1);
		method.setValue(1);
		// Added to the class's method list so the validator run by the caller sees it.
		classInfo.getListOfMethods().add(method);
		return method;
	}

	@Test
	void generatedMethodCompilesAndRuns(@TempDir Path dir) throws Exception {
		ClassInfo classInfo = new ClassInfo(new ArtifactOptionsSet(), false);
		MethodInfo method = find(classInfo, "SELECT id, name FROM emp\nWHERE id > ? ORDER BY id");
		// Validation runs on the whole ClassInfo before any method is generated.
		new Validator(classInfo).classAndMethodValidation();
		StringBuilder source = new StringBuilder();
		new MethodGenerator(classInfo, source).generate(method);
		String text = source.toString();
		// These fragments pin the signature, the call through the statement descriptor, the
		// attribute array and the parameter handler class.
		assertTrue(text.contains("  public java.util.List<" + Emp.class.getCanonicalName() + "> find (int p0)"), text);
		assertTrue(text.contains("return queryList (findStatementDescriptor, p0);"), text);
		assertTrue(text.contains("new int[] {SINGLE_ROW_PARAMETERS, MULTI_ROW_RESULT, CONCUR_READ_ONLY, CLOSE_CURSORS_AT_COMMIT, TYPE_FORWARD_ONLY}"), text);
		assertTrue(text.contains("public static class FindParameterHandler extends BaseParameterHandler"), text);

		// the class around it, as the generator's missing class writer would put it
		StringBuilder unit = new StringBuilder("package gen;\n");
		// The import list is read after generate(), so it includes the imports that generation
		// added.
		classInfo.getListOfImportDeclaration().forEach(name -> unit.append("import ").append(name).append(";\n"));
		// The generated method text is wrapped in package gen as a BaseData subclass, with the
		// collected imports and three static fields.
		unit.append("public class FinderImpl extends BaseData {\n  static final String identifier = \"FINDER\", collection = \"NULLID\";\n")
				.append("  static final long generationTime = 1L;\n").append(text).append("}\n");
		Path file = Files.createDirectories(dir.resolve("gen")).resolve("FinderImpl.java");
		Files.writeString(file, unit);
		// Compiled with the test class path so the library and Emp resolve; on failure the full
		// source is shown in the assertion message.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", dir.toString(),
				file.toString()), unit.toString());
		// The test's class loader is the parent, so the Emp in the returned rows is the same class
		// as the test's and the cast below works.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			Class<?> impl = loader.loadClass("gen.FinderImpl");
			BaseData finder = (BaseData) impl.getDeclaredConstructor().newInstance();
			Data data = DataFactory.getData(DriverManager.getConnection("jdbc:derby:memory:generated;create=true"));
			data.update("CREATE TABLE emp (id INT, name VARCHAR(20))");
			data.update("INSERT INTO emp VALUES (1, 'a'), (2, 'b'), (3, 'c')");
			// The Data is set on the instance before the generated method runs its query.
			finder.setData(data);
			// find(1) keeps ids 2 and 3 of 1, 2 and 3, so there are two rows and the second has
			// name "c".
			List<?> rows = (List<?>) impl.getMethod("find", int.class).invoke(finder, 1);
			assertEquals(2, rows.size());
			assertEquals("c", ((Emp) rows.get(1)).name);
		}
	}

	@Test
	void moreMarkersThanParametersIsRefused() throws Exception {
		ClassInfo classInfo = new ClassInfo(new ArtifactOptionsSet(), false);
		// Two numbered markers against one int parameter; validation passes and generation throws
		// with location 10328.
		MethodInfo method = find(classInfo, "SELECT id, name FROM emp WHERE id > ?1 AND id < ?2");
		new Validator(classInfo).classAndMethodValidation();
		GenerationException e = assertThrows(GenerationException.class, () -> new MethodGenerator(classInfo, new StringBuilder()).generate(method));
		assertEquals(10328, e.getExceptionLocation());
	}
}
