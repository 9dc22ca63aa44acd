/*
 * Computes a 16-bit checksum bit by bit over data[offset] to data[offset + length - 1]; a length
 * of zero returns 0xFFFF.
 */
package app.util;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, start value 0xFFFF, most significant bit first, no final
 * XOR. "123456789" gives 0x29B1.
 */
public final class Crc16 {

    private Crc16() {}

    public static int calculate(final byte[] data, final int offset, final int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Bits shifted above bit 15 never affect the low 16, so one mask at the end is enough.
        return crc & 0xFFFF;
    }
}
