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

	final File dir;
	private final Map<String, List<String[]>> pages = new LinkedHashMap<>();
	private final Map<String, Layout> layouts = new HashMap<>();

	/** Glyphs, one per character of the headings, shared by every layout. */
	private final Map<Character, Integer> glyphIds = new HashMap<>();
	final Map<Integer, byte[]> glyphs = new HashMap<>();
	private final Font headingFont = new Font(Font.SANS_SERIF, Font.BOLD, 16);
	private final FontMetrics headingMetrics;

	private int nextPayload = 1;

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
			int id = impressionBase();
			for (String name : pages.keySet()) {
				pageIds.put(name, id);
				pageNames.put(id, name);
				id++;
			}
			nextSegment = 1;
			nextDictionary = 2;
			dictionaries.put(1, Pup.dictionary(1, new int[0]));
			for (String name : pages.keySet()) {
				buildPage(name);
			}
		}

		private void buildPage(String name) throws IOException {
			int pageId = pageIds.get(name);
			int areaWidth = width - BAR_WIDTH;
			List<Integer> children = new ArrayList<>();
			int estimated = 0;
			for (String[] item : pages.get(name)) {
				int[] built = buildItem(item, areaWidth);
				if (built != null) {
					children.add(built[0]);
					estimated += built[1] + MARGIN;
				}
			}
			int area = nextSegment++;
			boolean bar = estimated > height;
			int barId = bar ? nextSegment++ : 0;
			Pup a = new Pup().bits(8, 4).bits(4, 3).bits(area, 12).bits(areaWidth, 9).bits(height, 9)
					.bits(0, 2).bits(0, 9).bits(40, 9).bits(children.size() + (bar ? 1 : 0), 7)
					.bits(areaWidth, 16).bits(0, 16);
			for (int child : children) {
				a.segRef(0, child, true, MARGIN, MARGIN);
			}
			segments.put(area, List.of(a.done(), Pup.end(4, area, 0)));
			Pup p = new Pup().bits(8, 4).bits(0, 3).bits(pageId, 12).bits(0, 1).bits(0, 1).bits(0, 14)
					.bits(bar ? 2 : 1, 7).segRef(0, area, false, 0, 0);
			if (bar) {
				p.segRef(0, barId, false, areaWidth, 0);
				segments.put(barId, scrollBar(barId));
			}
			List<byte[]> impression = new ArrayList<>();
			impression.add(p.done());
			impressions.put(pageId, impression);
		}

		/** A vertical scroll bar beside the area: its groove, then the thumb the client draws. */
		private List<byte[]> scrollBar(int id) {
			byte[] start = new Pup().bits(8, 4).bits(5, 3).bits(id, 12).bits(0, 1).bits(BAR_WIDTH, 3)
					.bits(height, 9).bits(0, 9).bits(height / 5, 9).bits(1, 7).done();
			byte[] groove = rects(new int[][] { { 0, 0, BAR_WIDTH, height, 6, 6, 6 } });
			return List.of(start, groove, Pup.end(5, id, 0));
		}

		/** Builds one item's display segment; returns its id and height, or null for no item. */
		private int[] buildItem(String[] item, int areaWidth) throws IOException {
			String kind = item[0];
			String arg = item.length > 1 ? item[1] : "";
			int inner = areaWidth - 2 * MARGIN;
			List<byte[]> artifacts = new ArrayList<>();
			int dictionary = 1;
			int segHeight;
			switch (kind) {
				case "text": {
					int payload = textPayload(arg);
					// the client draws each line on its baseline: the first one goes a line's ascent down
					artifacts.add(new Pup().bits(3, 4).bits(5, 3).bits(0, 11).bits(TEXT_ASCENT, 11).bits(inner, 9)
							.bits(0, 9).bits(0, 2).bits(0, 3).bits(0, 3).bits(0, 3).bits(0, 3).bits(2, 2)
							.bits(1, 7).bits(0, 2).bits(payload, 16).done());
					segHeight = 0;
					break;
				}
				case "heading": {
					List<String> lines = wrap(arg, inner);
					List<Integer> dict = new ArrayList<>();
					int lineHeight = headingMetrics.getHeight();
					artifacts.add(new Pup().bits(3, 4).bits(3, 3).bits(0, 11).bits(0, 11).bits(lineHeight, 6)
							.bits(1, 1).bits(0, 3).bits(1, 3).bits(4, 3).done());
					for (String line : lines) {
						Pup seq = new Pup().bits(3, 4).bits(2, 3).bits(line.length(), 6).bits(0, 6).bits(0, 5);
						for (char c : line.toCharArray()) {
							int g = glyph(c);
							if (!dict.contains(g)) {
								dict.add(g);
							}
							seq.bits(dict.indexOf(g), 8);
						}
						artifacts.add(seq.done());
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
				default:
					return null;
			}
			int id = nextSegment++;
			List<byte[]> packets = new ArrayList<>();
			packets.add(new Pup().bits(8, 4).bits(1, 3).bits(id, 12).bits(dictionary, 12).bits(inner, 9)
					.bits(segHeight, 9).bits(artifacts.size(), 7).done());
			packets.addAll(artifacts);
			packets.add(Pup.end(1, id, 0));
			segments.put(id, packets);
			return new int[] { id, segHeight == 0 ? estimateTextHeight(arg, inner) : segHeight };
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

	/** An impression id range per layout, so ids of different screen sizes never meet. */
	private int impressionBase() {
		return 1 + layouts.size() * pages.size();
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

	/** Lines of a heading that fit the width, broken at spaces. */
	private List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		String line = "";
		for (String word : text.split(" ")) {
			String next = line.isEmpty() ? word : line + " " + word;
			if (!line.isEmpty() && headingMetrics.stringWidth(next) > width) {
				lines.add(line);
				line = word;
			} else {
				line = next;
			}
		}
		lines.add(line);
		return lines;
	}

	/** Roughly the height the client gives wrapped 12 px text: only used to decide on a bar. */
	private static int estimateTextHeight(String text, int width) {
		int lines = 1 + text.length() * 6 / Math.max(width, 1);
		return lines * 21;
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
