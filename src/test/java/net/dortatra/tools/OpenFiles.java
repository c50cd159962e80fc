/*
 * Test helper that proves a file handle was released. It works only where /proc/self/fd exists, as
 * on Linux.
 */
package net.dortatra.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** Tells whether this JVM still holds a file open, from the links under /proc/self/fd. */
public class OpenFiles {
	public static boolean isOpen(File f) throws IOException {
		// The path is made absolute because fd links point to absolute targets and Path.equals
		// compares the paths as given.
		Path path = f.getAbsoluteFile().toPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException e) {
					// A descriptor can close between the listing and the link read, so such an
					// entry counts as no match.
					return false;
				}
			});
		}
	}
}
