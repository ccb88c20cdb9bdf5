/*
 * Exercises the utils package: typed conversion in FormatUtil, pinyin initials in CHSSpell,
 * first-sheet-to-CSV conversion for xls and xlsx workbooks, and a PngEncoder round trip through
 * ImageIO. The CSV tests share convert, which builds the same small sheet for both workbook
 * formats.
 */
package com.garbefen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbefen.core.exception.WsException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class UtilsTest {
	@Test
	public void formatUtilConvertsToTheNamedTypeOrFails() {
		assertEquals(Integer.valueOf(5), FormatUtil.getParam("5", Integer.class));
		assertEquals(new BigDecimal("1.50"), FormatUtil.getParam("1.50", BigDecimal.class));
		assertEquals(Boolean.TRUE, FormatUtil.getParam("true", Boolean.class));
		// Strings pass through unchanged, leading and trailing spaces included.
		assertEquals(" a ", FormatUtil.getParam(" a ", String.class));
		try {
			// A value that cannot be converted raises WsException, and its message names the
			// target class.
			FormatUtil.getParam("x", Long.class);
			throw new AssertionError("x is no Long");
		} catch (WsException e) {
			assertTrue(e.getMessage().contains("java.lang.Long"));
		}
	}

	@Test
	public void headSpellCodeKeepsPinyinInitialsLettersAndDigits() {
		// Each Chinese character becomes the lowercase initial of its pinyin, and symbols are
		// dropped. ASCII letters keep their case and digits are kept, so "A-1男" gives "A1n".
		assertEquals("zx", CHSSpell.getHeadSpellCode("在校"));
		assertEquals("", CHSSpell.getHeadSpellCode("+"));
		assertEquals("A1n", CHSSpell.getHeadSpellCode("A-1男"));
	}

	/**
	 * Writes a first sheet (row 0: one text cell with a comma and one with quotes; row 1: the
	 * number 2) to a temp file with the matching extension. It then converts that file to a .csv
	 * beside it and returns the CSV read as UTF-8. Only the xls converter takes maxRows.
	 */
	static String convert(Workbook workbook, boolean xls, int minColumns, int maxRows) throws Exception {
		Row row = workbook.createSheet().createRow(0);
		row.createCell(0).setCellValue("x,y");
		row.createCell(1).setCellValue("say \"hi\"");
		workbook.getSheetAt(0).createRow(1).createCell(0).setCellValue(2);
		File src = File.createTempFile("book", xls ? ".xls" : ".xlsx");
		FileOutputStream out = new FileOutputStream(src);
		workbook.write(out);
		out.close();
		if (xls)
			XlsUtil.xls2csv(src.getPath(), src.getPath() + ".csv", minColumns, maxRows);
		else
			XlsxUtil.xlsx2csv(src.getPath(), src.getPath() + ".csv", minColumns);
		return new String(Files.readAllBytes(new File(src.getPath() + ".csv").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void workbooksBecomeCsvOfTheirFirstSheet() throws Exception {
		// Fields containing a comma or quote are quoted, with inner quotes doubled. The number 2
		// is written as "2", and -1 leaves the rows unpadded.
		assertEquals("\"x,y\",\"say \"\"hi\"\"\"\n2\n", convert(new XSSFWorkbook(), false, -1, -1));
		// minColumns 3 pads each row with empty fields up to three, so row 0 gains one trailing
		// comma and row 1 gains two.
		assertEquals("\"x,y\",\"say \"\"hi\"\"\",\n2,,\n", convert(new XSSFWorkbook(), false, 3, -1));
		// maxRows 1 keeps only the first row.
		assertEquals("\"x,y\",\"say \"\"hi\"\"\"\n", convert(new HSSFWorkbook(), true, -1, 1));
	}

	@Test
	public void pngEncoderWritesAPngOfTheSameImage() throws Exception {
		BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 2, Color.RED.getRGB());
		// Decoding the encoder's bytes must give back the 7 by 5 size and the red pixel at (3, 2)
		// exactly.
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(new PngEncoder(image, true, 2, 3).pngEncode()));
		assertEquals(7, decoded.getWidth());
		assertEquals(5, decoded.getHeight());
		assertEquals(Color.RED.getRGB(), decoded.getRGB(3, 2));
	}
}
