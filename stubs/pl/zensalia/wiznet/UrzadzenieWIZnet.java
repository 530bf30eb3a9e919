/*
 * STAND-IN for the devices: not a device and not the makers' firmware. It plays several WIZ100SR
 * and WIZ750SR modules on this machine so that the searches and writes of WIZnet100SR and
 * WIZnet750SR can run without hardware. It is written from what those classes send and read.
 *
 * Start (a single source file, no build needed), with one "model MAC IP" triple per device:
 *   java stubs/pl/zensalia/wiznet/UrzadzenieWIZnet.java 100SR 00:08:DC:00:00:01 127.0.0.2 \
 *        100SR 00:08:DC:00:00:02 127.0.0.3 750SR 00:08:DC:00:00:03 127.0.0.4
 * It binds the wildcard address: UDP 1460 and TCP 1461 for the 100SR devices, UDP and TCP 50001
 * for the 750SR devices. Settings live in memory while it runs; each exchange prints one line.
 */
package pl.zensalia.wiznet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrzadzenieWIZnet {

	final String model;
	final byte[] mac;
	/** 100SR: the 163-byte settings block, header excluded from meaning. */
	final byte[] blok = new byte[163];
	/** 750SR: two-letter code to value, in the form czytajUstawienia parses. */
	final Map<String, String> rekordy = new LinkedHashMap<>();

	static final List<UrzadzenieWIZnet> urzadzenia = new ArrayList<>();

	UrzadzenieWIZnet(String model, byte[] mac, InetAddress ip) throws Exception {
		this.model = model;
		this.mac = mac;
		byte[] brama = ip.getAddress();
		brama[3] = 1;
		if (model.equals("100SR")) {
			ByteBuffer b = ByteBuffer.wrap(blok);
			b.put("IMIN".getBytes()).put(mac).put((byte) 2).put(ip.getAddress());
			b.put(new byte[] { -1, -1, -1, 0 }).put(brama).putChar((char) 5000);
			b.put(new byte[4]).putChar((char) 5000).put((byte) 0xFF);
			b.put((byte) 8).put((byte) 0).put((byte) 1).put((byte) 0).put((byte) 0);
			b.position(44);
			b.putChar((char) 0x0105);
		} else {
			StringBuilder m = new StringBuilder();
			for (byte x : mac)
				m.append(m.length() > 0 ? ":" : "").append(String.format("%02X", x));
			String[][] d = { { "MC", m.toString() }, { "VR", "1.2.3" }, { "OP", "1" }, { "DD", "0" },
					{ "LI", ip.getHostAddress() }, { "SM", "255.255.255.0" },
					{ "GW", InetAddress.getByAddress(brama).getHostAddress() }, { "DS", "0.0.0.0" },
					{ "LP", "5000" }, { "RP", "5000" }, { "RH", "0.0.0.0" }, { "BR", "12" }, { "DB", "1" },
					{ "PR", "0" }, { "SB", "0" }, { "FL", "0" }, { "PT", "0" }, { "PS", "0" }, { "PD", "00" },
					{ "IM", "0" }, { "CP", "0" }, { "DG", "0" } };
			for (String[] r : d)
				rekordy.put(r[0], r[1]);
		}
	}

	String nazwa() {
		StringBuilder sb = new StringBuilder(model);
		for (int i = 0; i < 6; i++)
			sb.append(i == 0 ? " " : "-").append(String.format("%02X", mac[i]));
		return sb.toString();
	}

	/** 100SR: the stored block under the given header, IMIN or SETC. */
	synchronized byte[] odpowiedz100(String naglowek) {
		byte[] o = blok.clone();
		System.arraycopy(naglowek.getBytes(), 0, o, 0, 4);
		return o;
	}

	synchronized void zapisz100(byte[] sett) {
		System.arraycopy(sett, 4, blok, 4, 159);
	}

	/** The device's current IP text: bytes 11-14 of a 100SR block, the LI record of a 750SR. */
	synchronized String ip() throws Exception {
		if (model.equals("100SR"))
			return InetAddress.getByAddress(Arrays.copyOfRange(blok, 11, 15)).getHostAddress();
		return rekordy.get("LI");
	}

	/**
	 * 750SR: applies the sets of one frame's records and returns the answer, or null when the
	 * frame is addressed to another MAC.
	 */
	synchronized byte[] ramka750(byte[] r, int dl) {
		byte[] adres = Arrays.copyOfRange(r, 2, 8);
		if (!Arrays.equals(adres, mac) && !Arrays.equals(adres, new byte[] { -1, -1, -1, -1, -1, -1 }))
			return null;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write('M');
		o.write('A');
		o.writeBytes(mac);
		o.write('\r');
		o.write('\n');
		String tekst = new String(r, 10, Math.max(0, dl - 10), StandardCharsets.ISO_8859_1);
		for (String rek : tekst.split("\r\n")) {
			if (rek.equals("RT"))
				break;
			if (rek.length() < 2 || rek.startsWith("PW") || rek.equals("SV"))
				continue;
			String kod = rek.substring(0, 2);
			if (rek.length() > 2) {
				rekordy.put(kod, rek.substring(2));
			} else if (rekordy.containsKey(kod)) {
				o.writeBytes((kod + rekordy.get(kod) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return o.toByteArray();
	}

	/** The devices of model m at the address s reached, or all of model m when none is there. */
	static List<UrzadzenieWIZnet> przyAdresie(String m, Socket s) throws Exception {
		List<UrzadzenieWIZnet> l = new ArrayList<>();
		for (UrzadzenieWIZnet u : model(m))
			if (s.getLocalAddress().getHostAddress().equals(u.ip()))
				l.add(u);
		return l.isEmpty() ? model(m) : l;
	}

	static synchronized List<UrzadzenieWIZnet> model(String m) {
		List<UrzadzenieWIZnet> l = new ArrayList<>();
		for (UrzadzenieWIZnet u : urzadzenia)
			if (u.model.equals(m))
				l.add(u);
		return l;
	}

	static void wypisz(String s) {
		System.out.println(s);
		System.out.flush();
	}

	/** 100SR over UDP 1460: FIND to all, SETT to the device with the MAC at bytes 4-9. */
	static void udp100(DatagramSocket ds) throws Exception {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			ds.receive(p);
			byte[] d = Arrays.copyOf(p.getData(), p.getLength());
			String naglowek = new String(d, 0, Math.min(4, d.length), StandardCharsets.ISO_8859_1);
			List<String> kto = new ArrayList<>();
			for (UrzadzenieWIZnet u : model("100SR")) {
				byte[] o = null;
				if (d.length == 4 && naglowek.equals("FIND")) {
					o = u.odpowiedz100("IMIN");
				} else if (d.length == 163 && naglowek.equals("SETT") && Arrays.equals(u.mac, Arrays.copyOfRange(d, 4, 10))) {
					u.zapisz100(d);
					o = u.odpowiedz100("SETC");
				}
				if (o != null) {
					ds.send(new DatagramPacket(o, o.length, p.getSocketAddress()));
					kto.add(u.nazwa());
				}
			}
			wypisz("UDP 1460 " + naglowek + " (" + d.length + " B) z " + p.getSocketAddress() + " -> " + kto);
		}
	}

	/** 100SR over TCP 1461: FIND and SETT on one connection, by the device at the reached address. */
	static void tcp100(Socket s) {
		try (s) {
			UrzadzenieWIZnet u = przyAdresie("100SR", s).get(0);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] d = new byte[163];
			while (true) {
				in.readFully(d, 0, 4);
				String naglowek = new String(d, 0, 4, StandardCharsets.ISO_8859_1);
				byte[] o;
				if (naglowek.equals("FIND")) {
					o = u.odpowiedz100("IMIN");
				} else if (naglowek.equals("SETT")) {
					in.readFully(d, 4, 159);
					u.zapisz100(d);
					o = u.odpowiedz100("SETC");
				} else {
					wypisz("TCP 1461 nieznane " + naglowek + " z " + s.getRemoteSocketAddress());
					return;
				}
				s.getOutputStream().write(o);
				wypisz("TCP 1461 " + naglowek + " z " + s.getRemoteSocketAddress() + " -> " + u.nazwa());
			}
		} catch (Exception e) {
		}
	}

	/** 750SR over UDP 50001: every addressed device answers the sender. */
	static void udp750(DatagramSocket ds) throws Exception {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			ds.receive(p);
			List<String> kto = new ArrayList<>();
			if (p.getLength() >= 10 && p.getData()[0] == 'M' && p.getData()[1] == 'A') {
				for (UrzadzenieWIZnet u : model("750SR")) {
					byte[] o = u.ramka750(p.getData(), p.getLength());
					if (o != null) {
						ds.send(new DatagramPacket(o, o.length, p.getSocketAddress()));
						kto.add(u.nazwa());
					}
				}
			}
			wypisz("UDP 50001 ramka (" + p.getLength() + " B) z " + p.getSocketAddress() + " -> " + kto);
		}
	}

	/**
	 * 750SR over TCP 50001: a frame ends with its RT record, or with a record end when nothing
	 * more is waiting; the device at the reached address (all 750SR devices when none is there)
	 * answers if addressed and then closes its side of the connection.
	 */
	static void tcp750(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream ramka = new ByteArrayOutputStream();
			List<UrzadzenieWIZnet> l = przyAdresie("750SR", s);
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0) {
				ramka.write(b, 0, n);
				String t = ramka.toString(StandardCharsets.ISO_8859_1);
				if (ramka.size() < 10 || !(t.contains("\r\nRT\r\n") || (t.endsWith("\r\n") && in.available() == 0)))
					continue;
				List<String> kto = new ArrayList<>();
				for (UrzadzenieWIZnet u : l) {
					byte[] o = u.ramka750(ramka.toByteArray(), ramka.size());
					if (o != null) {
						s.getOutputStream().write(o);
						kto.add(u.nazwa());
					}
				}
				if (!kto.isEmpty())
					s.shutdownOutput();
				wypisz("TCP 50001 ramka (" + ramka.size() + " B) z " + s.getRemoteSocketAddress() + " -> " + kto);
				ramka.reset();
			}
		} catch (Exception e) {
		}
	}

	static void serwer(ServerSocket ss, boolean model100) throws Exception {
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> {
				if (model100)
					tcp100(s);
				else
					tcp750(s);
			}).start();
		}
	}

	static void watek(Callable z) {
		new Thread(() -> {
			try {
				z.call();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}).start();
	}

	interface Callable {
		void call() throws Exception;
	}

	public static void main(String[] args) throws Exception {
		for (int i = 0; i + 2 < args.length; i += 3) {
			String[] m = args[i + 1].split("[:-]");
			byte[] mac = new byte[6];
			for (int j = 0; j < 6; j++)
				mac[j] = (byte) Integer.parseInt(m[j], 16);
			urzadzenia.add(new UrzadzenieWIZnet(args[i], mac, InetAddress.getByName(args[i + 2])));
		}
		if (urzadzenia.isEmpty()) {
			System.err.println("Użycie: UrzadzenieWIZnet 100SR|750SR MAC IP [100SR|750SR MAC IP ...]");
			System.exit(2);
		}
		// The sockets are bound before the ready line is printed.
		if (!model("100SR").isEmpty()) {
			DatagramSocket udp = new DatagramSocket(1460);
			ServerSocket tcp = new ServerSocket(1461);
			watek(() -> udp100(udp));
			watek(() -> serwer(tcp, true));
		}
		if (!model("750SR").isEmpty()) {
			DatagramSocket udp = new DatagramSocket(50001);
			ServerSocket tcp = new ServerSocket(50001);
			watek(() -> udp750(udp));
			watek(() -> serwer(tcp, false));
		}
		wypisz("Urządzenia: " + urzadzenia.stream().map(UrzadzenieWIZnet::nazwa).toList());
	}
}
