package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.belralia.client.ByteArrayReadWriter;
import net.belralia.client.Statistics;
import net.belralia.client.caching.UberIntArray;
import net.belralia.platform.android.storage.DatabaseAdapter;
import net.belralia.stubs.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 15: what one session kept is used by the next, after the app is started again. */
public class StorageTest extends AppTestBase {

	/** The ids of the requests of one kind in the server's output. */
	private static Set<String> asked(String request, String log) {
		// Ids from every matching line, comma-separated after ids=; duplicates collapse.
		Set<String> ids = new HashSet<>();
		for (String line : log.split("\n")) {
			if (line.startsWith(request)) {
				ids.addAll(Arrays.asList(line.replaceAll(".*ids=", "").split(",")));
			}
		}
		return ids;
	}

	@Test
	public void glyphsPayloadsIdsAndStatisticsCarryOverARestart() throws Exception {
		start();
		// the start page's images arrive before the page is left
		settle();
		int at = server.mark();
		device.tap(20, 30);
		shown(at, "links");
		settle();
		// the popup's glyphs too, so that a batch of glyphs is written
		device.key("menu");
		server.waitFor(device, at, "nav type=2 ");
		settle();
		device.key("back");
		device.key("6");
		shown(at, "apps");
		// time for the storage thread to write what arrived
		device.pass(4000);
		// the storage stops and starts again, loading what it wrote, when the app is left and resumed
		at = server.mark();
		device.act("leave");
		server.waitFor(device, at, "logout");
		device.act("return");
		server.waitFor(device, at, "login ");
		settle();
		String first = server.waitFor(device, 0, "login ");
		// The first login's loadId must come back as device= after the restart.
		long deviceId = Long.parseLong(first.replaceAll(".* loadId=(\\d+) .*", "$1"));
		// the first capture sends the (empty) record of no last session, the second saves this one's
		device.act("statistics");
		device.act("statistics");
		// the comms counts and the session's times (ids 0-7, 20-29) fit the message's 24-bit values
		StringBuilder saved = new StringBuilder("statistics");
		// The first 18 rows are those ids: 8 from 0-7 and 10 from 20-29.
		for (int[] row : Arrays.copyOf(Statistics.getRawSet(), 18)) {
			saved.append(' ').append(row[0]).append('=').append(row[1]);
		}

		at = server.mark();
		// A full restart, unlike leave and return, logs in as fresh.
		device.restart();
		String login = server.waitFor(device, at, "login ");
		assertTrue(login, login.contains(" fresh=1 screen=320x480 device=" + deviceId + " "));
		// the glyph count is that of the glyphs the first session wrote (it writes them 25 at a time)
		Set<String> keptGlyphs = new HashSet<>();
		// Reads the app's database directly, read-only, while the app runs.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(device.app().getDatabasePath("binu.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT Rid FROM Glyphs", null)) {
			while (c.moveToNext()) {
				keptGlyphs.add(c.getString(0));
			}
		}
		// each of the four tables has its unique index
		try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'index' AND sql LIKE 'create unique index%'",
				null)) {
			c.moveToNext();
			assertEquals(4, c.getInt(0));
		}
		db.close();
		assertTrue(login, login.contains(" glyphs=" + keptGlyphs.size() + " "));
		assertTrue(login, login.contains(" lts=1/"));
		shown(at, "start");
		settle();
		// what the first session fetched (images and text, long-term store included) is not asked for
		Set<String> again = asked("request kind=0 ", server.text().substring(0, at));
		again.retainAll(asked("request kind=0 ", server.text().substring(at)));
		assertTrue(again.toString(), again.isEmpty());
		// No kept glyph may be asked for again by a kind 1 request.
		keptGlyphs.retainAll(asked("request kind=1 ", server.text().substring(at)));
		assertTrue(keptGlyphs.toString(), keptGlyphs.isEmpty());

		device.act("statistics");
		String sent = server.waitFor(device, at, "statistics ");
		// Compares only the saved prefix; the message may carry more values after it.
		assertEquals(saved.toString(), sent.substring(0, Math.min(sent.length(), saved.length())));
	}

	@Test
	public void recordsSlotsAndTheDatabaseOpenAsWritten() throws Exception {
		// a string of more than 32767 bytes, and bytes that start no character, read back
		String text = "x".repeat(40000);
		// 40000 one-byte characters plus a 2-byte length fill the array exactly; the length
		// exceeds 32767, so it must read unsigned.
		ByteArrayReadWriter record = new ByteArrayReadWriter(new byte[40002]);
		record.writeUTF(text);
		assertEquals(text, record.readUTF());
		// A daemon thread with a 20 s limit makes a read that never ends fail the test instead of
		// hanging it.
		FutureTask<String> read = new FutureTask<>(
				() -> new ByteArrayReadWriter(new byte[] { 0, 3, (byte) 0x80, (byte) 0xF0, 'a' }).readUTF());
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		assertEquals("a", read.get(20, TimeUnit.SECONDS));

		// slots whose free value is not 0 start free
		UberIntArray slots = new UberIntArray(4, -1);
		slots.reset(4);
		// addUnique succeeds on a freshly reset array whose slots hold -1.
		assertTrue(slots.addUnique(7));

		// start() opens a new adapter's database
		DatabaseAdapter adapter = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		adapter.start();
		adapter.close();
	}
}
