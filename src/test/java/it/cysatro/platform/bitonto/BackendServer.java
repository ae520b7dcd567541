/*
 * Test helper shared by the tab tests through static state. The server field holds the process
 * this JVM started, and both public methods lock on the class. ensureRunning reuses any server
 * already listening on port 80. Otherwise it launches one with the JVM's own java binary and polls
 * until ports 80 and 443 both accept connections. stop kills that process and then waits until
 * port 80 refuses connections.
 */
package it.cysatro.platform.bitonto;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the back-end replacement (stubs/Backend.java serving stubs/data) as its own process when
 * nothing answers on 127.0.0.1:80, and stops it when the test JVM ends. Its output goes to
 * target/backend.log.
 */
public final class BackendServer {

	private static Process server;

	private BackendServer() {
	}

	/** Stops the server this JVM started, so that requests fail; the next ensureRunning starts it again. */
	public static synchronized void stop() throws InterruptedException {
		server.destroy();
		server.waitFor();
		// Waiting until the port refuses connections means the next request a test makes really
		// fails.
		while (answers(80)) {
			Thread.sleep(100);
		}
	}

	/** Also makes the app's background loads, which talk to it, take turns with the main looper. */
	public static synchronized void ensureRunning() {
		Screens.serializeBackgroundWork();
		if (answers(80)) {
			return;
		}
		try {
			File log = new File("target/backend.log");
			log.getParentFile().mkdirs();
			// Uses the java binary of the running JVM, so the stub is run by the same Java
			// installation as the tests.
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			final Process started = new ProcessBuilder(java, "stubs/Backend.java", "stubs/data")
					.redirectErrorStream(true).redirectOutput(log).start();
			// The hook stops the child at JVM exit even when no test calls stop.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					started.destroy();
				}
			});
			server = started;
			// Up to 30 s: 150 tries, 200 ms apart.
			for (int i = 0; !(answers(80) && answers(443)); i++) {
				// Gives up at once when the child process has already exited, instead of waiting
				// out all 150 tries.
				if (i == 150 || !started.isAlive()) {
					throw new IllegalStateException("The back-end did not start, see target/backend.log");
				}
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("The back-end did not start", e);
		}
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket()) {
			// The 500 ms timeout bounds each probe; any failure, refused or timed out, counts as
			// not answering.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
