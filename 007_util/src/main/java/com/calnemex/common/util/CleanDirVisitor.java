/*
 * Deletes each file that a Files.walkFileTree traversal visits but leaves the directories in
 * place, because only visitFile is overridden and the inherited SimpleFileVisitor callbacks just
 * continue. When a delete fails, the IOException either propagates and ends the walk, or is logged
 * and skipped if the visitor was built with suppressAndLogExceptions set to true.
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
 * 	Files.walkFileTree(tempdir, new CleanDirVisitor())
 * </pre>
 */

public class CleanDirVisitor extends SimpleFileVisitor<Path> {

	private static final Logger logger = LoggerFactory.getLogger(CleanDirVisitor.class);
	
	/**
	 * When true, delete failures are logged at error level and the walk goes on; when false, they
	 * are rethrown and stop the walk.
	 */
	private boolean suppressAndLogExceptions = false;
	
	public CleanDirVisitor() {
		this.suppressAndLogExceptions = false;
	}

	public CleanDirVisitor(boolean suppressAndLogExceptions) {
		this.suppressAndLogExceptions = suppressAndLogExceptions;
	}
	
	/**
	 * Delete a file  while traversing the directory structure
	 */

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        String causeMsg = null;
		Validate.isNotNull(file, "path must be set");
        logger.trace("deleting file: " + file.toString());
        try {
            Files.delete(file);
        } catch (IOException exc) {
            Throwable cause = exc.getCause();
            if (suppressAndLogExceptions == false) {
                throw exc;
            }
            else {
                // The cause's message is preferred, its simple class name is used when that
                // message is null, and the cause part is left out of the log line when there is no
                // cause.
                if (cause != null)
                    causeMsg = (cause.getMessage() != null) ? cause.getMessage() : cause.getClass().getSimpleName();
                logger.error("failed to delete file: " + file.toString() + ", message = " + exc.getClass().getSimpleName() + ": "
                        + exc.getMessage() + ((causeMsg != null) ? ", cause = " + causeMsg : ""));
            }
        }

        // CONTINUE is returned even after a suppressed failure, so the remaining files are still
        // tried.
        return FileVisitResult.CONTINUE;
	}

}
