/*
 * Test helper: starts the device stand-in from stubs/ once per test JVM, on loopback, and stops it
 * when the JVM ends. Devices 1-3 are only read; 5 and 6 take the writes.
 */
package pl.zensalia.wiznet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.function.ThrowingRunnable;

final class Urzadzenia {

	static final String MAC_A = "00:08:DC:00:00:01", MAC_B = "00:08:DC:00:00:02", MAC_C = "00:08:DC:00:00:05";
	static final String MAC_D = "00:08:DC:00:00:03", MAC_E = "00:08:DC:00:00:06";
	static final String IP_A = "127.0.0.2", IP_B = "127.0.0.3", IP_C = "127.0.0.5", IP_D = "127.0.0.4",
			IP_E = "127.0.0.6";

	private static Process proces;

	static synchronized void uruchom() throws Exception {
		if (proces != null)
			return;
		final ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/pl/zensalia/wiznet/UrzadzenieWIZnet.java", "100SR", MAC_A, IP_A, "100SR", MAC_B, IP_B, "100SR",
				MAC_C, IP_C, "750SR", MAC_D, IP_D, "750SR", MAC_E, IP_E);
		pb.redirectErrorStream(true);
		proces = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(proces::destroy));
		final BufferedReader br = new BufferedReader(new InputStreamReader(proces.getInputStream()));
		String l;
		while ((l = br.readLine()) != null && !l.startsWith("Urz"))
			System.out.println(l);
		if (l == null)
			throw new IllegalStateException("Zastepca urzadzen nie wystartowal");
		// The stand-in prints a line per exchange; reading them keeps its pipe from filling.
		final Thread t = new Thread(() -> br.lines().forEach(x -> {
		}));
		t.setDaemon(true);
		t.start();
	}

	static InetAddress ip(String ip) throws Exception {
		return InetAddress.getByName(ip);
	}

	/** A server on loopback for one connection, answering with 512 bytes of 'X', a wrong header. */
	static InetSocketAddress zlaOdpowiedz() throws Exception {
		final ServerSocket ss = new ServerSocket(0, 1, ip("127.0.0.1"));
		new Thread(() -> {
			try (ss; Socket s = ss.accept()) {
				final InputStream in = s.getInputStream();
				in.read(new byte[1024]);
				final byte[] o = new byte[512];
				Arrays.fill(o, (byte) 'X');
				s.getOutputStream().write(o);
				while (in.read() >= 0) {
				}
			} catch (Exception e) {
			}
		}).start();
		return new InetSocketAddress(ss.getInetAddress(), ss.getLocalPort());
	}

	/** Runs r and returns what it printed on System.out. */
	static String wyjscie(ThrowingRunnable r) throws Throwable {
		final PrintStream stare = System.out;
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(stare);
		}
		return b.toString();
	}
}
