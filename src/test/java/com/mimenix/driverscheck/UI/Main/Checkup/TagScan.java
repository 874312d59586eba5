package com.mimenix.driverscheck.UI.Main.Checkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mimenix.driverscheck.R;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

/** Test support for the QR scan screens: login, a scanned tag, PIN entry, dialogs. */
public final class TagScan {
    private TagScan() {
    }

    /**
     * Shows the camera a QR image of the text: the image is decoded by the view's own decoder (the
     * formats the screen set) and the result goes to the view's result handler, as its decoder
     * thread delivers it, and from there to the callback the screen registered.
     */
    public static void scan(Activity activity, String text) throws Exception {
        // The screens drop reads within 2 s of the last accepted one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                px[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        Result result = view.getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new RGBLuminanceSource(m.getWidth(), m.getHeight(), px));
        assertNotNull("QR image not decoded", result);
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        Message.obtain((Handler) f.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(result, null)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the four PIN digits; the last one starts the check. */
    public static void enterPin(Activity pin, String digits) {
        int[] ids = {R.id.pinFieldThousand, R.id.pinFieldHundred, R.id.pinFieldDozens, R.id.pinFieldOnes};
        for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(ids[i])).setText(digits.substring(i, i + 1));
    }

    /** The shown alert dialog with this message, or null. */
    public static AlertDialog dialog(Context context, int message) {
        String text = context.getString(message);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && text.contentEquals(shadowOf((AlertDialog) d).getMessage())) return (AlertDialog) d;
        }
        return null;
    }

    public static void assertStarted(Activity from, Class<?> target) {
        assertEquals(target.getName(), shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
    }
}
