package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a resolved artifact brings to the application: its file (a jar, or the root of a module),
 * whether its module is a direct dependency of the application, and the class path entries for
 * the application and for the command line.
 */
public class ClasspathInfo {
	/** lib: a jar; zero: a module archive, expanded; project: a module's directory */
	public enum Type {
		lib, zero, project
	}

	private final File file;
	private final boolean included;
	private final Type type;
	private final List<File> classPath = new ArrayList<File>();
	private final List<File> cliClassPath = new ArrayList<File>();

	public ClasspathInfo(File file, boolean included, Type type) {
		this.file = file;
		this.included = included;
		this.type = type;
	}

	public void addClassPath(File entry) {
		classPath.add(entry);
	}

	public void addCliClassPath(File entry) {
		cliClassPath.add(entry);
	}

	public File getFile() {
		return file;
	}

	public Type getType() {
		return type;
	}

	public List<File> getClassPath() {
		return classPath;
	}

	public List<File> getCliClassPath() {
		return cliClassPath;
	}
}
