/*
 * Round-trips a small tree through ZipUtil. Zipping is tried with and without a META-INF entry,
 * the top-level folder and hidden files. Unzipping is tried with overwrite, keep-existing and
 * delete-afterwards settings. The file also checks reading a single entry and refusing an entry
 * that escapes the target. OpenFiles confirms that every route, failures included, releases its
 * file handles.
 */
package net.dortatra.tools.file;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.dortatra.tools.OpenFiles;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File docs, single;

	/**
	 * Writes UTF-8 text and creates parents, so the Chinese content can be compared after the
	 * round trip.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Lists entry names in archive order, reading them as UTF-8 with the Ant zip classes.
	 */
	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipFile z = new ZipFile(zip, "UTF-8");
		for (Enumeration<ZipEntry> e = z.getEntries(); e.hasMoreElements();)
			names.add(e.nextElement().getName());
		z.close();
		return names;
	}

	@Before
	public void files() throws Exception {
		write("src/docs/a.txt", "文档a");
		write("src/docs/sub/b.txt", "b");
		write("src/docs/.hidden", "h");
		docs = new File(tmp.getRoot(), "src/docs");
		single = write("src/one.txt", "one");
	}

	@Test
	public void zipWithMetaInfTopLevelAndHiddenSettings() throws Exception {
		ZipUtil zipUtil = new ZipUtil();
		File zip = new File(tmp.getRoot(), "out/a.zip");
		// The META-INF content is given as a name plus a stream, and the folder and single file
		// follow.
		zipUtil.zip(zip, zipUtil.new MetaInf("m.txt", new ByteArrayInputStream("meta".getBytes())), docs, single);
		List<String> names = entries(zip);
		// The META-INF entry must come first, which the sort below would hide.
		assertEquals("META-INF/m.txt", names.get(0));
		Collections.sort(names);
		// By default entries carry the folder's own name, hidden files are kept, and no separate
		// entries are made for folders.
		assertEquals("[META-INF/m.txt, docs/.hidden, docs/a.txt, docs/sub/b.txt, one.txt]", names.toString());

		zipUtil.setContainsTopLevelDir_When_Deflater(false);
		zipUtil.setContainsHiddenFile_When_Deflater(false);
		zipUtil.zip(zip.getPath(), docs.getPath());
		names = entries(zip);
		Collections.sort(names);
		// With both switches off, entries start below docs and .hidden is skipped.
		assertEquals("[a.txt, sub/b.txt]", names.toString());
	}

	@Test
	public void unZipRestoresBytesKeepsExistingAndDeletesZip() throws Exception {
		ZipUtil zipUtil = new ZipUtil();
		File zip = new File(tmp.getRoot(), "a.zip");
		zipUtil.zip(zip, docs, single);
		File out = new File(tmp.getRoot(), "new/out");
		// 4 entries come back, including .hidden, and the missing target new/out is created.
		assertEquals(4, zipUtil.unZip(zip, out).size());
		assertEquals("文档a", read(new File(out, "docs/a.txt")));
		assertEquals("b", read(new File(out, "docs/sub/b.txt")));
		assertEquals("one", read(new File(out, "one.txt")));

		write("new/out/one.txt", "kept");
		zipUtil.setOverrideIfSameName_When_Inflater(false);
		zipUtil.setDeleteZipFile_When_InflaterFinish(true);
		// With overwrite off, the existing one.txt is skipped and not counted, which leaves 3. The
		// zip is deleted afterwards.
		assertEquals(3, zipUtil.unZip(zip.getPath(), out.getPath()).size());
		assertEquals("kept", read(new File(out, "one.txt")));
		assertFalse(zip.exists());
	}

	@Test
	public void unZipRefusesEntryOutsideTarget() throws Exception {
		File zip = new File(tmp.getRoot(), "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("../evil.txt"));
		out.write("x".getBytes());
		out.close();
		try {
			// An entry name that climbs out of the target must raise IOException and write nothing
			// next to the target.
			new ZipUtil().unZip(zip, new File(tmp.getRoot(), "target"));
			fail();
		} catch (IOException expected) {
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void readFileInZipFindsEntryEitherSlash() throws Exception {
		ZipUtil zipUtil = new ZipUtil();
		File zip = new File(tmp.getRoot(), "r.zip");
		zipUtil.zip(zip, docs);
		// A leading backslash or slash, and either separator, find the same entry.
		assertEquals("b", new String(zipUtil.readFileInZip(zip, "\\docs\\sub\\b.txt")));
		assertEquals("文档a", new String(zipUtil.readFileInZip(zip, "/docs/a.txt"), "UTF-8"));
		assertNull(zipUtil.readFileInZip(zip, "docs/missing.txt"));
		assertFalse(OpenFiles.isOpen(zip));
	}

	@Test
	public void failedZipAndUnZipCloseTheirFiles() throws Exception {
		ZipUtil zipUtil = new ZipUtil();
		File zip = new File(tmp.getRoot(), "f.zip");
		try {
			// A missing source makes the zip fail partway, and the output file must still be
			// closed.
			zipUtil.zip(zip, single, new File(tmp.getRoot(), "missing"));
			fail();
		} catch (Exception expected) {
		}
		assertFalse(OpenFiles.isOpen(zip));

		// Block type 3 does not exist in deflate, so the entry's data cannot be read.
		zipUtil.zip(zip, single);
		byte[] b = Files.readAllBytes(zip.toPath());
		// A local header is 30 fixed bytes, followed by a name of length b[26..27] and an extra
		// field of length b[28..29], both little-endian. The byte after them starts the deflate
		// data, and 7 sets the final-block bit plus type bits 11.
		b[30 + (b[26] & 0xff) + (b[27] & 0xff) * 256 + (b[28] & 0xff) + (b[29] & 0xff) * 256] = 7;
		Files.write(zip.toPath(), b);
		File out = new File(tmp.getRoot(), "bad");
		try {
			zipUtil.unZip(zip, out);
			fail();
		} catch (IOException expected) {
		}
		assertFalse(OpenFiles.isOpen(zip));
		// Neither the archive nor the half-written output may stay open after the failure.
		assertFalse(OpenFiles.isOpen(new File(out, "one.txt")));
	}
}
