package phpt;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides functions for comparing testcase output to expected output.
 * It performs header-specific text processing before comparison (Ex: EXPECTF), 
 * compares the output text, and creates .out, .exp and .diff files if the testcase fails.
 *
 */
public final class CompareOutput {

	private PhptTest phptTest;
	
	/**
	 * Starting at -2 makes key + 1 equal -1, which no line index has, so the first entry on each
	 * side is placed by comparing keys rather than by adjacency.
	 */
	private static final int STARTING_LINE = -2;
	/**
	 * Lookahead budget for countMatchingLines. It caps both the matches counted straight ahead and
	 * the lines that may be skipped.
	 */
	private static final int RANGE = 10;
	
	// Characters in expected output that must be escaped for regular expression processing
	private static String[] problemChars = {
		"\\^",
		"\\$",
		"\\+",
		"\\[",
		"\\]",
		"\\*",
		"\\(",
		"\\)",
		"\\{",
		"\\}",
		"\\?",
		"\\|",
		"\\." };
	
	// Strings in expected output that must be converted for regular expression processing
	private static String[] percentStrings = {
		"%d",
		"%s",
		"%a",
		"%w",
		"%e",
		"%i",
		"%x",
		"%f",
		"%c" };
	
	// Regular expressions that will replace the above percentStrings
	private static String[] regexStrings = {
		"[0-9]+",	//%d
		"[^\r\n]+",	//%s
		".+",		//%a
		"\\\\s*",		//%w
		"\\\\\\" + File.separator,	//%e
		"[+\\-]?[0-9]+",	//%i
		"[0-9a-fA-F]+",		//%x
		"[+\\-]?\\\\.?[0-9]+\\\\.?[0-9]*([Ee][+\\-]?[0-9]+)?",	//%f
		"."	//%c
		};
	
	/* Java regular expressions use brace brackets to match minimum/maximum occurances of an item.
	   These braces { } must be escaped - otherwise exceptions will occur */
	private static String[] javaSpecificMetaCharacters = {		
		"\\{",
		"\\}"
		};
	
	/**
	 * Constructor
	 * @param testcase Testcase object to process
	 */
	public CompareOutput(PhptTest testcase)
	{
		phptTest = testcase;
	}
	
	/**
	 * Do a line by line comparison against the output
	 * @param testOutput Testcase output
	 * @param charSet Charset to use when reading/writing files
	 * @param outputSet Whether to generate output files upon failure
	 * @return Returns an array containing any difference lines else null
	 * @throws StopBuildDisasterException
	 */
	public String[] compare(String[] testOutput, Charset charSet, boolean outputSet)
		throws StopBuildDisasterException 
	{
		Map<String, String[]> FPT = phptTest.getPhptFileSections();
		String fileBaseName = phptTest.getFileBaseName();
		// Retrieve the output location
		TestManager testManager = phptTest.getTestManager();
		String outputLocation = testManager.getArtifactsDirectory();
		String[] diff = null;
		
		// Only one section is used, checked in this order: EXPECT, then EXPECTF, then EXPECTREGEX.
		if (FPT.containsKey("EXPECT")){
			String[] expectedOutput = FPT.get("EXPECT");
			diff = doExpect(testOutput, expectedOutput);
			if ((diff != null) && (outputSet)) 
				writeFilesOnFail(outputLocation, fileBaseName, testOutput, expectedOutput, diff, charSet);
		} else if (FPT.containsKey("EXPECTF")){
			String[] expectedOutput = FPT.get("EXPECTF");
			diff = doExpectF(testOutput, expectedOutput);
			// The line diff is an array, possibly empty, rather than null. Files are written only
			// when it holds at least one line.
			if ((diff != null) && (diff.length > 0) && (outputSet))
				writeFilesOnFail(outputLocation, fileBaseName, testOutput, expectedOutput, diff, charSet);
		} else if (FPT.containsKey("EXPECTREGEX")){
			String[] expectedOutput = FPT.get("EXPECTREGEX");
			diff = doExpectRegex(testOutput, expectedOutput);
			if ((diff != null) && (outputSet))
				writeFilesOnFail(outputLocation, fileBaseName, testOutput, expectedOutput, diff, charSet);
		} else {
			// Unrecognised or empty expect section
			ArrayList<String> diffList = new ArrayList<String>();
			// A non-null diff is what marks the test as failed.
			diffList.add("Unrecognised or empty expect clause");
			diff = new String[diffList.size()];
			diff = diffList.toArray(diff);
		}
		return diff;
	}
	
	/** <strong>EXPECT:</strong>
	 * The output must be exactly the same as contained in the EXPECT section.
	 * @param output
	 * @param expected
	 * @return null for success, and diff for failure.
	 */
	public static String[] doExpect(String[] output, String[] expected){
		int exLength = expected.length;
		String diffLine;
		ArrayList<String> diffList = new ArrayList<String>();
		int length = output.length;
		// When the line counts differ, only the count message is reported and no lines are
		// compared.
		if (output.length != expected.length){
			diffList.add("There are " + length + " line(s) of output - " +
					"expected " + exLength + " line(s)");
		}
		else {
			for (int i=0; i<length;++i){
				String line = output[i];
				if (!line.equals(expected[i])){
					// The index is zero-based here, unlike the one-based numbers written by
					// generateArrayDifferences.
					diffLine = "Line: " + i + "\n" + "O:" + output[i] + "\n" + "E:" + expected[i];
					diffList.add(diffLine);
				}
			}
		}
		if (diffList.size() > 0){
			return diffList.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * Simply converts an array of strings to a single string.
	 * The elements of the array are separated by a line feed.
	 * @param strings
	 * @return
	 */
	public static String arrayToString(String[] strings){
		StringBuffer sb = new StringBuffer();
		// Lines are joined with \n and no trailing newline is added. An empty array gives an empty
		// string.
		for (int i = 0; i < strings.length; ++i){
			if (i > 0){
				sb.append('\n');
			}
			sb.append(strings[i]);
		}
		return sb.toString();
	}

	/**<strong> EXPECTF:</strong>
	 * If first converts the output and the expected output to strings
	 * Then replaces all backslashes in the expected output with double escapes.
	 * Replaces all characters in the expected output which might be regarded as 
	 * metacharacters with escaped characters.
	 * Replaces all % sequences in the expected output with suitable regex.
	 * Finally prepends the expected output with (?s)
	 * (which means dot matches newline too).
	 * Then compare the revised expected output with the actual output using regex.
	 * 
	 * @param output Testcase output
	 * @param expected Testcase expected output
	 * @return null for success, or an array of diff strings
	 */
	public static String[] doExpectF(String[] output, String[] expected){
		String outputString = arrayToString(output);
		String expectedString = arrayToString(expected);
		// Backslashes are doubled first, so the escapes added by the later steps are not doubled
		// again. Percent strings come last, so the regex they insert is not escaped.
		expectedString = replaceBackSlashes(expectedString);
		expectedString = replaceProblemChars(expectedString);
		expectedString = replacePercentStrings(expectedString);
		// (?s) lets %a and %c cross line breaks. matches() requires the whole output to match, not
		// a part of it.
		expectedString = "(?s)" + expectedString;
		Pattern expRegexLine = Pattern.compile(expectedString);
		Matcher matchRegex = expRegexLine.matcher(outputString);
		
		if (!matchRegex.matches()) {	
			return generateArrayDifferences(expected, output, true);		
		}	
		return null;
	}

	
	/** <strong>EXPECTREGEX:</strong>
	 * Replaces Java-specific metacharacters with escaped equivalents.
	 * The array elements in output and expected are converted to strings.
	 * The expected output is used to formulate a regular expression which is 
	 * matched against the actual output
	 * @param output
	 * @param expected
	 * @return null for success, or an array of diff strings.
	 */
	public static String[] doExpectRegex(String[] output, String[] expected){
		String	regexLine;
		String 	outputString = arrayToString(output);
		String 	expectedString = arrayToString(expected);

		// The expected text is used as a regex. Only braces are escaped, so {n} quantifiers are
		// read as literal text.
		regexLine = replaceJavaSpecificMetacharacters(expectedString);
		Pattern expRegexLine = Pattern.compile(regexLine);
		Matcher matchRegex = expRegexLine.matcher(outputString);
		if (!matchRegex.matches()) {
			return generateArrayDifferences(expected, output, true);		
		}	
		return null;
	}
	
	/**
	 * Given a string, iterate through all of the problem
	 * characters and replace them with the escaped version.
	 * The problemChars array is defined under fields.
	 * @param line Line of text to process
	 * @return Returns the original line of text after replacement of problem characters
	 */
	public static String replaceProblemChars(String line){
		String replacementLine = line;
		for (int i=0; i < problemChars.length; i++) {
			// The replacement reuses the escaped pattern. Its \\ gives a literal backslash and \^
			// a literal ^, so ^ becomes \^.
			replacementLine = replacementLine.replaceAll(
					problemChars[i], "\\\\" + problemChars[i]);
		}
		return replacementLine;
	}
	
	/**
	 * java.util.regex has some different metacharacter requirements,
	 * e.g. braces have special meanings.
	 * @param line Line of text to process
	 * @return Returns the original line of text after any required replacement 
	 * of special characters
	 */
	private static String replaceJavaSpecificMetacharacters(String line) {
		String replacementLine = line;
		for (int i=0; i<javaSpecificMetaCharacters.length; i++) {
			replacementLine = replacementLine.replaceAll(
				javaSpecificMetaCharacters[i], "\\\\" + javaSpecificMetaCharacters[i]);
		}
		// Also escape on zero e.g. \\0 becomes \\00
		replacementLine = replacementLine.replaceAll("\\\\0", "\\\\00");
		return replacementLine;
	}
	
	/**
	 * Given a string, iterate through all percent strings and
	 * replace them with suitable regex equivalents.
	 * The percentStrings array and regexStrings array are defined under fields.
	 * @param line Line of text to process
	 * @return Returns the original line of text after replacement of % 
	 * metacharacters
	 */
	public static String replacePercentStrings(String line){
		String replacementLine = line;
		for (int i=0; i < percentStrings.length; i++) {
			// Each regexStrings entry also passes through replaceAll's replacement syntax. For %e
			// this leaves a backslash plus the separator, a regex matching one separator
			// character.
			replacementLine = replacementLine.replaceAll(
					percentStrings[i], regexStrings[i]);
		}
		return replacementLine;
	}

	/**
	 * Given a string, replace \\ with \\\\ to make regex equivalent
	 * @param line Line of text to process
	 * @return Returns the original line of text after replacement of backslash
	 * characters
	 */
	public static String replaceBackSlashes(String line){
		// The pattern \\ matches one backslash and the replacement writes two. For example, a\b
		// becomes a\\b, which regex reads as a literal backslash.
		String replacementLine = line.replaceAll("\\\\", "\\\\\\\\");
		return replacementLine;
	}

	/**
	 * Writes out testcase related information when the testcase fails.
	 * The files written are testcase.out for the output file,
	 * testcase.exp for the expected output file,
	 * testcase.diff for the difference between the two files
	 * 
	 * @param directory Directory name
	 * @param fileBaseName File base name
	 * @param out Testcase output
	 * @param exp Testcase expected output
	 * @param diff Testcase output differences
	 * @param charSet Charset to use when writing file
	 * @throws StopBuildDisasterException 
	 */
	public static void writeFilesOnFail(String directory, String fileBaseName, 
		String[] out, String[] exp, String[] diff, Charset charSet)
		throws StopBuildDisasterException 
	{
		// The directory is concatenated without a separator, so it must end with one.
		String outFilePath = directory + fileBaseName + ".out";
		FileHandler.writeFile(outFilePath, out, charSet);
		String expFilePath = directory + fileBaseName + ".exp";
		FileHandler.writeFile(expFilePath, exp, charSet);
		String diffFilePath = directory + fileBaseName + ".diff";
		FileHandler.writeFile(diffFilePath, diff, charSet);		
	}

	/**
	 * Compares 2 lines using standard or regex logic.
	 * @param expected Expected output
	 * @param actual Testcase output
	 * @param regex True if expected output may contain regular expressions
	 * @return True if equal
	 */
	private static boolean compareLine(String expected, String actual, boolean regex) {
		if (regex) {
			expected = replaceBackSlashes(expected);
			expected = replaceProblemChars(expected);
			expected = replacePercentStrings(expected);
			// The same escaping and percent rules as EXPECTF are applied to a single line. DOTALL
			// lets a pattern also match a line that contains \r.
			Pattern expRegexLine = Pattern.compile("^" + expected + "$", Pattern.DOTALL);
			Matcher matchRegex = expRegexLine.matcher(actual);
			return matchRegex.matches();
		}
		else
			return expected.equals(actual);
	}

	/**
	 * Algorithm:<br>
	 * start with top 2 lines<br>
	 * if not same:<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;compare number of equal lines with skipping X lines from actual and find max<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;compare number of equal lines with skipping X lines from expected and find max<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;if both result in 0 equal lines:<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;mark as difference and move to next line in each.<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;else:<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;if actual > expected:<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;skip X lines from actual , while marking as extra, and matching up<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;else:<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;skip X lines from expected, while marking as missing, and matching up<br>
	 * Note: the range: X, can be anything, but at first sight 10 seems to be reasonable...<br>
	 * 
	 * @param expected Testcase expected output
	 * @param actual Testcase output
	 * @param regex Whether to use regex comparison or not
	 * @return Returns a string array containing output differences
	 */
	private static String[] generateArrayDifferences(String[] expected, String[] actual, boolean regex) {
		// Greedy alignment: equal lines advance both sides. On a mismatch, a short lookahead
		// decides which side's line to drop.
		int expectedIndex = 0, actualIndex = 0;
		int expectedSize = expected.length;
		int actualSize = actual.length;
		ArrayList<String> diff = new ArrayList<String>();
		Map<Integer, String> missingLines = new LinkedHashMap<Integer, String>();
		Map<Integer, String> extraLines = new LinkedHashMap<Integer, String>();

		while (expectedIndex < expectedSize && actualIndex < actualSize) {
			if (compareLine(expected[expectedIndex], actual[actualIndex], regex)) {
				expectedIndex++;
				actualIndex++;
				continue;
			}
			// Do lookaheads
			int expectedVal = countMatchingLines(expected, actual, regex,
					expectedIndex + 1, actualIndex, RANGE);
			// Matches found if the actual line is skipped, meaning it is treated as extra output.
			int actualVal = countMatchingLines(expected, actual, regex,
					expectedIndex, actualIndex + 1, RANGE);
			// A tie favours marking the actual line as extra, unless both lookaheads found
			// nothing.
			if (expectedVal > actualVal) {
				// Line numbers are one-based and padded to three digits; index 4 gives "005- ". A
				// dash marks missing lines and a plus marks extra lines.
				missingLines.put(expectedIndex, 
					String.format("%03d- ", expectedIndex + 1) + expected[expectedIndex++]);
				continue;
			}
			if (actualVal > 0) {
				extraLines.put(actualIndex, 
					String.format("%03d+ ", actualIndex + 1) + actual[actualIndex++]);
				continue;
			}
			// Annotate both as different
			missingLines.put(expectedIndex, 
				String.format("%03d- ", expectedIndex + 1) + expected[expectedIndex++]);
			extraLines.put(actualIndex, 
				String.format("%03d+ ", actualIndex + 1) + actual[actualIndex++]);
		}

		// Sort, merge and join the 2 maps based on key
		Set<Map.Entry<Integer, String>> missingEntries = missingLines.entrySet();
		Iterator<Map.Entry<Integer, String>> missingItr = missingEntries.iterator();
		Set<Map.Entry<Integer, String>> extraEntries = extraLines.entrySet();
		Iterator<Map.Entry<Integer, String>> extraItr = extraEntries.iterator();

		Map.Entry<Integer, String> missing = null;
		Map.Entry<Integer, String> extra = null;
		int missingKey = STARTING_LINE, extraKey = STARTING_LINE;

		if (missingItr.hasNext())
			missing = missingItr.next();
		if (extraItr.hasNext())
			extra = extraItr.next();

		while (missing != null || extra != null) {
			// Only extras remaining
			if (missing == null) {
				diff.add(extra.getValue());
				while (extraItr.hasNext()) {
					extra = extraItr.next();
					diff.add(extra.getValue());
				}
				break;
			}
			// Only missing remaining
			if (extra == null) {
				diff.add(missing.getValue());
				while (missingItr.hasNext()) {
					missing = missingItr.next();
					diff.add(missing.getValue());
				}
				break;
			}
			// Both elements present
			if (missing.getKey() == missingKey + 1) {
				missingKey = missing.getKey();
				diff.add(missing.getValue());
				missing = (missingItr.hasNext()) ? missingItr.next() : null;
				continue;
			}
			if (extra.getKey() == extraKey + 1) {
				extraKey = extra.getKey();
				diff.add(extra.getValue());
				extra = (extraItr.hasNext()) ? extraItr.next() : null;
				continue;
			}
			// Equal keys put the extra line first.
			if (missing.getKey() < extra.getKey()) {
				missingKey = missing.getKey();
				diff.add(missing.getValue());
				missing = (missingItr.hasNext()) ? missingItr.next() : null;
			} else {
				extraKey = extra.getKey();
				diff.add(extra.getValue());
				extra = (extraItr.hasNext()) ? extraItr.next() : null;
			}
		}

		// Remaining lines of whichever side is not exhausted yet
		while (expectedIndex < expectedSize) {
			diff.add(String.format("%03d- ", expectedIndex + 1) + expected[expectedIndex++]);
		}
		while (actualIndex < actualSize) {
			diff.add(String.format("%03d+ ", actualIndex + 1) + actual[actualIndex++]);
		}

		return diff.toArray(new String[diff.size()]);
	}

	// Counts the lines matching from the given positions, looking ahead by skipping a limited number of lines.
	private static int countMatchingLines(String[] expected, String[] actual, boolean regex,
			int expectedIndex, int actualIndex, int minimumMatchingLines) {
		int actualSize = actual.length;
		int expectedSize = expected.length;
	
		// Counts direct matches. Each match uses up one unit of the lookahead budget.
		int matchingLines = 0;
		while (expectedIndex < expectedSize && actualIndex < actualSize && 
			compareLine(expected[expectedIndex], actual[actualIndex], regex)) {
			minimumMatchingLines--;
			expectedIndex++;
			actualIndex++;
			matchingLines++;
		}
		// Steps left for looking ahead
		if (--minimumMatchingLines > 0) {
			// Recurse to determine best matching lines based on moving an actual/expected position
			// The starting values depend on whether we skip only actual or expected
			int expectedCount = 0, expectedVal = minimumMatchingLines / 2;
			// Skipping expected lines gets half the remaining budget and skipping actual lines the
			// full budget. Each skipped line lowers it further, so recursion ends once it reaches
			// zero.
			int actualCount = 0;
			for (int line = expectedIndex + 1; line < expectedSize && expectedVal-- > 0; line++) {
				int count = countMatchingLines(expected, actual, regex, line, actualIndex, expectedVal);
				if (count > expectedCount)
					expectedCount = count;
			}
			// Alternate skipping actual
			int actualVal = minimumMatchingLines;
			for (int line = actualIndex + 1; line < actualSize && actualVal-- > 0; line++) {
				int count = countMatchingLines(expected, actual, regex, expectedIndex, line, actualVal);
				if (count > actualCount)
					actualCount = count;
			}
			// The count is the direct matches plus the better skip result; the skipped lines
			// themselves are not counted. A tie goes to skipping actual lines.
			if (expectedCount > actualCount)
				matchingLines += expectedCount;
			else if (actualCount > 0)
				matchingLines += actualCount;
		}
		return matchingLines;
	}}
