/*
 * Encodes an AWT Image as PNG bytes. PixelGrabber reads every pixel as a default-RGB int, the
 * pixels are copied into a BufferedImage with or without alpha, and ImageIO's PNG writer writes
 * that image to memory with a quality derived from compressionLevel.
 */
package com.garbefen.utils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * 把Image编码为PNG。行过滤由ImageIO选择，filter参数只为兼容而保留。
 */
public class PngEncoder {
	private Image image;
	private boolean encodeAlpha;
	private int compressionLevel;

	public PngEncoder(Image image, boolean encodeAlpha, int filter, int compressionLevel) {
		this.image = image;
		this.encodeAlpha = encodeAlpha;
		this.compressionLevel = compressionLevel;
	}

	/**
	 * compressionLevel为0到9，9压缩最多
	 */
	public byte[] pngEncode() throws IOException, InterruptedException {
		// Width and height of -1 grab the whole image, and true forces the default ARGB int format
		// that the int[] cast below depends on.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		if (!grabber.grabPixels()) {
			throw new IOException("图像像素读取失败");
		}
		int width = grabber.getWidth();
		int height = grabber.getHeight();
		// Without encodeAlpha the alpha of each pixel is dropped by the RGB image type.
		BufferedImage buffered = new BufferedImage(width, height,
				encodeAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		buffered.setRGB(0, 0, width, height, (int[]) grabber.getPixels(), 0, width);

		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// The level is clamped to 0..9 and mapped to quality 1 - level/9, so 9 gives 0.0, 0 gives
		// 1.0, 6 gives about 0.33, and 12 is treated as 9.
		param.setCompressionQuality(1.0f - Math.max(0, Math.min(9, compressionLevel)) / 9.0f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(buffered, null, null), param);
		// Closing the image stream first moves everything it buffered into out before toByteArray
		// reads it.
		ios.close();
		writer.dispose();
		return out.toByteArray();
	}
}
