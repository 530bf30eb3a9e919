package pl.zensalia.wiznet;

import static org.junit.Assert.*;
import static pl.zensalia.wiznet.Urzadzenia.*;

import java.util.concurrent.ExecutionException;

import org.junit.BeforeClass;
import org.junit.Test;

/** WIZ100SR writes (device C over TCP, device B over UDP) and the 163-byte block's rules. */
public class WIZnet100SRTest {

	@BeforeClass
	public static void start() throws Exception {
		uruchom();
	}

	@Test
	public void zapisPrzezTCPPolaTekstoweStalejDlugosci() throws Exception {
		// A fresh read shows what was stored: the 36-character PPPoE_id comes back cut to 32, the
		// 4-byte sCfg_string comes back as 3 bytes, and a null domain comes back as an empty
		// string.
		final WIZnet100SR c = WIZnet100SR.szukaj(ip(IP_C), 2000);
		c.trybKlient(ip("127.0.0.9"), 6000);
		c.PPPoE_id = "abcdefghijklmnopqrstuvwxyz0123456789";
		c.conn_pass = "haslo";
		c.sCfg_string = new byte[] { 1, 2, 3, 4 };
		c.remote_host_domain = null;
		c.ustaw(2000);
		final WIZnet100SR z = WIZnet100SR.szukaj(ip(IP_C), 2000);
		assertEquals("Klient", z.tryb_pracy());
		assertEquals(ip("127.0.0.9"), z.ip_zdalny);
		assertEquals(6000, z.port_zdalny);
		assertEquals(ip(IP_C), z.ip);
		assertEquals("abcdefghijklmnopqrstuvwxyz012345", z.PPPoE_id);
		assertEquals("haslo", z.conn_pass);
		assertEquals("", z.remote_host_domain);
		assertArrayEquals(new byte[] { 1, 2, 3 }, z.sCfg_string);
	}

	@Test
	public void tablicaPredkosci() throws Exception {
		final WIZnet100SR c = WIZnet100SR.szukaj(ip(IP_C), 2000);
		for (final int p : new int[] { 1200, 2400, 4800, 9600, 19200, 38400, 57600, 230400, 115200 }) {
			c.ustawieniaUART(p, 8, 0, 1, 0);
			c.ustaw(2000);
			assertEquals(p, WIZnet100SR.szukaj(ip(IP_C), 2000).predkosc);
		}
		// A rate outside the table is written as the 115200 code.
		c.ustawieniaUART(300, 8, 0, 1, 0);
		c.ustaw(2000);
		assertEquals(115200, WIZnet100SR.szukaj(ip(IP_C), 2000).predkosc);
		// The device reads 38400 from the code that follows the other rates: 256 - 921600 / rate.
		c.ustawieniaUART(38400, 8, 0, 1, 0);
		c.ustaw(2000);
		assertEquals((byte) 0xFD, WIZnet100SR.szukaj(ip(IP_C), 2000).buf.array()[31]);
	}

	@Test
	public void ustawISprawdzPrzezUDP() throws Exception {
		WIZnet100SR b = null;
		// b stays null unless device B answers the UDP search on lo.
		for (final WIZnet100SR w : WIZnet100SR.szukaj(500, null, "lo"))
			if (w.dajMAC().equals("00-08-DC-00-00-02"))
				b = w;
		b.ustawieniaUART(9600, 8, 0, 1, 0);
		assertTrue(b.ustawISprawdz(2000, 1));
		assertEquals(9600, WIZnet100SR.szukaj(ip(IP_B), 2000).predkosc);
		// The change is made only on the local object, so comparing it with the device's stored
		// settings fails.
		b.dhcp = 1;
		assertFalse(b.sprawdzUstawienia(1000));
	}

	@Test
	public void zlyNaglowekOdpowiedzi() throws Exception {
		final WIZnet100SR c = WIZnet100SR.szukaj(ip(IP_C), 2000);
		// The one-shot server answers with 'X' bytes instead of a settings block, so the failure
		// arrives wrapped in an ExecutionException.
		c.lacze = zlaOdpowiedz();
		final ExecutionException e = assertThrows(ExecutionException.class, () -> c.ustaw(2000));
		assertEquals("Nieprawid\u0142owa odpowiedz", e.getCause().getMessage());
	}

	@Test
	public void ustawZgodneIPBezInterfejsu() throws Exception {
		final WIZnet100SR a = WIZnet100SR.szukaj(ip(IP_A), 2000);
		assertEquals("Brak interfejsu brak0", assertThrows(Exception.class, () -> a.ustawZgodneIP("brak0")).getMessage());
	}
}
