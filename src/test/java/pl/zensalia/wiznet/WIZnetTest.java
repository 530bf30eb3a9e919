package pl.zensalia.wiznet;

import static org.junit.Assert.*;
import static pl.zensalia.wiznet.Urzadzenia.*;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The searches of both models, reading and local changes, and cancelling. */
public class WIZnetTest {

	@BeforeClass
	public static void start() throws Exception {
		uruchom();
	}

	@Test
	public void mainWypisujeObaModele() throws Throwable {
		// WIZnet100SR.main lists devices of both models, while WIZnet750SR.main lists only the
		// WIZ750SR ones.
		final String w = wyjscie(() -> WIZnet100SR.main(new String[0]));
		assertTrue(w, w.startsWith("WIZnet:["));
		assertTrue(w, w.contains("WIZ100SR 1.5 00-08-DC-00-00-05"));
		assertTrue(w, w.contains("WIZ750SR 0.123 00-08-DC-00-00-06"));
		final String w750 = wyjscie(() -> WIZnet750SR.main(new String[0]));
		assertTrue(w750, w750.contains("WIZ750SR 0.123 00-08-DC-00-00-03"));
		assertFalse(w750, w750.contains("WIZ100SR"));
	}

	@Test
	public void sluchaczDostajeZdarzenieNaKazdeUrzadzenie() throws Exception {
		final List<Object> zdarzenia = new ArrayList<>();
		// The listener locks the list while adding to it; the check below requires exactly one
		// event per found device, in the same order as the returned list.
		final List<WIZnet> lista = WIZnet.szukaj(500, e -> {
			synchronized (zdarzenia) {
				assertEquals("WIZnet", e.getPropertyName());
				zdarzenia.add(e.getNewValue());
			}
		});
		assertEquals(lista, zdarzenia);
		assertEquals(2, lista.stream().filter(w -> w instanceof WIZnet750SR).count());
		assertTrue(lista.stream().filter(w -> w instanceof WIZnet100SR).count() >= 3);
	}

	@Test
	public void pierwszyNaInterfejsieILimitLiczby() throws Exception {
		assertTrue(WIZnet.szukajPierszy(500, "lo") instanceof WIZnet100SR);
		assertNotNull(WIZnet100SR.szukajPierszy(500, "lo"));
		// A limit of 2 returns two devices, and a missing interface gives an empty list rather
		// than an exception.
		assertEquals(2, WIZnet100SR.szukaj(2000, null, "lo", 2).size());
		assertTrue(WIZnet100SR.szukaj(300, null, "brak0", -1).isEmpty());
	}

	@Test
	public void czytaUstawieniaObuFormatow() throws Exception {
		final WIZnet a = WIZnet100SR.szukaj(ip(IP_A), 2000);
		assertEquals("WIZ100SR 1.5 00-08-DC-00-00-01", a.toString());
		assertEquals("Serwer", a.tryb_pracy());
		assertEquals(ip(IP_A), a.ip);
		assertEquals(ip("255.255.255.0"), a.maska);
		assertEquals(115200, a.predkosc);
		assertEquals(5000, a.port);
		final WIZnet d = WIZnet750SR.szukaj(ip(IP_D), 2000);
		assertEquals("WIZ750SR 0.123 00-08-DC-00-00-03", d.toString());
		assertEquals("00-08-DC-00-00-03", d.dajMAC());
		assertEquals("Serwer", d.tryb_pracy());
		assertEquals(ip(IP_D), d.ip);
		assertEquals(ip("127.0.0.1"), d.brama);
		assertEquals(115200, d.predkosc);
		assertEquals(8, d.bity_danych);
	}

	@Test
	public void szukaPoIP() throws Exception {
		assertEquals("00-08-DC-00-00-02", WIZnet100SR.szukaj(ip(IP_B), 2000).dajMAC());
		assertEquals("00-08-DC-00-00-06", WIZnet750SR.szukaj(ip(IP_E), 2000).dajMAC());
	}

	@Test
	public void szukaPoMAC() throws Exception {
		final NetworkInterface lo = NetworkInterface.getByName("lo");
		assertEquals("00-08-DC-00-00-02", WIZnet100SR.szukaj(WIZnet.dajMAC(MAC_B), 1000).dajMAC());
		assertEquals("00-08-DC-00-00-05", WIZnet100SR.szukaj(WIZnet.dajMAC(MAC_C), 1000, lo).dajMAC());
		assertEquals("00-08-DC-00-00-06", WIZnet750SR.szukaj(WIZnet.dajMAC(MAC_E), 1000, lo).dajMAC());
		// An unknown MAC gives null rather than an exception, for both models.
		assertNull(WIZnet100SR.szukaj(WIZnet.dajMAC("00:08:DC:00:00:99"), 500, lo));
		assertNull(WIZnet750SR.szukaj(WIZnet.dajMAC("00:08:DC:00:00:99"), 500, lo));
	}

	@Test
	public void osiagalnyTylkoGdyOdpowiadaTenMAC() throws Exception {
		for (final WIZnet w : Arrays.asList(WIZnet100SR.szukaj(ip(IP_A), 2000), WIZnet750SR.szukaj(ip(IP_D), 2000))) {
			assertTrue(w.osiagalny(1000));
			// Only the local MAC changes; the device at the same IP still answers with its own
			// MAC, so the object no longer counts as reachable.
			w.mac = WIZnet.dajMAC("00:08:DC:00:00:99");
			assertFalse(w.osiagalny(500));
		}
	}

	@Test
	public void ustawZgodneIPSysWolaIfconfigIRoute() throws Exception {
		// Only with the recording ifconfig and route of src/test/bin first on PATH (as Maven runs
		// the tests), so the machine's own interfaces are never touched.
		Assume.assumeTrue(System.getenv("PATH").startsWith(new File("src/test/bin").getAbsolutePath() + ":"));
		final File log = new File("target/polecenia.log");
		// The old log is deleted so that only this test's commands are compared.
		log.delete();
		WIZnet100SR.szukaj(ip(IP_A), 2000).ustawZgodneIPSys("wiz0");
		final WIZnet d = WIZnet750SR.szukaj(ip(IP_D), 2000);
		d.ustawieniaIP(ip("10.0.0.254"), ip("255.255.0.0"), ip("10.0.0.1"));
		d.ustawZgodneIPSys("wiz1");
		assertEquals(Arrays.asList("ifconfig wiz0 127.0.0.3 netmask 255.255.255.0 up", "route add -net 0.0.0.0 wiz0",
				"ifconfig wiz1 10.0.0.2 netmask 255.255.0.0 up", "route add -net 0.0.0.0 wiz1"),
				Files.readAllLines(log.toPath()));
	}

	@Test
	public void macZTekstu() {
		final byte[] mac = { 0, 8, (byte) 0xDC, 0, 0, 1 };
		assertArrayEquals(mac, WIZnet.dajMAC("00-08-DC-00-00-01"));
		assertArrayEquals(mac, WIZnet750SR.dajMAC("00:08:dc:00:00:01"));
		// Mixed separators, no separators and non-hex pairs all give null, while lower-case hex is
		// accepted.
		assertNull(WIZnet.dajMAC("00-08:DC-00-00-01"));
		assertNull(WIZnet.dajMAC("0008DC000001"));
		assertNull(WIZnet750SR.dajMAC("00:08:XY:00:00:01"));
	}

	@Test
	public void zmianyLokalne() throws Exception {
		final WIZnet w = WIZnet100SR.szukaj(ip(IP_A), 2000);
		// No ustaw follows, so these checks see only the fields of w.
		w.ustawieniaIPAuto();
		assertEquals(1, w.dhcp);
		assertEquals(ip("0.0.0.0"), w.brama);
		w.ustawieniaIP(ip("10.0.0.7"), ip("255.0.0.0"), ip("10.0.0.1"));
		assertEquals(0, w.dhcp);
		assertEquals(ip("10.0.0.7"), w.ip);
		// Passing a domain name sets DFlg to 1; the form without one clears the domain and sets
		// DFlg back to 0.
		w.trybKlient("serwer.lan", ip("10.0.0.2"), 6000);
		assertEquals("Klient", w.tryb_pracy());
		assertEquals(1, w.DFlg);
		w.trybKlient(ip("10.0.0.3"), 6001);
		assertEquals(0, w.DFlg);
		assertNull(w.remote_host_domain);
		assertEquals(6001, w.port_zdalny);
		// trybSerwer clears the remote IP but keeps the remote port 6001.
		w.trybSerwer(7000);
		assertEquals("Serwer", w.tryb_pracy());
		assertEquals(ip("0.0.0.0"), w.ip_zdalny);
		assertEquals(6001, w.port_zdalny);
		w.ustawieniaUART(9600, 7, 2, 2, 1);
		assertEquals(Arrays.asList(9600, 7, 2, 2, 1, 1),
				Arrays.asList(w.predkosc, w.bity_danych, w.parzystosc, w.bity_stopu, w.sterowanie, w.interwal));
		w.ustawieniaUART();
		assertEquals(Arrays.asList(115200, 8, 0, 1, 0), Arrays.asList(w.predkosc, w.bity_danych, w.parzystosc,
				w.bity_stopu, w.sterowanie));
		assertEquals(1, w.Dbug);
	}

	@Test(timeout = 10000)
	public void anulujKonczySzukanieWInnymWatku() throws Exception {
		final CountDownLatch pierwszy = new CountDownLatch(1);
		final Thread t = new Thread(() -> {
			try {
				// The search on lo may run for up to 20 seconds and counts the latch down on its
				// first event; any exception it throws is ignored.
				WIZnet100SR.szukaj(20000, e -> pierwszy.countDown(), "lo", -1);
			} catch (Exception e) {
			}
		});
		t.start();
		assertTrue(pierwszy.await(3, TimeUnit.SECONDS));
		final long t0 = System.nanoTime();
		// The search must end within a second of anuluj, well before its 20-second limit; the
		// 10-second test timeout stops the test if the search hangs.
		WIZnet.anuluj(200);
		t.join(3000);
		assertFalse(t.isAlive());
		assertTrue(System.nanoTime() - t0 < 1_000_000_000L);
	}
}
