/*
 * Copies a directory tree when handed to Files.walkFileTree on fSource. Each directory is
 * recreated under fTarget before its entries are visited, and each file is copied to the same
 * relative path with fOptions.
 */
package com.calnemex.common.util;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Used with the java.nio.file.Files.walkFileTree() method to copy a directory structure to a target
 * directory.
 */
public class FilesCopier extends SimpleFileVisitor<Path> {

	private final Path fSource;
	private final Path fTarget;
	private final CopyOption[] fOptions;

	public FilesCopier(Path pSource, Path pTarget, CopyOption[] pOptions) {
		fSource = pSource;
		fTarget = pTarget;
		fOptions = pOptions;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) throws IOException {
		// The relative path is passed as a string, so it resolves against fTarget even when the
		// source and target come from different file systems.
		Files.createDirectories(fTarget.resolve(fSource.relativize(pDir).toString()));
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
		// If fOptions lacks REPLACE_EXISTING, an existing target file throws
		// FileAlreadyExistsException, which ends the walk.
		Files.copy(pFile, fTarget.resolve(fSource.relativize(pFile).toString()), fOptions);
		return FileVisitResult.CONTINUE;
	}
}
