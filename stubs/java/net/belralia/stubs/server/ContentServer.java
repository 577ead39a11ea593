package net.belralia.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The stand-in content server (stubs/), written from the client's own code because the real one
 * can't be had. It serves a folder of page files on a TCP port of this machine:
 * java net.belralia.stubs.server.ContentServer PORT FOLDER (see README.md).
 */
public class ContentServer implements Runnable {
	private final ServerSocket serverSocket;
	private final Site site;
	private final PrintStream log;
	private volatile Connection current;

	public ContentServer(int port, File folder, PrintStream log) throws IOException {
		this.site = new Site(folder);
		this.log = log;
		this.serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public static void main(String[] args) throws Exception {
		ContentServer server = new ContentServer(Integer.parseInt(args[0]), new File(args[1]), System.out);
		System.out.println("listening on " + args[0] + ", site " + args[1]);
		server.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			if (!line.isBlank()) {
				server.command(line);
			}
		}
		// without a console the server serves until it is stopped
		Thread.currentThread().join();
	}

	/** Hands a console command (see Connection.command) to the client connected last. */
	public void command(String line) {
		try {
			current.command(line);
		} catch (Exception e) {
			log.println("command failed: " + e);
		}
	}

	/** Starts serving on a thread of its own. */
	public ContentServer start() {
		Thread t = new Thread(this, "ContentServer");
		t.setDaemon(true);
		t.start();
		return this;
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				log.println("connected");
				current = new Connection(socket, site, log);
				Thread t = new Thread(current, "Connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					log.println("accept failed: " + e);
				}
			}
		}
	}

	public void stop() throws IOException {
		serverSocket.close();
		Connection c = current;
		if (c != null) {
			c.close();
		}
	}
}
