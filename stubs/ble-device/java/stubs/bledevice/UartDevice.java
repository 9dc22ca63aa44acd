// Stand-in for the BLE sensor device (the real one can't be had): the GATT side of its UART
// service, played at Robolectric's Bluetooth shadows. It takes the app's hex text frames on TX,
// does the work from its own state (commands, parameter table, status) and answers with binary
// frames on RX. Advertising is another file of this package.
package stubs.bledevice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class UartDevice {

    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Command list: name, description, and whether the device restarts or switches off after it. */
    private static final String[][] COMMANDS = {
            {"Reboot device", "Restarts the device", "restart"},
            {"Send status", "Sends a status report over LoRa", ""},
            {"Power down", "Switches the device off until it is woken by a magnet", "off"},
            {"Factory reset", "Restores the default parameter values", ""},
            {"Backup measurements", "Copies the stored measurements to flash", ""},
            {"Clear log", "Erases the event log", ""},
    };

    /** A row of the parameter table; the value is the device's own, changed by 0x03 writes. */
    private static final class Param {
        final String name, unit, description;
        final int initial, min, max;
        final boolean readOnly;
        int value;

        Param(String name, int value, String unit, String description, int min, int max, boolean readOnly) {
            this.name = name; this.initial = value; this.value = value; this.unit = unit;
            this.description = description; this.min = min; this.max = max; this.readOnly = readOnly;
        }
    }

    private final String address;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> writes = new ArrayList<>();
    private final List<Param> params = new ArrayList<>(Arrays.asList(
            new Param("Measurement interval", 60, "secs", "Time between two measurements", 10, 3600, false),
            new Param("Report interval", 15, "mins", "Time between two LoRa reports", 1, 1440, false),
            new Param("Serial number", 20417, "NU", "Factory serial: read only", 0, 99999, true),
            new Param("LED mode", 1, "NU", "0 off, 1 on events, 2 always", 0, 2, false)));
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCallback app;
    private BluetoothGatt waiting;
    private boolean inRange = true;
    private boolean connected;
    private boolean notifying;
    private boolean dfuMode;
    private int commandsRun;
    private int boots = 1;
    private Consumer<String> dfuListener;

    private UartDevice(String address) {
        this.address = address;
    }

    /**
     * Makes the device reachable at this address: enables the adapter, grants the app the Bluetooth
     * permissions and answers every connectGatt to the address.
     */
    public static UartDevice attach(Context context, String address) {
        Application application = (Application) context.getApplicationContext();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        UartDevice device = new UartDevice(address);
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(device::onNewGatt);
        return device;
    }

    public String address() {
        return address;
    }

    /** The frames the app wrote to TX, as the hex text it sent. */
    public List<String> writes() {
        return writes;
    }

    /** True while connected with notifications on RX enabled (the app's session is ready). */
    public boolean isReady() {
        return connected && notifying;
    }

    public int paramValue(int index) {
        return params.get(index).value;
    }

    public boolean inDfuMode() {
        return dfuMode;
    }

    /** The address the device advertises under as "UCM3DFU": the last hex digit differs. */
    public String dfuAddress() {
        char last = address.charAt(address.length() - 1);
        int digit = (Character.digit(last, 16) + 1) % 16;
        return address.substring(0, address.length() - 1) + Character.toUpperCase(Character.forDigit(digit, 16));
    }

    /** Called with dfuAddress() when the device has switched to DFU mode and left the link. */
    public void onDfuSwitch(Consumer<String> listener) {
        dfuListener = listener;
    }

    /** A LoRa reception: type 0x0C, [5] 0 direct / 1 repeater, [6..11] address, [12] RSSI. */
    public void sendLora(boolean direct, byte[] address6, int rssi) {
        byte[] payload = new byte[8];
        payload[0] = (byte) (direct ? 0 : 1);
        System.arraycopy(address6, 0, payload, 1, 6);
        payload[7] = (byte) rssi;
        send(0x0C, payload);
    }

    /** Bytes set on RX as they are, e.g. a malformed frame. */
    public void sendRaw(byte[] bytes) {
        if (!isReady()) return;
        rx.setValue(bytes);
        app.onCharacteristicChanged(gatt, rx);
    }

    /**
     * The device goes out of range: the app sees a disconnection it did not ask for, and its
     * connection attempts wait until backInRange().
     */
    public void dropLink() {
        inRange = false;
        if (connected) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** The device is reachable again (with its application running); a waiting connection comes up. */
    public void backInRange() {
        inRange = true;
        dfuMode = false;
        BluetoothGatt g = waiting;
        waiting = null;
        if (g != null && !shadowOf(g).isClosed()) {
            main.postDelayed(() -> shadowOf(g).notifyConnection(address), 100);
        }
    }

    /** 01 9E len_hi len_lo type payload crc_hi crc_lo; len counts type and payload. */
    public static byte[] frame(int type, byte[] payload) {
        int length = payload.length + 1;
        byte[] f = new byte[length + 6];
        f[0] = 0x01;
        f[1] = (byte) 0x9E;
        f[2] = (byte) (length >> 8);
        f[3] = (byte) length;
        f[4] = (byte) type;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int crc = crc16(f, length + 4);
        f[length + 4] = (byte) (crc >> 8);
        f[length + 5] = (byte) crc;
        return f;
    }

    /** CRC-16/CCITT-FALSE: polynomial 0x1021, start 0xFFFF, no reflection, no final XOR. */
    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(notify);

        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = newGatt;
        rx = notify;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        // A link takes a while to come up; the app's screen has bound to its service by then.
        main.postDelayed(() -> shadow.notifyConnection(address), 100);
    }

    /** Sits between the shadow and the app's callback to see what the app writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Link(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(TX)) {
                // Read before the app's callback, which may start its next write at once.
                String text = new String(c.getValue(), StandardCharsets.US_ASCII);
                main.post(() -> received(text));
            }
            target.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD)) notifying = d.getValue() != null && d.getValue()[0] != 0;
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothGatt.STATE_CONNECTED && !inRange) {
                waiting = g;
                return;
            }
            if (g == gatt) {
                connected = state == BluetoothGatt.STATE_CONNECTED;
                notifying = false;
            }
            target.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            target.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorRead(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            target.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            target.onConnectionUpdated(g, interval, latency, timeout, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            target.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            target.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            target.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            target.onReliableWriteCompleted(g, status);
        }
    }

    /** One frame from the app; a malformed one is dropped as the firmware does. */
    private void received(String text) {
        writes.add(text);
        if (text.length() % 2 != 0 || text.length() < 14) return;
        byte[] f = new byte[text.length() / 2];
        for (int i = 0; i < f.length; i++) {
            f[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        int length = (f[2] & 0xFF) << 8 | (f[3] & 0xFF);
        int crc = crc16(f, f.length - 2);
        if (f[0] != 0x01 || f[1] != (byte) 0x9E || f.length != length + 6
                || f[f.length - 2] != (byte) (crc >> 8) || f[f.length - 1] != (byte) crc) return;
        byte[] payload = Arrays.copyOfRange(f, 5, f.length - 2);
        switch (f[4]) {
            case 0x05:
                if (payload.length == 1) command(payload[0] & 0xFF);
                break;
            case 0x0A:
                for (int i = 0; i < params.size(); i++) {
                    Param p = params.get(i);
                    line(0x02, i + ":" + p.name + "=" + p.value + " " + p.unit + ":" + p.description);
                }
                line(0x02, "EOT");
                break;
            case 0x03:
                send(0x04, new byte[]{(byte) writeParam(new String(payload, StandardCharsets.US_ASCII))});
                break;
            case 0x07:
                line(0x07, "P:Battery=3.61 V:Battery voltage");
                line(0x07, "P:Boots=" + boots + ":Starts since manufacture");
                line(0x07, "P:Commands=" + commandsRun + ":Commands run since the last start");
                line(0x07, "P:LoRa=joined:Network state: joined, joining or off");
                line(0x07, "EOT");
                break;
            default:
        }
    }

    private void command(int n) {
        if (n == 0xAA) {
            for (int i = 0; i < COMMANDS.length; i++) {
                line(0x0B, i + ":" + COMMANDS[i][0] + ":" + COMMANDS[i][1]);
            }
            line(0x0B, "EOT");
        } else if (n == 0xBB) {
            dfuMode = true;
            send(0x06, new byte[]{1});
            main.postDelayed(() -> {
                dropLink();
                if (dfuListener != null) dfuListener.accept(dfuAddress());
            }, 100);
        } else if (n >= COMMANDS.length) {
            send(0x06, new byte[]{2});
        } else {
            commandsRun++;
            if (COMMANDS[n][0].equals("Factory reset")) {
                for (Param p : params) p.value = p.initial;
            }
            send(0x06, new byte[]{0});
            if (!COMMANDS[n][2].isEmpty()) {
                main.postDelayed(this::dropLink, 100);
            }
            if (COMMANDS[n][2].equals("restart")) {
                main.postDelayed(() -> {
                    commandsRun = 0;
                    boots++;
                    backInRange();
                }, 3000);
            }
        }
    }

    /** 0 stored, 2 unknown index, 3 read only, 4 value out of range or not a number. */
    private int writeParam(String assignment) {
        int eq = assignment.indexOf('=');
        int index;
        int value;
        try {
            index = Integer.parseInt(assignment.substring(0, eq));
        } catch (RuntimeException e) {
            return 2;
        }
        if (index < 0 || index >= params.size()) return 2;
        Param p = params.get(index);
        if (p.readOnly) return 3;
        try {
            value = Integer.parseInt(assignment.substring(eq + 1));
        } catch (NumberFormatException e) {
            return 4;
        }
        if (value < p.min || value > p.max) return 4;
        p.value = value;
        return 0;
    }

    private void line(int type, String text) {
        send(type, text.getBytes(StandardCharsets.US_ASCII));
    }

    private void send(int type, byte[] payload) {
        sendRaw(frame(type, payload));
    }
}
