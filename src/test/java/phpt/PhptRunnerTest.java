/*
 * Runs the PHPT runner's mains as child JVMs in a scratch directory, and checks their exit codes,
 * their output and the files they leave. The runs cover a php binary, two built-in engine builds,
 * multipart uploads, the server-backed runner with INI sets and with an install downloaded from an
 * index page, and the repository helpers over a local Subversion repository. tests() writes the
 * shared .phpt files, a suite and an Ant build file; run() starts a main and returns its
 * redirected output. The expected exit code is 2 for runs with a failing test or a failed server
 * start, and 0 otherwise.
 */
package phpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

import phpt.zero.RepositoryUtility;

/**
 * The PHPT runner's jobs, each main run as a user runs it (a JVM of its own, in a scratch directory).
 * Needs Debian's php-cli, php-cgi, ant and subversion (.ci/run installs them); the Zero runs use port 8888.
 */
class PhptRunnerTest {

	/**
	 * A fresh directory per test; it is also the working directory of the child runs, so relative
	 * paths such as "art" and "inst" resolve inside it.
	 */
	@TempDir
	Path dir;

	/** passing, EXPECTF, failing, skipped, INI, fatal error (INI display_errors) and a multipart upload */
	private Path tests() throws IOException {
		// bad.phpt prints B where C is expected; skip.phpt's SKIPIF prints "skip ..."; the INI
		// precision=5 turns 1/3 into 0.33333.
		Path tests = dir.resolve("tests");
		write(tests.resolve("hello.phpt"), "--TEST--\nhello\n--FILE--\n<?php\necho \"Hello\\n\", 1+2, \"\\n\";\n?>\n--EXPECT--\nHello\n3\n");
		write(tests.resolve("fmt.phpt"), "--TEST--\nexpectf\n--FILE--\n<?php\necho 'pid=', getmypid(), ' v=', PHP_VERSION;\n?>\n--EXPECTF--\npid=%d v=%s\n");
		write(tests.resolve("bad.phpt"), "--TEST--\nfailing\n--FILE--\n<?php\necho \"A\\nB\\n\";\n?>\n--EXPECT--\nA\nC\n");
		write(tests.resolve("skip.phpt"), "--TEST--\nskipped\n--SKIPIF--\n<?php echo 'skip not today'; ?>\n--FILE--\n<?php echo 'x'; ?>\n--EXPECT--\nx\n");
		write(tests.resolve("sub/ini.phpt"), "--TEST--\nini\n--INI--\nprecision=5\n--FILE--\n<?php\necho 1/3;\n?>\n--EXPECT--\n0.33333\n");
		write(tests.resolve("fatal.phpt"), "--TEST--\nfatal\n--INI--\ndisplay_errors=1\n--FILE--\n<?php\necho \"before\\n\";\nnope();\n?>\n"
				+ "--EXPECTF--\nbefore\n\nFatal error: Uncaught Error: Call to undefined function nope() in %s:%d\nStack trace:\n#0 {main}\n  thrown in %s on line %d\n");
		write(tests.resolve("upload.phpt"), "--TEST--\nupload\n--POST_RAW--\nContent-Type: multipart/form-data; boundary=--b1\n"
				+ "----b1\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\nContent-Type: text/plain\n\nhello upload\n----b1--\n"
				+ "--FILE--\n<?php\n$f = $_FILES['f'];\necho $f['name'], ' ', $f['type'], ' ', file_get_contents($f['tmp_name']);\n?>\n"
				+ "--EXPECT--\na.txt text/plain hello upload\n");
		// Suite lines name tests relative to the tests directory; the '#' line is a comment.
		write(tests.resolve("basic.suite"), "# runs against the server\nhello.phpt\nsub/ini.phpt\n");
		// Ant copies every .phpt and .suite file from source.dir to destination.dir; the
		// downloaded-install run relies on it.
		write(tests.resolve("build-copy.xml"), "<project default=\"build-copy-tests\"><target name=\"build-copy-tests\">"
				+ "<copy todir=\"${destination.dir}\"><fileset dir=\"${source.dir}\" includes=\"**/*.phpt **/*.suite\"/></copy>"
				+ "</target></project>\n");
		return tests;
	}

	@Test
	void phpBinaryRunsTestsWritesDiffAndExitsTwo() throws Exception {
		Path tests = tests();
		Files.createDirectories(dir.resolve("art"));
		// Diffs for failing tests go to the artifacts directory given by -a, here "art".
		String out = run(2, "phpt.PhptRun", "-b", "/usr/bin/php", "-p", tests.toString(), "-a", "art", "-r", "-t", "2");
		assertTrue(out.contains("PASS hello.phpt") && out.contains("PASS fmt.phpt") && out.contains("SKIP skip.phpt: skip not today"), out);
		assertTrue(out.contains("FAIL bad.phpt"), out);
		// the existing code hands INI settings to the engine and the server only, not to a php binary
		assertTrue(out.contains("FAIL sub/ini.phpt"), out);
		// Output "A\nB" against expected "A\nC" differs in the second line, reported as "Line: 1",
		// with O: the output line and E: the expected one.
		assertEquals("Line: 1\nO:B\nE:C", read(dir.resolve("art/bad.diff")).trim());
		// A passing test leaves no diff file.
		assertFalse(Files.exists(dir.resolve("art/hello.diff")));
	}

	@Test
	void expectfMatchesWhitespaceAndOnlyDecimalPoints() {
		// %w matches the run of a space and a tab, and %f matches 1.5; a null result means the
		// output matched.
		assertNull(CompareOutput.doExpectF(new String[] { "a \tb 1.5" }, new String[] { "a%wb %f" }));
		// "1x5" has no decimal point, so %f does not match it and a result is returned.
		assertNotNull(CompareOutput.doExpectF(new String[] { "1x5" }, new String[] { "%f" }));
	}

	@ParameterizedTest
	@ValueSource(strings = { "P8", "OneP8" })
	void engineRunsScriptsWithIniOverridesUploadsAndPhpErrors(String build) throws Exception {
		Path tests = tests();
		Files.createDirectories(dir.resolve("art"));
		String out = run(2, "phpt.PhptRun", "-b", build, "-p", tests.toString(), "-a", "art", "-r", "-t", "2");
		for (String passed : new String[] { "hello", "fmt", "sub/ini", "fatal", "upload" }) {
			assertTrue(out.contains("PASS " + passed + ".phpt"), passed + ": " + out);
		}
		assertTrue(out.contains("FAIL bad.phpt") && out.contains("SKIP skip.phpt"), out);
		// hello, fmt, sub/ini, fatal and upload make 5 passes and bad the one failure; the skipped
		// test counts as neither.
		assertTrue(out.contains("PASS: 5") && out.contains("FAIL: 1"), out);
	}

	@Test
	void engineTakesAnUploadEndingAtTheBufferEdgeAndAnEmptyForm() throws Exception {
		Path tests = dir.resolve("forms");
		String post = "--POST_RAW--\nContent-Type: multipart/form-data; boundary=--b1\n";
		// the line break before the closing boundary lies at the end of the reader's first 5120 bytes
		write(tests.resolve("edge.phpt"), "--TEST--\nedge\n" + post + "----b1\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\n"
				+ "Content-Type: text/plain\n\n" + "x".repeat(5025) + "\n----b1--\n--FILE--\n<?php\necho strlen(file_get_contents($_FILES['f']['tmp_name']));\n?>\n--EXPECT--\n5025\n");
		// A multipart body with no parts leaves $_FILES empty, so the script prints 0.
		write(tests.resolve("empty.phpt"), "--TEST--\nempty\n" + post + "--FILE--\n<?php\necho count($_FILES);\n?>\n--EXPECT--\n0\n");
		// a name and a field value of UTF-8 bytes beyond ASCII
		write(tests.resolve("name.phpt"), "--TEST--\nname\n" + post + "----b1\nContent-Disposition: form-data; name=\"t\"\n\ncafé\n"
				+ "----b1\nContent-Disposition: form-data; name=\"f\"; filename=\"café.txt\"\n\nhi\n----b1--\n"
				+ "--FILE--\n<?php\necho $_FILES['f']['name'];\n?>\n--EXPECT--\ncafé.txt\n");
		Files.createDirectories(dir.resolve("art"));
		// All three form tests pass, so the run exits 0.
		String out = run(0, "phpt.PhptRun", "-b", "P8", "-p", tests.toString(), "-a", "art", "-r", "-t", "2");
		assertTrue(out.contains("PASS edge.phpt") && out.contains("PASS empty.phpt") && out.contains("PASS name.phpt"), out);
	}

	@Test
	void zeroRunnerStartsAndStopsTheServerPerIniSet() throws Exception {
		Path tests = tests();
		Path install = Files.createDirectories(dir.resolve("inst"));
		// The launcher stub from the project's stubs directory is made executable, because the
		// copy is not relied on to keep that bit.
		Files.copy(Path.of("stubs/phpt/zero"), install.resolve("zero"));
		install.resolve("zero").toFile().setExecutable(true);
		// The stub creates the zero.php.test application; its public/PHPT directory is made for
		// the tests to be served from.
		command(install, install.resolve("zero").toString(), "create", "zero.php.test");
		Files.createDirectories(install.resolve("zero.php.test/public/PHPT"));
		// The finally block stops any server still running, so port 8888 is free for later tests.
		try {
			String out = run(0, "phpt.zero.ZeroTestRunner", "-p", tests.toString(), "-z", "inst", "-s", tests.resolve("basic.suite").toString(), "-t", "1");
			assertTrue(out.contains("PASS hello.phpt") && out.contains("PASS sub/ini.phpt"), out);
			// hello has no INI section and sub/ini sets precision=5, so each INI set gets its own
			// server start and stop: two of each.
			assertEquals(2, count(out, "Server process started"), out);
			assertEquals(2, count(out, "Server process stopped"), out);
			// The php.ini ends with the marker line followed by the last set's settings.
			assertTrue(read(install.resolve("zero.php.test/config/php.ini")).endsWith("; <PHPT!>\nprecision=5\n"));
			assertFalse(Files.exists(install.resolve("zero.php.test/logs/zso.pid")));
			assertFalse(listening(), "nothing is left on port 8888");
			// a port that the server can't take: its start fails and writes no pid file
			write(install.resolve("zero.php.test/config/zero.config"), "/config/http/port=99999\n");
			out = run(2, "phpt.zero.ZeroTestRunner", "-p", tests.toString(), "-z", "inst", "-s", tests.resolve("basic.suite").toString(), "-t", "1");
			assertTrue(out.contains("Server start failed with exit code 1"), out);
		} finally {
			stop(install);
		}
	}

	@Test
	void zeroRunnerInstallsFromTheDownloadsPageFirst() throws Exception {
		Path tests = tests();
		// Empty jars, each holding only a META-INF/ entry, are placed where the runner looks under
		// the -b build directory.
		for (String library : new String[] { "p8.engine/output/p8.engine-tests.jar", "p8.library/output/p8.library-tests.jar", "p8.samples/output/p8.samples.jar" }) {
			Path jar = Files.createDirectories(dir.resolve("build").resolve(library).getParent()).resolve(Path.of(library).getFileName());
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
				zip.putNextEntry(new ZipEntry("META-INF/"));
			}
		}
		byte[] launcher = Files.readAllBytes(Path.of("stubs/phpt/zero"));
		// Port 0 lets the system choose a free port; the URL passed with -u is built from it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			byte[] body;
			if (name.isEmpty()) {
				// The index offers a sort link and two zips. 1.0.10 must win over 1.0.2 by
				// comparing version numbers, even though "1.0.10" sorts before "1.0.2" as text.
				body = "<html><body><a href=\"?C=M\">sort</a><a href=\"zero_1.0.2-a.zip\">old</a><a href=\"zero_1.0.10-a.zip\">new</a></body></html>".getBytes();
			} else {
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
					zip.putNextEntry(new ZipEntry("zero/"));
					zip.putNextEntry(new ZipEntry("zero/zero"));
					// Only the newest zip holds the working launcher; the older one holds an empty
					// file, so picking it would fail the run.
					zip.write(name.equals("zero_1.0.10-a.zip") ? launcher : new byte[0]);
				}
				body = bytes.toByteArray();
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream response = exchange.getResponseBody()) {
				response.write(body);
			}
		});
		server.start();
		// The runner unpacks the zip into the scratch directory, so the launcher ends up under
		// zero/zero there.
		Path install = dir.resolve("zero/zero");
		try {
			String out = run(0, "phpt.zero.ZeroTestRunner", "-p", tests.toString(), "-b", "build", "-u", "http://127.0.0.1:" + server.getAddress().getPort() + "/",
					"-s", tests.resolve("basic.suite").toString(), "-t", "1");
			assertTrue(out.contains("Testing against build: zero_1.0.10-a.zip"), out);
			assertTrue(out.contains("PASS hello.phpt") && out.contains("PASS sub/ini.phpt"), out);
			assertTrue(Files.exists(install.resolve("zero.php.test/public/PHPT/sub/ini.phpt")), "tests copied by ant");
			assertTrue(Files.exists(install.resolve("zero.php.test/lib/p8.samples.jar")));
			assertTrue(read(install.resolve("zero.php.test/config/ivy.xml")).contains("zero.php.test"));
		} finally {
			server.stop(0);
			stop(install);
		}
	}

	@Test
	void repositoryHistoryRevisionAndExport() throws Exception {
		String repository = "file://" + dir.resolve("repo");
		command(dir, "svnadmin", "create", "repo");
		command(dir, "svn", "checkout", "-q", repository, "wc");
		Path work = dir.resolve("wc");
		write(work.resolve("a.txt"), "one\n");
		command(work, "svn", "add", "-q", "a.txt");
		command(work, "svn", "commit", "-q", "-m", "one");
		Thread.sleep(1100); // check-ins are told apart to the second
		// Taken between the two commits, so revision 1 is the latest check-in before it.
		Date between = new Date();
		Thread.sleep(1100);
		write(work.resolve("d/b.txt"), "two\n");
		command(work, "svn", "add", "-q", "d");
		command(work, "svn", "commit", "-q", "-m", "two");

		Map<Date, String> history = RepositoryUtility.getCheckInHistory(repository, 10);
		// The history lists revisions newest first: 2, then 1.
		assertEquals(Arrays.asList("2", "1"), new ArrayList<String>(history.values()));
		assertEquals("1", RepositoryUtility.findRevision(between, history));
		// Date(0) precedes every check-in, so no revision can be found.
		assertThrows(StopBuildDisasterException.class, () -> RepositoryUtility.findRevision(new Date(0), history));

		String export = dir.resolve("export").toString();
		// Revision 1 holds only a.txt; the directory d came in revision 2.
		RepositoryUtility.checkOutRevision(repository, "1", export);
		assertEquals(Arrays.asList("a.txt"), Arrays.asList(new File(export).list()));
	}

	/** Runs a main of the runner in its own JVM in the scratch directory; checks its exit code, returns its output. */
	private String run(int exitCode, String main, String... args) throws Exception {
		// The class path is the location PhptRun was loaded from, not the full test class path.
		List<String> command = new ArrayList<String>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", new File(PhptRun.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), main));
		command.addAll(Arrays.asList(args));
		// Output goes to a file rather than a pipe, so the child never blocks on an unread pipe
		// and its output stays readable after the wait.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("run.out").toFile()).start();
		if (!process.waitFor(3, TimeUnit.MINUTES)) {
			process.destroyForcibly();
		}
		String out = read(dir.resolve("run.out"));
		assertEquals(exitCode, process.exitValue(), out);
		return out;
	}

	private static void command(Path directory, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), out);
	}

	/** stops a server that a failed run left */
	private static void stop(Path install) throws Exception {
		// A pid file left behind means a server is still up, so the launcher is asked to stop it.
		if (Files.exists(install.resolve("zero.php.test/logs/zso.pid"))) {
			command(install.resolve("zero.php.test"), install.resolve("zero").toString(), "stop");
		}
	}

	private static boolean listening() {
		// The connection succeeds only if something is listening on 8888.
		try (Socket socket = new Socket("127.0.0.1", 8888)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty strings, so a match at the very end still counts: "ab
		// ab" split on "ab" gives three pieces, that is two matches.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static void write(Path file, String text) throws IOException {
		// Parent directories are created first, so nested names such as "sub/ini.phpt" and
		// "d/b.txt" can be written.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static String read(Path file) throws IOException {
		return Files.readString(file);
	}
}
