// Stand-in for the embedded PHP engine's runtime: each script runs in Debian's php-cli, or in php-cgi as a
// multipart POST when files were uploaded, with the php.ini and -d overrides of its configuration service.
package com.ibm.phpj.sapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.phpj.xapi.ConfigurationService;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.VariableScope;
import com.ibm.phpj.xapi.array.XAPIArray;

public class RuntimeManager {

	/** The runtime that is current on each thread (switchTo). */
	private static final ThreadLocal<RuntimeManager> CURRENT = new ThreadLocal<RuntimeManager>();

	private final ConfigurationService configuration;
	private final RuntimeServices runtimeServices = new RuntimeServices();
	private final List<UploadedFile> uploadedFiles = new ArrayList<UploadedFile>();
	private SAPICallbacks callbacks;
	private boolean disposed;

	RuntimeManager(ConfigurationService configuration) {
		this.configuration = configuration;
	}

	public RuntimeServices getRuntimeServices() {
		return runtimeServices;
	}

	public void setSAPICallbacks(SAPICallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void switchTo() throws SAPIException {
		CURRENT.set(this);
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() throws SAPIException {
		disposed = true;
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}

	/** Registered before startRequest; sent with the next script. */
	public void setUploadedFile(UploadedFile uploadedFile) {
		uploadedFiles.add(uploadedFile);
	}

	public void startRequest() throws SAPIException {
		checkCurrent();
		runtimeServices.getExtensionManager().startRequest();
	}

	public void endRequest() throws SAPIException {
		checkCurrent();
		runtimeServices.getExtensionManager().endRequest();
		uploadedFiles.clear();
	}

	/**
	 * Runs the script; its output goes to the output service, its error log to the callbacks. A non-zero
	 * exit of php (a fatal error) is raised as ErrorRaised once the output is written.
	 */
	public void executeScript(String fileName) throws SAPIException {
		checkCurrent();
		boolean post = !uploadedFiles.isEmpty();
		List<String> command = new ArrayList<String>();
		command.add(post ? "php-cgi" : "php");
		if (configuration.getConfigurationFile() != null) {
			command.add("-c");
			command.add(configuration.getConfigurationFile());
		}
		for (Map.Entry<String, String> override : configuration.getOverrides().entrySet()) {
			command.add("-d");
			command.add(override.getKey() + "=" + override.getValue());
		}
		if (!post) {
			command.add(fileName);
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		// $_SERVER as set for this request becomes the environment, as a CGI server passes it.
		XAPIArray server = runtimeServices.getVariableService().getArray(VariableScope.SuperGlobal, "_SERVER");
		if (server != null) {
			builder.environment().clear();
			for (Map.Entry<Object, Object> entry : server.entrySet()) {
				builder.environment().put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
		File errors = null;
		int exitCode;
		try {
			byte[] body = new byte[0];
			if (post) {
				String boundary = "----phpt" + Long.toHexString(System.nanoTime());
				body = multipartBody(boundary);
				Map<String, String> environment = builder.environment();
				environment.put("GATEWAY_INTERFACE", "CGI/1.1");
				environment.put("REQUEST_METHOD", "POST");
				environment.put("CONTENT_TYPE", "multipart/form-data; boundary=" + boundary);
				environment.put("CONTENT_LENGTH", String.valueOf(body.length));
				environment.put("SCRIPT_FILENAME", new File(fileName).getAbsolutePath());
				environment.put("REDIRECT_STATUS", "200");
			}
			errors = File.createTempFile("php", ".err");
			builder.redirectError(errors);
			Process process = builder.start();
			try (OutputStream in = process.getOutputStream()) {
				in.write(body);
			}
			byte[] output = process.getInputStream().readAllBytes();
			exitCode = process.waitFor();
			if (post) {
				// the CGI headers end at the first empty line
				String text = new String(output, StandardCharsets.ISO_8859_1);
				int end = text.indexOf("\r\n\r\n");
				if (end >= 0) {
					output = text.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
				}
			}
			runtimeServices.getOutputService().write(output);
			byte[] log = Files.readAllBytes(errors.toPath());
			if (log.length > 0 && callbacks != null) {
				callbacks.logError(log);
			}
		} catch (IOException | InterruptedException e) {
			throw new SAPIException(SAPIExceptionCode.ExecutionFailed, "running " + command + ": " + e);
		} finally {
			if (errors != null) {
				errors.delete();
			}
		}
		if (exitCode != 0) {
			throw new SAPIException(SAPIExceptionCode.ErrorRaised, fileName + " exited with " + exitCode);
		}
	}

	private byte[] multipartBody(String boundary) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (UploadedFile file : uploadedFiles) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.formElementName
					+ "\"; filename=\"" + file.originalName + "\"\r\nContent-Type: " + file.contentType + "\r\n\r\n";
			// the reader hands each byte of a name on as one char, so the request's bytes go back as they came
			body.write(head.getBytes(StandardCharsets.ISO_8859_1));
			body.write(Files.readAllBytes(new File(file.tempPathname).toPath()));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return body.toByteArray();
	}

	private void checkCurrent() throws SAPIException {
		if (disposed || CURRENT.get() != this) {
			throw new SAPIException(SAPIExceptionCode.ExecutionFailed, "runtime is not current on this thread");
		}
	}
}
