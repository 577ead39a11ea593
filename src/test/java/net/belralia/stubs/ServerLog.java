package net.belralia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import net.belralia.stubs.host.Device;
import net.belralia.stubs.server.ContentServer;

/** Test helper: the stand-in server on the app's port, with what it prints kept for the test. */
public class ServerLog {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	public final ContentServer server;

	public ServerLog() throws Exception {
		PrintStream log = new PrintStream(bytes, true) {
			@Override
			public void println(String x) {
				System.out.println("server: " + x);
				super.println(x);
			}
		};
		server = new ContentServer(7700, new File("stubs/site"), log).start();
	}

	public synchronized String text() {
		return bytes.toString();
	}

	/** Lets the app run up to ms until the server has printed a line holding the fragment. */
	public String waitFor(Device device, String fragment, long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			for (String line : text().split("\n")) {
				if (line.contains(fragment)) {
					return line;
				}
			}
			device.pass(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("the server never printed " + fragment + ":\n" + text());
	}
}
