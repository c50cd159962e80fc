/*
 * Writes a string table to a text file as separator-joined lines, one line per row ending in CRLF,
 * with blank cells written as empty fields; errors are only logged and nothing is returned.
 */
package net.dortatra.tools.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExportToTxt {
	private final static Logger logger = Logger.getLogger(ExportToTxt.class);
	
	public static void export(String[][] dataSource, String absolutePath, String splitChar) {
		if (StringUtils.isBlank(absolutePath)) {
			logger.error("目标位置为空，导出失败");
			return;
		}
		// A null or empty separator becomes |, so {"a","b"} is written as a|b; a whitespace-only
		// separator is kept as given.
		if (splitChar==null || "".equals(splitChar)) {
			splitChar = "|";
			logger.debug("没有指定内容分隔符，用'|'代替.");
		}
		
		BufferedOutputStream buff = null;
		PrintWriter pw = null;
		try {
			File f = new File(absolutePath);
			buff = new BufferedOutputStream(new FileOutputStream(f));
			pw = new PrintWriter(buff);
			for (String[] row : dataSource) {
				StringBuffer sbuf = new StringBuffer();
				for (int column=0; column<row.length; column++) {
					// Null and whitespace-only cells become empty fields, so {" ", "x"} with |
					// gives |x.
					String value = StringUtils.isBlank(row[column]) ? "" : row[column];
					sbuf.append(value);
					// No separator after the last cell.
					if (column != row.length - 1) sbuf.append(splitChar);
				}
				sbuf.append("\r\n");
				pw.write(sbuf.toString());
			}
			pw.flush();
			logger.debug("成功将数据导出至" + absolutePath);
		} catch (Exception e) {
			logger.error("导出文件失败："+e.toString());
		} finally {
			// Closing the PrintWriter also closes the buffered and file streams beneath it.
			if (pw != null) pw.close();
		}
	}
}
