/*
 * Converts a .xlsx file by opening it with XSSF and reusing XlsUtil.sheet2csv with no row limit.
 */
package com.garbefen.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * xlsx的第一个工作表转为UTF-8的csv
 */
public class XlsxUtil {
	/**
	 * minColumns为每行至少的列数，-1为不限
	 */
	public static void xlsx2csv(String src, String dest, int minColumns) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			XlsUtil.sheet2csv(new XSSFWorkbook(in), dest, minColumns, -1);
		} finally {
			in.close();
		}
	}
}
