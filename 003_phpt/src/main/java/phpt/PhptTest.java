/*
 * Holds one PHP test file split into named sections and runs it, producing a result string that
 * starts with PASS, FAIL or SKIP and is cached once set. The two-argument constructor finds the
 * file on the manager's search path and loads its sections; callers then set the skip flags and
 * iteration count before calling runTest. runTest first checks skip conditions, which may run a
 * SKIPIF script, then runs the FILE script, an optional CLEAN script and an output comparison for
 * each iteration. Every script is written into the manager's artifacts directory and executed
 * through the manager's test strategy.
 */
package phpt;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phpt.strategy.TestStrategy;

public final class PhptTest {
	private boolean			skipOnZero			= false;
	private boolean			skipOnP8			= false;
	private boolean			skipOnPhp			= false;
	private boolean			skipOnPlatform		= false;
	private boolean			synchronised		= false;

	/**
	 * Number of FILE runs and comparisons; with 0 or less the loop never runs and runTest returns
	 * null.
	 */
	private int				iterations			= DEFAULT_ITERATIONS;

	private String			fileName			= null;
	private TestManager		testManager			= null;
	/**
	 * Null until a verdict is reached; once set, runTest returns it without rerunning anything.
	 */
	private String			result				= null;
	private Charset			fileEncoding		= null;

	/**
	 * Section name to its lines, such as FILE, INI, SKIPIF, CLEAN or POST; after the loading
	 * constructor FILE is always present.
	 */
	private Map<String, String[]>	phptFileSections	= null;

	private PhptFileHandler	fileHandler			= new PhptFileHandler();

	private static final int DEFAULT_ITERATIONS = 1;

	private String fileBaseName = null;

	public PhptTest(TestManager testManager) throws StopBuildDisasterException {
		phptFileSections = new HashMap<String, String[]>();
		this.testManager = testManager;
	}

	public PhptTest(String fileName, TestManager testManager) throws StopBuildDisasterException {
		phptFileSections = new HashMap<String, String[]>();
		this.fileName = fileName;

		// Set before anything else, since every artifact file name is built from the base name.
		setPhptFileBaseName(fileName);
		this.testManager = testManager;

		SearchPath sp = this.testManager.getSearchPath();
		String testFilePathName = sp.searchTestPathForFile(fileName);

		// Split test input file into its sections
		phptFileSections = fileHandler.loadFile(testFilePathName);
		fileEncoding = fileHandler.getFileEncoding();

		assert fileEncoding != null : "File encoding not valid..?";

		// A file without a FILE section has nothing to run, so the whole build is stopped rather
		// than this test failing.
		if (!phptFileSections.containsKey("FILE")) {
			System.err.println("Unable to split test file sections: " + testFilePathName);
			throw new StopBuildDisasterException(fileName);
		}
	}

	public TestManager getTestManager() {
		return testManager;
	}

	public boolean getSkipOnZero() {
		return skipOnZero;
	}

	public void setSkipOnZero(boolean skipOnZero) {
		this.skipOnZero = skipOnZero;
	}

	public boolean getSkipOnP8() {
		return skipOnP8;
	}

	public void setSkipOnP8(boolean skipOnP8) {
		this.skipOnP8 = skipOnP8;
	}

	public boolean getSkipOnPhp() {
		return skipOnPhp;
	}

	public void setSkipOnPhp(boolean skipOnPhp) {
		this.skipOnPhp = skipOnPhp;
	}

	public boolean getSkipOnPlatform() {
		return skipOnPlatform;
	}

	public void setSkipOnPlatform(boolean skipOnPlatform) {
		this.skipOnPlatform = skipOnPlatform;
	}

	public boolean getSynchronised() {
		return synchronised;
	}

	public void setSynchronised(boolean synchronised) {
		this.synchronised = synchronised;
	}

	public int getIterations() {
		return iterations;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	/**
	 * Joins the INI lines with commas, e.g. "a=1" and "b=2" give "a=1,b=2"; without an INI section
	 * nothing is appended.
	 */
	public String getConfigurationKey() {
		StringBuilder configurationKey = new StringBuilder();
		if (phptFileSections.containsKey("INI")) {
			for (String current : phptFileSections.get("INI")) {
				if (configurationKey.length() > 0) {
					configurationKey.append(",");
				}
				configurationKey.append(current);
			}
		}

		return configurationKey.toString();
	}

	/**
	 * Returns the INI array held in the section map, not a copy, so changing it changes this
	 * test's sections.
	 */
	public String[] getConfigurationOptions() {
		String[] configurationOptions = {};

		if (phptFileSections.containsKey("INI")) {
			return phptFileSections.get("INI");
		}

		return configurationOptions;
	}

	public String getResult() {
		return result;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileBaseName() {
		return fileBaseName;
	}

	public Map<String, String[]> getPhptFileSections() {
		return phptFileSections;
	}

	/**
	 * Keeps what precedes ".phpt", e.g. "dir/foo.phpt" gives "dir/foo"; the greedy group makes
	 * "a.phpt.phpt" give "a.phpt". A name without ".phpt" leaves the base name unchanged.
	 */
	public void setPhptFileBaseName(String phptFileName) {
		Pattern pattern = Pattern.compile("(.*)\\.phpt");
		Matcher matcher = pattern.matcher(phptFileName);
		if (matcher.find()) {
			fileBaseName = matcher.group(1);
		}
	}

	/**
	 * A StopBuildDisasterException from the strategy's run goes to its onException, and the lines
	 * that returns are used as the script's output.
	 */
	private String[] runScript(String[] script, String fileName, Charset charSet) throws StopBuildDisasterException {
		// Write out the PHP script we're supposed to run
		FileHandler.writeFile(fileName, script, charSet);

		// Run script using strategy
		TestStrategy testStrategy = testManager.getTestStrategy();
		try {
			return testStrategy.runScript(this, fileName, charSet);

		} catch (StopBuildDisasterException see) {
			return testStrategy.onException(see);
		}
	}

	public String runTest() throws StopBuildDisasterException {
		Thread thisThread = Thread.currentThread();

		long threadId = thisThread.getId();

		System.out.println("[" + threadId + "] About to run: " + getFileName());

		// If we've already run this once, return the saved result
		if (result != null) {
			System.out.println("[" + threadId + "] Test already run: " + getFileName() + " (using previous result)");
			return result;
		}

		// Storing the skip answer in result means a skipped test is also served from the cache
		// later; null means not skipped.
		result = checkSkipConditions();
		if (result != null) {
			return result;
		}

		return runTestCompareOutput();
	}

	/**
	 * The platform flag skips regardless of build type, then the flag for the current build type
	 * is checked, and only after both is SKIPIF run, so a flagged test never executes its SKIPIF
	 * code.
	 */
	private String checkSkipConditions() throws StopBuildDisasterException {
		// Checks for the combinations of skip conditions
		if (skipOnPlatform == true) {
			// determine the current operating system we're running on
			String name = System.getProperty("os.name");
			return "SKIP " + fileName + ": skip Suite marks test not for " + name;
		}

		BuildType buildType = testManager.getBuildType();
		boolean skipTestCondition = false;

		if (buildType == BuildType.PHP) {
			skipTestCondition = skipOnPhp;

		} else if (buildType == BuildType.Zero) {
			skipTestCondition = skipOnZero;

		} else if (buildType == BuildType.P8) {
			skipTestCondition = skipOnP8;

		} else if (buildType == BuildType.OneP8) {
			skipTestCondition = skipOnP8;
		}

		if (skipTestCondition) {
			return "SKIP " + fileName + ": skip Suite marks test not for " + buildType.toString();
		}

		// Handle SKIPIF test
		if (!phptFileSections.containsKey("SKIPIF")) {
			return null;
		}

		// Get the contents of the skipif php script
		String[] skipCode = phptFileSections.get("SKIPIF");

		// create the name of the skipif script file
		String skipFileName = testManager.getArtifactsDirectory() + fileBaseName + "_skipif" + ".php";
		// The artifacts directory is prefixed with no separator added, e.g. "out/" and "foo" give
		// "out/foo_skipif.php".
		String[] skipOutput = runScript(skipCode, skipFileName, fileEncoding);

		// write array out to file, with trailing spaces removed
		String skipOutputFileName	= testManager.getArtifactsDirectory()+fileBaseName+"_skipif"+".out";
		String[] trimmedOutput		= FileHandler.arrayTrim(skipOutput);
		FileHandler.writeFile(skipOutputFileName, trimmedOutput, fileEncoding);

		// The first trimmed line starting with "skip" in any case, e.g. "Skip no extension", gives
		// "SKIP name: Skip no extension"; other output does not skip.
		for (int i=0; i < trimmedOutput.length; i++) {
			if (trimmedOutput[i].toLowerCase().startsWith("skip")) {
				return "SKIP "+fileName+": "+trimmedOutput[i];
			}
		}

		return null;
	}

	/**
	 * Each iteration rewrites and reruns FILE and CLEAN, then compares trimmed output; the first
	 * iteration with differences returns FAIL with its 1-based number and marks the manager
	 * unsuccessful, e.g. 3 iterations failing on the second give "FAIL name (2)".
	 */
	private String runTestCompareOutput() throws StopBuildDisasterException {
		int cnt = 0;
		while (cnt < iterations) {
			// Get the contents of the FILE
			String[]	phpCode			= phptFileSections.get("FILE");
			String		phpFileName		= testManager.getArtifactsDirectory()+fileBaseName+ ".php";
			String[]	output			= runScript(phpCode, phpFileName, fileEncoding);

			// Cleanup after FILE (ie delete any files written out)
			if (phptFileSections.containsKey("CLEAN")) {
				String[] cleanCode = phptFileSections.get("CLEAN");
				String cleanFileName = testManager.getArtifactsDirectory()+fileBaseName+"_clean"+".php";
				runScript(cleanCode, cleanFileName, fileEncoding);
			}

			try {
				String[]	trimmedOutput	= FileHandler.arrayTrim(output);
				CompareOutput compareOp		= new CompareOutput(this);
				String[]	differences		= compareOp.compare(trimmedOutput, fileEncoding, true);

				// If an exception is thrown, we'll fall through to the Exception catch block
				if (differences != null && differences.length > 0) {
					result = "FAIL " + fileName + " (" + (cnt + 1) + ")";
					testManager.setSuccess(false);
					return result;
				}

				result = "PASS " + fileName;

			} catch (Exception e) {
				// We shouldn't get an exception
				System.err.println("Exception comparing output: " + fileName);
				e.printStackTrace();
				// Any exception while trimming or comparing stops the build instead of failing
				// this test.
				throw new StopBuildDisasterException(e);
			}

			cnt++;
		}

		// result only contains PASS if all test repetitions pass
		return result;
	}
}
