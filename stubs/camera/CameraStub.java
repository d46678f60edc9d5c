/*
 * Stand-in for the WiFi inspection camera, a device that is not rebuilt here: an HTTP server on
 * 127.0.0.1 that answers each GET with one JPEG frame, drawn fresh each time, with a bar that
 * moves with the frame number so that frames differ, at most 25 frames a second, as a sensor gives.
 * Alone: java stubs/camera/CameraStub.java [port]
 */
package camera;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class CameraStub {

	private final HttpServer server;
	private final AtomicInteger frames = new AtomicInteger();

	public CameraStub(int port, int width, int height) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
			byte[] jpeg = frame(frames.getAndIncrement(), width, height);
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, jpeg.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(jpeg);
			}
		});
		server.start();
	}

	public CameraStub(int port) throws IOException {
		this(port, 640, 480);
	}

	static byte[] frame(int number, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x20, 0x40, 0x80));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xff, 0xa0, 0x00));
		g.fillRect(number * width / 20 % width, 0, width / 10, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CameraStub camera = new CameraStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(camera.url());
	}
}
