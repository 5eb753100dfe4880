/*
 * Connects the embedded PHP runtime's callbacks to the test run: environment lookups read the
 * process environment, error messages go to standard error after pending script output is flushed,
 * and POST data comes from the current test. setPhptTest builds the byte buffer and resets the
 * read position that readPostData then consumes.
 */
package phpt;

import com.ibm.phpj.sapi.SAPICallbacks;
import com.ibm.phpj.xapi.OutputService;

import java.io.IOException;

public final class RunTestsSAPICallbacks implements SAPICallbacks, PostDataCallback {

	private OutputService	outputService;
	private PhptTest		phptTest;
	private byte[]			postData;
	private int				postDataOffset;

	RunTestsSAPICallbacks(OutputService outputService) {
		this.outputService = outputService;
	}

	@Override
	public String getEnv(String name) {
		return System.getenv(name);
	}

	@Override
	public void logError(byte[] message) {
		// Flushing first keeps the script's buffered output ahead of the error text.
		outputService.flush();
		try {
			System.err.write(message);
			System.err.println();

		} catch (IOException e) {
			assert message != null;
		}
	}

	@Override
	public int readPostData(byte[] buffer, int offset, int bytes) {
		int size = postData.length - postDataOffset;
		if (size == 0) {
			return 0;
		}
		int count = bytes;
		if (count > size) {
			count = size;
		}
		System.arraycopy(postData, postDataOffset, buffer, offset, count);
		postDataOffset += count;
		return count;
	}

	/**
	 * Sets the current test and prepares its POST data for {@link #readPostData(byte[], int, int)}.
	 */
	public void setPhptTest(PhptTest inPhptTest) {
		//
		// set the field , and any data derive from it
		//
		phptTest = inPhptTest;
		postData = null;
		postDataOffset = 0;

		if (phptTest == null) {
			//
			// no need to do more ....
			//
			return;
		}
		//
		// prepare the post data
		//
		String postDataKey = null;

		if (phptTest.getPhptFileSections().containsKey("POST")) {
			postDataKey = "POST";

		} else if (phptTest.getPhptFileSections().containsKey("POST_RAW")) {
			postDataKey = "POST_RAW";
		}

		if (postDataKey != null) {
			String[] postStringArray = (String[])phptTest.getPhptFileSections().get(postDataKey);
			int i = 0;
			int postDataSize = 0;

			// raw post data starts after the content-type line
			if (postDataKey == "POST_RAW") {
				// For POST_RAW, i ends just past the first line containing "content-type" in any
				// case; without such a line i reaches the array length and the data is empty.
				for (String str: postStringArray) {
					i++;
					if (str.toLowerCase().contains("content-type")) {
						break;
					}
				}
			}
			// Sizes use the platform default charset plus one newline byte per line, e.g. lines
			// "a" and "bc" give 5 bytes "a\nbc\n".
			for (int j = i; j < postStringArray.length; j++) {
				postDataSize = postDataSize + postStringArray[j].getBytes().length + 1;
			}

			postData = new byte[postDataSize];

			int offset = 0;
			for (int j = i; j < postStringArray.length; j++) {
				byte[] lineBytes = postStringArray[j].getBytes();
				System.arraycopy(lineBytes, 0, postData, offset, lineBytes.length);
				offset += lineBytes.length;
				postData[offset++] = '\n';
			}
		}
	}
}
