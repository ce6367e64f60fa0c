/*
 * Deletes a whole directory tree during Files.walkFileTree. visitFile removes each file, and
 * postVisitDirectory removes each directory after its entries have been visited, so the start
 * directory is removed last. With force set, Commons IO FileUtils.forceDelete is used instead of
 * Files.delete. With suppressAndLogExceptions set, delete failures are logged and the walk
 * continues; otherwise the first IOException ends it.
 */
package com.calnemex.common.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used with the java.nio.file.Files.walkFileTree() method to delete all files in a directory structure
 * <p>
 *
 * example:
 * <pre>
 * 	Files.walkFileTree(tempdir, new DeleteDirVisitor())
 * </pre>
 */

public class DeleteDirVisitor extends SimpleFileVisitor<Path> {

	private static final Logger logger = LoggerFactory.getLogger(DeleteDirVisitor.class);
	
	private boolean suppressAndLogExceptions = false;
	/**
	 * When true, deletion goes through FileUtils.forceDelete, which for a directory also deletes
	 * any contents that are still present.
	 */
	private boolean force = false;
	
	public DeleteDirVisitor() {
		this.suppressAndLogExceptions = false;
	}

	public DeleteDirVisitor(boolean suppressAndLogExceptions) {
		this.suppressAndLogExceptions = suppressAndLogExceptions;
	}
	
	/**
	 * Only this constructor can enable force; the other two leave it false.
	 */
	public DeleteDirVisitor(boolean suppressAndLogExceptions, boolean force) {
		this.suppressAndLogExceptions = suppressAndLogExceptions;
		this.force = force;
	}

	/**
	 * Delete a file  while traversing the directory structure
	 */

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Throwable cause;
        String causeMsg = null;
		Validate.isNotNull(file, "path must be set");
		logger.trace("deleting file: " + file.toString());
        try {
        	// Files.delete throws if the file is absent or cannot be removed; the failure is then
        	// handled by the catch below according to suppressAndLogExceptions.
        	if (force == false) Files.delete(file);
        	else org.apache.commons.io.FileUtils.forceDelete(file.toFile());
        } catch (IOException exc) {
        	cause = exc.getCause();
        	if (suppressAndLogExceptions == false) {
        		throw exc;
        	}
        	else {
        		if (cause != null) {
        			causeMsg = StringUtils.extractMessage(cause);
        		}
        		logger.error("failed to delete file: " + file.toString() + ", message = " + exc.getClass().getSimpleName() + ": "
        				+ exc.getMessage() + ((causeMsg != null) ? ", cause = " + causeMsg : ""));
        	}
        }

        return FileVisitResult.CONTINUE;
	}

	/**
	 * Delete a directory while traversing the directory structure
	 */

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        Throwable cause;
        String causeMsg = null;

        // If there's an exception, re-throw it
        if (exc == null) {
            // Delete the current directory
            logger.trace("deleting directory: " + dir.toString());
            try {
            	// If an earlier file failure was suppressed, the directory is not empty, and
            	// Files.delete fails here with DirectoryNotEmptyException. That failure is then
            	// logged or rethrown like any other.
            	if (force == false) Files.delete(dir);
            	else org.apache.commons.io.FileUtils.forceDelete(dir.toFile());
			} catch (IOException visit_exc) {
				cause = visit_exc.getCause();
				if (suppressAndLogExceptions == false) {
					throw visit_exc;
				}
				else {
					if (cause != null) {
						causeMsg = StringUtils.extractMessage(cause);
					}
					logger.error("failed to delete directory: " + dir.toString() + ", message = " + visit_exc.getClass().getSimpleName()
							+ ": " + visit_exc.getMessage() + ((causeMsg != null) ? ", cause = " + causeMsg : ""));            			
				}				
			}
        } else {
            // An error raised while iterating the directory is always rethrown, even with
            // suppressAndLogExceptions set, so that flag covers only delete failures.
            throw exc;
        }

        // Returning CONTINUE lets the walk move on to the parent directory, which is deleted in
        // its own postVisitDirectory call.
        return FileVisitResult.CONTINUE;
    }

}
