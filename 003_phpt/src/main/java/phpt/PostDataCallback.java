/*
 * Copies request body bytes into a caller's buffer and returns the count copied.
 */
package phpt;

public interface PostDataCallback {

	int readPostData(byte[] buffer, int offset, int bytes);
}
