package com.blogspot.lanrotec.remoteadloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/**
 * Test helper: an HTTP server on 127.0.0.1 that serves ad lists and images, and the system's part
 * of running a started RemoteAdService.
 */
class TestAdServer {

	final HttpServer server;

	TestAdServer() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	void serve(String path, int status, byte[] body) {
		server.createContext(path, exchange -> {
			// A length of 0 means chunked encoding to HttpServer, not a fixed empty length; the
			// empty 404 bodies still arrive empty.
			exchange.sendResponseHeaders(status, body.length);
			// Closing the body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	void serve(String path, String json) {
		serve(path, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}

	/** A real 4x3 PNG */
	static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The pixels don't matter, only that it decodes as a 4x3 image.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** One ad entry of the remote JSON */
	static String ad(String title, String image, String link, String key, int afterStarts, int probability, String target) {
		// Values are inserted without JSON escaping, so titles, links and keys must not contain
		// quotes or backslashes.
		return "{\"advertised_app_title\":\"" + title + "\",\"advertised_app_image\":\"" + image
				+ "\",\"advertised_app_link\":\"" + link + "\",\"advertised_app_shared_pref\":\"" + key
				+ "\",\"advertised_app_show_after_x_starts\":" + afterStarts
				+ ",\"advertised_app_show_probability\":" + probability
				+ ",\"target_apps\":[{\"target_package\":\"" + target + "\"}]}";
	}

	/** Creates and starts the service as the system does, and waits until it has delivered its ads */
	static void runService(Intent intent) throws InterruptedException {
		RemoteAdService service = Robolectric.buildService(RemoteAdService.class, intent).create().startCommand(0, 1).get();
		// Polls up to 500 times 20 ms, about 10 seconds, idling the main looper each time so the
		// service's main-thread posts run; the service stopping itself marks the end of the fetch.
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the fetch did not finish", shadowOf(service).isStoppedBySelf());
	}
}
