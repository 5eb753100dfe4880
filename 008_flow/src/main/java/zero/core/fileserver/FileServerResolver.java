package zero.core.fileserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.utils.VDirectory;

/**
 * Finds the files that handle requests: a file of the application (or of a dependency) and the
 * interpreter that /config/interpreters names for its extension. A file of public/ without one is
 * sent as it is on GET.
 */
public class FileServerResolver {

	/**
	 * @param dir a directory of the application, such as "/public"
	 * @param file a path in it
	 * @return the handler of the file, with its interpreter if one is configured; null when there
	 *         is no such file
	 */
	public static HandlerData getResolveHandler(String dir, String file) {
		File f = VDirectory.getVFile(dir + (file.startsWith("/") ? "" : "/") + file);
		if (f == null || !f.isFile()) {
			return null;
		}
		HandlerInfo info = new HandlerInfo();
		info.handler = f.getPath();
		String name = f.getName();
		String interpreter = name.lastIndexOf('.') < 0 ? null : (String) GlobalContext.zget("/config/interpreters#" + name.substring(name.lastIndexOf('.')));
		if (interpreter != null) {
			try {
				info.interpreter = (Interpreter) Class.forName(interpreter).getConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new RuntimeException("Unable to create " + interpreter, ex);
			}
		}
		return new HandlerData(info);
	}

	/**
	 * Handler of "resolveHandlers" for a request method event: the longest start of /request/path
	 * that names a file under public/ whose extension has an interpreter handles the request; the
	 * handler gets the matched part as matchedPath and the rest as pathInfo.
	 */
	public void onResolveHandlers() {
		String path = GlobalContext.zget("/request/path");
		for (int end = path == null ? -1 : path.length(); end > 0; end = path.lastIndexOf('/', end - 1)) {
			HandlerData data = getResolveHandler("/public", path.substring(0, end));
			if (data != null && data.handlerInfo.interpreter != null) {
				Map<String, Object> instanceData = new HashMap<String, Object>();
				instanceData.put("matchedPath", path.substring(0, end));
				instanceData.put("pathInfo", path.substring(end));
				data.handlerInfo.instanceData = instanceData;
				GlobalContext.zpost("/event/resolvedHandlers", data);
				return;
			}
		}
		HandlerData data = path == null || path.endsWith("/") ? null : getResolveHandler("/public", path);
		if (data != null) {
			data.handlerInfo.instanceData = Collections.<String, Object>singletonMap("file", data.handlerInfo.handler);
			data.handlerInfo.handler = FileServerResolver.class.getName() + ".class";
			GlobalContext.zpost("/event/resolvedHandlers", data);
		}
	}

	/**
	 * Sends the file /event/file, typed by its name.
	 */
	public void onGET() throws IOException {
		File file = new File((String) GlobalContext.zget("/event/file"));
		String type = URLConnection.guessContentTypeFromName(file.getName());
		GlobalContext.zput("/request/headers/out/Content-Type", type == null ? "application/octet-stream" : type);
		OutputStream out = GlobalContext.zget("/request/outputStream");
		Files.copy(file.toPath(), out);
		out.flush();
	}
}
