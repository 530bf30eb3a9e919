/*
 * Holds the network, serial and mode settings of a serial-to-Ethernet device, and finds devices by
 * running the WIZnet100SR search and then the WIZnet750SR search. The setter methods here change
 * only the public fields. Subclasses read from and write to the device through the abstract
 * czytajUstawienia, ustaw and ustawISprawdz, using the shared buf, lacze and ni members. dajMAC
 * converts between the byte array and hex text.
 */
package pl.zensalia.wiznet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class WIZnet {

	//0 klient, 1 mieszany, 2 serwer
	
	//Network Configuration Data
	public byte[] mac;
	public InetAddress ip;
	public InetAddress maska;
	public InetAddress brama;

	public String haslo;

	public String wersja;
	//Device Configuration Data
	public byte tryb_pracy; //0 klient, 1 mieszany, 2 serwer
	public int port;
	public int port_zdalny;         //host
	public InetAddress ip_zdalny;		//host

	public int predkosc;
	public int parzystosc;
	public int bity_danych;
	public int bity_stopu;
	public int sterowanie;

	public byte znak;
	public int liczba;
	public int interwal;
	public int nieaktywnosc;
	
	//WIZNET Serial Configuration
	public byte Dbug;
	public int Ver;
	public byte dhcp;
	public byte udp; // bool
	public byte conn; //Connect mode
	public byte DFlg; //Use DNS
	public InetAddress ip_dns;
	public String remote_host_domain;
	//Setting configuration Info String
	public byte sCfg;
	public byte[] sCfg_string;
	//PPPoE config
	public String PPPoE_id;
	public String PPPoE_password;
	//EnP
	public byte EnP;
	//AT command password
	public String conn_pass;
	
	protected ByteBuffer buf;

	protected Object lacze;
	
	protected NetworkInterface ni;

	/**
	 * Address that every search and UDP write sends to, read once from the system property
	 * wiznet.rozgloszenie.
	 */
	static final String ROZGLOSZENIE = System.getProperty("wiznet.rozgloszenie", "255.255.255.255");

	/**
	 * The 100SR search gets the listener itself and its results come first. For the 750SR results,
	 * one event per device is fired here, with the list as source and the device as new value.
	 */
	public static List<WIZnet> szukaj(int limitCzasu, PropertyChangeListener sluchacz) throws Exception {
		List<WIZnet> lista = new ArrayList<>();
		lista.addAll(WIZnet100SR.szukaj(limitCzasu, sluchacz));
		List<WIZnet> l750SR = WIZnet750SR.szukaj(limitCzasu);
		if(sluchacz!=null && !l750SR.isEmpty()) {
       l750SR.forEach(w -> {
         sluchacz.propertyChange(new PropertyChangeEvent(l750SR, "WIZnet", null, w));
       });
		}
		lista.addAll(l750SR);
		return lista;
	}
	
	/**
	 * The 750SR search runs only when no 100SR is found on the named interface. It has no
	 * interface filter, and the method returns its first hit or null.
	 */
	public static WIZnet szukajPierszy(int timeoutSzukania, String nazwaNI) throws Exception {
		WIZnet100SR wiz = WIZnet100SR.szukajPierszy(timeoutSzukania, nazwaNI);
		if(wiz!=null)
			return wiz;
		List<WIZnet> l = WIZnet750SR.szukaj(timeoutSzukania);
		if(l.isEmpty())
			return null;
		return l.get(0);
	}

	public StringBuilder dajMAC(StringBuilder sb, String lacznik) {
		if(lacznik==null)
		 lacznik = "-";
		final int MAC_ADDRESS_LENGTH = mac.length;
		for(int i=0;i<MAC_ADDRESS_LENGTH;i++)
		{
			// The mask turns a negative byte such as -1 into 255, so the text is "FF" rather than
			// "ffffffff". Values up to 0xF get a leading zero, so 10 becomes "0A".
			int I = (0xFF & mac[i]);
			if(I<=0xF)
				sb.append("0");
			sb.append(Integer.toHexString(I).toUpperCase());
			if(i<MAC_ADDRESS_LENGTH-1)
				sb.append(lacznik);
		}
		return sb;
	}

  /**
   * 
   * @param mac adres MAC rozdzielony znakami '-' lub ':'
   * @return tablica bajtów adresu
   */
  static public byte[] dajMAC(String mac) {
    if(mac==null)
      return null;
    // Dashes are checked first, so "00-08:DC" splits into "00" and "08:DC"; the second part fails
    // to parse and the result is null. Text with neither separator also gives null.
    if(mac.contains("-")) {
      return dajMAC(mac.split("\\-"));
    }
    if(mac.contains(":")) {
      return dajMAC(mac.split("\\:"));
    }
    return null;
  }

  private static byte[] dajMAC(String[] mac) {
    try {
      byte t[] = new byte[mac.length];
      for(int i=0;i<t.length;i++) {
        // Any part that is not hex makes the whole result null. Part count is not checked, so
        // "AA-BB" gives two bytes, and "1FF" is cut to 0xFF.
        t[i] = (byte) (Integer.parseInt(mac[i], 16) & 0xFF);
      }
      return t;
    } catch(Exception e) {
      
    }
    return null;
  }

  public String dajMAC() {
		return dajMAC(new StringBuilder(), null).toString();
	}

	public abstract void czytajUstawienia() throws UnknownHostException;

	public abstract void ustaw(int poPoleceniu) throws Exception;

	public abstract boolean osiagalny(int timeout);

	/**
	 * Ustawia IP=0  MASKA=0  BRAMA=0
	 * @throws UnknownHostException
	 */
	public void ustawieniaIP() throws UnknownHostException { ustawieniaIPAuto();	}

	/**
	 * Ustawia IP=0  MASKA=0  BRAMA=0
	 */
	public void ustawieniaIPAuto() {
	  try {
  		// One InetAddress object is shared by ip, maska and brama, and dhcp becomes 1 even if this
  		// call throws.
  		ip = Inet4Address.getByAddress(new byte[] {0,0,0,0});
  		maska = ip;
  		brama = ip;
    } catch(Exception e) {
    }
		
		dhcp = 1;
	}

	public void ustawieniaIP(InetAddress nowy_ip, InetAddress nowa_maska, InetAddress nowa_brama) {
		ip = nowy_ip;
		maska = nowa_maska;
		brama = nowa_brama;
		// Clears the dhcp flag that ustawieniaIPAuto sets to 1.
		dhcp = 0;
	}

	public String tryb_pracy() {
		// Codes outside 0 to 2 fall through to the error text.
		switch(tryb_pracy) {
			case 0:
				return "Klient";
			case 1:
				return "Mieszany";
			case 2:
				return "Serwer";
		}
		return "!niepoprawny";
	}

	public void trybSerwer(int nowy_port) {
		tryb_pracy = 2;
		port = nowy_port;
		// Server mode clears the domain flag and the remote host address but leaves port_zdalny as
		// it was.
		DFlg = 0;
		remote_host_domain = null;
    try {
      ip_zdalny = Inet4Address.getByAddress(new byte[] {0, 0, 0, 0});
    } catch(Exception e) {
    }
	}

	public void trybKlient(InetAddress ip_docelowy, int nowy_port_docelowy) {
		// ip_dns keeps whatever value a domain-based trybKlient set earlier.
		DFlg = 0; //remote_host
		remote_host_domain = null;
		tryb_pracy = 0;
		this.ip_zdalny = ip_docelowy;
		this.port_zdalny = nowy_port_docelowy;
	}
	
	public void trybKlient(String domena, InetAddress dns, int nowy_port_docelowy) {
		// ip_zdalny is not touched, so it keeps its earlier value while DFlg 1 selects the domain.
		DFlg = 1; //remote_host, domena
		ip_dns = dns;
		remote_host_domain = domena;
		tryb_pracy = 0;
		this.port_zdalny = nowy_port_docelowy;		
	}
	
	public void ustawieniaUART() {
		// Dbug is set after the call, so the five-argument overload leaves Dbug as it was.
		ustawieniaUART(115200, 8, 0, 1, 0);
		Dbug = 1;
	}
	
	public void ustawieniaUART(int predkosc, int bity_danych, int parzystosc, int bity_stopu, int sterowanie) { //Baud
		this.predkosc = predkosc;
		this.bity_danych = bity_danych;
		this.parzystosc = parzystosc;
		this.bity_stopu = bity_stopu;
		this.sterowanie = sterowanie;
		// interwal is reset to 1 on every UART change.
		interwal = 1;
	}

	public static void anuluj(int cooldown) {
		// Only the 100SR search is passed the cooldown.
		WIZnet100SR.anuluj(cooldown);
	}

	public abstract boolean ustawISprawdz(int poPoleceniu, int timeout) throws Exception;

  public abstract void ustawZgodneIPSys(String haslo) throws Exception, InterruptedException;



}
