/*
 * Writes the first sheet of an Excel workbook to a UTF-8 CSV file. xls2csv opens an .xls file with
 * HSSF and passes the workbook to sheet2csv, which XlsxUtil also uses for .xlsx files.
 */
package com.garbefen.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * xls的第一个工作表转为UTF-8的csv
 */
public class XlsUtil {
	/**
	 * minColumns为每行至少的列数，-1为不限；maxRows为最多转换的行数，-1为不限
	 */
	public static void xls2csv(String src, String dest, int minColumns, int maxRows) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			sheet2csv(new HSSFWorkbook(in), dest, minColumns, maxRows);
		} finally {
			in.close();
		}
	}

	/**
	 * 单元格取显示的文本；含逗号、引号或换行的值加引号，引号加倍
	 */
	static void sheet2csv(Workbook workbook, String dest, int minColumns, int maxRows) throws IOException {
		Sheet sheet = workbook.getSheetAt(0);
		DataFormatter formatter = new DataFormatter();
		Writer out = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8");
		try {
			int iLastRow = sheet.getLastRowNum();
			// Example: maxRows 10 on a sheet whose last row index is 50 converts rows 0 to 9;
			// maxRows 0 writes no rows.
			if (maxRows >= 0 && iLastRow >= maxRows)
				iLastRow = maxRows - 1;
			for (int i = 0; i <= iLastRow; i++) {
				// Missing rows are null; they still produce a line, with minColumns empty fields
				// or nothing.
				Row row = sheet.getRow(i);
				// getLastCellNum is one past the last cell index, so j covers every cell.
				// minColumns pads shorter rows with empty fields.
				int iColumns = Math.max(row == null ? 0 : row.getLastCellNum(), minColumns);
				for (int j = 0; j < iColumns; j++) {
					if (j > 0)
						out.write(",");
					String sValue = row == null ? "" : formatter.formatCellValue(row.getCell(j));
					// Example: a"b is written as "a""b".
					if (sValue.indexOf(',') >= 0 || sValue.indexOf('"') >= 0 || sValue.indexOf('\n') >= 0)
						sValue = "\"" + sValue.replace("\"", "\"\"") + "\"";
					out.write(sValue);
				}
				out.write("\n");
			}
		} finally {
			out.close();
			// The workbook is closed here as well, so callers must not use it after sheet2csv
			// returns.
			workbook.close();
		}
	}
}
