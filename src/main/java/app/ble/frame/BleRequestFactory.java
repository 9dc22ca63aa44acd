package app.ble.frame;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;

import app.ble.types.PacketTypes;
import app.util.Crc16;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.MutableData;

public final class BleRequestFactory implements PacketTypes {

    /**
     * The opcode is always byte 0 of a packet. Some builders share one: opcodeOne is used for
     * level, default and reset, and opcodeFive for time and max time.
     */
    private static final byte opcodeOne = 1;
    private static final byte opcodeTwo = 2;
    private static final byte opcodeFour = 4;
    private static final byte opcodeFive = 5;
    private static final byte opcodeSeven = 7;
    private static final byte opcodeEight = 8;
    private static final byte opcodeTen = 10;
    private static final byte opcodeEleven = 11;
    private static final byte opcodeThirteen = 13;
    private static final byte opcodeFourteen = 14;
    private static final byte opcodeSixteen = 16;
    private static final byte opcodeSeventeen = 17;
    private static final byte opcodeNineteen = 19;
    private static final byte opcodeTwenty = 20;
    private static final byte opcodeTwentyTwo = 22;
    private static final byte opcodeTwentyThree = 23;
    private static final byte opcodeTwentyFive = 25;
    private static final byte opcodeTwentySix = 26;
    private static final byte opcodeTwentySeven = 27;

    /**
     * With crc set, the last two bytes receive a CRC over every byte before them, written as a
     * 2-byte unsigned value. Without it, the data is returned unchanged. Callers must size the
     * buffer with those two bytes reserved.
     */
    private static Data appendCrc(final MutableData data, final boolean crc) {
        if(crc) {
            int crcIndex = data.size() - 2;//CRC takes the last 2 bytes
            //Calculate CRC value over the bytes before crcIndex
            data.setValue(Crc16.calculate(data.getValue(), 0, crcIndex), Data.FORMAT_UINT16, crcIndex);
        }
        return data;
    }

    private static Data createFloatPacket(final byte opcode, final float value, final boolean crc) {
        // The packet is the opcode plus 2 value bytes, since FORMAT_SFLOAT & 0xF is 2. That gives 3
        // bytes, or 5 when the CRC is at index 3.
        final int oBytes = 3 + (crc ? 2 : 0);
        final MutableData data = new MutableData(new byte[oBytes]);
        data.setByte(opcode, 0);//Opcode
        data.setValue(value, Data.FORMAT_SFLOAT, 1);//Data
        //CRC
        return appendCrc(data, crc);
    }

    private static Data createIntPacket(final byte opcode, final int value, final int format, final boolean crc) {
        // The value width comes from the low nibble of the format: FORMAT_UINT8 gives 1 byte and
        // FORMAT_UINT16 gives 2. So the packet is 2 or 3 bytes before the CRC.
        final int oBytes = 1 + (format & 0xF) + (crc ? 2 : 0);
        final MutableData data = new MutableData(new byte[oBytes]);
        data.setByte(opcode, 0);//Opcode
        data.setValue(value, format, 1);//Data
        //CRC
        return appendCrc(data, crc);
    }

    private static Data createOpcodePacket(final byte opcode, final boolean crc) {
        final int oBytes = 1 + (crc ? 2 : 0);
        final MutableData data = new MutableData(new byte[oBytes]);
        data.setByte(opcode, 0);//Opcode
        //CRC
        return appendCrc(data, crc);
    }

    public static Data createFullPacket(@FloatRange(from=0.0F) float power, int cadence, int hr, @IntRange(from=0, to=65535) int speed, @IntRange(from=0, to=65535) int distance, boolean crc) {
        // Layout: opcode at 0, power at 1-2, speed at 3-4, hr and cadence as two 4-bit values in
        // byte 5 (hr in the high nibble), distance at 6-7,
        // reserved at 8-9 and at 10. That is 11 bytes, or 13 with the CRC at 11-12.
        final int oBytes = 11 + (crc ? 2 : 0);
        final MutableData data = new MutableData(new byte[oBytes]);
        data.setByte(opcodeFour, 0);//Opcode
        data.setValue(power, Data.FORMAT_SFLOAT, 1);//Data
        data.setValue(speed, Data.FORMAT_UINT16, 3);
        data.setValue(((hr & 15) << 4) | (cadence & 15), Data.FORMAT_UINT8, 5);
        data.setValue(distance, Data.FORMAT_UINT16, 6);
        //Reserved
        data.setValue(0, Data.FORMAT_UINT16, 8);
        //Reserved
        data.setValue(0, Data.FORMAT_UINT8, 10);
        //CRC
        return appendCrc(data, crc);
    }

    private BleRequestFactory() {}

    public static Data createSpeedPacket(@FloatRange(from=0.0F) float speed, boolean crc) {
        return createFloatPacket(opcodeSeven, speed, crc);
    }

    public static Data createDistancePacket(@FloatRange(from=0.0F) float distance, boolean crc) {
        return createFloatPacket(opcodeTen, distance, crc);
    }

    public static Data createCadencePacket(@FloatRange(from=0.0F) float cadence, boolean crc) {
        return createFloatPacket(opcodeNineteen, cadence, crc);
    }

    public static Data createPowerPacket(@FloatRange(from=0.0F) float power, boolean crc) {
        return createFloatPacket(opcodeTwentyTwo, power, crc);
    }

    public static Data createStartPacket(boolean crc) {
        return createOpcodePacket(opcodeTwentySix, crc);
    }

    public static Data createStopPacket(boolean crc) {
        return createOpcodePacket(opcodeTwentySeven, crc);
    }

    public static Data createDefaultPacket(boolean crc) {
        // This produces the same bytes as createResetPacket.
        return createIntPacket(opcodeOne, 255, Data.FORMAT_UINT8, crc);
    }

    public static Data createTimePacket(@IntRange(from=0) int time, boolean crc) {
        return createIntPacket(opcodeFive, time, Data.FORMAT_UINT16, crc);
    }

    public static Data createAckPacket(boolean crc) {
        return createOpcodePacket(opcodeTwo, crc);
    }

    public static Data createHeartRatePacket(boolean crc) {
        return createOpcodePacket(opcodeSeventeen, crc);
    }

    public static Data createCoolPacket(boolean crc) {
        return createOpcodePacket(opcodeFourteen, crc);
    }

    public static Data createMaxTimePacket(boolean crc) {
        // 65535 is the largest value a 2-byte unsigned field holds.
        return createIntPacket(opcodeFive, 65535, Data.FORMAT_UINT16, crc);
    }

    public static Data createCrankPacket(boolean crc) {
        return createOpcodePacket(opcodeEight, crc);
    }

    public static Data createWheelPacket(boolean crc) {
        return createOpcodePacket(opcodeEleven, crc);
    }

    public static Data createTemperaturePacket(boolean crc) {
        return createOpcodePacket(opcodeTwenty, crc);
    }

    public static Data createPressurePacket(boolean crc) {
        return createOpcodePacket(opcodeTwentyThree, crc);
    }

    public static Data createAltitudePacket(boolean crc) {
        return createOpcodePacket(opcodeTwentyFive, crc);
    }

    public static Data createLevelPacket(@IntRange(from=0, to=65535) int level, boolean crc) {
        return createIntPacket(opcodeOne, level, Data.FORMAT_UINT8, crc);
    }

    public static Data createResetPacket(boolean crc) {
        return createIntPacket(opcodeOne, 255, Data.FORMAT_UINT8, crc);
    }

    public static Data createTorquePacket(@FloatRange(from=0.0F) float torque, boolean crc) {
        return createFloatPacket(opcodeSixteen, torque, crc);
    }

    public static Data createGradePacket(@FloatRange(from=0.0F) float grade, boolean crc) {
        return createFloatPacket(opcodeThirteen, grade, crc);
    }

}
