// Stand-in for the BLE sensor device's advertising: it builds the advertising record a sensor sends
// (extended advertising, so longer than 31 bytes), parses it the way Android does and hands the
// result to the scan callbacks registered with Robolectric's BluetoothLeScanner shadow.
package stubs.bledevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Record layout (indexes into ScanRecord.getBytes(), which the screens read):
 * <pre>
 *   0            n+1          local name AD: length n+1, type 0x09, the n name bytes
 *   n+2          length of the manufacturer AD (everything to the end of the record, plus 1)
 *   n+3          0xFF (manufacturer specific data)
 *   n+4, n+5     company id 0x019E little-endian: 0x9E 0x01
 *   n+6 .. 34    zero filler (29 - n bytes), so that names up to 29 characters fit
 *   35           message type: 0x0A status, 0x99 dynamic data
 *   36 ..        the message (see status() and Dynamic)
 * </pre>
 * The manufacturer AD is the last structure: the app reads the dynamic-data records up to the end
 * of the array and the self test from its last five bytes.
 */
public class Advertiser {
    public static final int COMPANY_ID = 0x019E;
    public static final int STATUS = 0x0A;
    public static final int DYNAMIC = 0x99;
    /** Index of the message type in the record. */
    public static final int TYPE_INDEX = 35;

    // dynamic-data record types and their value widths in bytes (45 and 37 carry seven values)
    public static final int TEMPERATURE = 0, HUMIDITY = 2, BATTERY = 7, SELF_TEST = 14, PM = 37,
            PARTICLES = 45, CUMULATIVE_CURRENT = 46, TIME_POWER_ON = 47, LAST_CURRENT = 48,
            MAX_CURRENT = 50, SWITCHES = 51, TIME_STAND_BY = 52, VOLTAGE = 53;
    private static final Map<Integer, Integer> WIDTH = Map.ofEntries(
            Map.entry(TEMPERATURE, 2), Map.entry(HUMIDITY, 2), Map.entry(BATTERY, 1),
            Map.entry(SELF_TEST, 4), Map.entry(PM, 2), Map.entry(PARTICLES, 3),
            Map.entry(CUMULATIVE_CURRENT, 5), Map.entry(TIME_POWER_ON, 3), Map.entry(LAST_CURRENT, 2),
            Map.entry(MAX_CURRENT, 1), Map.entry(SWITCHES, 1), Map.entry(TIME_STAND_BY, 3),
            Map.entry(VOLTAGE, 3));

    public final String name;
    public final String address;
    public int companyId = COMPANY_ID;
    public int rssi = -60;

    /** A sensor advertising as name from address; turns the adapter on. */
    public Advertiser(String name, String address) {
        this.name = name;
        this.address = address;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The same sensor under another name and address, e.g. "UCM3DFU" after the DFU switch. */
    public Advertiser as(String otherName, String otherAddress) {
        Advertiser other = new Advertiser(otherName, otherAddress);
        other.companyId = companyId;
        other.rssi = rssi;
        return other;
    }

    /**
     * Status message, record indexes 35..58: 35 type 0x0A, 36-37 uptime, 38 devices, 39 network
     * state (bits 0-2) and MQTT state (bits 3-7), 40 network RSSI + 256, 41-42 MCC, 43-44 MNC,
     * 45 operators, 56 status (0 or 4 read as OK), 58 battery; the rest zero.
     */
    public static byte[] status(int uptime, int devices, int netStatus, int mqttStatus, int networkRssi,
                                int mcc, int mnc, int operators, int status, int battery) {
        byte[] m = new byte[59 - TYPE_INDEX];    // up to the battery at index 58
        m[0] = (byte) STATUS;
        put(m, 1, 2, uptime);
        m[3] = (byte) devices;
        m[4] = (byte) (netStatus | mqttStatus << 3);
        m[5] = (byte) (networkRssi + 256);
        put(m, 6, 2, mcc);
        put(m, 8, 2, mnc);
        m[10] = (byte) operators;
        m[56 - TYPE_INDEX] = (byte) status;
        m[58 - TYPE_INDEX] = (byte) battery;
        return m;
    }

    /**
     * Dynamic-data message: 35 type 0x99, then from 36 records of a type byte and big-endian values,
     * in the order added (a first PARTICLES or PM record makes the list say DHT, CUMULATIVE_CURRENT
     * ET; a last SELF_TEST gives the list its OK/NOK).
     */
    public static class Dynamic {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Dynamic() {
            out.write(DYNAMIC);
        }

        public Dynamic add(int type, long... values) {
            out.write(type);
            for (long value : values) {
                byte[] b = new byte[WIDTH.get(type)];
                put(b, 0, b.length, value);
                out.writeBytes(b);
            }
            return this;
        }

        public byte[] bytes() {
            return out.toByteArray();
        }
    }

    public void advertise(Dynamic message) {
        advertise(message.bytes());
    }

    /**
     * Sends one advert whose message (from index 35 on) is message, then lets the main looper run
     * past the scanner's report delay so the batch reaches the screens' onBatchScanResults.
     */
    public void advertise(byte[] message) {
        byte[] nameBytes = name.getBytes();
        int filler = TYPE_INDEX - (nameBytes.length + 2) - 4;
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        rec.write(nameBytes.length + 1);
        rec.write(0x09);
        rec.writeBytes(nameBytes);
        rec.write(3 + filler + message.length);
        rec.write(0xFF);
        rec.write(companyId & 0xFF);
        rec.write(companyId >> 8);
        rec.writeBytes(new byte[filler]);
        rec.writeBytes(message);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, rec.toByteArray()));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // event type 1: connectable, not legacy; both PHYs LE 1M, no SID, no TX power, no periodic
        ScanResult result = new ScanResult(device, 1, 1, 1, 0, 127, rssi, 0, record,
                SystemClock.elapsedRealtimeNanos());
        // Nordic's scanner compat (1.6.0) asks the platform for single results (no hardware
        // batching) and gathers them itself, flushing to onBatchScanResults every report delay
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static void put(byte[] into, int at, int width, long value) {
        for (int i = 0; i < width; i++)
            into[at + i] = (byte) (value >> 8 * (width - 1 - i));
    }
}
