/*
 * Checks both table exporters by writing into a temporary folder and reading the result back. The
 * text exporter is checked for separators, null and blank cells and line endings. The Excel
 * exporter is checked through the jxl reader for sheet names, cell placement and bold against
 * normal fonts.
 */
package net.dortatra.tools.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.dortatra.tools.OpenFiles;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Font;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportToTxtJoinsCellsWithCrlf() throws Exception {
		File f = new File(tmp.getRoot(), "t.txt");
		// A null cell and a lone space both come out empty. Every row, including the last, ends in
		// CRLF.
		ExportToTxt.export(new String[][] { { "a", null, "c" }, { " ", "b" } }, f.getPath(), ",");
		assertEquals("a,,c\r\n,b\r\n", new String(Files.readAllBytes(f.toPath())));
		// An empty separator falls back to a pipe.
		ExportToTxt.export(new String[][] { { "a", "b" } }, f.getPath(), "");
		assertEquals("a|b\r\n", new String(Files.readAllBytes(f.toPath())));
		// A null row is accepted without an exception, and the file must be closed afterwards.
		ExportToTxt.export(new String[][] { { "a" }, null }, f.getPath(), ",");
		assertFalse(OpenFiles.isOpen(f));
	}

	@Test
	public void exportToExcelWritesHeaderAndRows() throws Exception {
		String[][] table = { { "频道ID", "名称" }, { "C1", "CCTV1" }, { "C2" } };
		// The parent folders new/dir do not exist yet, and the export must still succeed.
		File xls = new File(tmp.getRoot(), "new/dir/t.xls");
		ExportToExcel exporter = new ExportToExcel();
		exporter.setCustomTitleFormat(exporter.getDefTitleFormat());
		// A blank sheet name gives the default name Sheet0.
		assertTrue(exporter.export(table, xls, " "));

		Workbook book = Workbook.getWorkbook(xls);
		Sheet sheet = book.getSheet(0);
		assertEquals("Sheet0", sheet.getName());
		assertEquals("频道ID", sheet.getCell(0, 0).getContents());
		assertEquals("CCTV1", sheet.getCell(1, 1).getContents());
		assertEquals("C2", sheet.getCell(0, 2).getContents());
		Cell header = sheet.getCell(1, 0);
		// 700 is jxl's bold weight and 400 its normal weight. The header row takes the title
		// format and later rows take the content format.
		assertEquals(700, header.getCellFormat().getFont().getBoldWeight());
		Font body = sheet.getCell(1, 1).getCellFormat().getFont();
		assertEquals(400, body.getBoldWeight());
		book.close();

		// Giving the content format the title format makes body cells bold as well.
		exporter.setCustomContentFormat(exporter.getDefTitleFormat());
		assertTrue(exporter.export(table, xls.getPath(), "频道"));
		book = Workbook.getWorkbook(xls);
		assertEquals("频道", book.getSheet(0).getName());
		assertEquals(700, book.getSheet(0).getCell(1, 1).getCellFormat().getFont().getBoldWeight());
		book.close();
		// A null File gives false rather than an exception.
		assertFalse(exporter.export(table, (File) null, "x"));
	}
}
