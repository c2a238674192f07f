// Stand-in for a bus stop's Bluetooth panel (JSR-82 device) so the MIDlet's panel modules
// (BluetoothPMV, BluetoothTextFetcher, BluetoothAudioTask) have a device to find on BlueCove's
// emulated radio. Usage: PanelDevice <panel id>, with -Dbluecove.stack=emulator. It joins the radio
// at the address that the emulator server's configuration (bluecove.emulator.properties, default
// stubs/panel/bluecove.emulator.properties; the server names its devices from that file) names
// "pmv" + <panel id>, offers the serial port service (UUID 0x1101) over btspp and answers each
// request (4-byte big-endian length + ASCII command): "texto" with a 4-byte big-endian length and
// that many bytes of UTF-8 text of arrival estimates computed from the current time, "pulsar" with
// one acknowledgement byte, logging that it plays its message.
package panel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public class PanelDevice {
    private final String id;

    public PanelDevice(String id) {
        this.id = id;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: PanelDevice <panel id>");
            System.exit(2);
        }
        String name = "pmv" + args[0];
        String file = System.getProperty("bluecove.emulator.properties", "stubs/panel/bluecove.emulator.properties");
        Properties config = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            config.load(in);
        } finally {
            in.close();
        }
        String address = null;
        for (Iterator i = config.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            if (key.endsWith(".deviceName") && name.equals(((String) e.getValue()).trim())) {
                address = key.substring(0, key.indexOf('.'));
            }
        }
        if (address == null) {
            System.err.println("no address named " + name + " in " + file + ": add a line <address>.deviceName="
                    + name + " there and restart the emulator server");
            System.exit(1);
        }
        BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
        new PanelDevice(args[0]).serve();
    }

    /** Joins the radio, offers the serial port service and answers connections until the JVM ends. */
    public void serve() throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=" + local.getFriendlyName());
        log("on the radio as " + local.getFriendlyName() + " (" + local.getBluetoothAddress() + "), serial port service offered");
        while (true) {
            final StreamConnection c = notifier.acceptAndOpen();
            new Thread() {
                public void run() {
                    answer(c);
                }
            }.start();
        }
    }

    private void answer(StreamConnection c) {
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            in = c.openDataInputStream();
            out = c.openDataOutputStream();
            byte[] request = new byte[in.readInt()];
            in.readFully(request);
            String command = new String(request, "US-ASCII");
            if (command.equals("texto")) {
                byte[] text = estimates(Calendar.getInstance()).getBytes("UTF-8");
                byte[] reply = new byte[4 + text.length];
                reply[0] = (byte) (text.length >>> 24);
                reply[1] = (byte) (text.length >>> 16);
                reply[2] = (byte) (text.length >>> 8);
                reply[3] = (byte) text.length;
                System.arraycopy(text, 0, reply, 4, text.length);
                out.write(reply);
                out.flush();
                log("texto: sent " + text.length + " bytes of arrival estimates");
            } else if (command.equals("pulsar")) {
                out.write(6);
                out.flush();
                log("pulsar: playing its message: " + estimates(Calendar.getInstance()).replace('\n', ' '));
            } else {
                log("unknown request '" + command + "' ignored");
            }
        } catch (Exception e) {
            log("request not read: " + e);
        } finally {
            // The streams hold the link open, so they are closed with it.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /** Arrival estimates for this stop: three lines, each running at a fixed interval past the hour. */
    String estimates(Calendar now) {
        int minute = now.get(Calendar.MINUTE);
        int seed = Math.abs(id.hashCode());
        int[] lines = { 1 + seed % 40, 41 + seed % 50, 100 + seed % 60 };
        int[] every = { 7, 12, 20 };
        StringBuffer b = new StringBuffer("Parada " + id + " " + two(now.get(Calendar.HOUR_OF_DAY)) + ":" + two(minute));
        for (int i = 0; i < lines.length; i++) {
            int wait = every[i] - (minute + seed) % every[i];
            b.append("\nLinea ").append(lines[i]).append(": ").append(wait).append(" min, siguiente ")
                    .append(wait + every[i]).append(" min");
        }
        return b.toString();
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : "" + n;
    }

    private void log(String message) {
        System.out.println("pmv" + id + ": " + message);
    }
}
