/*
 * Gives the item screens' tests helpers that drive the UI the way a user would. press finds a view
 * by the handler name its click listener holds and taps it, and open follows that tap into the
 * activity it started. scan feeds the scanner's camera one generated barcode frame and waits for
 * the scanner to finish. openItem and showItem bring up an item's details. Each helper asserts as
 * it goes, so a missing view, camera or activity fails inside the helper rather than later in the
 * test.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.taltevik.stockmanager.activity.ScannerActivity;
import com.taltevik.stockmanager.activity.item.ItemActivity;

import java.util.Arrays;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Helpers shared by the item screens' tests: their buttons are bound to methods by android:onClick. */
public abstract class ItemScreenTest extends AppTest {
    /** The image singleton outlives a test: its small-bitmap cache, keyed by file name, would spare a list the downloads it is tested to make. */
    @Before
    public void freshImageManager() {
        ReflectionHelpers.setStaticField(ImageManager.class, "instance", null);
    }

    /** Taps the view whose android:onClick names the method. */
    protected static void press(Activity activity, String method) {
        View view = bound(activity.getWindow().getDecorView(), method);
        // The handler name is the assertion message, so a failed lookup names the handler that no
        // view declared.
        assertNotNull(method, view);
        view.performClick();
    }

    /**
     * Depth-first search from the decor view. A view is checked before its children, and the first
     * match in child order wins, so if two views share a handler only the earlier one in the tree
     * is found. Returns null when nothing matches.
     */
    private static View bound(View view, String method) {
        View.OnClickListener listener = shadowOf(view).getOnClickListener();
        if (listener != null && method.equals(methodOf(listener))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = bound(((ViewGroup) view).getChildAt(i), method);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the handler name from the listener's mMethodName field. A listener without that field
     * makes the reflection throw, the result is null, and that view never matches.
     */
    private static String methodOf(Object listener) {
        try {
            return ReflectionHelpers.getField(listener, "mMethodName");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Taps the view bound to the method and starts the activity that tap started. */
    protected static <T extends Activity> T open(Activity from, String method, Class<T> type) {
        press(from, method);
        return next(from, type);
    }

    protected static ScannerActivity scan(Intent scannerIntent, String code, boolean sideways) throws Exception {
        assertEquals(ScannerActivity.class.getName(), scannerIntent.getComponent().getClassName());
        ScannerActivity scanner = start(ScannerActivity.class, parcelled(scannerIntent));
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // When sideways, the barcode is encoded h wide and w tall and read back transposed, so its
        // bars run along the frame's columns instead of its rows.
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, sideways ? h : w, sideways ? w : h);
        // The frame is w*h luma bytes followed by w*h/2 chroma bytes, all starting at 128; for a
        // 640 by 480 preview that is 460800 bytes. Only the luma plane is then drawn.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A set module becomes luma 0 (black) and a clear one becomes 255 (white).
                frame[y * w + x] = (sideways ? matrix.get(y, x) : matrix.get(x, y)) ? 0 : (byte) 255;
            }
        }
        // Hands the frame to the preview callback the scanner registered. A scanner that decodes
        // it finishes, which the next line waits for.
        shadowOf(camera).invokePreviewCallback(frame);
        waitFor(scanner::isFinishing);
        return scanner;
    }

    protected static ItemActivity openItem(String itemId) {
        signIn();
        return showItem(itemId);
    }

    /**
     * A non-empty name is the sign that the item's load has arrived. openItem signs in first;
     * calling showItem directly suits a test that is already signed in.
     */
    protected static ItemActivity showItem(String itemId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class).putExtra("itemId", itemId);
        ItemActivity item = start(ItemActivity.class, parcelled(intent));
        waitFor(() -> !text(item, R.id.itemNameText).isEmpty());
        return item;
    }
}
