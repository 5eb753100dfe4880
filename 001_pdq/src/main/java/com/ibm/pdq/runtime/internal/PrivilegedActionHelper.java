/*
 * Each factory only stores its arguments in final variables of an anonymous action and does no
 * work itself. The class-loading, reflection, file, system-property or shutdown-hook call runs
 * only when AccessController.doPrivileged invokes run. Actions share no state, so an action can be
 * run more than once, and each run repeats the call. Checked exceptions thrown by the run of a
 * PrivilegedExceptionAction reach the caller wrapped in PrivilegedActionException; unchecked ones
 * pass through unwrapped. DataProperties drives its startup through getResourceAsInputStream,
 * doesFileExist, getSystemProperty and loadPropertiesFromFile.
 */
package com.ibm.pdq.runtime.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

/**
 * This class provides strongly typed PrivilegedAction and  
 * PrivilegedExceptionActions for the benefit of callers. These
 * methods are side effect free and returns a PrivilegedAction
 * or a PrivilegedExceptionActions, callers should call 
 * AccessController.doPrivileged of those objects.
 *
 */
public class PrivilegedActionHelper {

    /**
     * Reads the class's defining loader inside the privileged block; the result is null for
     * classes loaded by the bootstrap loader.
     */
    static public final PrivilegedAction<ClassLoader> getClassesClassLoaderPriv(final Class<?> beanClass) {
        return new PrivilegedAction<ClassLoader>() {
            public ClassLoader run() {
                return beanClass.getClassLoader();
            }
        };
    }    
    
	/**
	 * Loads and initializes the named class through the context class loader of whichever thread
	 * calls run, not the thread that built the action; if that loader is null, Class.forName uses
	 * the bootstrap loader.
	 */
	@SuppressWarnings("unchecked")
	public static final PrivilegedExceptionAction<Class<?>> getClassForNameUseThreadContextClassLoader(final String className) {
        return new PrivilegedExceptionAction<Class<?>>() {
            public Class<?> run() throws ClassNotFoundException {
                return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            }
        };
    }
	
	/**
	 * Same lookup, but through the loader of classForClassLoader, and initializeBoolean decides
	 * whether static initializers run now or wait until the class is first used.
	 */
	@SuppressWarnings("unchecked")
    public static final PrivilegedExceptionAction<Class<?>> getClassForNameUseClassLoaderOfClass(final String className, final boolean initializeBoolean, final Class<?> classForClassLoader) {        
        return new PrivilegedExceptionAction<Class<?>>() {
            public Class<?> run() throws ClassNotFoundException {
                return Class.forName(className, initializeBoolean, classForClassLoader.getClassLoader());
            }
        };
    }

    /**
     * Looks name up first as a context-class-loader resource, then as a file path relative to the
     * working directory; for example, "pdq.properties" is tried at the classpath root before the
     * current directory.
     */
    public static final PrivilegedExceptionAction<BufferedInputStream> getResourceOrFileAsBufferedInputStream(final String name) {
        return new PrivilegedExceptionAction<BufferedInputStream>() {
            public BufferedInputStream run() throws FileNotFoundException { 
                // Fall back to the file system when the resource is not on the classpath.
                InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
                // A null stream means the loader found no such resource; only then is the file
                // opened, and a missing file makes run throw FileNotFoundException.
                if (null == stream) {
                    stream = new FileInputStream(name);
                }
                // Either source gets the same buffering; the caller owns the returned stream and
                // must close it.
                return new BufferedInputStream(stream);
            }
        };
    }

    /**
     * Same classpath-then-file order as the buffered variant, but the stream is returned without a
     * buffer.
     */
    public static final PrivilegedExceptionAction<InputStream> getResourceOrFileAsInputStream(final String name) {
        return new PrivilegedExceptionAction<InputStream>() {
            public InputStream run() throws FileNotFoundException { 
                InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
                if (null == stream) {
                    stream = new FileInputStream(name);
                }
                return stream;
            }
        };
    }

    /**
     * Uses Class.getResourceAsStream, so a leading slash, as in DataProperties' "/pdq.properties",
     * makes the name absolute on the classpath, while a name without one is resolved relative to
     * theClass's package. A missing resource yields null rather than an exception, which is how
     * DataProperties.fileExistsOnClasspath answers false.
     */
    public static final PrivilegedAction<InputStream> getResourceAsInputStream(final Class<?> theClass, final String resourceName) {
        return new PrivilegedAction<InputStream>() { 
            public InputStream run() { 
                return theClass.getResourceAsStream(resourceName);
            }
        };
    }

    /**
     * Opens the given File directly, with no classpath lookup, and wraps it in a buffer.
     */
    public static final PrivilegedExceptionAction<BufferedInputStream> getFileAsBufferedInputStream(final File file) {
        return new PrivilegedExceptionAction<BufferedInputStream>() {
            public BufferedInputStream run() throws FileNotFoundException {
                return new BufferedInputStream(new FileInputStream(file));
            }
        };
    }

    /**
     * Unbuffered variant, returned as the concrete FileInputStream type.
     */
    public static final PrivilegedExceptionAction<FileInputStream> getFileAsFileInputStream(final File file) {
        return new PrivilegedExceptionAction<FileInputStream>() {
            public FileInputStream run() throws FileNotFoundException {
                return new FileInputStream(file);
            }
        };
    }
    
    /**
     * Creates the file if it is missing; with append false an existing file is cut to zero length
     * as soon as run executes, and with append true writes go to its end. A missing parent
     * directory makes run throw FileNotFoundException; mkdirsForParentFileIfExists can create the
     * parent beforehand.
     */
    public static final PrivilegedExceptionAction<BufferedOutputStream> getFileAsBufferedOutputStream(final String name, final boolean append) {
        return new PrivilegedExceptionAction<BufferedOutputStream>() {
            public BufferedOutputStream run() throws FileNotFoundException {
                return new BufferedOutputStream(new FileOutputStream(name,  append));
            }
        };
    }

    /**
     * FileWriter always truncates and encodes with the default charset; the overload below takes a
     * charset name and an append flag.
     */
    public static final PrivilegedExceptionAction<BufferedWriter> getFileAsBufferedWriter(final String name) {
        return new PrivilegedExceptionAction<BufferedWriter>() {
            public BufferedWriter run() throws IOException {
                return new BufferedWriter(new FileWriter(name));
            }
        };
    }

    /**
     * Opens the byte stream before checking the charset. If the charset is not supported, the open
     * stream is closed before the exception is rethrown, so no file handle stays open. With append
     * false, the file has still been created or truncated by then.
     */
    public static final PrivilegedExceptionAction<BufferedWriter> getFileAsBufferedWriter(final File file, final boolean append, final String charsetName) {
        return new PrivilegedExceptionAction<BufferedWriter>() {
            public BufferedWriter run() throws FileNotFoundException, UnsupportedEncodingException {
                final FileOutputStream fos = new FileOutputStream(file, append);
                try {
                    return new BufferedWriter(new OutputStreamWriter(fos, charsetName));
                } catch (UnsupportedEncodingException e) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                        // The encoding error below is the one reported.
                    }
                    throw e;
                }
            }
        };
    }
	
    /**
     * Same open and truncation rules as the buffered output variant, but the stream is returned
     * without a buffer.
     */
    public static final PrivilegedExceptionAction<FileOutputStream> getFileAsFileOutputStream(final String name, final boolean append) {
        return new PrivilegedExceptionAction<FileOutputStream>() {
            public FileOutputStream run() throws FileNotFoundException {
                return new FileOutputStream(name, append);
            }
        };
    }
	
    /**
     * False rather than an exception when the file does not exist.
     */
    public static final PrivilegedAction<Boolean> canReadFile(final File file) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.canRead(); 
            }
        };
    }

    /**
     * Also false for a missing file, because the check concerns an existing file.
     */
    public static final PrivilegedAction<Boolean> canWriteFile(final File file) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.canWrite(); 
            }
        };
    }

    /**
     * True only if this call created the file and false if it already existed; the check and the
     * creation are one atomic step. A missing parent directory gives IOException.
     */
    public static final PrivilegedExceptionAction<Boolean> createNewFile(final File file) {
        return new PrivilegedExceptionAction<Boolean>() {
            public Boolean run() throws IOException {
                return file.createNewFile();
            }
        };
    }

    /**
     * Creates the file in the default temporary directory. A prefix shorter than three characters
     * throws IllegalArgumentException, which doPrivileged passes on unwrapped, and a null suffix
     * becomes ".tmp".
     */
    public static final PrivilegedExceptionAction<File> createTempFile(final String prefix, final String suffix) {
        return new PrivilegedExceptionAction<File>() {
            public File run() throws IOException {
                return File.createTempFile(prefix, suffix);
            }
        };
    }

    /**
     * Same, but in the given directory; a null directory falls back to the default temporary
     * directory.
     */
    public static final PrivilegedExceptionAction<File> createTempFile(final String prefix, final String suffix, final File directory) {
        return new PrivilegedExceptionAction<File>() {
            public File run() throws IOException {
                return File.createTempFile(prefix, suffix, directory);
            }
        };
    }

    /**
     * Returns false rather than throwing when nothing was deleted, for example for a missing file
     * or a non-empty directory.
     */
    public static final PrivilegedAction<Boolean> deleteFile(final File file) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.delete();
            }
        };
    }
    
    /**
     * File overload of the existence check; a relative path is resolved against the working
     * directory.
     */
    public static final PrivilegedAction<Boolean> doesFileExist(final File file) {
	    return new PrivilegedAction<Boolean>() {
	        public Boolean run() {
	            return file.exists();
	        }
	    };
	}
    
    /**
     * DataProperties.fileExists uses this overload for the default "pdq.properties" and turns a
     * SecurityException into false.
     */
    public static final PrivilegedAction<Boolean> doesFileExist(final String fileName) {
	    return new PrivilegedAction<Boolean>() {
	        public Boolean run() {
	            return new File(fileName).exists();
	        }
	    };
	}

    /**
     * Resolves "." and ".." segments and may follow symbolic links; because this can touch the
     * file system, it can throw IOException.
     */
    public static final PrivilegedExceptionAction<String> getFileCanonicalPath(final File file) {
        return new PrivilegedExceptionAction<String>() {
            public String run() throws IOException {
                return file.getCanonicalPath();
            }
        };
    }
    
    /**
     * False both for a missing path and for one that exists but is not a directory.
     */
    public static final PrivilegedAction<Boolean> isFileDirectory(final File file) {
	    return new PrivilegedAction<Boolean>() {
	        public Boolean run() {
	            return file.isDirectory();
	        }
	    };
	}

    /**
     * A path can fail both this check and isFileDirectory, either because it is missing or because
     * it is neither a normal file nor a directory.
     */
    public static final PrivilegedAction<Boolean> isFile(final File file) {
	    return new PrivilegedAction<Boolean>() {
	        public Boolean run() {
	            return file.isFile();
	        }
	    };
	}

    /**
     * Hidden status depends on the platform: on Unix-like systems it means a name starting with a
     * dot, and on Windows it means the hidden attribute.
     */
    public static final PrivilegedAction<Boolean> isFileHidden(final File file) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.isHidden(); 
            }
        };
    }

    /**
     * Milliseconds since the epoch, or 0L when the file is missing or cannot be read.
     */
    public static final PrivilegedAction<Long> getFileLastModified(final File file) {
        return new PrivilegedAction<Long>() { 
            public Long run() { 
                return file.lastModified(); 
            }
        };
    }

    /**
     * 0L for a missing file; the value for a directory is not specified.
     */
    public static final PrivilegedAction<Long> getFileLength(final File file) {
		return new PrivilegedAction<Long>() {
		    public Long run() {
		        return file.length();
		    }
		};
	}
    
    

	/**
	 * Returns null, not an empty array, when file is not a directory or listing fails, so callers
	 * must check the result before iterating.
	 */
	public static final PrivilegedAction<String[]> getFileList(final File file) {
        return new PrivilegedAction<String[]>() {
            public String[] run() {
            	return file.list();
            }
        };
	}


    /**
     * The filter is asked about each entry name with the directory passed alongside, and rejected
     * names are left out; the same null rule applies.
     */
    public static final PrivilegedAction<String[]> getFileList(final File file, final FilenameFilter filenameFilter) {
        return new PrivilegedAction<String[]>() {
            public String[] run() {
            	return file.list(filenameFilter);
            }
        };
	}  

	/**
	 * Each returned File is built from file's own path plus the entry name; the result is null
	 * under the same conditions as list.
	 */
	public static final PrivilegedAction<File[]> getFileListFiles(final File file) {
        return new PrivilegedAction<File[]>() {
            public File[] run() {
            	return file.listFiles();
            }
        };
	}

	/**
	 * Here the filter receives each entry as a File object instead of a name.
	 */
	public static final PrivilegedAction<File[]> getFileListFiles(final File file, final FileFilter fileFilter) {
        return new PrivilegedAction<File[]>() {
            public File[] run() {
            	return file.listFiles(fileFilter);
            }
        };
	}

	/**
	 * FilenameFilter overload: the filter receives the directory and each entry name, and accepted
	 * entries come back as File objects.
	 */
	public static final PrivilegedAction<File[]> getFileListFiles(final File file, final FilenameFilter filenameFilter) {
        return new PrivilegedAction<File[]>() {
            public File[] run() {
            	return file.listFiles(filenameFilter);
            }
        };
	}

    /**
     * Creates only the last path element and returns false when its parent is missing or the
     * directory already exists.
     */
    public static final PrivilegedAction<Boolean> mkdir(final File file) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.mkdir(); 
            }
        };
	}
    
    /**
     * Also creates missing ancestors; a false result can still leave some of those ancestors
     * created.
     */
    public static final PrivilegedAction<Boolean> mkdirs(final File file) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.mkdirs(); 
            }
        };
	}

    /**
     * Depends on the platform: it may fail across file systems or when dest exists, and it reports
     * failure by returning false rather than throwing.
     */
    public static final PrivilegedAction<Boolean> renameFileTo(final File file, final File dest) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.renameTo(dest); 
            }
        };
	}

    /**
     * time is in milliseconds since the epoch; a negative value throws IllegalArgumentException.
     */
    public static final PrivilegedAction<Boolean> setFileLastModified(final File file, final long time) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.setLastModified(time); 
            }
        };
	}

    /**
     * Returns false if the file is missing or its permission cannot be changed.
     */
    public static final PrivilegedAction<Boolean> setFileReadOnly(final File file) {
        return new PrivilegedAction<Boolean>() { 
            public Boolean run() { 
                return file.setReadOnly(); 
            }
        };
	}
    
    /**
     * Prepares the parent directory before a file is opened for writing. A bare name such as
     * "pdq.log" has a null parent, so nothing is done. Any failure of mkdirs surfaces only later,
     * when the file itself is opened. The action returns null because only its side effect
     * matters.
     */
    public static final PrivilegedAction<Object> mkdirsForParentFileIfExists(final File file) {
        return new PrivilegedAction<Object>() {
            public Object run() {
                final File parent = file.getParentFile();
                if (null != parent && !parent.exists()) {
                    // Create the parent directory, because it does
                    //  not exist.
                    parent.mkdirs();
                }
                return null;
            }
        };
    }
    
    /**
     * mode must be "r", "rw", "rws" or "rwd", otherwise IllegalArgumentException is thrown; with
     * "r" a missing file gives FileNotFoundException.
     */
    public static final PrivilegedExceptionAction<RandomAccessFile> getRandomAccessFile(final String name,
                                                                                        final String mode) {
        return new PrivilegedExceptionAction<RandomAccessFile>() { 
            public RandomAccessFile run() throws FileNotFoundException { 
                return new RandomAccessFile(name, mode);
            }
        };
    }
    
    /**
     * File overload with the same mode rules.
     */
    public static final PrivilegedExceptionAction<RandomAccessFile> getRandomAccessFile(final File file,
                                                                                        final String mode) {
        return new PrivilegedExceptionAction<RandomAccessFile>() { 
            public RandomAccessFile run() throws FileNotFoundException { 
                return new RandomAccessFile(file, mode);
            }
        };
    }

    /**
     * Returns null for an unset property. DataProperties reads pdq.configFile and each name from
     * getAvailablePropertyNames through this action, and treats null as no override.
     */
    public static final PrivilegedAction<String> getSystemProperty(final String name) {
        return new PrivilegedAction<String>() { 
            public String run() {
                return System.getProperty(name);
            }
        };
    }

    /**
     * Resolves fileName against the working directory. Properties.load decodes the stream as ISO
     * 8859-1, and the finally block closes the stream even when parsing fails. A missing file
     * throws FileNotFoundException, which doPrivileged wraps and DataProperties.init lets
     * propagate to its static initializer.
     */
    public static final PrivilegedExceptionAction<Properties> loadPropertiesFromFile(final String fileName) {
        return new PrivilegedExceptionAction<Properties>() { 
            public Properties run() throws FileNotFoundException, IOException {
                Properties p = new Properties();
                FileInputStream fis = new FileInputStream(fileName);
                
                try {
                    p.load(fis);
                } 
                finally {
                    fis.close();
                }
                return p;
            }
        };
    }
    
    /**
     * The thread is only registered, not started, and the runtime starts it when the JVM shuts
     * down. Returning the thread lets a caller pass it to Runtime.removeShutdownHook later.
     * Registering once shutdown has begun throws IllegalStateException.
     */
    public static final PrivilegedAction<Thread> addShutdownHook(final Runnable runnable) {
       return new PrivilegedAction<Thread>() {
            public Thread run(){
               // Wrap the runnable in a thread and register it as a shutdown hook.
               final Thread t = new Thread(runnable); 
               Runtime.getRuntime().addShutdownHook(t);
               return t;
            }
        };
    }
    /**
     * Finds public methods only, inherited ones included. parmTypes must match exactly, so
     * int.class and Integer.class are different types; a mismatch throws NoSuchMethodException.
     */
    @SuppressWarnings("unchecked")	
    public static final PrivilegedExceptionAction<Method> getMethodWithParms(final Class beanClass,final String methodName,final Class[] parmTypes){       
        return new PrivilegedExceptionAction<Method>() {
            public Method run() throws NoSuchMethodException {            	
                return beanClass.getMethod(methodName,parmTypes);
            }
        };
    }
    
    /**
     * Returns only the fields cls itself declares, at any access level and not inherited ones, in
     * no guaranteed order.
     */
    @SuppressWarnings("unchecked")
    public static final PrivilegedAction<Field[]> getDeclaredFields(final Class cls) {
        return new PrivilegedAction<Field[]>() {
            public Field[] run() {
                return cls.getDeclaredFields();
            }
        };
    }
    
    /**
     * Looks up one field declared by cls, at any access level; inherited fields are not found and
     * cause NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    public static final PrivilegedExceptionAction<Field> getDeclaredField(final Class cls, final String fieldName) {
        return new PrivilegedExceptionAction<Field>() {
            public Field run() throws NoSuchFieldException {
                return cls.getDeclaredField(fieldName);
            }
        };
    }
    
    /**
     * Public methods only, those inherited from superclasses and interfaces included.
     */
    @SuppressWarnings("unchecked")
    public static final PrivilegedAction<Method[]> getMethods(final Class cls) {
        return new PrivilegedAction<Method[]>() {
            public Method[] run() {
                return cls.getMethods();
            }
        };
    }
    
    /**
     * Public fields only, including those inherited from superclasses and interfaces, unlike
     * getDeclaredFields.
     */
    @SuppressWarnings("unchecked")
    public static final PrivilegedAction<Field[]> getFields(final Class cls) {
        return new PrivilegedAction<Field[]>() {
            public Field[] run() {
                return cls.getFields();
            }
        };
    }

}
