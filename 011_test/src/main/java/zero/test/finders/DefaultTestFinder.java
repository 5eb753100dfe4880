package zero.test.finders;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.test.util.RegexFileFinder;

/**
 * Finds the application's compiled Java and Groovy classes: the public concrete top-level classes
 * under its classes folder, loaded by a class loader over that folder (its parent is the one of
 * the program). Which of them run is up to the filters.
 */
public class DefaultTestFinder {
    /** the application's compiled classes, relative to its root */
    public static final String CLASSES_DIR = "classes";

    /** class files that are not nested classes */
    private static final String CLASS_FILE_PATTERN = "[^$]*\\.class";

    public List<Class<?>> getClasses() throws ClassNotFoundException {
        File classes = new File((String) GlobalContext.zget("/config/root"), CLASSES_DIR);
        String root = classes.getPath() + File.separator;
        List<String> fileNames = new RegexFileFinder().getFileNames(root, CLASS_FILE_PATTERN);
        Collections.sort(fileNames);
        ClassLoader loader;
        try {
            loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, DefaultTestFinder.class.getClassLoader());
        } catch (MalformedURLException x) {
            throw new IllegalStateException(x);
        }
        List<Class<?>> found = new ArrayList<Class<?>>();
        for (String fileName : fileNames) {
            String className = fileName.substring(0, fileName.length() - ".class".length()).replace(File.separatorChar, '.');
            Class<?> c = Class.forName(className, false, loader);
            int modifiers = c.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isAbstract(modifiers) && !c.isInterface()) {
                found.add(c);
            }
        }
        return found;
    }
}
