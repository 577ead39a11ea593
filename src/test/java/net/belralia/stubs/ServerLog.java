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
		// Autoflush, and each line is echoed to the console with a server: prefix.
		PrintStream log = new PrintStream(bytes, true) {
			@Override
			public void println(String x) {
				System.out.println("server: " + x);
				super.println(x);
			}

			@Override
			public void println(Object x) {
				// Objects go through println(String) so they too are echoed and kept.
				println(String.valueOf(x));
			}
		};
		// Port 7700, with the stubs/site folder relative to the working directory.
		server = new ContentServer(7700, new File("stubs/site"), log).start();
	}

	public synchronized String text() {
		return bytes.toString();
	}

	/** Where the server's output ends now, for waitFor to look only at what follows. */
	public int mark() {
		// A character offset into text(), fit for substring.
		return text().length();
	}

	/** How many lines since the mark hold the fragment. */
	public int count(int from, String fragment) {
		int n = 0;
		for (String line : text().substring(from).split("\n")) {
			n += line.contains(fragment) ? 1 : 0;
		}
		return n;
	}

	/** Lets the app run until the server prints, after the mark, a line holding every fragment. */
	public String waitFor(Device device, int from, String... fragments) {
		long end = System.currentTimeMillis() + 20000;
		do {
			// Re-reads all output since the mark on each try, so a line written between tries is
			// found.
			for (String line : text().substring(from).split("\n")) {
				boolean all = true;
				for (String f : fragments) {
					all &= line.contains(f);
				}
				if (all) {
					return line;
				}
			}
			// Runs the app 50 ms between looks; after 20 s of wall-clock time it fails, printing
			// all output.
			device.pass(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("the server never printed " + String.join(" ", fragments) + ":\n" + text());
	}
}
