package com.selladex.dlc_manager.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Finishes the file steps DlcApplier could not do while the game held the files open. Started by
 * DlcApplier as {@code java -cp <dir> DlcApplyHelper <game pid> <step list>}; it waits for the
 * game to exit, then runs each line of the list ({@code delete<TAB>path} or
 * {@code copy<TAB>source<TAB>target}) and removes the list. Java, and JDK-only, because it runs
 * in a plain JVM without the game's (or Kotlin's) classes.
 */
public final class DlcApplyHelper {
    private static final int ATTEMPTS = 20;
    private static final long RETRY_MILLIS = 500;

    private DlcApplyHelper() {
    }

    public static void main(String[] args) throws Exception {
        long gamePid = Long.parseLong(args[0]);
        Path list = Path.of(args[1]);
        // When no process has that pid any more, the steps start at once. Otherwise this blocks
        // until the game exits.
        ProcessHandle.of(gamePid).ifPresent(game -> game.onExit().join());
        // Files can stay locked for a moment after the process is gone, so each step is retried.
        for (String line : Files.readAllLines(list)) {
            String[] parts = line.split("\t");
            // Each step gets up to 20 tries with 19 pauses of 500 ms between them, about 9.5 s.
            // After that it is reported, and later lines still run.
            for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
                try {
                    run(parts);
                    break;
                } catch (IOException e) {
                    if (attempt == ATTEMPTS) {
                        System.out.println("failed: " + line + " (" + e + ")");
                    } else {
                        Thread.sleep(RETRY_MILLIS);
                    }
                }
            }
        }
        // The list is removed even when a step failed, so a failed step is not retried on a later
        // start.
        Files.deleteIfExists(list);
    }

    private static void run(String[] step) throws IOException {
        // A line with any other first field does nothing and counts as done.
        if (step[0].equals("delete")) {
            delete(Path.of(step[1]));
        } else if (step[0].equals("copy")) {
            copy(Path.of(step[1]), Path.of(step[2]));
        }
    }

    /** Replaces target with a copy of source, a file or a folder; DlcApplier does the same in the game. */
    static void copy(Path source, Path target) throws IOException {
        // The old target is removed first, so nothing that is absent from source is left behind.
        delete(target);
        Files.createDirectories(target.getParent());
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk yields a folder before its contents, so each destination folder
                // exists before its files are copied.
                Path destination = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // A path sorts after its parent, so the reversed order puts children first and each
            // folder is empty when it is deleted.
            List<Path> all = paths.sorted(Comparator.reverseOrder()).toList();
            for (Path each : all) {
                Files.delete(each);
            }
        }
    }
}
