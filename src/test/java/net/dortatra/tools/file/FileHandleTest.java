/*
 * Exercises FileHandle's listing, filtering, sorting, recursive delete and copy helpers on small
 * files made in a temporary folder. The file helper writes zero bytes of a chosen size and stamps
 * the modification time, so every comparator case can be traced from its arguments alone.
 */
package net.dortatra.tools.file;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.dortatra.tools.OpenFiles;
import net.dortatra.tools.file.FileHandle.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHandleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, int size, long mtime) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		f.setLastModified(mtime);
		return f;
	}

	/**
	 * Sorting by name keeps the assertions independent of the order the file system lists entries
	 * in.
	 */
	private static List<String> names(File[] files) {
		List<String> names = new ArrayList<String>();
		for (File f : files)
			names.add(f.getName());
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void listsAndCountsByTypeAndName() throws Exception {
		file("a.txt", 1, 0);
		file("b.log", 1, 0);
		file(".h.txt", 1, 0);
		file("sub/c.txt", 1, 0);
		String dir = tmp.getRoot().getPath();
		// 4 matches the four entries made here. A path that is a plain file, not a folder, gives
		// -1.
		assertEquals(4, FileHandle.getFileCount(dir));
		assertEquals(-1, FileHandle.getFileCount(dir + "/a.txt"));
		assertEquals(4, FileHandle.iterateFile(dir).length);
		// A folder that does not exist gives null, not an empty array.
		assertNull(FileHandle.iterateFile(new File(dir, "missing")));

		// With folders excluded, contain keeps only names with the suffix. The hidden .h.txt is
		// left out even though it matches.
		assertEquals(Arrays.asList("a.txt"), names(FileHandle.iterateFileByTypeFilter(dir, false, State.contain, ".txt")));
		// Passing true also returns the folder sub, whose name has no suffix.
		assertEquals(Arrays.asList("a.txt", "sub"), names(FileHandle.iterateFileByTypeFilter(dir, true, State.contain, ".txt")));
		// ignore inverts the suffix test, and the hidden file stays out here too.
		assertEquals(Arrays.asList("b.log"), names(FileHandle.iterateFileByTypeFilter(dir, false, State.ignore, ".txt")));
		// Giving no suffixes with contain keeps every visible plain file.
		assertEquals(Arrays.asList("a.txt", "b.log"), names(FileHandle.iterateFileByTypeFilter(dir, false, State.contain)));
		// A plain file as the root gives null.
		assertNull(FileHandle.iterateFileByTypeFilter(dir + "/a.txt", true, State.contain));

		// The name filter matches whole names and does return folders.
		assertEquals(Arrays.asList("a.txt", "sub"), names(FileHandle.iterateFileByNameFilter(dir, State.contain, "a.txt", "sub")));
		// Unlike the type filter, ignore here keeps the hidden file.
		assertEquals(Arrays.asList(".h.txt", "b.log"), names(FileHandle.iterateFileByNameFilter(dir, State.ignore, "a.txt", "sub")));
		// Giving no names with contain returns all four entries.
		assertEquals(4, FileHandle.iterateFileByNameFilter(dir, State.contain).length);
	}

	/**
	 * Each case sorts a copy, so every case starts from the same order b, a, C.
	 */
	private static List<String> sorted(File[] files, String orderField, boolean isAsc) {
		File[] sorted = files.clone();
		Arrays.sort(sorted, FileHandle.getComparator(orderField, isAsc));
		List<String> names = new ArrayList<String>();
		for (File f : sorted)
			names.add(f.getName());
		return names;
	}

	@Test
	public void comparatorsOrderByTimeSizeAndName() throws Exception {
		File[] files = { file("b", 30, 2000000000000L), file("a", 10, 1000000000000L), file("C", 20, 1500000000000L) };
		// By mtime ascending: a at 1.0e12, C at 1.5e12, b at 2.0e12.
		assertEquals(Arrays.asList("a", "C", "b"), sorted(files, FileHandle.Order_Field_MTIME, true));
		// By size descending: b at 30, C at 20, a at 10 bytes.
		assertEquals(Arrays.asList("b", "C", "a"), sorted(files, FileHandle.Order_Field_SIZE, false));
		// Name order is case-sensitive: 'C' (67) sorts before 'a' (97).
		assertEquals(Arrays.asList("C", "a", "b"), sorted(files, FileHandle.Order_Field_NAME, true));
		// An unknown field is accepted and must give b, a, C.
		assertEquals(Arrays.asList("b", "a", "C"), sorted(files, "other", false));
	}

	@Test
	public void deleteFileRemovesNestedFolders() throws Exception {
		file("d/x/y/z.txt", 3, 0);
		file("d/x/w.txt", 3, 0);
		new File(tmp.getRoot(), "d/empty").mkdirs();
		File d = new File(tmp.getRoot(), "d");
		// Nested files and an empty folder are all removed, and a second call on the now missing
		// folder still reports true.
		assertTrue(FileHandle.deleteFile(d));
		assertFalse(d.exists());
		assertTrue(FileHandle.deleteFile(d));
	}

	@Test
	public void copyAndReadKeepBytes() throws Exception {
		// A fixed seed makes the 5000 random bytes repeat on every run, so any dropped or changed
		// byte shows.
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		File from = tmp.newFile();
		Files.write(from.toPath(), data);
		File to = new File(tmp.getRoot(), "copy");
		FileHandle.FileRWHandle.writerFile(from, to);
		assertArrayEquals(data, Files.readAllBytes(to.toPath()));
		assertArrayEquals(data, FileHandle.FileRWHandle.getBytes(new ByteArrayInputStream(data)));
		try {
			// Missing parent folders of the target are not created, and the copy throws
			// FileNotFoundException.
			FileHandle.FileRWHandle.writerFile(from, new File(tmp.getRoot(), "no/dir/copy"));
			fail();
		} catch (FileNotFoundException expected) {
		}
		// The source must be closed after both the good copy and the failed one.
		assertFalse(OpenFiles.isOpen(from));
	}
}
