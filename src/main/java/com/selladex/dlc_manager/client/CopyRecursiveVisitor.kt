/*
 * File visitor that copies the tree under source into target, keeping each entry's path relative
 * to source. Directories are created before their contents are visited, and files already at the
 * target are overwritten.
 */
package com.selladex.dlc_manager.client

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

private class CopyRecursiveVisitor(
    private val source: Path,
    private val target: Path
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // createDirectories does not fail if the directory already exists, so copying into an
        // existing tree merges into it.
        Files.createDirectories(target.resolve(source.relativize(dir)))
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        Files.copy(
            file,
            target.resolve(source.relativize(file)),
            StandardCopyOption.REPLACE_EXISTING
        )
        return FileVisitResult.CONTINUE
    }
}
