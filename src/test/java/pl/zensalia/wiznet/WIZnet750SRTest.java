package pl.zensalia.wiznet;

import static org.junit.Assert.*;
import static pl.zensalia.wiznet.Urzadzenia.*;

import java.net.NetworkInterface;
import java.util.concurrent.ExecutionException;

import org.junit.BeforeClass;
import org.junit.Test;

/** WIZ750SR writes over TCP to device E, the check by MAC, and the text records' rules. */
public class WIZnet750SRTest {

	@BeforeClass
	public static void start() throws Exception {
		uruchom();
	}

	@Test
	public void zapisPrzezTCPIOdmowaBramyZInnejPodsieci() throws Exception {
		final WIZnet e = WIZnet750SR.szukaj(ip(IP_E), 2000);
		e.trybKlient(ip("127.0.0.9"), 6000);
		e.ustawieniaUART(9600, 7, 0, 1, 0);
		e.interwal = 10;
		e.ustaw(2000);
		WIZnet z = WIZnet750SR.szukaj(ip(IP_E), 2000);
		assertEquals("Klient", z.tryb_pracy());
		assertEquals(ip("127.0.0.9"), z.ip_zdalny);
		assertEquals(6000, z.port_zdalny);
		assertEquals(7, z.bity_danych);
		assertEquals(10, z.interwal);
		z.ustawieniaIP(ip(IP_E), ip("255.255.255.0"), ip("10.0.0.1"));
		assertEquals("Niezgodno\u015b\u0107 mi\u0119dz adresem IP i bram\u0105",
				assertThrows(Exception.class, () -> z.ustaw(2000)).getMessage());
		assertEquals(ip("127.0.0.1"), WIZnet750SR.szukaj(ip(IP_E), 2000).brama);
	}

	@Test
	public void ustawISprawdzISprawdzeniePoMAC() throws Exception {
		final WIZnet750SR m = WIZnet750SR.szukaj(WIZnet.dajMAC(MAC_E), 1000, NetworkInterface.getByName("lo"));
		final WIZnet e = WIZnet750SR.szukaj(ip(IP_E), 2000);
		e.ustawieniaUART(57600, 8, 0, 1, 0);
		assertTrue(e.ustawISprawdz(2000, 1));
		// m was read before the write, so its rate is brought in line with the device first; after
		// that, a local mode change makes the check fail.
		m.predkosc = 57600;
		assertTrue(m.sprawdzUstawienia(1000));
		m.tryb_pracy = 1;
		assertFalse(m.sprawdzUstawienia(1000));
	}

	@Test
	public void trybyPracyITablicaPredkosci() throws Exception {
		final WIZnet e = WIZnet750SR.szukaj(ip(IP_E), 2000);
		for (final byte t : new byte[] { 0, 1, 2 }) {
			e.tryb_pracy = t;
			e.ustaw(2000);
			assertEquals(t, WIZnet750SR.szukaj(ip(IP_E), 2000).tryb_pracy);
		}
		e.udp = 1;
		e.ustaw(2000);
		assertEquals(1, WIZnet750SR.szukaj(ip(IP_E), 2000).udp);
		// udp goes back to 0 before the rate loop, so those writes carry the default again.
		e.udp = 0;
		for (final int p : new int[] { 300, 600, 1200, 1800, 2400, 4800, 9600, 14400, 19200, 28800, 38400, 57600,
				230400, 115200 }) {
			e.ustawieniaUART(p, 8, 0, 1, 0);
			e.ustaw(2000);
			assertEquals(p, WIZnet750SR.szukaj(ip(IP_E), 2000).predkosc);
		}
		// Every write, not only the process's first, asks the device to report its settings.
		assertEquals("MC", new String(e.buf.array(), 10, 2));
		// 1000 is not one of the fourteen rates the loop above shows to round-trip.
		e.ustawieniaUART(1000, 8, 0, 1, 0);
		assertThrows(IllegalArgumentException.class, () -> e.ustaw(2000));
	}

	@Test
	public void zlyNaglowekOdpowiedzi() throws Exception {
		final WIZnet e = WIZnet750SR.szukaj(ip(IP_E), 2000);
		// lacze now points at a loopback server that answers with 512 'X' bytes instead of a
		// record frame.
		e.lacze = zlaOdpowiedz();
		final ExecutionException x = assertThrows(ExecutionException.class, () -> e.ustaw(2000));
		assertEquals("Nieprawid\u0142owa odpowiedz", x.getCause().getMessage());
	}
}
