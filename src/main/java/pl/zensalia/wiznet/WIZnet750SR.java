package pl.zensalia.wiznet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WIZnet750SR extends WIZnet {

/**
 * Shared by every instance and every static search; having one thread means tasks queue behind
 * each other, so a task blocked in I/O delays later submissions and uses up their time limits too.
 */
private static final ExecutorService silnik;
    private static final ThreadFactory fabryka;
    static{
        fabryka=Executors.defaultThreadFactory();
        // Threads are marked daemon so that a task still blocked in network I/O does not keep the
        // JVM running after the application ends.
        silnik=Executors.newSingleThreadExecutor((Runnable r) -> {
            Thread th=fabryka.newThread(r);
            th.setDaemon(true);
            return th;
        });

    }
    private static final ByteBuffer fullRequest;
    /**
     * Query frame sent by the searches; it is static and shared, so its position has to be rewound
     * before each channel write.
     */
    private final static ByteBuffer request;
    private static final ByteBuffer setting;
    /**
     * CR LF terminator added after every record; it is always appended through its backing array,
     * so its own position never moves.
     */
    private static final ByteBuffer endOfCommand;
    
    static {
        fullRequest= ByteBuffer.wrap(new byte[]{0x4D, 0x41, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0D, 0x0A, 0x50, 0x57, 0x20, 0x0D, 0x0A, 0x4D, 0x43, 0x0D, 0x0A,
                0x56, 0x52, 0x0D, 0x0A,
                0x4D, 0x4E, 0x0D, 0x0A, 0x55, 0x4E, 0x0D, 0x0A, 0x53, 0x54, 0x0D, 0x0A, 0x49, 0x4D, 0x0D, 0x0A, 0x4F,
                0x50, 0x0D, 0x0A,
                0x44, 0x44, 0x0D, 0x0A, 0x43, 0x50, 0x0D, 0x0A, 0x50, 0x4F, 0x0D, 0x0A, 0x44, 0x47, 0x0D, 0x0A,
                0x4B, 0x41, 0x0D,
                0x0A, 0x4B, 0x49, 0x0D, 0x0A, 0x4B, 0x45, 0x0D, 0x0A, 0x52, 0x49, 0x0D, 0x0A, 0x4C, 0x49, 0x0D, 0x0A,
                0x53, 0x4D, 0x0D, 0x0A, 0x47, 0x57, 0x0D, 0x0A, 0x44, 0x53, 0x0D, 0x0A, 0x50, 0x49, 0x0D,
                0x0A, 0x50, 0x50, 0x0D, 0x0A, 0x44, 0x58, 0x0D, 0x0A, 0x44, 0x50, 0x0D, 0x0A, 0x44, 0x49, 0x0D, 0x0A,
                0x44, 0x57, 0x0D, 0x0A,
                0x44, 0x48, 0x0D, 0x0A, 0x4C, 0x50, 0x0D, 0x0A, 0x52, 0x50, 0x0D, 0x0A, 0x52, 0x48, 0x0D, 0x0A, 0x42,
                0x52, 0x0D, 0x0A,
                0x44, 0x42, 0x0D, 0x0A, 0x50, 0x52, 0x0D, 0x0A, 0x53, 0x42, 0x0D, 0x0A, 0x46, 0x4C, 0x0D, 0x0A, 0x49,
                0x54, 0x0D, 0x0A,
                0x50, 0x54, 0x0D, 0x0A, 0x50, 0x53, 0x0D, 0x0A, 0x50, 0x44, 0x0D, 0x0A, 0x54, 0x45, 0x0D, 0x0A,
                0x53, 0x53, 0x0D, 0x0A, 0x4E,
                0x50, 0x0D, 0x0A,
                0x53, 0x50, 0x0D, 0x0A});
        
        request= ByteBuffer.wrap(new byte[]{0x4D, 0x41, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0D, 0x0A, 0x50, 0x57, 0x20, 0x0D, 0x0A, 0x4D, 0x43, 0x0D, 0x0A,
                0x56, 0x52, 0x0D, 0x0A,
                0x4F, 0x50, 0x0D, 0x0A, 0x44, 0x44, 0x0D, 0x0A, 0x4C, 0x49, 0x0D, 0x0A, 0x53, 0x4D, 0x0D, 0x0A,
                0x47, 0x57, 0x0D, 0x0A, 0x44, 0x53, 0x0D, 0x0A, 0x4C, 0x50, 0x0D, 0x0A, 0x52, 0x50, 0x0D, 0x0A,
                0x52, 0x48, 0x0D, 0x0A, 0x42, 0x52, 0x0D, 0x0A, 0x44, 0x42, 0x0D, 0x0A, 0x50, 0x52, 0x0D, 0x0A,
                0x53, 0x42, 0x0D, 0x0A, 0x46, 0x4C, 0x0D, 0x0A, 0x50, 0x54, 0x0D, 0x0A, 0x50, 0x53, 0x0D, 0x0A,
                0x50, 0x44, 0x0D, 0x0A, 0x49, 0x4D, 0x0D, 0x0A, 0x43, 0x50, 0x0D, 0x0A, 0x44, 0x47, 0x0D, 0x0A});
        //['M', 'C', '\r', '\n', 'V', 'R', '\r', '\n', 'O', 'P', '\r', '\n', 'L', 'I', '\r', '\n', 'S', 'M', '\r', '\n', 'G', 'W', '\r', '\n', 'D', 'S', '\r', '\n', 'L', 'P', '\r', '\n', 'R', 'P', '\r',
        //  '\n', 'R', 'H', '\r', '\n', 'B', 'R', '\r', '\n', 'D', 'B', '\r', '\n', 'P', 'R', '\r', '\n', 'S', 'B', '\r', '\n', 'F', 'L', '\r', '\n', 'P', 'T', '\r', '\n', 'P', 'S', '\r', '\n', 'P', 'D', 
        // '\r', '\n', 'I', 'M', '\r', '\n', 'C', 'P', '\r', '\n', 'D', 'G', '\r', '\n'] 
        setting=ByteBuffer.wrap(new byte[]{0x4D,0x43, 0x0D, 0x0A, 0x56, 0x52, 0x0D, 0x0A, 
            0x4F, 0x50, 0x0D, 0x0A, 0x4C, 0x49, 0x0D, 0x0A, 0x53, 0x4D, 0x0D, 0x0A, 
            0x47, 0x57, 0x0D, 0x0A, 0x44, 0x53, 0x0D, 0x0A, 0x4C, 0x50, 0x0D, 0x0A, 
            0x52, 0x50, 0x0D, 0x0A, 0x52, 0x48, 0x0D, 0x0A, 0x42, 0x52, 0x0D, 0x0A, 
            0x44, 0x42, 0x0D, 0x0A, 0x50, 0x52, 0x0D, 0x0A, 0x53, 0x42, 0x0D, 0x0A, 
            0x46, 0x4C, 0x0D, 0x0A, 0x50, 0x54, 0x0D, 0x0A, 0x50, 0x53, 0x0D, 0x0A, 
            0x50, 0x44, 0x0D, 0x0A, 0x49, 0x4D, 0x0D, 0x0A, 0x43, 0x50, 0x0D, 0x0A, 0x44, 0x47, 0x0D, 0x0A});
        endOfCommand=ByteBuffer.wrap(new byte[]{0x0D, 0x0A});
    }
    
    /**
     * Prefix that a reply must begin with to be accepted; it is compared against the first two
     * bytes of the receive buffer.
     */
    private static final String MA="MA";
    private final static int byteLength=0;
    /**
     * Cached toString text, built on the first call and reused afterwards.
     */
    private String opis;
    private static Future<Boolean> wynik = null;

    /**
     * Broadcasts the query and gathers devices until a receive times out; limit applies to each
     * receive separately, so the total time grows with the number of replies. Example: limit 500
     * with replies at 100, 200 and 300 ms ends about 800 ms after sending, with three entries.
     * Errors other than the timeout are printed, and whatever was collected so far is returned.
     */
    public static List<WIZnet> szukaj(int limit) throws Exception {
        List<WIZnet> lista = new ArrayList<>();
        DatagramSocket SC = null;
        try {
            SC = new DatagramSocket();

            DatagramPacket dp = new DatagramPacket(request.array(), 103);
            dp.setAddress(InetAddress.getByName(ROZGLOSZENIE));
            dp.setPort(50001);
            SC.setBroadcast(true);
            SC.send(dp);
            while (true) {
                // A new 512-byte buffer for every packet, because each accepted instance keeps its
                // buffer as buf; reusing one buffer would overwrite devices found earlier.
                ByteBuffer buf = ByteBuffer.allocate(512);
                DatagramPacket p = new DatagramPacket(buf.array(), 512);
                SC.setSoTimeout(limit);
                SC.receive(p);
                // Packets from any other source port are ignored, and the wait starts again.
                if (p.getPort() == 50001) {
                    // The buffer wraps the packet's data array, so this reads the first two
                    // received bytes.
                    String s = new String(buf.array(), 0, 2);
                    if (MA.equals(s)) {
                        WIZnet wiz = new WIZnet750SR();
                        wiz.buf = buf;
                        // Storing the DatagramSocket makes ustaw take its UDP broadcast path for
                        // this instance.
                        wiz.lacze = SC;
                        wiz.czytajUstawienia();
                        lista.add(wiz);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
        } catch (Exception E) {
            E.printStackTrace();
        } finally {
            // Runs on every exit, including the timeout that normally ends the loop.
            if (SC != null) {
            SC.disconnect();
            SC.close();
        }}
        return lista;
    }

    /**
     * Broadcasts a frame addressed by MAC and returns true as soon as a reply starting with "MA"
     * comes from port 50001, and false when the wait ends by timeout or by any error. osiagalny
     * returns this result.
     */
    public static boolean szukaj(byte[] mac, int limit) throws Exception {
        DatagramSocket SC = null;
        try {
            SC = new DatagramSocket();

            // 19 bytes = 2 for "MA" + 6 for the MAC + 11 command bytes, so mac must be exactly six
            // bytes; a longer array overflows the buffer, and the catch below turns that into
            // false.
            ByteBuffer buffer = ByteBuffer.allocate(19);
            ByteBuffer command = ByteBuffer.wrap(new byte[]{0x0D, 0x0A, 0x50, 0x57, 0x20,
                 0x0D, 0x0A, 0x4C, 0x49, 0x0D, 0x0A});
            buffer.put(MA.getBytes());
            buffer.put(mac);
            buffer.put(command.array());

            DatagramPacket dp = new DatagramPacket(buffer.array(), 19);
            dp.setAddress(InetAddress.getByName(ROZGLOSZENIE));
            dp.setPort(50001);
            SC.setBroadcast(true);
            SC.send(dp);
            while (true) {
                ByteBuffer buf = ByteBuffer.allocate(64);
                DatagramPacket p = new DatagramPacket(buf.array(), 64);
                SC.setSoTimeout(limit);
                SC.receive(p);
                if (p.getPort() != 50001) {
                    continue;
                }
                String s = new String(buf.array(), 0, 2);
                if (MA.equals(s)) {
                    return true;
                }
            }
        } catch (SocketTimeoutException e) {
            return false;
        } catch (Exception E) {
            E.printStackTrace();
            return false;
        } finally {
            if (SC != null) {
            SC.disconnect();
            SC.close();
        }}
    }

    /**
     * Queries one address over TCP on port 50001 and returns the parsed device, or null after a
     * timeout or a non-execution error. Failures inside the task, such as a refused connection or
     * a reply without the "MA" prefix, are rethrown wrapped in an Exception.
     */
    public static WIZnet szukaj(InetAddress ip, int limit) throws Exception {

        SocketChannel sc = SocketChannel.open();
        WIZnet wiz = null;
        try {
            //czeka limit czasu na połączenie
            sc.configureBlocking(true);
            final InetSocketAddress isadd = new InetSocketAddress(ip, 50001);
            Future<WIZnet> wynik=silnik.submit(() ->{
                    sc.connect(isadd);
        
            // The loop below reads until all 512 bytes have arrived or the device closes; if it
            // sends less and stays connected, only the Future.get limit ends the wait.
            ByteBuffer buf = ByteBuffer.allocate(512);
            // A previous write leaves the shared buffer at its limit; without the rewind nothing
            // would be sent.
            request.rewind();
            sc.write(request);
            while(buf.remaining()>0 && sc.read(buf)>=0);
            buf.rewind();
            String s = new String(buf.array(), 0, 2);
            if (MA.equals(s)) {
                WIZnet wiznet = new WIZnet750SR();
                wiznet.buf = buf;
                wiznet.czytajUstawienia();
                // Storing an InetSocketAddress rather than a socket makes ustaw use its TCP path
                // for this instance.
                wiznet.lacze = isadd;
                return wiznet;
            } else {
                throw new Exception("Zła odpowiedz");
            }
                });
                // The wait includes any time the task spends queued behind other work on silnik.
                wiz=wynik.get(limit, TimeUnit.MILLISECONDS);
        } catch (TimeoutException tex) {
            tex.printStackTrace();
        } catch(ExecutionException eex){
            throw new Exception("Niepowodzenie", eex);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        } finally {
            try {
                // Closing the channel also makes a task still blocked in connect or read fail,
                // which frees the single executor thread.
                sc.close();
            } catch (Exception Ex) {
                Ex.printStackTrace();
            }
        }
        return wiz;
    }

    /**
     * Read from the "DD" record and written back unchanged by zapiszUstawienia.
     */
    private byte DD;
    private byte inactivityTimer;
    private byte serialCommandEnable;
    private String serialCommandCode;
    private byte identificationCode;
    private byte keepAlivePacket;
    private byte initialKeepAlivePacket;
    private byte retryKeepAlivePacket;
    
/**
 * Converts the whole 512-byte buffer to text and splits it on CR LF; the first two characters of
 * each record select the field, and the rest is the value. Unmatched prefixes, including the run
 * of NUL characters from the unused zero bytes after the reply, are skipped. Malformed numbers
 * throw NumberFormatException, leaving the fields parsed so far set.
 */
@Override
    public void czytajUstawienia() throws UnknownHostException {
        buf.rewind();
        byte[] data = buf.array();
        String charData = new String(data);
        Scanner scan = new Scanner(charData);
        scan.useDelimiter("\r\n");
        while(scan.hasNext()){
            String text=scan.next();
            String cmd = text.substring(0, 2);

            //select action
            switch (cmd) {
                case "MA":
                    break;
                // Six colon-separated hex pairs become the six MAC bytes, e.g.
                // "MC0A:1B:2C:3D:4E:5F" gives 0x0A..0x5F; fewer than six parts throws
                // ArrayIndexOutOfBoundsException.
                case "MC": {
                    mac = new byte[6];
                    //mac address
                    String[] macAddressParts = text.substring(2).split(":");
                    //set MAC address
                    for (int i = 0; i < 6; i++) {
                        mac[i] = (byte) Integer.parseInt(macAddressParts[i], 16);
                    }
                    break;
                }
                // Removes the dots and parses the digits that remain, e.g. "VR1.2.3" gives Ver
                // 123; toString prints Ver as its high and low byte, so 123 shows as "0.123".
                case "VR": {
                    String[] vr = text.substring(2).split("\\.");
                    String vrs = "";
                    for (int i = 0; i < vr.length; i++) {
                        vrs += vr[i];
                    }
                    Ver = Integer.parseInt(vrs);
                    break;
                }
                // Device values 1 and 2 are swapped when stored (1 becomes 2, 2 becomes 1), and 3
                // only sets udp to 1, leaving tryb_pracy as it was. Other values are stored as
                // they are; zapiszUstawienia applies the reverse mapping.
                case "OP": {
                    int op = Integer.parseInt(text.substring(2));
                    if (op == 1) {
                        op = 2;
                        tryb_pracy = (byte) op;
                        udp = 0;
                    } else if (op == 2) {
                        op = 1;
                        tryb_pracy = (byte) op;
                        udp = 0;
                    } else if(op==3){
                        udp=1;
                    } else {
                        tryb_pracy = (byte) op;
                        udp = 0;
                    }
                    break;
                }
                // Each decimal part is cast to a byte, so 200 becomes -56, yet getByAddress still
                // yields the address with 200, because the bytes are unsigned in the address; no
                // DNS lookup is made for raw bytes.
                case "LI": {
                    //ip1
                    String[] ipAddressParts = text.substring(2).split("\\.");
                    //set IP address bytes
                    byte[] ipAd = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        ipAd[i] = (byte) Integer.parseInt(ipAddressParts[i]);
                    }
                    ip = InetAddress.getByAddress(ipAd);
                    break;
                }

                case "SM": {
                    //mask1
                    String[] maskParts = text.substring(2).split("\\.");
                    //set mask bytes
                    byte[] mask = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        mask[i] = (byte) Integer.parseInt(maskParts[i]);
                    }
                    maska = InetAddress.getByAddress(mask);
                    break;
                }
                case "GW": {
                    //gateway
                    String[] gateParts = text.substring(2).split("\\.");
                    //set gateway bytes
                    byte[] gate = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        gate[i] = (byte) Integer.parseInt(gateParts[i]);
                    }
                    brama = InetAddress.getByAddress(gate);
                    break;
                }

                case "LP":
                    //local port
                    port = Integer.parseInt(text.substring(2));
                    break;
                case "RP":
                    //remote port
                    port_zdalny = Integer.parseInt(text.substring(2));
                    break;
                // A value starting with a digit is parsed as a dotted address, with DFlg 0 and an
                // empty domain. Anything else is kept as a host name, with DFlg 1 and no address;
                // zapiszUstawienia uses DFlg to choose which one to write. An empty value throws
                // StringIndexOutOfBoundsException.
                case "RH": {

                    String rh = text.substring(2);

                    if (Character.isDigit(rh.charAt(0))) {
                        String[] ipParts = text.substring(2).split("\\.");
                        //set IP address bytes
                        byte[] ipZD = new byte[4];
                        for (int i = 0; i < 4; i++) {
                            ipZD[i] = (byte) Integer.parseInt(ipParts[i]);
                        }
                        ip_zdalny = InetAddress.getByAddress(ipZD);
                        remote_host_domain = "";
                        DFlg = 0;
                    } else {
                        ip_zdalny = null;
                        remote_host_domain = rh;
                        DFlg = 1;
                    }
                }
                break;
                // Maps the index 0..13 to a bit rate, e.g. "BR12" gives 115200; any other index
                // throws IllegalArgumentException, and the records after it stay unparsed.
                case "BR":

                    // baudRate
                    int baudRate = Integer.parseInt(text.substring(2));
                    switch (baudRate) {
                        case 0:
                            predkosc = 300;
                            break;
                        case 1:
                            predkosc = 600;
                            break;
                        case 2:
                            predkosc = 1200;
                            break;
                        case 3:
                            predkosc = 1800;
                            break;
                        case 4:
                            predkosc = 2400;
                            break;
                        case 5:
                            predkosc = 4800;
                            break;
                        case 6:
                            predkosc = 9600;
                            break;
                        case 7:
                            predkosc = 14400;
                            break;
                        case 8:
                            predkosc = 19200;
                            break;
                        case 9:
                            predkosc = 28800;
                            break;
                        case 10:
                            predkosc = 38400;
                            break;
                        case 11:
                            predkosc = 57600;
                            break;
                        case 12:
                            predkosc = 115200;
                            break;
                        case 13:
                            predkosc = 230400;
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                    break;
                // 0 means 7 data bits; any other value means 8.
                case "DB":
                    // data bits
                    int db = Integer.parseInt(text.substring(2));
                    if (db == 0) {
                        bity_danych = 7;
                    } else {
                        bity_danych = 8;
                    }
                    break;
                case "PR":
                    // parity
                    parzystosc = (byte) Integer.parseInt(text.substring(2));
                    break;
                // The value is not parsed; bity_stopu is set to 1 whatever the record holds.
                case "SB":
                    // stop bit
                    bity_stopu=1;
                    break;
                case "FL":
                    sterowanie = (byte) Integer.parseInt(text.substring(2));
                    break;
                case "PT":
                    interwal = (byte) Integer.parseInt(text.substring(2));
                    break;
                case "PS":
                    liczba = (byte) Integer.parseInt(text.substring(2));
                    break;
                // A two-character value is parsed as a decimal number, e.g. "PD00" gives 0;
                // otherwise the first byte of the value is stored, e.g. "PDx" gives the code of
                // 'x'.
                case "PD":
                    if (text.substring(2).length() == 2) {
                        znak = (byte) Integer.parseInt(text.substring(2));
                    } else {
                        znak = text.substring(2).getBytes()[0];
                    }
                    break;
                case "DS":
                    String[] dnsParts = text.substring(2).split("\\.");
                    //set DNS address bytes
                    byte[] dns = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        dns[i] = (byte) Integer.parseInt(dnsParts[i]);
                    }
                    ip_dns = InetAddress.getByAddress(dns);

                    break;
                case "IM":

                    // dhcp
                    dhcp = (byte) Integer.parseInt(text.substring(2));
                    break;
                case "CP":
                    EnP = (byte) Integer.parseInt(text.substring(2));
                    break;
                // Stored inverted: 0 becomes 1, and any other value becomes 0.
                case "DG":
                    int dg = Integer.parseInt(text.substring(2));
                    if (dg == 0) {
                        dg = 1;
                    } else {
                        dg = 0;
                    }
                    Dbug = (byte) dg;
                    break;
                case "DD":
                    DD = (byte) Integer.parseInt(text.substring(2));
                    break;
            }
        }
        scan.close();
    }
    
    /**
     * Rewrites buf from position 0 as a write frame: "MA", the MAC, CR LF, a "PW " record, then
     * one record per setting, numbers in decimal as czytajUstawienia reads them. ip, maska, brama
     * and ip_dns must be non-null, and predkosc must be one of the fourteen rates, or the method
     * throws. After it returns, buf.position() is the frame length that the UDP path of ustaw sends.
     */
    private void zapiszUstawienia(){
            buf.rewind();
            buf.put(MA.getBytes());
            buf.put(mac);
            buf.put(endOfCommand.array());
            buf.put("PW ".getBytes());
            
            buf.put(endOfCommand.array());
            //DHCP
            buf.put("IM".getBytes());
            buf.put(Integer.toString(dhcp).getBytes());
            buf.put(endOfCommand.array());
            
            //ip1
            buf.put("LI".getBytes());
            buf.put(ip.getHostAddress().getBytes());
            buf.put(endOfCommand.array());
            //mask
            buf.put("SM".getBytes());
            buf.put(maska.getHostAddress().getBytes());
            buf.put(endOfCommand.array());
            //gate
            buf.put("GW".getBytes());
            buf.put(brama.getHostAddress().getBytes());
            buf.put(endOfCommand.array());
            //dns
            buf.put("DS".getBytes());
            buf.put(ip_dns.getHostAddress().getBytes());
            buf.put(endOfCommand.array());
            //local port
            buf.put("LP".getBytes());
            buf.put(Integer.toString(port).getBytes());
            buf.put(endOfCommand.array());
            
        
            // operationMode
            buf.put("OP".getBytes());
            // Reverse of the parse mapping: udp 1 gives '3', tryb_pracy 1 gives '2', 2 gives '1'
            // and 0 gives '0'; any other tryb_pracy leaves the value empty.
            if (udp == 1){
                buf.put((byte) '3');
            } else if (tryb_pracy == 1) {
                buf.put((byte) '2');
            }else if(tryb_pracy == 2) {
                buf.put((byte) '1');
            }else if(tryb_pracy == 0){
                buf.put((byte)'0');
            }
            buf.put(endOfCommand.array());

            buf.put("CP".getBytes());
            buf.put(Integer.toString(EnP).getBytes());
            buf.put(endOfCommand.array());

            buf.put("DD".getBytes());
            buf.put(Integer.toString(DD).getBytes());
            buf.put(endOfCommand.array());

            buf.put("DG".getBytes());
            // Written inverted, as czytajUstawienia reads it: '1' when the field is 0, else '0'.
            if (Dbug== 0)buf.put((byte) '1');
            else buf.put((byte) '0');
            buf.put(endOfCommand.array());
            
            // Reverse of the parse table: rates 300..28800 become one digit and 38400..230400
            // become the two ASCII digits "10".."13"; any other rate throws
            // IllegalArgumentException with the frame half written.
            buf.put("BR".getBytes());
            // baudRate
            switch (predkosc) {
                case 300:
                    // 300 bps
                    buf.put((byte) '0');
                    break;
                case 600:
                    // 600 bps
                    buf.put((byte) '1');
                    break;
                case 1200:
                    // 1200 bps
                    buf.put((byte) '2');
                    break;
                case 1800:
                    // 1800 bps
                    buf.put((byte) '3');
                    break;
                case 2400:
                    // 2400 bps
                    buf.put((byte) '4');
                    break;
                case 4800:
                    // 4800 bps
                    buf.put((byte) '5');
                    break;
                case 9600:
                    // 9600 bps
                    buf.put((byte) '6');
                    break;
                case 14400:
                    // 14400 bps
                    buf.put((byte) '7');
                    break;
                case 19200:
                    // 19200 bps
                    buf.put((byte) '8');
                    break;
                case 28800:
                    // 28800 bps
                    buf.put((byte) '9');
                    break;
                case 38400:
                    // 38400 bps
                    buf.put(new byte[]{0x31, 0x30});
                    break;
                case 57600:
                    // 57600 bps
                    buf.put(new byte[]{0x31, 0x31});
                    break;
                case 115200:
                    buf.put(new byte[]{0x31, 0x32});
                    break;
                case 230400:
                    buf.put(new byte[]{0x31, 0x33});
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            buf.put(endOfCommand.array());
            
            buf.put("DB".getBytes());
            if (bity_danych == 8) {
                buf.put((byte) '1');
            } else {
                buf.put((byte) '0');
            }
            buf.put(endOfCommand.array());
            
            buf.put("PR".getBytes());
            buf.put(Integer.toString(parzystosc).getBytes());
            buf.put(endOfCommand.array());
            
            buf.put("SB".getBytes());
            buf.put((byte) '0');
            buf.put(endOfCommand.array());
            
            buf.put("FL".getBytes());
            buf.put(Integer.toString(sterowanie).getBytes());
            buf.put(endOfCommand.array());
            
            buf.put("PT".getBytes());
            buf.put(Integer.toString(interwal).getBytes());
            buf.put(endOfCommand.array());
            
            buf.put("PS".getBytes());
            buf.put(Integer.toString(liczba).getBytes());
            buf.put(endOfCommand.array());
            
            // Zero is written as the two characters "00"; any other value is written as a single
            // raw byte.
            buf.put("PD".getBytes());
            if (znak==0){
                buf.put(new byte[]{0x30,0x30});
            } else buf.put(znak);
            buf.put(endOfCommand.array());
            
            buf.put("RP".getBytes());
            buf.put(Integer.toString(port_zdalny).getBytes());
            buf.put(endOfCommand.array());
            
            buf.put("RH".getBytes());
            // The address text is written only when DFlg is 0 and an address exists; otherwise
            // remote_host_domain is written, and it must not be null.
            if (DFlg == 0 && ip_zdalny!=null) {
                //ip2
                buf.put(ip_zdalny.getHostAddress().getBytes());
            } else {
                //dns_remote_host
                buf.put(remote_host_domain.getBytes());
            }
            // After this record come the stored setting frame and then the "SV" and "RT" records,
            // each closed by CR LF.
            buf.put(endOfCommand.array());
            
            //read back the settings
            buf.put(setting.array());
            
            //SV
            buf.put("SV".getBytes());
            buf.put(endOfCommand.array());
            
            //restart
            buf.put("RT".getBytes());
            buf.put(endOfCommand.array());            
    }
    
    public boolean zgodnoscParametrow(){
        if(brama!=null && ip!=null && maska!=null){
            byte[] ipAddress=ip.getAddress();
            int ipAddress2=((ipAddress[0]&0xFF)<<24) |
                                ((ipAddress[1]&0xFF)<<16)  |
                                ((ipAddress[2]&0xFF)<<8)  |
                                ((ipAddress[3]&0xFF)<<0);
            byte[] gateway=brama.getAddress();
            int gateway2=((gateway[0]&0xFF)<<24) |
                                ((gateway[1]&0xFF)<<16)  |
                                ((gateway[2]&0xFF)<<8)  |
                                ((gateway[3]&0xFF)<<0);
            byte[] mask=maska.getAddress();
            int mask2=((mask[0]&0xFF)<<24) |
                                ((mask[1]&0xFF)<<16)  |
                                ((mask[2]&0xFF)<<8)  |
                                ((mask[3]&0xFF)<<0);
            if((ipAddress2&mask2)==((gateway2&mask2)))return true;
        }
        return false;
    }

    /**
     * Refuses with an exception when the IP and the gateway are in different subnets. Otherwise it
     * builds the frame and sends it over UDP when lacze is a DatagramSocket, or over TCP to the
     * stored address. On both paths a timeout from Future.get reaches the caller as
     * TimeoutException.
     */
    @Override
    public void ustaw(int limit) throws Exception {
        if (zgodnoscParametrow()) {
        zapiszUstawienia();

        if (lacze instanceof DatagramSocket) {
            // Followed by a fixed five-second pause before the new socket is opened.
            WIZnet100SR.anuluj(1000);
            Thread.sleep(5000);
            DatagramSocket stare = (DatagramSocket) lacze;
            stare.disconnect();
            // Binding local port 50001 fails with a BindException if another socket on this host
            // already holds that port.
            final DatagramSocket ds = new DatagramSocket(50001);
            try {
                Future<Boolean> ustawF = silnik.submit(() -> {
                    // The packet covers only the first buf.position() bytes, i.e. the frame
                    // zapiszUstawienia just wrote.
                    DatagramPacket p = new DatagramPacket(buf.array(), buf.position());
                    p.setAddress(InetAddress.getByName(ROZGLOSZENIE));
                    p.setPort(50001);
                    ds.setBroadcast(true);
                    ds.send(p);
                    p = new DatagramPacket(new byte[512], 512);
                    while (true) {
                        ds.receive(p);
                        if (p.getPort() == 50001) {
                            String s = new String(p.getData(), 0, 2);
                            if (MA.equals(s)) {
                                break;
                            }
                        }
                    }

                    // On success lacze points at the new socket, which the finally block below
                    // closes once the wait ends.
                    lacze = ds;
                    return true;
                });
                ustawF.get(limit, TimeUnit.MILLISECONDS);
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } else {
            // TCP path: the rewind sets position 0 but keeps the limit at the capacity, so the
            // whole buffer is written, including bytes after the frame; the reply is then read
            // into the same buffer until it is full or the device closes, and must start with "MA".
            InetSocketAddress sa = (InetSocketAddress) lacze;
            SocketChannel sc = SocketChannel.open();
            try {
                Future<Boolean> wynik = silnik.submit(() -> {
                    sc.connect(sa);
                    buf.rewind();
                    sc.write(buf);
                    buf.rewind();
                    //czekam na dowolny zestaw bajtów
                    while (buf.remaining() > 0 && sc.read(buf) >= 0) {
                    }
                    buf.rewind();
                    String s = new String(buf.array(), 0, 2);
                    if (!MA.equals(s)) {
                        throw new Exception("Nieprawidłowa odpowiedz");
                    }
                    System.out.println("Ustawiono na " + sa);
                    return true;
                });
                // A timeout propagates to the caller, and the finally block closes the channel,
                // which also releases a task blocked in read.
                wynik.get(limit, TimeUnit.MILLISECONDS);
            } finally {
                if (sc != null) {
                    sc.close();
                }
            }
        }
        } else throw new Exception("Niezgodność międz adresem IP i bramą");
    }

    /**
     * Any exception from the MAC search is printed and gives false.
     */
    @Override
    public boolean osiagalny(int limit) {
        boolean osiagalny=false;
        try{
            osiagalny=szukaj(mac, limit);
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return osiagalny;
    }

    /**
     * Returns true whenever ustaw returns normally; failures reach the caller only as exceptions.
     */
    @Override
    public boolean ustawISprawdz(int limit,int n) throws Exception {
        ustaw(limit);
        return true;
    }

    /**
     * Finds the device again by its own MAC on interface ni and compares the operating mode, the
     * bit rate and dhcp, printing the first difference found. If the device cannot be found,
     * including when ni is null, it throws.
     */
    public boolean sprawdzUstawienia(int limit) throws Exception {
        WIZnet750SR wiz0 = szukaj(mac, limit,ni);
        if (wiz0 == null) {
            throw new Exception("Nie można ponownie znaleźć urządzenia");
        }
        if (this.tryb_pracy != wiz0.tryb_pracy) {
            System.out.println("Inny tryb pracy:"+wiz0.tryb_pracy());
            return false;
        }
        if (this.predkosc != wiz0.predkosc){
            System.out.println("Inna prędkość:"+wiz0.predkosc);
            return false;
        }
        if (this.dhcp != wiz0.dhcp){
            System.out.println("Inny tryb IP:"+wiz0.dhcp);
            return false;
        }
        return true;
    }

    //potrzebne do sprawdzenia, że dostaliśmy whłaściwe urządzenie. używane np. do sprawdzania ustawień po resecie

    public static WIZnet750SR szukaj(byte[] mac0, int Tlimit, NetworkInterface ni) throws Exception {
        

        // Runs SzukaniePoMAC on silnik and waits up to Tlimit ms; a null interface returns null
        // without submitting anything.
        if (ni == null) {
            return null;
        }
        
        System.out.println("Wyszukiwanie po mac na "+ni);
        Future<WIZnet750SR> f = silnik.submit(new SzukaniePoMAC(mac0, Tlimit, ni));
        try {
            WIZnet750SR wiz = f.get(Tlimit, TimeUnit.MILLISECONDS);
            if (wiz != null) {
                System.out.println("Znaleziono " + wiz);
            } else {
                System.out.println("Nie znalazlem po mac");
            }
            return wiz;
        } catch (TimeoutException te) {
                // The task also uses Tlimit as its socket timeout, so its pending receive ends by
                // itself and returns null, freeing the executor thread.
                System.out.println("Nie znalazlem po mac. Limit!");
            f.cancel(true);
            return null;
        } catch(ExecutionException ee){
            throw new Exception("Niepowodzenie", ee);
        } finally {
            // Runs after every outcome, including a timeout and an error.
            anuluj(200);
        }
    }
    
    /**
     * Task that binds a socket to the first address of interface ni on local port 5001, broadcasts
     * the query and returns the first reply whose parsed MAC equals mac0. Replies with another MAC
     * are printed and skipped. A receive timeout or any other exception ends it with null. Because
     * silnik has one thread, two of these tasks never hold port 5001 at the same time.
     */
    static class SzukaniePoMAC implements Callable<WIZnet750SR> {

        private final int Tlimit;
        private final NetworkInterface ni;
        private final byte[] mac0;

        public SzukaniePoMAC(byte[] mac0, int Tlimit, NetworkInterface ni) {
            this.Tlimit = Tlimit;
            this.ni = ni;
            this.mac0 = mac0;
        }

        @Override
        public WIZnet750SR call() {
            DatagramSocket SC = null;
            try {
                List<InterfaceAddress> ial=ni.getInterfaceAddresses();
                // An interface without addresses gives null before anything is sent.
                if(ial.isEmpty())return null;
                final InterfaceAddress ia1=ial.get(0);
                SC = new DatagramSocket(5001,ia1.getAddress());

                // Sends the first 99 bytes of the shared query frame.
                DatagramPacket dp = new DatagramPacket(request.array(), 99);
                dp.setAddress(InetAddress.getByName(ROZGLOSZENIE));
                dp.setPort(50001);
                SC.setBroadcast(true);
                SC.send(dp);
                while (true) {
                    ByteBuffer buf = ByteBuffer.allocate(512);
                    DatagramPacket p = new DatagramPacket(buf.array(), 512);
                    System.out.println("Czekam");
                    // Set before each receive, so every skipped reply restarts the Tlimit wait.
                    SC.setSoTimeout(Tlimit);
                    SC.receive(p);
                    System.out.println("Odebrano");
                    System.out.println("Karta: "+SC.getInetAddress()+", "+SC.getRemoteSocketAddress());
                    if (p.getPort() == 50001) {
                        String s = new String(buf.array(), 0, 2);
                        if (MA.equals(s)) {
                            WIZnet750SR wiz = new WIZnet750SR();
                            wiz.buf = buf;
                            wiz.lacze = SC;
                            // Keeping the interface lets sprawdzUstawienia search again on the
                            // same interface.
                            wiz.ni = ni;

                            wiz.czytajUstawienia();
                            if (wiz.sprawdzMAC(mac0)) {
                                return wiz;
                            } else{
                                System.out.println("Nie ten MAC");
                                System.out.println(wiz);
                            }
                        }
                    }
                }
            } catch (Exception E) {
                E.printStackTrace();
            } finally {
                if (SC != null) {
            SC.disconnect();
            SC.close();
        }}            return null;
        }
       
    }
    
    /**
     * A null on either side gives false; otherwise the arrays must match in length and in every
     * byte.
     */
    public boolean sprawdzMAC(byte[] mac0){
        if(mac0==null || this.mac==null)return false;
        return Arrays.equals(mac0, this.mac);
    }

    @Override
    public void ustawZgodneIPSys(String nazwaIS) throws Exception, InterruptedException {
        String sys = System.getProperty("os.name");
        if (sys != null && sys.contains("indows")) {
            NetworkInterface ni = NetworkInterface.getByName(nazwaIS);
            if (ni == null) {
                throw new Exception("Niema takiego interfejsu");
            }
            System.out.println("NI name: " + nazwaIS + "; " + ni);
            // Only the first address of the interface is compared with the ipconfig lines.
            String AdresIS = ni.getInterfaceAddresses().get(0).getAddress().getHostAddress();
            System.out.println("NI IP adr: " + AdresIS);
            String l;
            String nazwaWin = null;
            Process pr1 = Runtime.getRuntime().exec("ipconfig");
            BufferedReader br = new BufferedReader(new InputStreamReader(pr1.getInputStream()));
            while ((l = br.readLine()) != null) {
                System.out.println(l);
                // An adapter header line, e.g. "Ethernet adapter Local Area Connection:", gives
                // the name "Local Area Connection" from its third token on; a header with fewer
                // than three tokens throws.
                if (l.endsWith(":")) {
                    StringTokenizer st = new StringTokenizer(l, " :", false);
                    StringBuilder sb=new StringBuilder();
                    if (st.countTokens() >= 3) {
                    st.nextToken();
                    st.nextToken();
                    sb.append(st.nextToken());
                    while (st.hasMoreTokens()) {
                        sb.append(" ");
                        sb.append(st.nextToken());
                    }
                    } else throw new Exception("Niepowodzenie");
                    nazwaWin=sb.toString();
                }
                if (!l.contains(":")) {
                    continue;
                }
                String[] sp = l.split(":");
                // Stops at the first "label : value" line whose value equals the interface
                // address, so nazwaWin holds the header seen last before it.
                if (sp == null || sp.length <= 1 || !sp[1].trim().equals(AdresIS)) {
                    continue;
                }
                System.out.println("Ustawiam IP na " + nazwaWin);
                break;
            }
            br.close();
            System.out.println("Nazwa Windows: " + nazwaWin);
            StringBuilder sb = new StringBuilder();
            sb.append("netsh interface ip set address name=\"").append(nazwaWin).append("\"");
            //static
            byte[] add = ip.getAddress();
            if ((0xff & add[add.length - 1]) >= 254) {
                add[add.length - 1] = 2;
            } else {
                add[add.length - 1]++;
            }
            sb.append(" source=static addr=").append(InetAddress.getByAddress(add).getHostAddress());
            sb.append(" mask=").append(maska.getHostAddress());
            sb.append(" gateway=none");

            System.out.println("\n\n=================================================\nexec:" + sb);

            Process pr = Runtime.getRuntime().exec(sb.toString());
            InputStream is = pr.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            sb = new StringBuilder();
            while ((l = br.readLine()) != null) {
                System.out.println(l);
                sb.append(l);
            }
            // The exit code is checked after the output has been read to its end and the process
            // has exited; a nonzero code throws with the collected output as the message.
            pr.waitFor();
            System.out.println("Wynik: " + pr.exitValue());
            if (pr.exitValue() != 0) {
                throw new Exception(sb.toString());
            }
            // Followed by a fixed ten-second pause after the address change.
            Thread.sleep(10000);
        } else {
            // On this path the exit codes of both commands are not checked.
            StringBuilder sb = new StringBuilder("ifconfig ");
            sb.append(nazwaIS);
            byte[] add = ip.getAddress();
            if ((0xff & add[add.length - 1]) >= 254) {
                add[add.length - 1] = 2;
            } else {
                add[add.length - 1]++;
            }
            sb.append(" ").append(InetAddress.getByAddress(add).getHostAddress());
            sb.append(" netmask ").append(maska.getHostAddress());
            sb.append(" up");

            System.out.println("exec:" + sb);

            Process pr = Runtime.getRuntime().exec(sb.toString());
            pr.waitFor();

            pr = Runtime.getRuntime().exec("route add -net 0.0.0.0 " + nazwaIS);
            pr.waitFor();
        }
        

    }

    /**
     * The text is built once; later changes to Ver or mac do not show in it.
     */
    @Override
    public String toString(){
        if(opis==null){
            StringBuilder sb=new StringBuilder("WIZ750SR");
            // Prints Ver as its high and low byte, e.g. 258 gives "1.2".
            sb.append(" ").append(Ver>>>8).append('.').append(Ver&0xFF);
            sb.append(" ");
            dajMAC(sb, null);
            opis=sb.toString();
        }
        return opis;
    }
    
    /**
     * Accepts hex parts separated by '-' or ':', e.g. "0A-1B-2C" gives {0x0A, 0x1B, 0x2C}; the
     * array has one byte per part, and any other form gives null.
     */
    public static byte[] dajMAC(String mac){
        if(mac==null)return null;
        if(mac.contains("-"))return dajMAC(mac.split("\\-"));
        if(mac.contains(":"))return dajMAC(mac.split("\\:"));
        return null;
    }
    
    private static byte[] dajMAC(String[] mac){
        try{
        byte[] t=new byte[mac.length];
        // A part that is not hex throws inside the try, and the method then returns null.
        for(int i=0;i<t.length;i++)t[i]=(byte) (Integer.parseInt(mac[i],16) & 0xFF);
        return t;
        } catch(Exception e){}
        return null;
    }

    /**
     * Text form of this device's MAC, built by the StringBuilder overload.
     */
    @Override
    public String dajMAC() {
        return dajMAC(new StringBuilder(), null).toString();
    }

    public static void main(String[] args) throws Exception{
        System.out.println("WIZnet:" + Arrays.toString(WIZnet750SR.szukaj(2000).toArray()));
    }
}
