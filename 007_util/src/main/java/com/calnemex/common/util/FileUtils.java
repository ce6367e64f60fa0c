package com.calnemex.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger logger =
            LoggerFactory.getLogger(FileUtils.class);
    
    private static final String NEWLINE = System.getProperty("line.separator");

    
    /**
     * Copies until read reports end of stream. Neither stream is closed or flushed here; the
     * caller owns both.
     */
    public static void copyStreamData(final InputStream in,
            final OutputStream out) throws Exception {
        final byte[] buffer = new byte[8192];
        int len = 0;
        while ((len = in.read(buffer)) > 0)
            out.write(buffer, 0, len);
     
    }
    
    public static void writeFile(final File file, final String text,
            final boolean append) throws IOException {

        // When StringUtils.isEmpty(text) holds, the file is never opened, so it is neither created
        // nor truncated. FileWriter encodes with the platform default charset.
        if (StringUtils.isEmpty(text) == false)
            try (FileWriter fileWriter = new FileWriter(file, append)) {
                fileWriter.write(text);
            }

    }


    public static void writeFile(final String fileName, final String text,
            final boolean append) throws IOException {

        // Same rule as the File overload: empty text leaves any existing file untouched.
        if (StringUtils.isEmpty(text) == false) {

            final File fileWrite = new File(fileName);
            try (FileWriter fileWriter = new FileWriter(fileWrite, append)) {
                fileWriter.write(text);
            }
        }

    }

    /**
     * Returns the local path for file URLs, unwraps jar URLs to the path of the archive, and
     * returns null for anything else or for a malformed inner URL.
     */
    public static String getFileFromURL(final URL target) {
        if (target == null) {
            return null;
        }
        final String protocol = target.getProtocol();

        if (protocol.equals("file")) {
            return target.getFile();
        } else if (protocol.equals("jar")) {
            // getFile of a jar URL is the inner URL, "!/" and the entry. For example,
            // "jar:file:/a/b.jar!/c/d" gives "file:/a/b.jar!/c/d", which becomes "file:/a/b.jar".
            String file = target.getFile();
            file = file.substring(0, file.indexOf("!/"));
            try {
                return getFileFromURL(new URL(file));
            } catch (final MalformedURLException e) {
                // something went wrong, just return null
            }
        }
        return null;
    }

    /**
     * Collapses runs of the separator into one and drops a single trailing separator. For example,
     * "a//b///c/" becomes "a/b/c", "a//" becomes "a", and "/" stays "/".
     */
    public static String normalizePath(final String path) {
        final char separatorChar = StringUtils.getSeparatorAsChar(path);
        final String separator = String.valueOf(separatorChar);
        final String dupSeparator = separator + separator;

        int last = 0;
        int dupIndex = path.indexOf(dupSeparator);
        final int plen = path.length();

        // workaround: what if path has a UNC? it will start with 2 backslashes!
        if (dupSeparator.equals("\\\\") && dupIndex == 0)
            dupIndex = path.indexOf(dupSeparator, 1);

        if (dupIndex == -1) {
            if (plen > 1 && path.charAt(plen - 1) == separatorChar) {
                return path.substring(0, plen - 1);
            } else {
                return path;
            }
        }

        final StringBuffer newpath = new StringBuffer(plen);

        while (dupIndex != -1) {
            newpath.append(path.substring(last, dupIndex));

            // Skips the whole run. If the run reaches the end of the path, the result is returned
            // without any trailing separator.
            while (path.charAt(dupIndex) == separatorChar) {
                dupIndex++;
                if (dupIndex == plen)
                    return newpath.toString();
            }
            newpath.append(separatorChar);
            last = dupIndex;
            dupIndex = path.indexOf(dupSeparator, last);
        }

        final int end;
        // A lone trailing separator is not found by the duplicate search, so it is trimmed here.
        if (plen > 1 && path.charAt(plen - 1) == separatorChar)
            end = plen - 1;
        else
            end = plen;

        newpath.append(path.substring(last, end));
        return newpath.toString();
    }
    
    /**
     * Get a file handle to a resource in a plugin. Returns null if the bundle has no entry for
     * the resource; an exception is thrown if the bundle is not found or the entry can not be
     * resolved.
     * 
     * @param bundleID the id of the bundle containing the resource
     * @param relativePathToResource the path of the resource within the bundle
     * @param logError whether to log problems
     * @return the resource file, or null if the bundle has no such entry
     * @throws IOException if the bundle is not found or the resource can not be resolved
     */
    public static File getResourceFromPlugin(String bundleID,
            String relativePathToResource, boolean logError) throws IOException {

        Bundle bundle = Platform.getBundle(bundleID);
        if (bundle == null) {
            String msg = "did not find bundle with id: '" + bundleID + "'";
            if (logError)
                logger.error(msg);
            throw new FileNotFoundException(msg);
        }

        URL fileURL = bundle.getEntry(relativePathToResource);
        if (fileURL == null) {
            String msg = "did not find entry for resource: '"
                    + relativePathToResource + "' in bundle:  '"
                    + bundle.getSymbolicName() + "'";
            if (logError)
                logger.warn(msg);

            // In order to be able to load optional content from bundles, silently return null.
            return null;
        }

        File file = null;
        // fixFileURL throws IOException when the resolved URL is not a file URL, so only resources
        // that resolve to the local file system yield a File.
        URL resolvedURL = FileLocator.resolve(fileURL);
        if (resolvedURL == null) {
            String msg = "failed to resolve resource in bundle ("
                    + bundle.getSymbolicName() + ") for URL: '"
                    + fileURL.toExternalForm() + "'";
            if (logError)
                logger.error(msg);
            throw new IOException(msg);
        }

        file = new File(fixFileURL(resolvedURL));

        return file;
    }
    
    /**
     * Verify a URL is a file-protocol URL, and convert it to a URI.
     * 
     * @param u An unfixed file-protocol URL
     * @return a URI with the actual file path
     * @throws IOException if not a file-protocol URL
     */
    public static URI fixFileURL(URL u) throws IOException {
        if (!"file".equals(u.getProtocol()))
            throw new IOException(
                    "fixFileURL; expecting a file protocol on URL: "
                            + u.toString());
        // Going through File.toURI percent-encodes the path. For example, a getFile of "/C:/My
        // Dir/x" yields file:/C:/My%20Dir/x.
        return new File(u.getFile()).toURI();
    }
    
    /**
     * Copies the contents of sourceFolder to targetFolder.
     * 
     * @param source
     *            directory to copy files from
     * @param target
     *            directory to copy files to
     * @param replace
     *            whether or not to replace existing files in the target location
     * @throws IOException if an I/O error is thrown accessing the starting file.
     */
    public static void copyDirectory(Path source, Path target, boolean replace) throws IOException {
        // Without REPLACE_EXISTING, Files.copy fails on any file that already exists in the
        // target.
        CopyOption[] options = replace ? new CopyOption[] {
                StandardCopyOption.COPY_ATTRIBUTES,
                StandardCopyOption.REPLACE_EXISTING }
                : new CopyOption[] {
                        StandardCopyOption.COPY_ATTRIBUTES };

        // Symbolic links are followed, so the targets' contents are copied. The depth is
        // unlimited.
        EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);

        FilesCopier copier = new FilesCopier(source, target, options);
        Files.walkFileTree(source, opts, Integer.MAX_VALUE, copier);
    }

    /**
     * Copies a file from the source location to the destination location.
     * 
     * @param srcFile
     *            file to copy
     * @param destFile
     *            location to copy file to
     * @param replace
     *            whether or not to replace a file if it already exists
     * @throws IOException if the file exists and replace is false or if there is an I/O error
     */
    public static void copyFile(File srcFile, File destFile, boolean replace) throws IOException {
        Validate.isNotNull(srcFile, "source file must be set");
        Validate.isNotNull(destFile, "destination file must be set");

        CopyOption[] options = replace ? new CopyOption[] {
                StandardCopyOption.COPY_ATTRIBUTES,
                StandardCopyOption.REPLACE_EXISTING }
                : new CopyOption[] {
                        StandardCopyOption.COPY_ATTRIBUTES };

        Files.copy(srcFile.toPath(), destFile.toPath(), options);
    }
    
    /**
     * Copies a file from the source location to the destination location.
     * 
     * @param srcFile
     *            file to copy
     * @param destFile
     *            location to copy file to
     * @param replace
     *            whether or not to replace a file if it already exists
     * @throws IOException if the file exists and replace is false, if the source file does not exist. 
     */
    public static void copyFile(Path srcFile, Path destFile, boolean replace) throws IOException {
        Validate.isNotNull(srcFile, "source file must be set");
        Validate.isNotNull(destFile, "destination file must be set");

        CopyOption[] options = replace ? new CopyOption[] {
                StandardCopyOption.COPY_ATTRIBUTES,
                StandardCopyOption.REPLACE_EXISTING }
                : new CopyOption[] {
                        StandardCopyOption.COPY_ATTRIBUTES };

        Files.copy(srcFile, destFile, options);
    }
    
    /**
     * Deletes the specified directory.
     * 
     * @param directory the directory to delete
     * @throws IOException if directory can not be deleted, or if an error occurs while visiting the starting directory
     */
    public static void deleteDirectory(Path directory) throws IOException {
        // Only the first undeleted file is reported. Subdirectories that could not be removed are
        // not in that list, so they surface as a failure of the final delete.
        File[] files = deleteFiles(directory, null, new NullProgressMonitor());
        if(files.length > 0) {
            throw new IOException("Failed to delete " + files[0].getAbsolutePath() + ".");
        }
        
        // Delete the starting directory.
        Files.delete(directory);
    }
    
    /**
    * Deletes the files beneath {@code directory}, but not {@code directory} itself. Paths listed
    * in {@code excludedPaths} (and the contents of excluded directories) are not deleted.
    *
    * @param directory the directory to delete files beneath
    * @param excludedPaths the list of files to exclude from deletion
    * @param monitor the progress monitor to update
    * @return the list of files that were not deleted
    */
    public static File[] deleteFiles(final Path directory, final Path[] excludedPaths, final IProgressMonitor monitor) {
        final ArrayList<File> filesNotRemoved = new ArrayList<File>();
        final IPath directoryPath = new org.eclipse.core.runtime.Path(directory.toFile().getAbsolutePath());

        try {
            // The first walk counts files for the monitor total and makes each one writable. An
            // array is used because the anonymous visitor cannot assign a local.
            final int[] fileCount = new int[1];
            java.nio.file.Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    fileCount[0]++;

                    // Make the node writable before it is deleted.
                    File file = path.toFile();
                    // An IOException here ends the first walk before anything is deleted. The
                    // catch below logs it and reports the starting directory as not removed.
                    if (file.canWrite() == false && file.setWritable(true) == false) {
                        throw new IOException("Failed to set file writeable: " + file.getAbsolutePath());
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
            
            if (monitor != null)
                monitor.beginTask("Removing files", fileCount[0]);
            java.nio.file.Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                private boolean isExcluded(Path arg) {
                    boolean excluded = false;
                    if (excludedPaths != null) {
                        for (Path excludedPath : excludedPaths) {
                            // Path.equals compares the paths as given, so excluded paths must have
                            // the same form as the paths the walk produces under directory.
                            if (excludedPath.equals(arg)) {
                                excluded = true;
                                break;
                            }
                        }
                    }
                    return excluded;
                }

                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if(isExcluded(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    try {
                        // The starting directory is never deleted; callers that want it gone
                        // delete it themselves.
                        if (dir.equals(directory)) {
                            return FileVisitResult.CONTINUE;
                        }

                        if (monitor != null) {
                            IPath filePath = new org.eclipse.core.runtime.Path(dir.toFile().getAbsolutePath()).removeFirstSegments(
                                directoryPath.segmentCount()).setDevice("");
                            monitor.setTaskName("Removing file: " + filePath.toOSString());
                        }

                        // Failures are swallowed and not added to the result. A directory still
                        // holding excluded or undeleted entries simply remains.
                        Files.delete(dir);
                    } catch(Exception e) {
                        // A catch all for ignored failures.
                    }
                    
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    try {
                        if (!isExcluded(path)) {
                            Files.delete(path);
                        }
                    } catch (Exception e) {
                        //In case an exception is thrown in deleting the file, keep track of those that fail.
                        filesNotRemoved.add(path.toFile());
                        logger.error("failed to delete file: " + path + ", reason = " + StringUtils.extractMessage(e), e);
                    }

                    if (monitor != null) {
                        // Excluded files still count as one unit of work, so the monitor total
                        // stays consistent with the first walk.
                        monitor.worked(1);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Errors that stop either walk are logged, and the starting directory stands in the
            // result for the files not yet visited.
            logger.error("exception occurred in visit for delete file", e);
            filesNotRemoved.add(directory.toFile());
        }
        finally {
            if (monitor != null)
                monitor.done();
        }

        // An empty array means every visited, non-excluded file was deleted.
        return filesNotRemoved.toArray(new File[filesNotRemoved.size()]);
    }
    
    /**
     * Reads the contents of a file preserving the newlines.
     * 
     * @param file
     *            the file to read contents from
     * @return the contents of the file
     * @throws IOException  if an IO error occurs
     */
    public static String readFile(File file) throws IOException {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;

        reader = new BufferedReader(new FileReader(file));
        String line = null;
        try {
            // readLine strips every terminator and NEWLINE is appended after each line, the last
            // one included. For example, "a\r\nb" becomes "a" + NEWLINE + "b" + NEWLINE.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append(NEWLINE);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return buffer.toString();
    }
    
    /**
     * Set the directory, and all of its contents (including subdirectories),
     * to be writable.
     * 
     * @param directory directory to set as writable along with its contents
     * @throws IOException if there is a problem with setting the writable property of any contents.
     */
    public static void setWritable(Path directory) throws IOException { 
        java.nio.file.Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {

        	private FileVisitResult setWritable(Path path) throws IOException {
                File file = path.toFile();
                if (file.canWrite() == false && file.setWritable(true) == false) {
                    throw new IOException("Failed to set file writeable: " + file.getAbsolutePath());
                }

                return FileVisitResult.CONTINUE;
        	}
        	
            // Directories are made writable before their entries are visited. The first failure
            // throws and stops the walk.
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            	return setWritable(dir);
            }

            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            	return setWritable(path);
            }
        });
    }
    
    /**
     * Finds a resource using the specified class's bundle.
     * This method handles bundleresource:// locations and resolves it.
     * 
     * @param locationToResolve the location to attempt to resolve
     * @param clazz the class to use to resolve the resource
     * @return a File object for the path to the resolved file; null is returned if the resource was not found.
     * @throws IOException if the resource exists in the bundle but could not be resolved and retrieved normally.
     */
    public static File resolveLocation(String locationToResolve, Class clazz) throws IOException {
        File path = null;
        URL url = FrameworkUtil.getBundle(clazz).getResource(locationToResolve);

        if (url != null) {                    
            url = FileLocator.resolve(url);
            // Unlike getResourceFromPlugin, the protocol is not checked; the path part of whatever
            // URL comes back is used as is.
            if (url != null) {
                path = new File(url.getPath());
            }                    
        }
        
        return path;
    }

    
    
}
