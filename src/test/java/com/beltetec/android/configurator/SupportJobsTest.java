/*
 * Three checks that need Android classes but no server: the BLE request packets from
 * BleRequestFactory, DatabaseCallbacks.runCallback, and the foreground of ForegroundRelativeLayout
 * in the lora_item row. Packet checks compare whole byte arrays, with CRC bytes computed by
 * CommandActivity.crc16, so the expected layout reads opcode, payload, then the CRC with its low
 * byte first.
 */
package com.beltetec.android.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.beltetec.android.configurator.ui.CommandActivity;
import com.beltetec.android.configurator.widget.ForegroundRelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.ble.frame.BleRequestFactory;
import app.db.DatabaseCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packet builders, the database callback helper and the foreground layout. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    @Test
    public void packetsCarryOpcodeValueAndCrc() {
        // The project's CRC (CRC-16/CCITT-FALSE) on its check string.
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, CommandActivity.crc16(check, check.length));

        // createStartPacket(false) is the single opcode byte 26 with no CRC, while
        // createTimePacket with true appends two CRC bytes.
        assertArrayEquals(new byte[]{26}, BleRequestFactory.createStartPacket(false).getValue());
        // 0x1234 as little-endian UINT16, then the CRC over the three bytes before it.
        byte[] time = BleRequestFactory.createTimePacket(0x1234, true).getValue();
        int crc = CommandActivity.crc16(new byte[]{5, 0x34, 0x12}, 3);
        // (byte) crc keeps the low 8 bits and crc >> 8 the high ones, so the CRC is written
        // little-endian.
        assertArrayEquals(new byte[]{5, 0x34, 0x12, (byte) crc, (byte) (crc >> 8)}, time);

        // SFLOAT 2.5 = mantissa 25, exponent -1: 0xF019, little-endian.
        assertArrayEquals(new byte[]{22, 0x19, (byte) 0xF0}, BleRequestFactory.createPowerPacket(2.5f, false).getValue());

        // hr 5 in the high nibble and cadence 3 in the low one of byte 5.
        byte[] full = BleRequestFactory.createFullPacket(2.5f, 3, 5, 0x0102, 0x0304, false).getValue();
        // Traced from the expected bytes: opcode 4, power 19 F0, 0x0102 as 02 01, then (5 << 4) |
        // 3 = 0x53, 0x0304 as 04 03, and three zero bytes; no CRC because the flag is false.
        assertArrayEquals(new byte[]{4, 0x19, (byte) 0xF0, 0x02, 0x01, 0x53, 0x04, 0x03, 0, 0, 0}, full);
        // With the flag set, the same 11 bytes gain two CRC bytes, giving 13.
        assertEquals(13, BleRequestFactory.createFullPacket(1f, 1, 1, 1, 1, true).size());
    }

    @Test
    public void runCallbackRunsOnCreateOnTheGivenDatabase() {
        // A proxy that returns null for every call is enough, because only the instance's identity
        // is checked.
        SupportSQLiteDatabase db = (SupportSQLiteDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SupportSQLiteDatabase.class}, (proxy, method, args) -> null);
        List<SupportSQLiteDatabase> created = new ArrayList<>();
        // created::add records each database passed to the callback; one call with the same
        // instance shows that runCallback forwards db unchanged.
        DatabaseCallbacks.runCallback(created::add, db);
        assertEquals(1, created.size());
        assertSame(db, created.get(0));
    }

    @Test
    public void loraRowDrawsTheLayoutsForegroundOverItsChildren() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        // The FrameLayout parent only supplies layout params; false keeps the row unattached.
        View row = LayoutInflater.from(context).inflate(R.layout.lora_item, new FrameLayout(context), false);
        ForegroundRelativeLayout card = (ForegroundRelativeLayout) row.findViewById(R.id.lora_card);

        // Read from the private field, so the check covers the drawable the layout itself keeps.
        Field field = ForegroundRelativeLayout.class.getDeclaredField("foreground");
        field.setAccessible(true);
        Drawable foreground = (Drawable) field.get(card);
        assertTrue(foreground instanceof StateListDrawable);
        // With the card as the drawable's callback, state changes of the drawable invalidate the
        // card.
        assertSame(card, foreground.getCallback());

        card.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 300, 80);
        // Layout sizes the foreground to the card's full 300x80 bounds.
        assertEquals(new Rect(0, 0, 300, 80), foreground.getBounds());

        int pressed = context.getColor(R.color.row_pressed);
        card.setPressed(true);
        // Pressing switches the StateListDrawable to the row_pressed ColorDrawable; releasing
        // switches it back to row_normal.
        assertEquals(pressed, ((ColorDrawable) foreground.getCurrent()).getColor());
        card.setPressed(false);
        assertEquals(context.getColor(R.color.row_normal), ((ColorDrawable) foreground.getCurrent()).getColor());

        // a foreground set after layout covers the card at once
        ColorDrawable later = new ColorDrawable(pressed);
        card.setForeground(later);
        assertEquals(new Rect(0, 0, 300, 80), later.getBounds());
    }
}
