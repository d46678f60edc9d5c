/*
 * Stand-in for javacv's FFmpegFrameRecorder, which no registry here serves: writes H.264 in MP4
 * through jcodec, at the set frame rate, from 8-bit BGR images. The bitrate and format are kept
 * but not used: jcodec chooses its own, and MP4 is the only format. As a native encoder, it writes
 * on its own thread, which no interrupt of the caller's reaches.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FFmpegFrameRecorder extends FrameRecorder {

	private final String filename;
	private final int imageWidth, imageHeight;
	private double frameRate;
	private int videoBitrate;
	private String format;
	private SequenceEncoder encoder;
	private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});

	public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight) {
		this.filename = filename;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void start() throws Exception {
		try {
			// The frame rate is rounded to whole frames a second, so 29.97 records as 30. javacv
			// keeps the fraction.
			encoder = SequenceEncoder.createSequenceEncoder(new File(filename), (int) Math.round(frameRate));
		} catch (IOException e) {
			throw new Exception("Cannot start " + filename, e);
		}
	}

	public void record(IplImage image) throws Exception {
		if (encoder == null) {
			throw new Exception("Not started: " + filename, null);
		}
		if (image.width() != imageWidth || image.height() != imageHeight) {
			throw new Exception("Image is " + image.width() + "x" + image.height() + ", not "
					+ imageWidth + "x" + imageHeight, null);
		}
		Picture picture = Picture.create(imageWidth, imageHeight, ColorSpace.RGB);
		byte[] rgb = picture.getPlaneData(0);
		ByteBuffer bgr = image.getByteBuffer();
		int channels = image.nChannels();
		for (int i = 0, p = 0; i < rgb.length; i += 3, p += channels) {
			rgb[i] = (byte) ((bgr.get(p + 2) & 0xff) - 128);
			rgb[i + 1] = (byte) ((bgr.get(p + 1) & 0xff) - 128);
			rgb[i + 2] = (byte) ((bgr.get(p) & 0xff) - 128);
		}
		write(() -> {
			encoder.encodeNativeFrame(picture);
			return null;
		}, "Cannot record to ");
	}

	public void stop() throws Exception {
		if (encoder == null) {
			return;
		}
		write(() -> {
			encoder.finish();
			return null;
		}, "Cannot finish ");
		writer.shutdown();
	}

	/**
	 * Waits for the writer however often the caller is interrupted, then keeps the interrupt for it:
	 * an interrupt of the writing thread would close the file under jcodec.
	 */
	private void write(Callable<Void> call, String failure) throws Exception {
		boolean interrupted = false;
		try {
			Future<Void> done = writer.submit(call);
			while (true) {
				try {
					done.get();
					return;
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException e) {
					throw new Exception(failure + filename, e.getCause());
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
