package net.belralia.stubs.server;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in content server (stubs/): reads a folder of page files (NAME.page, one item
 * a line, see README.md) and builds, for a screen size, the impressions, segments, dictionaries,
 * glyphs and payloads the client asks for. Every answer is computed from the page files.
 */
class Site {
	static final int MARGIN = 4;
	static final int BAR_WIDTH = 6;
	static final int LONG_TEXT = 300;
	static final int TEXT_ASCENT = 13;
	static final int LTS_VERSION = 1;

	final File dir;
	private final Map<String, List<String[]>> pages = new LinkedHashMap<>();
	private final Map<String, Layout> layouts = new HashMap<>();

	/** Glyphs, one per character of the headings, shared by every layout. */
	private final Map<Character, Integer> glyphIds = new HashMap<>();
	final Map<Integer, byte[]> glyphs = new HashMap<>();
	private final Font headingFont = new Font(Font.SANS_SERIF, Font.BOLD, 16);
	private final FontMetrics headingMetrics;
	private final FontMetrics textMetrics;

	private int nextPayload = 1;
	/** Impression ids, unique over every layout and the pages made for form submissions. */
	private int nextImpression = 1;

	Site(File dir) throws IOException {
		this.dir = dir;
		File[] files = dir.listFiles((d, n) -> n.endsWith(".page"));
		java.util.Arrays.sort(files);
		for (File f : files) {
			List<String[]> items = new ArrayList<>();
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				String t = line.trim();
				if (!t.isEmpty() && !t.startsWith("#")) {
					items.add(t.split("\\s+", 2));
				}
			}
			pages.put(f.getName().substring(0, f.getName().length() - 5), items);
		}
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		headingMetrics = scratch.createGraphics().getFontMetrics(headingFont);
		textMetrics = scratch.createGraphics().getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
	}

	boolean hasPage(String name) {
		return pages.containsKey(name);
	}

	/** The components of every page for one screen size, built once. */
	synchronized Layout layout(int width, int height) throws IOException {
		String key = width + "x" + height;
		Layout l = layouts.get(key);
		if (l == null) {
			l = new Layout(width, height);
			layouts.put(key, l);
		}
		return l;
	}

	/** Ids and packets of one screen size's components. */
	class Layout {
		final int width;
		final int height;
		final Map<String, Integer> pageIds = new HashMap<>();
		final Map<Integer, String> pageNames = new HashMap<>();
		/** Impression id to the packets between its start and its end, start included. */
		final Map<Integer, List<byte[]>> impressions = new HashMap<>();
		/** Segment id to all its packets, end included. */
		final Map<Integer, List<byte[]>> segments = new HashMap<>();
		final Map<Integer, byte[]> dictionaries = new HashMap<>();
		final Map<Integer, byte[][]> payloads = new HashMap<>();
		private int nextSegment;
		private int nextDictionary;

		Layout(int width, int height) throws IOException {
			this.width = Math.min(width, 511);
			this.height = Math.min(height, 511);
			for (String name : pages.keySet()) {
				int id = nextImpression++;
				pageIds.put(name, id);
				pageNames.put(id, name);
			}
			nextSegment = 1;
			nextDictionary = 2;
			dictionaries.put(1, Pup.dictionary(1, new int[0]));
			for (String name : pages.keySet()) {
				buildPage(name);
			}
			ltsThreshold = nextPayload - 1;
		}

		/** The site's own payloads go to the client's long-term store; answers to forms do not. */
		final int ltsThreshold;

		/**
		 * Makes a page of the given lines, such as the answer to a form, under a new id; returns
		 * that id.
		 */
		int addPage(String name, List<String[]> items) throws IOException {
			synchronized (Site.this) {
				int id = nextImpression++;
				pageIds.put(name, id);
				pageNames.put(id, name);
				buildPage(name, id, items);
				return id;
			}
		}

		private void buildPage(String name) throws IOException {
			buildPage(name, pageIds.get(name), pages.get(name));
		}

		private void buildPage(String name, int pageId, List<String[]> items) throws IOException {
			int inner = width - BAR_WIDTH - 2 * MARGIN;
			Page page = new Page();
			// every page maps the back key to the back action
			page.keys.put(13, new int[] { 2, 2 });
			int y = MARGIN;
			List<int[]> refs = new ArrayList<>();
			Popup popup = null;
			for (String[] item : items) {
				String kind = item[0];
				String arg = item.length > 1 ? item[1] : "";
				if (kind.equals("form")) {
					page.form = arg.split("\\s*\\|\\s*", -1);
					continue;
				}
				if (kind.equals("field")) {
					page.fields.add(arg.split("\\s+", 3));
					continue;
				}
				if (kind.equals("popup")) {
					String[] a = arg.split("\\s+");
					popup = new Popup(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
					page.keys.put(key(a[0]), new int[] { 1, 0 });
					page.popups.add(popup);
					continue;
				}
				if (kind.equals("option") && popup != null) {
					String[] a = arg.split("\\s+", 3);
					popup.options.add(a);
					continue;
				}
				int[] built = buildItem(page, kind, arg, inner, y);
				if (built != null) {
					refs.add(new int[] { built[2], built[0], MARGIN, y });
					y += built[1] + MARGIN;
				}
			}
			boolean scroll = y > height;
			List<int[]> top = new ArrayList<>();
			if (scroll) {
				int area = nextSegment++;
				int bar = nextSegment++;
				// y is 11 signed bits (up to 1023): the area's items follow one another (each display
				// segment's height holds the margin below it), and the client sizes the area from them
				Pup a = new Pup().bits(8, 4).bits(4, 3).bits(area, 12).bits(width - BAR_WIDTH, 9).bits(height, 9)
						.bits(0, 2).bits(0, 9).bits(40, 9).bits(refs.size(), 7).bits(width - BAR_WIDTH, 16).bits(0, 16);
				for (int[] r : refs) {
					boolean first = r == refs.get(0);
					a.segRef(r[0], r[1], true, first ? r[2] : 0, first ? r[3] : 0);
				}
				segments.put(area, List.of(a.done(), Pup.end(4, area, 0)));
				segments.put(bar, scrollBar(bar));
				top.add(new int[] { 0, area, 0, 0 });
				top.add(new int[] { 0, bar, width - BAR_WIDTH, 0 });
			} else {
				top.addAll(refs);
			}
			for (int app : page.apps) {
				top.add(new int[] { 0, app, 0, 0 });
			}
			for (Popup p : page.popups) {
				int id = buildPopup(page, p);
				top.add(new int[] { 1, id, p.x, p.y });
				for (int[] target : page.keys.values()) {
					if (target[0] == 1 && target[1] == 0) {
						target[1] = id;
					}
				}
			}
			Pup p = new Pup().bits(8, 4).bits(0, 3).bits(pageId, 12).bits(0, 1).bits(0, 1).bits(0, 14)
					.bits(top.size(), 7);
			for (int[] r : top) {
				p.segRef(r[0], r[1], false, r[2], r[3]);
			}
			List<byte[]> impression = new ArrayList<>();
			if (page.form != null) {
				// a form page holds only its text-entry segment, sent before the page's end
				int id = nextSegment++;
				p = new Pup().bits(8, 4).bits(0, 3).bits(pageId, 12).bits(0, 1).bits(0, 1).bits(0, 14)
						.bits(1, 7).segRef(0, id, false, 0, 0);
				impression.add(p.done());
				impression.addAll(textEntry(id, page));
				impressions.put(pageId, impression);
				pageKinds.put(pageId, page);
				return;
			}
			impression.add(p.done());
			if (!page.areas.isEmpty()) {
				impression.add(geometry(page.areas));
			}
			impression.add(navMap(page.keys));
			impressions.put(pageId, impression);
			pageKinds.put(pageId, page);
		}

		/**
		 * A text-entry segment: title and labels, then one field each: its input type, mandatory
		 * and secure flags, label (the field's name) and default value.
		 */
		private List<byte[]> textEntry(int id, Page page) {
			// title, message (none), back label, action label; empty labels are the client's own
			String[] texts = { page.form[0], "", page.form.length > 2 ? page.form[2] : "",
					page.form.length > 1 ? page.form[1] : "" };
			byte[][] labels = new byte[4][];
			for (int i = 0; i < 4; i++) {
				labels[i] = texts[i].getBytes(StandardCharsets.UTF_8);
			}
			Pup start = new Pup().bits(8, 4).bits(3, 3).bits(page.fields.size(), 3).bits(id, 12);
			for (byte[] label : labels) {
				start.bits(label.length, 8);
			}
			start.bits(0, 2);
			for (byte[] label : labels) {
				start.bytes(label);
			}
			List<byte[]> packets = new ArrayList<>();
			packets.add(start.done());
			for (String[] f : page.fields) {
				String[] labelAndValue = f[2].split("\\s*\\|\\s*", 2);
				byte[] name = labelAndValue[0].getBytes(StandardCharsets.UTF_8);
				byte[] value = (labelAndValue.length > 1 ? labelAndValue[1] : "").getBytes(StandardCharsets.UTF_8);
				packets.add(new Pup().bits(3, 4).bits(4, 3).bits(f[1].contains("s") ? 1 : 0, 1)
						.bits(f[1].contains("m") ? 1 : 0, 1).bits(0, 1).bits(40, 16).bits(name.length, 8)
						.bits(value.length, 16).bits(FIELD_TYPES.indexOf(f[0]), 4).bits(0, 1).bits(0, 1)
						.bytes(name).bytes(value).done());
			}
			packets.add(Pup.end(3, id, 0));
			return packets;
		}

		/** A popup: a box with one line a option, its own touch areas (from its origin) and key map. */
		private int buildPopup(Page page, Popup popup) {
			int lineHeight = headingMetrics.getHeight();
			int w = 0;
			for (String[] o : popup.options) {
				w = Math.max(w, headingMetrics.stringWidth(o[2]) + 2 * MARGIN);
			}
			int h = popup.options.size() * lineHeight + 2 * MARGIN;
			List<byte[]> artifacts = new ArrayList<>();
			artifacts.add(rects(new int[][] { { 0, 0, w, h, 7, 7, 5 } }));
			List<Integer> dict = new ArrayList<>();
			artifacts.add(textAttributes(MARGIN, MARGIN, lineHeight, 0, 0, 0));
			Map<Integer, int[]> keys = new java.util.TreeMap<>();
			List<int[]> areas = new ArrayList<>();
			int y = MARGIN;
			for (String[] o : popup.options) {
				artifacts.add(glyphLine(o[2], dict));
				int k = key(o[0]);
				keys.put(k, o[1].equals("close") ? new int[] { 2, 0 } : o[1].equals("exit") ? new int[] { 2, 1 }
						: new int[] { 0, pageIds.get(o[1]) });
				areas.add(new int[] { k, 0, y, w, lineHeight });
				y += lineHeight;
			}
			keys.put(13, new int[] { 2, 0 });
			int dictionary = nextDictionary++;
			dictionaries.put(dictionary, Pup.dictionary(dictionary, dict.stream().mapToInt(i -> i).toArray()));
			int id = nextSegment++;
			List<byte[]> packets = new ArrayList<>();
			packets.add(new Pup().bits(8, 4).bits(1, 3).bits(id, 12).bits(dictionary, 12).bits(w, 9).bits(h, 9)
					.bits(artifacts.size(), 7).done());
			packets.addAll(artifacts);
			packets.add(geometry(areas));
			packets.add(navMap(keys));
			packets.add(Pup.end(1, id, 0));
			segments.put(id, packets);
			return id;
		}

		/** A vertical scroll bar beside the area: its groove, then the thumb the client draws. */
		private List<byte[]> scrollBar(int id) {
			byte[] start = new Pup().bits(8, 4).bits(5, 3).bits(id, 12).bits(0, 1).bits(BAR_WIDTH, 3)
					.bits(height, 9).bits(0, 9).bits(height / 5, 9).bits(1, 7).done();
			byte[] groove = rects(new int[][] { { 0, 0, BAR_WIDTH, height, 6, 6, 6 } });
			return List.of(start, groove, Pup.end(5, id, 0));
		}

		private byte[] glyphLine(String line, List<Integer> dict) {
			Pup seq = new Pup().bits(3, 4).bits(2, 3).bits(line.length(), 6).bits(0, 6).bits(0, 5);
			for (char c : line.toCharArray()) {
				int g = glyph(c);
				if (!dict.contains(g)) {
					dict.add(g);
				}
				seq.bits(dict.indexOf(g), 8);
			}
			return seq.done();
		}

		/**
		 * Builds one item's segment at y; returns its id, its height and its context (0 drawn,
		 * 2 replaceable), or null for no item.
		 */
		private int[] buildItem(Page page, String kind, String arg, int inner, int y) throws IOException {
			List<byte[]> artifacts = new ArrayList<>();
			int dictionary = 1;
			int segHeight;
			int context = 0;
			int lineHeight = headingMetrics.getHeight();
			switch (kind) {
				case "text": {
					int payload = textPayload(arg);
					// the text starts a line's ascent below its segment's top
					artifacts.add(new Pup().bits(3, 4).bits(5, 3).bits(0, 11).bits(TEXT_ASCENT, 11).bits(inner, 9)
							.bits(0, 9).bits(0, 2).bits(0, 3).bits(0, 3).bits(0, 3).bits(0, 3).bits(2, 2)
							.bits(1, 7).bits(0, 2).bits(payload, 16).done());
					segHeight = 0;
					break;
				}
				case "heading":
				case "link":
				case "browser":
				case "phone":
				case "exit": {
					String text = arg;
					int[] colour = { 0, 1, 4 };
					if (!kind.equals("heading")) {
						String[] a = arg.split("\\s+", kind.equals("exit") ? 2 : 3);
						text = a[a.length - 1];
						colour = new int[] { 0, 0, 6 };
						int k = key(a[0]);
						// a link opens a page; the others run an external-app segment of the page
						int[] target = kind.equals("link") ? new int[] { 0, pageIds.get(a[1]) }
								: new int[] { 1, externalApp(page, kind.equals("browser") ? 0 : kind.equals("phone") ? 3 : 1,
										kind.equals("exit") ? "" : a[1]) };
						page.keys.put(k, target);
						page.areas.add(new int[] { k, MARGIN - 2, y - 2, headingMetrics.stringWidth(text) + 4, lineHeight + 4 });
					}
					List<String> lines = wrap(text, inner, headingMetrics);
					List<Integer> dict = new ArrayList<>();
					artifacts.add(textAttributes(0, 0, lineHeight, colour[0], colour[1], colour[2]));
					for (String line : lines) {
						artifacts.add(glyphLine(line, dict));
					}
					dictionary = nextDictionary++;
					dictionaries.put(dictionary, Pup.dictionary(dictionary, dict.stream().mapToInt(i -> i).toArray()));
					segHeight = lines.size() * lineHeight;
					break;
				}
				case "image": {
					String[] a = arg.split("\\s+");
					int[] size = new int[2];
					int payload = imagePayload(a[0], a.length > 1 && a[1].equals("packed"), size);
					artifacts.add(new Pup().bits(3, 4).bits(0, 3).bits(0, 11).bits(0, 11).bits(1, 7).bits(1, 7)
							.bits(0, 1).bits(0xFF, 8).bits(payload, 16).done());
					segHeight = size[1];
					break;
				}
				case "rule":
					artifacts.add(rects(new int[][] { { 0, 2, inner, 2, 3, 3, 3 } }));
					segHeight = 6;
					break;
				case "box": {
					String[] a = arg.split("\\s+");
					int[] r = { 0, 0, Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]),
							Integer.parseInt(a[3]), Integer.parseInt(a[4]) };
					artifacts.add(rects(new int[][] { r }));
					segHeight = r[3];
					break;
				}
				case "replace": {
					// a replaceable segment: the first text, replaced by the second after its seconds
					String[] a = arg.split("\\s+", 2);
					String[] texts = a[1].split("\\s*\\|\\|\\s*", 2);
					int first = buildItem(page, "text", texts[0], inner, y)[0];
					int second = buildItem(page, "text", texts[1], inner, y)[0];
					int id = nextSegment++;
					int seconds = Integer.parseInt(a[0]);
					replaceables.put(id, new int[] { first, second, seconds });
					segments.put(id, replaceable(id, first, seconds));
					return new int[] { id, estimateTextHeight(texts[0] + " " + texts[1], inner), 2 };
				}
				default:
					return null;
			}
			int id = nextSegment++;
			List<byte[]> packets = new ArrayList<>();
			packets.add(new Pup().bits(8, 4).bits(1, 3).bits(id, 12).bits(dictionary, 12).bits(inner, 9)
					.bits(segHeight == 0 ? 0 : segHeight + MARGIN, 9).bits(artifacts.size(), 7).done());
			packets.addAll(artifacts);
			packets.add(Pup.end(1, id, 0));
			segments.put(id, packets);
			return new int[] { id, segHeight == 0 ? estimateTextHeight(arg, inner) : segHeight, context };
		}

		/**
		 * An external-app segment (0 browser with a URL, 1 exit, 3 phone call to a number), listed
		 * on the page so that the client holds it; returns its id.
		 */
		private int externalApp(Page page, int type, String parameter) {
			int id = nextSegment++;
			byte[] p = parameter.getBytes(StandardCharsets.UTF_8);
			segments.put(id, List.of(new Pup().bits(8, 4).bits(6, 3).bits(id, 12).bits(type, 3).bits(p.length, 10)
					.bytes(p).done(), Pup.end(6, id, 0)));
			page.apps.add(id);
			return id;
		}

		/** Replaceable segment id to its first segment, its replacement and its seconds. */
		final Map<Integer, int[]> replaceables = new HashMap<>();
		/** Impression id to its page's parts. */
		final Map<Integer, Page> pageKinds = new HashMap<>();

		List<byte[]> replaceable(int id, int replacement, int seconds) {
			return List.of(new Pup().bits(8, 4).bits(7, 3).bits(id, 12).bits(replacement, 12).bits(0, 3)
					.bits(seconds, 6).done(), Pup.end(7, id, 0));
		}

		private int textPayload(String text) throws IOException {
			int id = nextPayload++;
			byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
			if (utf8.length > LONG_TEXT) {
				payloads.put(id, Pup.payload(id, 4, 0, 0, false, false, gzip(utf8)));
			} else {
				payloads.put(id, Pup.payload(id, 3, 0, 0, false, false, utf8));
			}
			return id;
		}

		/** PNG files go as type 2, JPEG as type 1, and "packed" ones as gzip packed pixels (0). */
		private int imagePayload(String file, boolean packed, int[] size) throws IOException {
			File f = new File(dir, file);
			BufferedImage image = ImageIO.read(f);
			size[0] = image.getWidth();
			size[1] = image.getHeight();
			int id = nextPayload++;
			if (packed) {
				Pup pixels = new Pup();
				for (int y = 0; y < size[1]; y++) {
					for (int x = 0; x < size[0]; x++) {
						int argb = image.getRGB(x, y);
						pixels.bits((argb >> 21) & 7, 3).bits((argb >> 13) & 7, 3).bits((argb >> 5) & 7, 3)
								.bits((argb >>> 30) & 3, 2);
					}
				}
				payloads.put(id, Pup.payload(id, 0, size[0], size[1], true, true, gzip(pixels.done())));
			} else {
				int type = file.toLowerCase().endsWith(".png") ? 2 : 1;
				payloads.put(id, Pup.payload(id, type, size[0], size[1], false, false, Files.readAllBytes(f.toPath())));
			}
			return id;
		}
	}

	/** What a page holds besides its segments: touch areas, key map and popups. */
	static class Page {
		/** Touch areas: logical key, x, y, width, height. */
		final List<int[]> areas = new ArrayList<>();
		/** Logical key to target type and id, in key order. */
		final Map<Integer, int[]> keys = new java.util.TreeMap<>();
		final List<Popup> popups = new ArrayList<>();
		/** External-app segments of the page. */
		final List<Integer> apps = new ArrayList<>();
		/** A form's title, action label and back label; null for a page that is no form. */
		String[] form;
		/** A form's fields: type, flags (m mandatory, s secure) and "label | default". */
		final List<String[]> fields = new ArrayList<>();
	}

	/** The client's input types, by their number. */
	static final List<String> FIELD_TYPES = List.of("text", "number", "decimal", "phone", "email", "url", "date",
			"time", "datetime");

	static class Popup {
		final int x;
		final int y;
		/** Key, target page (or "close") and label of each option. */
		final List<String[]> options = new ArrayList<>();

		Popup(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/** The client's logical keys: digits 0-9, star, pound, menu, back. */
	static int key(String name) {
		switch (name) {
			case "star": return 10;
			case "pound": return 11;
			case "menu": return 12;
			case "back": return 13;
			default: return Integer.parseInt(name);
		}
	}

	static byte[] textAttributes(int x, int y, int lineStep, int r, int g, int b) {
		return new Pup().bits(3, 4).bits(3, 3).bits(x, 11).bits(y, 11).bits(lineStep, 6).bits(1, 1)
				.bits(r, 3).bits(g, 3).bits(b, 3).done();
	}

	/** Touch areas (logical key, x, y, width, height) as rectangles that can take the focus. */
	static byte[] geometry(List<int[]> areas) {
		Pup p = new Pup().bits(6, 4).bits(0, 3).bits(2, 2).bits(0, 14).bits(areas.size(), 4)
				.bits(3 * areas.size(), 8).bits(7, 3).bits(4, 3).bits(0, 3);
		for (int[] a : areas) {
			p.bits(a[0], 8).bits(1, 1).bits(a[1], 11).bits(a[2], 11).bits(3, 4);
			p.bits(0, 1).bits(a[3], 10).bits(1, 1).bits(a[4], 10).bits(0, 1).bits(-a[3], 10);
		}
		return p.done();
	}

	/** A key map: logical key to target type (0 page, 1 segment action, 2 close/exit/back) and id. */
	static byte[] navMap(Map<Integer, int[]> keys) {
		int mask = 0;
		for (int k : keys.keySet()) {
			mask |= 0x800000 >> k;
		}
		Pup p = new Pup().bits(7, 4).bits(0, 16).bits(0, 1).bits(mask, 24).bits(12 - 4, 4);
		for (int[] t : keys.values()) {
			p.bits(t[0], 2).bits(t[1], 12);
		}
		return p.done();
	}


	/** Rectangles: x, y, width, height and a colour of three 0-7 channels each. */
	static byte[] rects(int[][] rs) {
		Pup p = new Pup().bits(3, 4).bits(1, 3).bits(rs.length, 4);
		for (int[] r : rs) {
			p.bits(r[0], 11).bits(r[1], 11).bits(r[2], 9).bits(r[3], 9).bits(0, 4).bits(0, 4)
					.bits(r[4], 3).bits(r[5], 3).bits(r[6], 3).bits(0, 2);
		}
		return p.done();
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(out)) {
			z.write(data);
		}
		return out.toByteArray();
	}

	/** Lines of text that fit the width in a font, broken at spaces. */
	private static List<String> wrap(String text, int width, FontMetrics metrics) {
		List<String> lines = new ArrayList<>();
		String line = "";
		for (String word : text.split(" ")) {
			String next = line.isEmpty() ? word : line + " " + word;
			if (!line.isEmpty() && metrics.stringWidth(next) > width) {
				lines.add(line);
				line = word;
			} else {
				line = next;
			}
		}
		lines.add(line);
		return lines;
	}

	/**
	 * At least the height the client gives wrapped 12 px text (its lines are 16 px apart from
	 * a 8 px gap), measured with the machine's wider sans-serif font.
	 */
	private int estimateTextHeight(String text, int width) {
		int lines = wrap(text, width, textMetrics).size();
		return TEXT_ASCENT + lines * 16 + (lines - 1) * 8;
	}

	/**
	 * The glyph of a character, rasterised from the machine's sans-serif font into the client's
	 * 2-bit alpha format (4 pixels a byte, row by row); ids stay below 1000.
	 */
	private synchronized int glyph(char c) {
		Integer id = glyphIds.get(c);
		if (id != null) {
			return id;
		}
		id = glyphIds.size() + 1;
		int box = 40;
		BufferedImage img = new BufferedImage(box, box, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(headingFont);
		g.setColor(java.awt.Color.BLACK);
		int baseline = headingMetrics.getAscent();
		g.drawString(String.valueOf(c), 2, baseline);
		int minX = box, minY = box, maxX = -1, maxY = -1;
		for (int y = 0; y < box; y++) {
			for (int x = 0; x < box; x++) {
				if ((img.getRGB(x, y) >>> 24) > 0x20) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		}
		if (maxX < 0) {
			minX = minY = maxX = maxY = 2;
		}
		int w = maxX - minX + 1;
		int h = maxY - minY + 1;
		byte[] pixels = new byte[(w * h + 3) / 4];
		for (int i = 0; i < w * h; i++) {
			int alpha = img.getRGB(minX + i % w, minY + i / w) >>> 24;
			int level = (alpha + 42) / 85;
			pixels[i / 4] |= (byte) (level << (6 - 2 * (i % 4)));
		}
		int advance = headingMetrics.charWidth(c);
		glyphs.put(id, Pup.glyph(id, advance, w, h, Math.max(0, minX - 2), minY, pixels));
		glyphIds.put(c, id);
		return id;
	}
}
