/*
 * Serves one client socket on its own thread. It reads an HTTP request up to the blank line,
 * answers a fixed 200 with an empty body, then loops forever: each pass drops to a byte boundary,
 * reads a 4-bit message type and the rest of that message's fields MSB-first through BitReader,
 * logs one line, and may answer. The login picks a Site layout by the client's screen size, and
 * the later pages, segments, impressions and console pushes are all looked up in that layout.
 * Shown pages are kept in history, which feeds back-stack replies and form cancels. All writes go
 * through the synchronized send. The loop ends on end of stream or a socket error, and the socket
 * is then closed.
 */
package net.belralia.stubs.server;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in content server (stubs/): one client connection. It answers the HTTP
 * handshake, reads the client's messages (client/comms/PEPMarshaller.java layouts), prints one
 * line for each, and answers logins and resource requests from the site.
 */
class Connection implements Runnable {
	private static final byte[] HTTP_OK = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

	private final Socket socket;
	private final Site site;
	private final PrintStream log;
	private final OutputStream out;
	private final BitReader in;
	private Site.Layout layout;
	private long loadBalanceId;
	/** Pages shown on this connection, in order, for back-stack requests. */
	final List<Integer> history = new ArrayList<>();
	private final java.util.Set<Integer> replaced = new java.util.HashSet<>();
	private final java.util.Set<Integer> scheduled = new java.util.HashSet<>();

	Connection(Socket socket, Site site, PrintStream log) throws IOException {
		this.socket = socket;
		this.site = site;
		this.log = log;
		this.out = socket.getOutputStream();
		this.in = new BitReader(new BufferedInputStream(socket.getInputStream()));
	}

	synchronized void send(byte[]... packets) throws IOException {
		for (byte[] p : packets) {
			out.write(p);
		}
		out.flush();
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		try {
			String request = in.readHttpRequest();
			log.println("http " + request.replace("\r\n", " | ").trim());
			send(HTTP_OK);
			while (true) {
				message();
			}
		} catch (EOFException | java.net.SocketException e) {
			log.println("closed");
		} catch (Exception e) {
			log.println("error " + e);
		} finally {
			close();
		}
	}

	/**
	 * Carries out a command of the server's console: push PAGE, reset CODE, drop, set KEY VALUE,
	 * query KEY, status, statistic ID, bandwidth ID.
	 */
	void command(String line) throws IOException {
		String[] w = line.trim().split("\\s+");
		switch (w[0]) {
			case "push":
				send(Pup.push(layout.pageIds.get(w[1])));
				break;
			case "reset":
				send(Pup.reset(false, Integer.parseInt(w[1])));
				break;
			case "drop":
				close();
				break;
			case "set":
				send(new Pup().bits(12, 4).bits(0, 3).bits(Integer.parseInt(w[1]), 7).bits(0, 1)
						.bits(Integer.parseInt(w[2]), 17).done());
				break;
			case "query":
				send(new Pup().bits(12, 4).bits(1, 3).bits(Integer.parseInt(w[1]), 7).bits(0, 1).done());
				break;
			case "status":
				send(new Pup().bits(5, 4).bits(2, 3).bits(0, 1).done());
				break;
			case "statistic":
				send(new Pup().bits(14, 4).bits(Integer.parseInt(w[1]), 7).done());
				break;
			case "bandwidth":
				send(new Pup().bits(5, 4).bits(3, 3).bits(0, 1).bits(Integer.parseInt(w[1]), 32).done());
				break;
			default:
				log.println("unknown command: " + line);
		}
	}

	/** Reads one client message, prints it and answers it. */
	private void message() throws IOException {
		in.align();
		int type = in.bits(4);
		switch (type) {
			case 0: {
				int code = in.bits(3);
				in.align();
				StringBuilder values = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					values.append(' ').append(in.longValue());
				}
				log.println("status code=" + code + " values=" + values.toString().trim());
				break;
			}
			case 1: {
				int flag = in.bits(1);
				int navType = in.bits(2);
				in.bits(1);
				int id = in.bits(16);
				log.println("nav type=" + navType + " back=" + flag + " id=" + id + (navType == 0 ? pageName(id) : ""));
				if (navType == 0) {
					shown(id, flag == 1);
				}
				break;
			}
			case 2:
				login();
				break;
			case 3:
				log.println("logout");
				break;
			case 4: {
				int action = in.bits(3);
				int reason = in.bits(4);
				in.bits(5);
				log.println("reset action=" + action + " reason=" + reason);
				// acknowledge, then show the client its page again
				send(Pup.reset(true, 0));
				if (!history.isEmpty()) {
					send(Pup.push(history.get(history.size() - 1)));
				}
				break;
			}
			case 5:
				resourceRequest();
				break;
			case 6:
				log.println("size width=" + in.bits(12) + " height=" + in.bits(12));
				in.bits(4);
				break;
			case 7: {
				int key = in.bits(7);
				in.bits(1);
				int value = in.bits(17);
				in.bits(3);
				log.println("parameter key=" + key + " value=" + value);
				break;
			}
			case 8: {
				in.bits(4);
				int n = in.bits(8);
				StringBuilder s = new StringBuilder("statistics");
				for (int i = 0; i < n; i++) {
					s.append(' ').append(in.bits(8)).append('=').append(in.bits(24));
				}
				log.println(s);
				break;
			}
			case 9:
				textEntry();
				break;
			case 11: {
				in.bits(3);
				int pingId = in.bits(9);
				int time = in.intValue();
				int n = in.bits(8);
				StringBuilder s = new StringBuilder("ping id=" + pingId + " time=" + time);
				for (int i = 0; i < n; i++) {
					s.append(" bandwidth=").append(in.intValue()).append('@').append(in.intValue());
				}
				log.println(s);
				send(Pup.pingReply(pingId));
				break;
			}
			case 13: {
				int category = in.bits(10);
				in.align();
				int msgLen = in.bits(8);
				int detailLen = in.bits(8);
				log.println("error category=" + category + " " + in.string(msgLen) + ": " + in.string(detailLen));
				break;
			}
			case 14:
				in.bits(3);
				log.println("lts-reset");
				break;
			default:
				throw new IOException("unknown message type " + type);
		}
	}

	private void login() throws IOException {
		in.bits(4);
		int major = in.bits(4), minor = in.bits(4), build = in.bits(4);
		int fresh = in.bits(1);
		int width = in.bits(12), height = in.bits(12);
		in.bits(2);
		in.align();
		long deviceId = in.longValue();
		int notRendered = in.bits(1);
		int glyphCount = in.bits(15);
		in.bits(8);
		in.longValue();
		int[] lens = new int[8];
		lens[0] = in.bits(8);
		lens[1] = in.bits(16);
		lens[2] = in.bits(16);
		lens[3] = in.bits(16);
		in.bits(1);
		int withReset = in.bits(1);
		in.bits(1);
		in.align();
		in.longValue();
		in.longValue();
		long lbId = in.longValue();
		lens[4] = in.bits(16);
		int applicationId = in.intValue();
		lens[5] = in.bits(16);
		lens[6] = in.bits(16);
		int ltsVersion = in.bits(8);
		int ltsThreshold = in.bits(16);
		int initial = in.bits(16);
		in.intValue();
		lens[7] = in.bits(16);
		String[] s = new String[8];
		for (int i = 0; i < 8; i++) {
			s[i] = in.string(lens[i]);
		}
		log.println("login version=" + major + "." + minor + "." + build + " fresh=" + fresh + " screen=" + width + "x"
				+ height + " device=" + deviceId + " glyphs=" + glyphCount + " notRendered=" + notRendered
				+ " loadId=" + lbId + " app=" + applicationId + " lts=" + ltsVersion + "/" + ltsThreshold
				+ " reset=" + withReset + " initial=" + initial + " home=" + s[2] + " start=" + s[3]);
		layout = site.layout(width, height);
		loadBalanceId = lbId != 0 ? lbId : System.nanoTime() & 0xFFFFFFFFL;
		int first = layout.pageIds.getOrDefault(pageName(s[3]), layout.pageIds.get(pageName(s[2])));
		// a login with reset resumes the session: the client carries out what it remembered
		send(Pup.loginReply(withReset == 1 ? 2 : 1, loadBalanceId, withReset == 1 && initial != 0 ? initial : first,
				Site.LTS_VERSION, layout.ltsThreshold));
	}

	/** " (name)" of a page of this connection's layout. */
	private String pageName(int id) {
		return " (" + layout.pageNames.get(id) + ")";
	}

	/** The page a URL names: its last path segment. */
	private String pageName(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		return site.hasPage(name) ? name : null;
	}

	private void resourceRequest() throws IOException {
		int kind = in.bits(3);
		int flag = in.bits(1);
		int count = in.bits(8);
		int[] ids = new int[count];
		StringBuilder s = new StringBuilder("request kind=" + kind + " flag=" + flag + " ids=");
		for (int i = 0; i < count; i++) {
			ids[i] = in.bits(16);
			s.append(i == 0 ? "" : ",").append(ids[i]);
		}
		log.println(kind == 3 || kind == 5 ? s + pageName(ids[0]) : s);
		for (int id : ids) {
			switch (kind) {
				case 0:
					byte[][] parts = layout.payloads.get(id);
					if (parts != null) {
						send(parts);
					}
					break;
				case 1:
					byte[] glyph = site.glyphs.get(id);
					if (glyph != null) {
						send(glyph);
					}
					break;
				case 2:
					byte[] dictionary = layout.dictionaries.get(id);
					if (dictionary != null) {
						send(dictionary);
					}
					break;
				case 3:
					sendImpression(id, flag == 1);
					break;
				case 4:
					if (layout.replaceables.containsKey(id)) {
						sendReplaceable(id);
						break;
					}
					List<byte[]> segment = layout.segments.get(id);
					if (segment != null) {
						send(segment.toArray(new byte[0][]));
					}
					break;
				case 5:
					sendBackStack(id);
					break;
			}
		}
	}

	/**
	 * A replaceable segment first names its first segment; its seconds after it was first asked
	 * for, it is sent again naming its replacement, which it names from then on.
	 */
	private synchronized void sendReplaceable(int id) throws IOException {
		int[] r = layout.replaceables.get(id);
		if (replaced.contains(id)) {
			send(layout.replaceable(id, r[1], r[2]).toArray(new byte[0][]));
			return;
		}
		send(layout.segments.get(id).toArray(new byte[0][]));
		if (scheduled.add(id)) {
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(r[2] * 1000L);
					synchronized (this) {
						replaced.add(id);
					}
					log.println("replace segment=" + id + " with=" + r[1]);
					sendReplaceable(id);
				} catch (Exception e) {
				}
			}, "Replace");
			t.setDaemon(true);
			t.start();
		}
	}

	void sendImpression(int id, boolean back) throws IOException {
		List<byte[]> packets = layout.impressions.get(id);
		if (packets == null) {
			return;
		}
		byte[] start = packets.get(0).clone();
		// the isBackRequest bit follows type (4), sub type (3) and id (12)
		if (back) {
			start[2] |= 0x10;
		}
		List<byte[]> all = new ArrayList<>(packets);
		all.set(0, start);
		Site.Page page = layout.pageKinds.get(id);
		all.add(Pup.end(0, id, page.form != null ? 0x10 : 0));
		send(all.toArray(new byte[0][]));
	}

	/** Records a shown page; a back navigation drops the page it left. */
	private synchronized void shown(int id, boolean back) {
		if (back) {
			while (!history.isEmpty() && history.get(history.size() - 1) != id) {
				history.remove(history.size() - 1);
			}
		}
		if (history.isEmpty() || history.get(history.size() - 1) != id) {
			history.add(id);
		}
	}

	/** The pages shown before the current one, oldest first, so the last is the one to go back to. */
	private synchronized void sendBackStack(int current) throws IOException {
		int at = history.lastIndexOf(current);
		List<Integer> older = at > 0 ? history.subList(Math.max(0, at - 15), at) : List.of();
		send(Pup.backStack(current, older.stream().mapToInt(i -> i).toArray()));
	}

	private void textEntry() throws IOException {
		int submitted = in.bits(1);
		int n = in.bits(3);
		int impression = in.bits(16);
		int[] types = new int[n];
		for (int i = 0; i < n; i++) {
			types[i] = in.bits(4);
		}
		in.align();
		int[] lens = new int[n];
		for (int i = 0; i < n; i++) {
			lens[i] = in.bits(16);
		}
		StringBuilder s = new StringBuilder("text-entry impression=" + impression + " submitted=" + submitted);
		List<String[]> answer = new ArrayList<>();
		answer.add(new String[] { "heading", "You sent" });
		Site.Page form = layout.pageKinds.get(impression);
		for (int i = 0; i < n; i++) {
			String value = in.string(lens[i]);
			String name = form != null && i < form.fields.size() ? form.fields.get(i)[2].split("\\s*\\|")[0] : "field " + i;
			s.append(" ").append(name).append("=[").append(types[i]).append("]").append(value);
			answer.add(new String[] { "text", name + ": " + value });
		}
		log.println(s);
		if (submitted == 1) {
			answer.add(new String[] { "link", "1 start 1 Back to the start" });
			send(Pup.push(layout.addPage("answer to " + layout.pageNames.get(impression), answer)));
		} else {
			// a cancel goes back to the page before the form
			int at = history.lastIndexOf(impression);
			send(Pup.push(at > 0 ? history.get(at - 1) : impression));
		}
	}

	/** Reads bits most significant first from the socket, as the client's ByteBufferWriter packs them. */
	static class BitReader {
		private final InputStream in;
		private int current;
		private int left;

		BitReader(InputStream in) {
			this.in = in;
		}

		private int next() throws IOException {
			int b = in.read();
			if (b < 0) {
				throw new EOFException();
			}
			return b;
		}

		int bits(int n) throws IOException {
			int v = 0;
			while (n > 0) {
				if (left == 0) {
					current = next();
					left = 8;
				}
				int take = Math.min(n, left);
				v = (v << take) | ((current >> (left - take)) & ((1 << take) - 1));
				left -= take;
				n -= take;
			}
			return v;
		}

		void align() {
			left = 0;
		}

		int intValue() throws IOException {
			align();
			return (bits(16) << 16) | bits(16);
		}

		long longValue() throws IOException {
			align();
			return ((long) intValue() << 32) | (intValue() & 0xFFFFFFFFL);
		}

		String string(int len) throws IOException {
			align();
			byte[] b = new byte[len];
			for (int i = 0; i < len; i++) {
				b[i] = (byte) next();
			}
			return new String(b, StandardCharsets.UTF_8);
		}

		String readHttpRequest() throws IOException {
			StringBuilder s = new StringBuilder();
			while (!s.toString().endsWith("\r\n\r\n")) {
				s.append((char) next());
			}
			return s.toString();
		}
	}
}
