/*
 * Stand-in for javacv's opencv_highgui, which no registry here serves: loads an image file as
 * 8-bit BGR, three channels, through javax.imageio.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class opencv_highgui {

	/**
	 * Null when the file can't be read as an image.
	 */
	public static IplImage cvLoadImage(String filename) {
		try {
			BufferedImage read = ImageIO.read(new File(filename));
			if (read == null) {
				return null;
			}
			BufferedImage bgr = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			bgr.getGraphics().drawImage(read, 0, 0, null);
			byte[] data = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
			return new IplImage(read.getWidth(), read.getHeight(), 3, ByteBuffer.wrap(data));
		} catch (IOException e) {
			return null;
		}
	}
}
