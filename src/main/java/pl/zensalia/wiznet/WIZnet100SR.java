/*
 * Finds devices with serial-port settings that answer a 4-byte FIND probe with a 163-byte block
 * starting IMIN, either by UDP broadcast to port 1460 from local port 5001 or over TCP to port
 * 1461, and turns each reply into an object through czytajUstawienia. Changes go the other way:
 * zapiszUstawienia packs the fields back into the same buffer under a SETT header, and ustaw sends
 * it and expects a reply starting SETC. All network work runs as tasks on one shared single-thread
 * daemon executor, so searches and writes queue behind each other, and callers bound each wait
 * with a millisecond limit. The interface searches call anuluj when they finish, which releases
 * the static wynik and sc. Helpers can also pick a free address in the host's subnet for the
 * device, or reconfigure the host's own interface to match the device.
 */
package pl.zensalia.wiznet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WIZnet100SR extends WIZnet {

	/**
	 * One worker thread runs every network task submitted here, so the tasks run strictly one
	 * after another in submission order.
	 */
	private static final ExecutorService silnik;
	private static final ThreadFactory fabryka;
	private static final String IMIN = "IMIN";
	/**
	 * The FIND probe; its backing array is the UDP payload, and the TCP search rewinds it before
	 * each write because writing advances its position.
	 */
	final private static ByteBuffer FIND;
	/**
	 * Closed and reset to null by anuluj whenever it is set.
	 */
	private static DatagramSocket sc = null;
	/**
	 * Cancelled, awaited and reset to null by anuluj whenever it is set.
	 */
	private static Future<Boolean> wynik = null;

	/**
	 * The cached toString text, built on the first call.
	 */
	private String opis;

	protected WIZnet100SR() {
		super();
	}

	/**
	 * Asks the device at ip over TCP and checks that it reports the same MAC. A timeout makes
	 * szukaj return null, and the NullPointerException that follows is caught, so any failure
	 * yields false.
	 */
	@Override
	public boolean osiagalny(int limit) {
		try {
			final WIZnet100SR znaleziony = szukaj(ip, limit);
			return Arrays.equals(mac, znaleziony.mac);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Maps the numeric working mode 0, 1 or 2 to a label; any other value gives a marker string.
	 */
	@Override
	public String tryb_pracy() {
		switch (tryb_pracy) {
		case 0:
			return "Klient";
		case 1:
			return "Mieszany";
		case 2:
			return "Serwer";
		default:
			return "!niepoprawny";
		}
	}

	/**
	 * Connects over TCP to port 1461 of ip, sends FIND, reads a full 163-byte block and accepts it
	 * only if it starts with IMIN. The work runs on the executor while this thread waits at most
	 * limit ms. A timeout or other local failure returns null, and a failure inside the task is
	 * rethrown wrapped. Closing the channel in finally also aborts a connect or read still blocked
	 * in the task.
	 */
	public static WIZnet100SR szukaj(final InetAddress ip, final int limit) throws Exception {
		final SocketChannel sc = SocketChannel.open();
		WIZnet100SR wiz = null;
		try {
			// Blocking mode makes connect finish before it returns and makes each read wait for
			// data.
			sc.configureBlocking(true);
			final InetSocketAddress isadd = new InetSocketAddress(ip, 1461);
			final Future<WIZnet100SR> wynik = silnik.submit(() -> {
				sc.connect(isadd);
				final ByteBuffer buf = ByteBuffer.allocate(163);
				FIND.rewind();
				sc.write(FIND);
				// Reads repeat until all 163 bytes arrive, since one read may return only part of
				// the block.
				while (buf.remaining() > 0) {
					sc.read(buf);
				}
				buf.rewind();
				if (!WIZnet100SR.IMIN.equals(new String(buf.array(), 0, 4))) {
					throw new Exception("Z\u0142a odpowiedz");
				}
				final WIZnet100SR w = new WIZnet100SR();
				w.buf = buf;
				// Parses the bytes just read; lacze keeps the TCP address, so ustaw later takes
				// its socket branch.
				w.czytajUstawienia();
				w.lacze = isadd;

				return w;
			});
			wiz = wynik.get(limit, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
		} catch (ExecutionException ee) {
			throw new Exception("Niepowodzenie", ee);
		} catch (final Exception E) {
			E.printStackTrace();
		} finally {
			try {
				sc.close();
			} catch (Exception e) {
			}
		}
		return wiz;
	}

	/**
	 * Searches each interface in turn, or only the one named nazwaNI, and stops at the first reply
	 * on an interface. Returns that device, or null when no interface yields one; each interface
	 * may cost up to limit ms.
	 */
	public static WIZnet100SR szukajPierszy(final int limit, final String nazwaNI) throws Exception {
		final Enumeration<NetworkInterface> NI = NetworkInterface.getNetworkInterfaces();
		while (NI.hasMoreElements()) {
			final NetworkInterface ni = NI.nextElement();
			if (nazwaNI != null && !ni.getName().equals(nazwaNI))
				continue;
			final List<WIZnet100SR> znalezione = szukaj(limit, null, ni, 1);
			if (!znalezione.isEmpty()) {
				return znalezione.get(0);
			}
		}
		return null;
	}

	/**
	 * Collects every device that answers on every interface, with no count cap (-1). The
	 * interfaces are searched one after another, so three interfaces at 2000 ms can take about 6
	 * s.
	 */
	public static List<WIZnet> szukaj(final int limit, final PropertyChangeListener sluchacz) throws Exception {
		final List<WIZnet> lista = new ArrayList<>();
		final Enumeration<NetworkInterface> NI = NetworkInterface.getNetworkInterfaces();
		while (NI.hasMoreElements()) {
			lista.addAll(szukaj(limit, sluchacz, NI.nextElement(), -1));
		}
		return lista;
	}

	/**
	 * Returns the first device whose reported MAC equals mac, trying interfaces in enumeration
	 * order, or null if none matches.
	 */
	public static WIZnet100SR szukaj(final byte[] mac, final int limit) throws Exception {
		final Enumeration<NetworkInterface> NI = NetworkInterface.getNetworkInterfaces();
		while (NI.hasMoreElements()) {
			final WIZnet100SR wiz = szukaj(mac, limit, NI.nextElement());
			if (wiz != null) {
				System.out.println("Znalaz\u0142em po MAC !: " + wiz);
				return wiz;
			}
		}
		return null;
	}

	public static List<WIZnet100SR> szukaj(final int limit, final PropertyChangeListener sluchacz, final String nazwaNI)
			throws Exception {
		return szukaj(limit, sluchacz, nazwaNI, -1);
	}

	/**
	 * Searches only the first interface whose name equals nazwaNI exactly; an unknown name,
	 * including null, gives an empty list. Nlimit caps the number of replies, and zero or less
	 * means no cap.
	 */
	public static List<WIZnet100SR> szukaj(final int limit, final PropertyChangeListener sluchacz,
			final String nazwaNI, final int Nlimit) throws Exception {
		final List<WIZnet100SR> lista = new ArrayList<>();
		final Enumeration<NetworkInterface> NI = NetworkInterface.getNetworkInterfaces();
		while (NI.hasMoreElements()) {
			final NetworkInterface ni = NI.nextElement();
			if (ni.getName().equals(nazwaNI)) {
				lista.addAll(szukaj(limit, sluchacz, ni, Nlimit));
				break;
			}
		}
		return lista;
	}

	/**
	 * Runs a Szukanie broadcast on ni and waits Tlimit ms. The list is created here and shared
	 * with the task, and it is synchronized because the worker thread adds to it while this thread
	 * may read it. A null ni gives the immutable empty list.
	 */
	public static List<WIZnet100SR> szukaj(final int Tlimit, final PropertyChangeListener sluchacz,
			final NetworkInterface ni, final int Nlimit) throws Exception {
		if (ni == null)
			return Collections.EMPTY_LIST;
		final List<WIZnet100SR> lista = Collections.synchronizedList(new ArrayList<>());
		final Future<List<WIZnet100SR>> f = silnik.submit(new Szukanie(lista, Tlimit, sluchacz, ni, Nlimit));
		try {
			// A timeout is the normal end of an uncapped search: the task is interrupted and the
			// devices found so far are still returned.
			f.get(Tlimit, TimeUnit.MILLISECONDS);
		} catch (final TimeoutException te) {
			// ok
			f.cancel(true);
		} catch (final ExecutionException ee) {
			throw new Exception("Niepowodzenie", ee);
		} finally {
			// Releases any static future and socket, whether the search ended normally, by timeout
			// or with an exception.
			anuluj(200);
		}
		return lista;
	}

	/**
	 * Like the list search, but the SzukaniePoMAC task returns the first reply whose MAC matches.
	 * A timeout prints a note, cancels the task and returns null; a task failure is rethrown
	 * wrapped.
	 */
	public static WIZnet100SR szukaj(final byte[] mac, final int Tlimit, final NetworkInterface ni) throws Exception {
		if (ni == null)
			return null;
		System.out.println("Wyszukiwanie po mac na " + ni);
		final Future<WIZnet100SR> f = silnik.submit(new SzukaniePoMAC(mac, Tlimit, ni));
		try {
			final WIZnet100SR wiz = f.get(Tlimit, TimeUnit.MILLISECONDS);
			if (wiz != null) {
				System.out.println("Znaleziono " + wiz);
			} else {
				System.out.println("Nie znalazlem po mac");
			}
			return wiz;

		} catch (final TimeoutException te) {
			// ok
			System.out.println("Nie znalazlem po mac. Limit!");
			f.cancel(true);
		} catch (final ExecutionException ee) {
			throw new Exception("Niepowodzenie", ee);
		} finally {
			anuluj(200);
		}
		return null;
	}

	/**
	 * Cancels the static wynik task, waits up to limit ms for it to end and ignores how it ends,
	 * then closes and drops the static socket. Both are reset to null, so a second call does
	 * nothing.
	 */
	public static void anuluj(final int limit) {
		if (wynik != null) {
			wynik.cancel(true);
			try {
				wynik.get(limit, TimeUnit.MILLISECONDS);
			} catch (final Exception e) {
			}
			wynik = null;
		}
		if (sc != null) {
			sc.close();
			sc.disconnect();
			sc = null;
		}
	}

	/**
	 * Builds a 4-byte FIND datagram addressed to isa, or to the broadcast address ROZGLOSZENIE on
	 * port 1460 when isa is null.
	 */
	private static DatagramPacket dpRozgl(final InetSocketAddress isa) throws UnknownHostException {
		final DatagramPacket p = new DatagramPacket(WIZnet100SR.FIND.array(), 4);
		if (isa == null) {
			p.setAddress(InetAddress.getByName(ROZGLOSZENIE));
			p.setPort(1460);
		} else {
			p.setSocketAddress(isa);
		}
		return p;
	}

	/**
	 * Writes the fields into buf in the same 163-byte layout that czytajUstawienia reads, with
	 * SETT in place of the IMIN header. Each put advances the position, so the order of the steps
	 * fixes every field's offset. putChar writes the low 16 bits in the buffer's default
	 * big-endian order. Needs a buf of 163 bytes, a 6-byte mac and non-null address fields.
	 */
	private void zapiszUstawienia() {
		buf.rewind();
		buf.put("SETT".getBytes(), 0, 4);
		buf.put(mac);
		buf.put(tryb_pracy);
		buf.put(ip.getAddress(), 0, 4);
		buf.put(maska.getAddress(), 0, 4);
		buf.put(brama.getAddress(), 0, 4);
		buf.putChar((char) port);
		buf.put(ip_zdalny.getAddress(), 0, 4);
		buf.putChar((char) port_zdalny);
		// kod predkosci transmisji
		switch (predkosc) {
		case 1200:
			buf.put(((byte) 0xA0));
			break;
		case 2400:
			buf.put(((byte) 0xD0));
			break;
		case 4800:
			buf.put(((byte) 0xE8));
			break;
		case 9600:
			buf.put(((byte) 0xF4));
			break;
		case 19200:
			buf.put(((byte) 0xFA));
			break;
		case 38400:
			buf.put(((byte) 0xFD));
			break;
		case 57600:
			buf.put(((byte) 0xFE));
			break;
		case 230400:
			buf.put(((byte) 0xBB));
			break;
		default:
			buf.put(((byte) 0xFF));
			break;
		}
		buf.put((byte) bity_danych);
		buf.put((byte) parzystosc);
		buf.put((byte) bity_stopu);
		buf.put((byte) sterowanie);
		buf.put(znak);
		buf.putChar((char) liczba);
		buf.putChar((char) interwal);
		buf.putChar((char) nieaktywnosc);
		buf.put(Dbug);
		buf.putChar((char) Ver);
		buf.put(dhcp);
		buf.put(udp);
		buf.put(conn);
		buf.put(DFlg);
		buf.put(ip_dns.getAddress(), 0, 4);
		// Text fields have fixed width: a longer value is cut to the field size and a shorter one
		// is followed by zero bytes. A remote_host_domain of 10 bytes leaves i at 22, so 22 zeros
		// follow; null writes 32 zeros.
		int i = 32;
		if (remote_host_domain != null) {
			i = 32 - remote_host_domain.getBytes().length;
			if (i < 0) {
				buf.put(remote_host_domain.getBytes(), 0, 32);
			} else {
				buf.put(remote_host_domain.getBytes());
			}
		}
		while (i-- > 0)
			buf.put((byte) 0);
		buf.put(sCfg);
		// The sCfg_string field is 3 bytes; a longer array is cut to its first 3 bytes and a
		// shorter one, or one of exactly 3, is written whole and padded with zeros.
		i = 3;
		if (sCfg_string != null) {
			i = 3 - sCfg_string.length;
			if (i < 0) {
				buf.put(sCfg_string, 0, 3);
			} else {
				buf.put(sCfg_string);
			}
		}
		while (i-- > 0)
			buf.put((byte) 0);
		i = 32;
		if (PPPoE_id != null) {
			i = 32 - PPPoE_id.getBytes().length;
			if (i < 0) {
				buf.put(PPPoE_id.getBytes(), 0, 32);
			} else {
				buf.put(PPPoE_id.getBytes());
			}
		}
		while (i-- > 0)
			buf.put((byte) 0);
		i = 32;
		if (PPPoE_password != null) {
			i = 32 - PPPoE_password.getBytes().length;
			if (i < 0) {
				buf.put(PPPoE_password.getBytes(), 0, 32);
			} else {
				buf.put(PPPoE_password.getBytes());
			}
		}
		while (i-- > 0)
			buf.put((byte) 0);
		buf.put(EnP);
		// The 8-byte conn_pass field is cut or padded the same way and ends at offset 162, the
		// last byte of the block.
		i = 8;
		if (conn_pass != null) {
			i = 8 - conn_pass.getBytes().length;
			if (i < 0) {
				buf.put(conn_pass.getBytes(), 0, 8);
			} else {
				buf.put(conn_pass.getBytes());
			}
		}
		while (i-- > 0)
			buf.put((byte) 0);
	}

	/**
	 * Decodes buf by fixed offsets: MAC at 4-9, mode at 10, IP, mask and gateway at 11-22, local
	 * port at 23, remote IP and port at 25-30, baud code at 31, serial options at 32-43, version
	 * at 44, flags at 46-49 and DNS at 50-53. Text fields of 32, 3, 32, 32 and 8 bytes follow from
	 * 54. The four header bytes are not checked here; callers compare them first.
	 */
	@Override
	public void czytajUstawienia() throws UnknownHostException {
		buf.rewind();
		final byte[] data = buf.array();
		mac = new byte[6];
		System.arraycopy(data, 4, mac, 0, 6);
		tryb_pracy = data[10];
		byte[] t = new byte[4];
		System.arraycopy(data, 11, t, 0, 4);
		ip = InetAddress.getByAddress(t);
		System.arraycopy(data, 15, t, 0, 4);
		maska = InetAddress.getByAddress(t);
		System.arraycopy(data, 19, t, 0, 4);
		brama = InetAddress.getByAddress(t);
		// getChar reads two bytes big-endian as an unsigned value, so bytes 0x13 0x88 give port
		// 5000 and no port turns negative.
		port = buf.getChar(23);
		System.arraycopy(data, 25, t, 0, 4);
		ip_zdalny = InetAddress.getByAddress(t);
		port_zdalny = buf.getChar(29);
		// Masking makes the byte unsigned so it can match the cases; an unknown code throws
		// IllegalArgumentException and stops parsing of the whole block.
		switch (0xff & data[31]) {
		case 0xA0:
			predkosc = 1200;
			break;
		case 0xD0:
			predkosc = 2400;
			break;
		case 0xE8:
			predkosc = 4800;
			break;
		case 0xF4:
			predkosc = 9600;
			break;
		case 0xFA:
			predkosc = 19200;
			break;
		case 0xFD:
			predkosc = 38400;
			break;
		case 0xFE:
			predkosc = 57600;
			break;
		case 0xBB:
			predkosc = 230400;
			break;
		case 0xFF:
			predkosc = 115200;
			break;
		default:
			throw new IllegalArgumentException();
		}
		bity_danych = data[32];
		parzystosc = data[33];
		bity_stopu = data[34];
		sterowanie = data[35];
		znak = data[36];
		liczba = buf.getChar(37);
		interwal = buf.getChar(39);
		nieaktywnosc = buf.getChar(41);
		Dbug = data[43];
		Ver = buf.getChar(44);
		dhcp = data[46];
		udp = data[47];
		conn = data[48];
		DFlg = data[49];
		System.arraycopy(data, 50, t, 0, 4);
		ip_dns = InetAddress.getByAddress(t);
		// trim strips the zero bytes that pad fixed-width text, because String.trim removes
		// characters up to U+0020.
		remote_host_domain = (new String(data, 54, 32)).trim();
		sCfg = data[86];
		// An existing sCfg_string array is overwritten in place; a new one is allocated only when
		// it is missing.
		if (sCfg_string == null)
			sCfg_string = new byte[3];
		System.arraycopy(data, 87, sCfg_string, 0, 3);
		PPPoE_id = (new String(data, 90, 32)).trim();
		PPPoE_password = (new String(data, 90 + 32, 32)).trim();
		EnP = data[90 + 32 + 32];
		conn_pass = (new String(data, 90 + 32 + 32 + 1, 8)).trim();
	}

	/**
	 * Packs the settings into buf and sends them the way the device was found. A device found by
	 * broadcast, whose lacze is a DatagramSocket, gets the block broadcast to port 1460 from local
	 * port 5001; a device found over TCP gets it through a connection to its saved address. Either
	 * way the reply must start with SETC, and a wait past limit ms surfaces as TimeoutException.
	 */
	@Override
	public void ustaw(final int limit) throws Exception {
		zapiszUstawienia();
		if (lacze instanceof DatagramSocket) {
			// The search tasks also bind port 5001, so pending static work is cancelled and a
			// pause given before the port is bound again.
			anuluj(1000);
			Thread.sleep(5000);
			final DatagramSocket stare = (DatagramSocket) lacze;
			stare.disconnect();
			// Binds to the first address of ni, so ni must have been set by a broadcast search.
			try (final DatagramSocket ds = new DatagramSocket(5001, ni.getInterfaceAddresses().get(0).getAddress())) {
				final Future<Boolean> ustawF = silnik.submit(() -> {
					DatagramPacket p = new DatagramPacket(buf.array(), 163);
					p.setAddress(InetAddress.getByName(ROZGLOSZENIE));
					p.setPort(1460);
					ds.setBroadcast(true);
					ds.send(p);
					p = new DatagramPacket(new byte[163], 163);
					// Datagrams from another port, of another length or without SETC are skipped,
					// and the loop keeps waiting for the confirmation.
					do {
						ds.receive(p);
					} while (p.getPort() != 1460 || p.getLength() != 163
							|| !"SETC".equals(new String(p.getData(), 0, 4)));
					lacze = ds;
					return true;
				});
				ustawF.get(limit, TimeUnit.MILLISECONDS);
			}

		} else {
			final InetSocketAddress sa = (InetSocketAddress) lacze;
			try (final SocketChannel sc = SocketChannel.open()) {
				// After the write, the same buf receives the 163-byte reply, so from here on buf
				// holds the device's answer instead of the packed settings.
				final Future<Boolean> wynik = silnik.submit(() -> {
					sc.connect(sa);
					// zapiszUstawienia leaves the position at the end of the buffer, and without
					// this rewind the write would send nothing.
					buf.rewind();
					sc.write(buf);
					buf.rewind();
					while (buf.remaining() > 0) {
						sc.read(buf);
					}
					buf.rewind();
					if (!"SETC".equals(new String(buf.array(), 0, 4))) {
						throw new Exception("Nieprawid\u0142owa odpowiedz");
					}
					System.out.println("Ustawiono na " + sa);
					return true;
				});
				wynik.get(limit, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Writes the settings and checks them, pausing 11 s before each check; the final pass writes
	 * without a check and returns true. For n = 1, n becomes 2: the first pass writes, waits and
	 * checks, and if the check fails the second pass writes and returns true. With n = 0 only one
	 * unchecked write happens. An exception from sprawdzUstawienia ends the loop.
	 */
	@Override
	public boolean ustawISprawdz(final int limit, int n) throws Exception {
		boolean ok = false;
		n++;
		while (n-- > 0 && !ok) {
			ustaw(limit);
			if (n <= 0) {
				return true;
			}
			System.out.println("Czekam zeby sprawdzi\u0107");
			Thread.sleep(11000);
			ok = sprawdzUstawienia(limit);
			if (!ok)
				System.out.println("Ustawia\u0142o si\u0119 b\u0142\u0119dnie");
			if (!ok && n > 0) {
				System.out.println("Ustawiam ponownie");
			}
		}
		if (ok) {
			System.out.println("Juhu! Ustawilo si\u0119");
		} else {
			System.out.println("Niepowodzenie");
		}
		return ok;
	}

	/**
	 * Finds the device again by MAC through a broadcast on ni and compares only the working mode,
	 * baud rate and DHCP flag; other fields may differ. A device that is not found, including when
	 * ni is null, raises an exception.
	 */
	public boolean sprawdzUstawienia(final int limit) throws Exception {
		final WIZnet100SR wiz0 = szukaj(mac, limit, ni);
		if (wiz0 == null) {
			throw new Exception("Nie mo\u017cna ponownie znale\u017a\u0107 urz\u0105dzenia");
		}
		if (this.tryb_pracy != wiz0.tryb_pracy) {
			System.out.println("Inny tryb pracy:" + wiz0.tryb_pracy());
			return false;
		}
		if (this.predkosc != wiz0.predkosc) {
			System.out.println("Inna pr\u0119dko\u015b\u0107:" + wiz0.predkosc);
			return false;
		}
		if (this.dhcp != wiz0.dhcp) {
			System.out.println("Inny tryb IP:" + wiz0.dhcp);
			return false;
		}
		return true;
	}

	/**
	 * Returns false when either MAC is null; otherwise compares them byte by byte.
	 */
	public boolean sprawdzMAC(final byte[] mac) {
		if (mac == null || this.mac == null) {
			return false;
		}
		return Arrays.equals(mac, this.mac);
	}

	/**
	 * Returns the first IPv4 address of ni in enumeration order, skipping other kinds, or null
	 * when ni has none.
	 */
	public InetAddress ipKarty() {
		final Enumeration<InetAddress> adry = ni.getInetAddresses();
		InetAddress addr;
		if (adry.hasMoreElements()) {
			addr = adry.nextElement();
			while (adry.hasMoreElements() && !(addr instanceof Inet4Address)) {
				addr = adry.nextElement();
			}
			if (addr instanceof Inet4Address) {
				return addr;
			}
		}
		return null;
	}

	public void ustawZgodneIP() throws IOException, InterruptedException, Exception {
		ustawZgodneIP(null);
	}

	/**
	 * Picks an unused address in the subnet of the chosen interface, which is ni when nazwaI is
	 * null, and sends it to the device with ustaw(3000). The interface must be up and have an IPv4
	 * address. The gateway is the interface address with its last octet set to 1.
	 */
	public void ustawZgodneIP(final String nazwaI) throws IOException, InterruptedException, Exception {
		final NetworkInterface lNI;
		if (nazwaI == null) {
			lNI = ni;
		} else {
			lNI = NetworkInterface.getByName(nazwaI);
		}
		if (lNI != null) {
			if (!lNI.isUp()) {
				throw new Exception(lNI.getDisplayName() + " nie jest gotowy");
			}
			final Enumeration<InetAddress> adry = lNI.getInetAddresses();
			InetAddress addr;
			if (adry.hasMoreElements()) {
				addr = adry.nextElement();
				while (adry.hasMoreElements() && !(addr instanceof Inet4Address)) {
					addr = adry.nextElement();
				}
				if (!(addr instanceof Inet4Address)) {
					throw new IOException("Nieprawid\u0142owy adres sieciowy");
				}
				byte[] addrT = addr.getAddress();
				final byte[] bramaT = Arrays.copyOf(addrT, addrT.length);
				bramaT[bramaT.length - 1] = 1;
				// Candidate last octets start one above the host's and wrap from 254 to 2, so 255,
				// 0 and 1 are never tried; a host octet of 253 tries 254, then 2, 3 and so on. The
				// loop stops at the host's own octet, so if every candidate answers, nothing is
				// changed.
				final int a0 = (0xff & addrT[addrT.length - 1]);
				int aI = a0;
				if (aI >= 254) {
					aI = 2;
				} else {
					aI++;
				}
				// szukanie wolnego adresu w tej samej podsieci
				while (a0 != aI) {
					addrT[addrT.length - 1] = (byte) aI;
					final InetAddress addrI = InetAddress.getByAddress(addrT);
					// Each probe waits up to 1 s, so scanning all 252 candidates can take over
					// four minutes.
					if (addrI.isReachable(1000)) {
						System.out.println(addrI.toString() + " zaj\u0119ty IP");
						if (aI >= 254) {
							aI = 2;
						} else {
							aI++;
						}
					} else {
						System.out.println(addrI.toString() + " wolny IP");
						final InterfaceAddress ia = lNI.getInterfaceAddresses().get(0);
						final short np = ia.getNetworkPrefixLength();
						final byte[] maskaAddr = new byte[4];
						if (np >= 8)
							maskaAddr[0] = -1;
						if (np >= 16)
							maskaAddr[1] = -1;
						if (np >= 24)
							maskaAddr[2] = -1;

						ustawieniaIP(InetAddress.getByAddress(addrT), InetAddress.getByAddress(maskaAddr),
								InetAddress.getByAddress(bramaT));
						ustaw(3000);
						return;
					}
				}
			}
		} else {
			throw new Exception("Brak interfejsu " + nazwaI);
		}
	}

	@Override
	public void ustawZgodneIPSys(final String nazwaIS) throws Exception, InterruptedException {
		final String sys = System.getProperty("os.name");
		// Matching "indows" in os.name selects the Windows branch whatever the case of the first
		// letter.
		if (sys != null && sys.contains("indows")) {
			final NetworkInterface ni = NetworkInterface.getByName(nazwaIS);
			if (ni == null)
				throw new Exception("Niema takiego interfejsu");
			System.out.println("NI name: " + nazwaIS + "; " + ni);
			String l;
			final String AdresIS = ni.getInterfaceAddresses().get(0).getAddress().getHostAddress();
			System.out.println("NI IP adr: " + AdresIS);
			String nazwaWin = null;
			Process pr1 = Runtime.getRuntime().exec("ipconfig");
			BufferedReader br = new BufferedReader(new InputStreamReader(pr1.getInputStream()));
			// odszukanie nazwy karty w systemie Windows po jej adresie IP
			while ((l = br.readLine()) != null) {
				System.out.println(l);
				if (l.endsWith(":")) {
					StringTokenizer st = new StringTokenizer(l, " :", false);
					StringBuilder sb = new StringBuilder();
					if (st.countTokens() >= 3) {
						st.nextToken();
						st.nextToken();
						sb.append(st.nextToken());
						while (st.hasMoreTokens()) {
							sb.append(" ").append(st.nextToken());
						}
						nazwaWin = sb.toString();
					} else {
						throw new Exception("Niepowodzenie");
					}
				}
				if (l.contains(":")) {
					final String[] sp = l.split(":");
					if (sp != null) {
						if (sp.length > 1) {
							if (sp[1].trim().equals(AdresIS)) {
								System.out.println("Ustawiam IP na " + nazwaWin);
								break;
							}
						}
					}
				}
			}
			br.close();
			System.out.println("Nazwa Windows: " + nazwaWin);
			StringBuilder sb = new StringBuilder("netsh interface ip set address name=\"");
			sb.append(nazwaWin).append("\"");
			final byte[] add = ip.getAddress();
			// Compares the last octet unsigned: a device octet of 20 gives a host octet of 21, and
			// 254 or 255 give 2.
			if ((0xff & add[add.length - 1]) >= 254) {
				add[add.length - 1] = 2;
			} else {
				add[add.length - 1] += 1;
			}
			sb.append(" source=static addr=").append(InetAddress.getByAddress(add).getHostAddress());
			sb.append(" mask=").append(maska.getHostAddress());
			sb.append(" gateway=none");
			System.out.println("\n\n=================================================\nexec:" + sb);
			final Process pr = Runtime.getRuntime().exec(sb.toString());
			final InputStream is = pr.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			sb = new StringBuilder();
			while ((l = br.readLine()) != null) {
				System.out.println(l);
				sb.append(l);
			}
			// The output is read before the wait so the command cannot stall on a full pipe; a
			// non-zero exit code throws with that output as the message.
			pr.waitFor();
			System.out.println("Wynik: " + pr.exitValue());
			if (pr.exitValue() != 0) {
				throw new Exception(sb.toString());
			}
			Thread.sleep(10000);
		} else {
			StringBuilder sb = new StringBuilder("ifconfig ");
			sb.append(nazwaIS);
			final byte[] add = ip.getAddress();
			if ((0xff & add[add.length - 1]) >= 254) {
				add[add.length - 1] = 2;
			} else {
				add[add.length - 1] += 1;
			}
			sb.append(" ").append(InetAddress.getByAddress(add).getHostAddress());
			sb.append(" netmask ").append(maska.getHostAddress());
			sb.append(" up");
			System.out.println("exec:" + sb);
			final Process pr = Runtime.getRuntime().exec(sb.toString());
			pr.waitFor();
			// The route command runs only after ifconfig has finished.
			final Process exec = Runtime.getRuntime().exec("route add -net 0.0.0.0 " + nazwaIS);
			exec.waitFor();
		}
	}

	/**
	 * Builds "WIZ100SR major.minor MAC" once and caches it. The high byte of Ver is the major
	 * number and the low byte the minor, so 0x0105 shows as 1.5. Later changes to Ver or mac do
	 * not change the text.
	 */
	@Override
	public String toString() {
		if (opis == null) {
			final StringBuilder sb = new StringBuilder("WIZ100SR");
			sb.append(" ").append(Ver >>> 8).append('.').append(Ver & 0xFF);
			sb.append(" ");
			dajMAC(sb, null);
			opis = sb.toString();
		}
		return opis;
	}

	static {
		// Worker threads are daemons, so a task blocked on a socket does not keep the JVM alive at
		// exit.
		fabryka = Executors.defaultThreadFactory();
		silnik = Executors.newSingleThreadExecutor((Runnable r) -> {
			final Thread th = WIZnet100SR.fabryka.newThread(r);
			th.setDaemon(true);
			return th;
		});
		FIND = ByteBuffer.wrap(new byte[] { 'F', 'I', 'N', 'D' });
	}

	/**
	 * Prints whatever WIZnet.szukaj returns for a 2000 ms limit.
	 */
	public static void main(String[] args) throws Exception {
		List<WIZnet> lista = WIZnet.szukaj(2000, null);
		System.out.println("WIZnet:" + Arrays.toString(lista.toArray()));
	}

///////////////////////////////////////////  SZUKANIE /////////////////////////////////////////////////////////////////

	static class Szukanie implements Callable<List<WIZnet100SR>> {

		/**
		 * The timeout for each receive, in ms. It restarts after every datagram, so a search ends
		 * on its own only after Tlimit ms without a reply or when Nlimit devices are found.
		 */
		private final int Tlimit;
		private final PropertyChangeListener sluchacz;
		private final NetworkInterface ni;
		private final int Nlimit;
		/**
		 * Receives the devices found; it may be a list supplied and read by the caller.
		 */
		protected final List<WIZnet100SR> lista;

		public Szukanie(final int Tlimit, final PropertyChangeListener sluchacz, final NetworkInterface ni,
				final int Nlimit) {
			this(null, Tlimit, sluchacz, ni, Nlimit);
		}

		public Szukanie(final List<WIZnet100SR> dodajDo, final int Tlimit, final PropertyChangeListener sluchacz,
				final NetworkInterface ni, final int Nlimit) {
			this.Tlimit = Tlimit;
			this.sluchacz = sluchacz;
			this.ni = ni;
			this.Nlimit = Nlimit;
			if (dodajDo == null) {
				this.lista = new ArrayList<>();
			} else {
				this.lista = dodajDo;
			}
		}

		/**
		 * Binds port 5001 on ni's first address, broadcasts FIND to port 1460 and collects every
		 * IMIN reply from source port 1460. The loop ends when a receive times out, when Nlimit
		 * devices are listed, or when any other exception reaches the empty catch, including a
		 * reply that fails parsing. The list is returned in every case, possibly partial; an
		 * interface without addresses leaves it unchanged.
		 */
		@Override
		public List<WIZnet100SR> call() {
			DatagramSocket SC = null;
			try {
				final List<InterfaceAddress> ial = ni.getInterfaceAddresses();
				if (!ial.isEmpty()) {
					final InterfaceAddress ia = ial.get(0);
					SC = new DatagramSocket(5001, ia.getAddress());
					sc = SC;
					DatagramPacket dp = new DatagramPacket(WIZnet100SR.FIND.array(), 4);
					dp.setAddress(InetAddress.getByName(ROZGLOSZENIE));
					dp.setPort(1460);
					SC.setBroadcast(true);
					SC.send(dp);
					// odbior odpowiedzi az do przekroczenia limitu czasu
					while (true) {
						// Each datagram gets a fresh buffer because the packet writes into its
						// array and the device keeps that buffer as buf; reusing one buffer would
						// make every device hold the last reply.
						final ByteBuffer buf = ByteBuffer.allocate(163);
						final DatagramPacket p = new DatagramPacket(buf.array(), 163);
						SC.setSoTimeout(this.Tlimit);
						SC.receive(p);
						if (p.getPort() == 1460) {
							final byte[] data = p.getData();
							final String prod = new String(data, 0, 4);
							if (WIZnet100SR.IMIN.equals(prod)) {
								final WIZnet100SR wiz = new WIZnet100SR();
								wiz.buf = buf;
								// Each device keeps this socket as lacze, which is how ustaw
								// chooses its broadcast branch; the finally block closes the
								// socket when the search ends.
								wiz.lacze = SC;
								wiz.ni = this.ni;
								wiz.czytajUstawienia();
								this.lista.add(wiz);
								// The listener is called on the worker thread with property
								// "WIZnet", old value null and the new device as the new value.
								if (this.sluchacz != null)
									this.sluchacz.propertyChange(new PropertyChangeEvent(this, "WIZnet", null,
											wiz));
								// A positive Nlimit caps the count; duplicate replies from one
								// device are each added and counted.
								if (Nlimit > 0 && this.lista.size() >= Nlimit)
									break;
							}
						}
					}
				}
			} catch (final Exception e) {
			} finally {
				if (SC != null) {
					SC.disconnect();
					SC.close();
				}
			}
			return this.lista;
		}
	}

///////////////////////////////////////////  INNE SZUKANIE /////////////////////////////////////////////////////////////////

	static class SzukaniePoMAC implements Callable<WIZnet100SR> {

		private final int Tlimit;
		private final NetworkInterface ni;
		private final byte[] mac;

		public SzukaniePoMAC(final byte[] mac, final int Tlimit, final NetworkInterface ni) {
			this.Tlimit = Tlimit;
			this.ni = ni;
			this.mac = mac;
		}

		/**
		 * Uses the same broadcast and filtering as Szukanie but stops at the first IMIN reply
		 * whose MAC equals mac and returns it; devices with another MAC are printed and skipped. A
		 * receive timeout or other error is printed and null is returned, and the socket is closed
		 * in every case.
		 */
		@Override
		public WIZnet100SR call() {
			DatagramSocket SC = null;
			try {
				final List<InterfaceAddress> ial = ni.getInterfaceAddresses();
				if (!ial.isEmpty()) {
					final InterfaceAddress ia = ial.get(0);
					SC = new DatagramSocket(5001, ia.getAddress());
					sc = SC;
					DatagramPacket dp = new DatagramPacket(WIZnet100SR.FIND.array(), 4);
					dp.setAddress(InetAddress.getByName(ROZGLOSZENIE));
					dp.setPort(1460);
					SC.setBroadcast(true);
					SC.send(dp);
					while (true) {
						final ByteBuffer buf = ByteBuffer.allocate(163);
						final DatagramPacket p = new DatagramPacket(buf.array(), 163);
						System.out.println("Czekam");
						SC.setSoTimeout(this.Tlimit);
						SC.receive(p);
						System.out.println("Odebrano");
						System.out.println("Karta: " + SC.getInetAddress() + ", " + SC.getRemoteSocketAddress());
						if (p.getPort() == 1460) {
							final byte[] data = p.getData();
							final String prod = new String(data, 0, 4);
							if (WIZnet100SR.IMIN.equals(prod)) {
								final WIZnet100SR wiz = new WIZnet100SR();
								wiz.buf = buf;
								wiz.lacze = SC;
								wiz.ni = this.ni;
								wiz.czytajUstawienia();
								if (wiz.sprawdzMAC(mac)) {
									return wiz;
								} else {
									System.out.println("Nie ten MAC");
								}
								System.out.println(wiz);
							}
						}
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				if (SC != null) {
					SC.disconnect();
					SC.close();
				}
			}
			return null;
		}
	}
}
