package net.belralia.stubs.host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a device would, with Robolectric as its host: biNuMainActivity on a
 * 320x480 screen, then the user's actions one a line from the file named by the first argument,
 * or from standard input when that is "-" or missing (the actions are listed in README.md).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public static void main(String[] args) {
		System.setProperty("belralia.script", args.length > 0 ? args[0] : "-");
		Result result = new JUnitCore().run(Launcher.class);
		result.getFailures().forEach(f -> f.getException().printStackTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String script = System.getProperty("belralia.script", "-");
		Device device = new Device(System.out);
		device.start();
		try (BufferedReader in = new BufferedReader(script.equals("-")
				? new InputStreamReader(System.in) : new FileReader(script))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line.trim());
				if (!device.act(line)) {
					System.out.println("unknown action: " + line.trim());
				}
			}
		}
		device.stop();
	}
}
