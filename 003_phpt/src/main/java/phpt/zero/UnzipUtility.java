package phpt.zero;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import phpt.StopBuildDisasterException;

/**
 * Utility class for ZIP file extraction methods.
 * 
 */
public final class UnzipUtility
{
    /** Block length constant. */
    private static final int BLOCK_LENGTH = 1024;

    /**
     * 
     * Class constructor.
     * 
     */
    private UnzipUtility()
    {
        // Exists only to thwart instantiation
    }

    /**
     * 
     * Ensure that the location of a ZIP entry lies within the extraction directory.
     * 
     * @param path
     *            Path to extract files to
     * 
     * @param entryFile
     *            Location derived from the entry
     * 
     * @param entryName
     *            Name of the ZIP entry
     * 
     * @throws IOException
     *             if the entry resolves to a location outside the extraction directory
     * 
     */
    private static void checkEntryPath(final String path, final File entryFile, final String entryName)
        throws IOException
    {
        // Canonical forms resolve ".." and symbolic links before the check. Path.startsWith
        // compares whole name elements, so "/out2/x" is not inside "/out". An entry "../x" under
        // "/out" resolves to "/x" and is rejected.
        File baseDirectory = new File(path, "").getCanonicalFile();
        File canonicalEntry = entryFile.getCanonicalFile();
        if (!canonicalEntry.toPath().startsWith(baseDirectory.toPath()))
        {
            throw new IOException("ZIP entry outside target directory: " + entryName);
        }
    }

    /**
     * 
     * Extract file from decompression stream.
     * 
     * @param zipFile
     *            Zip file
     * 
     * @param zipEntry
     *            Entry to extract
     * 
     * @param destination
     *            Location to store extracted file
     * 
     * @throws StopBuildDisasterException
     *             if any exceptions occur providing streams
     * 
     */
    private static void extractFile(final ZipFile zipFile, final ZipEntry zipEntry, final String destination)
        throws StopBuildDisasterException
    {
        InputStream inputStream = null;
        String zipFileName = zipEntry.getName();

        OutputStream outputStream = null;

        try
        {
            inputStream = zipFile.getInputStream(zipEntry);

            // Create any missing parent directories, whatever order the entries come in.
            new File(destination).getParentFile().mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(destination);
            outputStream = new BufferedOutputStream(fileOutputStream);

            byte[] buffer = new byte[BLOCK_LENGTH];

            int bytesRead = 0;

            // Read the current entry in the Zip file
            while ((bytesRead = inputStream.read(buffer)) >= 0)
            {
                // Only bytesRead bytes are written, since the last block is usually short. A
                // 2500-byte entry is written as 1024, 1024 and 452 bytes.
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException exception)
        {
            System.err.println("Exception extracting file [" + zipFileName + "] " + exception);
            exception.printStackTrace();

            throw new StopBuildDisasterException(exception);
        }
        finally
        {
            // Close the streams, whatever happens
            StreamUtility.closeStreams(inputStream, outputStream);
        }
    }

    /**
     * 
     * Extract a ZIP file to a specified directory.
     * 
     * @param zipFileName
     *            Name of ZIP file to extract files from
     * 
     * @param path
     *            Path to extract files to
     * 
     * @throws StopBuildDisasterException
     *             for all exceptions
     * 
     */
    public static void unzipFiles(final String zipFileName, final String path)
        throws StopBuildDisasterException
    {
        System.out.println("Extracting files from: " + zipFileName + " into: " + path);

        int totalFiles = 0;
        int totalDirectories = 0;
        ZipFile zipFile = null;

        try
        {
            zipFile = new ZipFile(zipFileName);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            // For each entry in the ZIP file, create a file. Doesn't check
            // whether a file already exists

            while (entries.hasMoreElements())
            {
                ZipEntry zipEntry = entries.nextElement();
                String entryName = zipEntry.getName();

                // If the ZIP entry is a directory, create one on the file system
                if (zipEntry.isDirectory())
                {
                    ++totalDirectories;

                    System.out.println("Creating directory: " + entryName);

                    File directoryFile = new File(path, entryName);
                    checkEntryPath(path, directoryFile, entryName);
                    // don't process existing directories
                    if (!directoryFile.isDirectory())
                    {
                        // mkdirs also creates any missing parent directories.
                        directoryFile.mkdirs();
                    }
                }
                else
                {
                    ++totalFiles;
                    // Directory entries are resolved with File(path, name). Files use "/" joining.
                    // Both are checked against the extraction directory.
                    String destination = path + "/" + entryName;
                    checkEntryPath(path, new File(destination), entryName);
                    System.out.println("Extracting file: " + entryName + " to: " + destination);

                    // A StopBuildDisasterException from extractFile is not an IOException, so it
                    // goes straight to the caller.
                    extractFile(zipFile, zipEntry, destination);
                }
            }

            // This is reached only when every entry was extracted.
            zipFile.close();

            System.out.println("Extracted " + totalFiles + " files into " + totalDirectories
                + " directories");
        }
        catch (IOException exception)
        {
            System.err.println("Exception extracting file [" + zipFileName + "] " + exception);
            exception.printStackTrace();

            throw new StopBuildDisasterException(exception);
        }
        finally
        {
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch (IOException exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }
}
