package net.belralia.stubs.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the device's contacts (a host part): a content provider for the "contacts"
 * authority that serves the people, phone numbers and emails of stubs/contacts.txt through the
 * queries the app makes (a person by its uri, and a person's phones or emails). The Device
 * registers it.
 */
public class ContactsProvider extends ContentProvider {
	private List<String[]> people;

	@Override
	public boolean onCreate() {
		return true;
	}

	private List<String[]> people() {
		if (people == null) {
			try {
				people = Files.readAllLines(Paths.get("stubs/contacts.txt"), StandardCharsets.UTF_8).stream()
						.filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\\s*\\|\\s*", -1)).toList();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return people;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("people")) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "name", "number" });
			for (String[] p : people()) {
				if (p[0].equals(path.get(1))) {
					c.addRow(new Object[] { p[0], p[1], p[2].isEmpty() ? null : p[2].split(",")[0].split(":", 2)[1].trim() });
				}
			}
			return c;
		}
		// a person's phones, or (contact_methods/email) emails: selection "person = ?"
		boolean phones = path.get(0).equals("phones");
		MatrixCursor c = new MatrixCursor(new String[] { phones ? "number" : "data", "type", "person" });
		for (String[] p : people()) {
			String items = phones ? p[2] : p[3];
			if (p[0].equals(args[0]) && !items.isEmpty()) {
				for (String item : items.split("\\s*,\\s*")) {
					String[] typeAndValue = item.split(":", 2);
					c.addRow(new Object[] { typeAndValue[1].trim(), Integer.parseInt(typeAndValue[0]), p[0] });
				}
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Null for every uri, where Android's contacts provider gives a MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
