/*
 * Stand-in for javacv's opencv_core, which no registry here serves: an IplImage is a plain
 * buffer of interleaved 8-bit channels, row after row.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

	public static final int IPL_DEPTH_8U = 8;

	public static void cvReleaseImage(IplImage image) {
		image.buffer = null;
	}

	public static class IplImage {
		private final int width, height, nChannels;
		private ByteBuffer buffer;

		IplImage(int width, int height, int nChannels, ByteBuffer buffer) {
			this.width = width;
			this.height = height;
			this.nChannels = nChannels;
			this.buffer = buffer;
		}

		public static IplImage create(int width, int height, int depth, int channels) {
			// The depth is ignored here; OpenCV sizes each channel by it.
			return new IplImage(width, height, channels, ByteBuffer.allocate(width * height * channels));
		}

		public int width() {
			return width;
		}

		public int height() {
			return height;
		}

		public int nChannels() {
			return nChannels;
		}

		public ByteBuffer getByteBuffer() {
			buffer.rewind();
			return buffer;
		}
	}
}
