/*
 * Writes a two-dimensional string array into a single-sheet .xls workbook with the jxl library,
 * one sheet row per outer entry and one cell per inner entry. Row 0 is treated as the header: it
 * gets the custom title format if one was set, later rows get the custom content format if set,
 * and either falls back to a bordered, left-aligned default. The two custom formats are instance
 * state, so set them on the same instance before calling export. The String-path overload only
 * rejects a blank path and delegates to the File overload, which creates missing parent
 * directories, then writes and closes the workbook.
 */
package net.dortatra.tools.file;

import java.io.File;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExportToExcel {
	private final static Logger logger = Logger.getLogger(ExportToExcel.class);
	/**
	 * Applied to every cell of row 0 when non-null; when null the header uses the default content
	 * format.
	 */
	private WritableCellFormat customTitleFormat;	// 自定义的表头样式
	/**
	 * Applied to every cell after row 0 when non-null.
	 */
	private WritableCellFormat customContentFormat;	// 自定义的表格内容样式
	
	public ExportToExcel() {
	}
	
	/**
	 * Builds a 5x3 sample with a header row and four rows such as C1, 101, CCTV1, sets the bold
	 * gray default header style and exports with a blank sheet name, so the sheet is named Sheet0.
	 */
	public static void main(String[] args) throws Exception {
		String[][] ds1 = new String[][] {
				{"交易编号","合同编号","产品名称","单价","合计","已收款","应收款","应收款日期 ","应收金额","备注"},
				{"N100", "HT001", "STB", "200", "30000", "5000", "25000", "2013-09-10", "15000", "1.5w"},
				{"", "", "STB", "200", "30000", "", "", "2013-09-10", "15000", ""},
				{"", "", "STB", "200", "30000", "", "", "2013-09-15", "10000", ""},
				{"", "", "STB", "200", "30000", "", "", "", "", ""},
				{"N200", "HT002", "STB", "500", "50000", "10000", "70000", "2013-10-01", "70000", "7w"},
				{"", "", "STB", "100", "10000", "", "", "", "", ""},
				{"", "", "STB", "100", "10000", "", "", "", "", ""},
				{"", "", "STB", "100", "10000", "", "", "", "", ""}
		};
		String[] title = {"频道ID", "频道标识", "频道名称"};
		String[][] ds = new String[5][3];
		ds[0] = title;
		for (int i=1; i<5; i++) {
			String[] value = new String[] {"C"+i, "10"+i, "CCTV"+i};
			ds[i] = value;
		}
		
		ExportToExcel exporter = new ExportToExcel();
		exporter.setCustomTitleFormat(exporter.getDefTitleFormat());
		exporter.export(ds, new File("e:/a/b/test.xls"), "");
	}
	
	/**
	 * Returns true only after the workbook is written; a null file returns false at once, and a
	 * null dataSource or row or any jxl or IO error is caught below and also gives false.
	 */
	public boolean export(String[][] dataSource, File destXls, String sheetName) {
		if (destXls == null)
			return false;
		File parent = destXls.getParentFile();
		// The directory chain is created before createWorkbook opens the file; if this fails, the
		// failure shows up inside the try and export returns false.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		
		WritableWorkbook workbook = null;
		try {
			workbook = Workbook.createWorkbook(destXls);
			// A null, empty or whitespace-only sheet name falls back to Sheet0, placed at index 0.
			WritableSheet sheet = workbook.createSheet(StringUtils.isBlank(sheetName) ? "Sheet0" : sheetName, 0);
			// line is both the dataSource index and the sheet row, so dataSource[0] lands in sheet
			// row 0 and is the only row styled as the header.
			int line = 0;
			for (String[] row : dataSource) {
				// 设置行高
				sheet.setRowView(line, 300);
				
				// Rows may differ in length; each row writes only its own cells, and the width of
				// every column any row reaches is reset to 25.
				for (int column=0; column<row.length; column++) {
					// 设置列宽
					sheet.setColumnView(column, 25);	// 这个宽度是大约的，没有办法完全根据一个单元格的内容长短来准确定值
					
					String value = row[column];
					// Starts with the default style and swaps in a custom one when it applies,
					// e.g. with only customTitleFormat set, row 0 uses it and rows 1..n keep the
					// default.
					Label label = new Label(column, line, value, getDefContentFormat());
					if (line == 0) {
						if (getCustomTitleFormat() != null) {
							label = new Label(column, line, value, getCustomTitleFormat());
						}
					} else {
						if (getCustomContentFormat() != null) {
							label = new Label(column, line, value, getCustomContentFormat());
						}
					}
					
					sheet.addCell(label);
				}
				line++;
			}
			// Cells reach the file only on write(); an exception before this skips it, and the
			// workbook is still closed in finally.
			workbook.write();
			logger.debug("成功将数据导出至" + destXls.getAbsolutePath());
			return true;
		} catch (Exception e) {
			logger.error("写Excel表时出错:" + e.toString());
			e.printStackTrace();
		// 关闭工作簿
		} finally {
			// Runs on success and failure alike; an error from close is printed but does not
			// change the returned value.
			if (workbook != null) {
				try {
					workbook.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached only after an exception was caught above.
		return false;
	}
	
	/**
	 * 导出内容到Excel文件
	 * @param dataSource	要导出的内容		-- 必须
	 * @param absolutePath	目标文件位置		-- 必须
	 * @param sheetName		页签名称			-- 可选
	 */
	public boolean export(String[][] dataSource, String absolutePath, String sheetName) {
		if (StringUtils.isBlank(absolutePath)) {
			logger.error("目标位置为空，导出失败");
			return false;
		}
		return export(dataSource, new File(absolutePath), sheetName);
	}
	
	/**
	 * Public so callers can pass it to setCustomTitleFormat: 12pt bold black Arial on 25% gray,
	 * thin borders on all sides, wrapped, left and vertically centred.
	 */
	public WritableCellFormat getDefTitleFormat() throws Exception {
		WritableFont font = new WritableFont(WritableFont.ARIAL, 12, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
		WritableCellFormat cellFormat = new WritableCellFormat(font);
		cellFormat.setBackground(Colour.GRAY_25);			//背景色
		cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);	//设置线条样式
		cellFormat.setWrap(true);							//自动换行
		cellFormat.setAlignment(Alignment.LEFT);
		cellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
		
		return cellFormat;
	}
	
	/**
	 * Fallback for any cell without a custom format; a new instance is built on every call, so
	 * export creates one per cell.
	 */
	protected WritableCellFormat getDefContentFormat() throws Exception {
		WritableCellFormat cellFormat = new WritableCellFormat();
		cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);	//设置线条样式
		cellFormat.setAlignment(Alignment.LEFT);
		cellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
		
		return cellFormat;
	}
	
	private WritableCellFormat getEvenCellFormat() throws Exception {
		WritableFont font = new WritableFont(WritableFont.createFont("宋体"), 11);
		WritableCellFormat cellFormat = new WritableCellFormat(font);
		cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);	//设置线条样式
		cellFormat.setBackground(Colour.ICE_BLUE);			//背景色
		cellFormat.setAlignment(Alignment.LEFT);
		cellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
		
		return cellFormat;
	}

	public WritableCellFormat getCustomTitleFormat() {
		return customTitleFormat;
	}

	public void setCustomTitleFormat(WritableCellFormat customTitleFormat) {
		this.customTitleFormat = customTitleFormat;
	}

	public WritableCellFormat getCustomContentFormat() {
		return customContentFormat;
	}

	public void setCustomContentFormat(WritableCellFormat customContentFormat) {
		this.customContentFormat = customContentFormat;
	}
	
}
