package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.taltevik.stockmanager.activity.ScannerActivity;
import com.taltevik.stockmanager.activity.item.ItemActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Helpers shared by the item screens' tests. */
public abstract class ItemScreenTest extends AppTest {

    /** The image singleton outlives a test: a download an earlier test left unfinished would hold its file name forever. */
    @Before
    public void freshImageManager() {
        ReflectionHelpers.setStaticField(ImageManager.class, "instance", null);
    }

    protected static void press(Activity activity, String method) {
        View view = bound(activity.getWindow().getDecorView(), method);
        assertNotNull(method, view);
        view.performClick();
    }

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

    private static String methodOf(Object listener) {
        try {
            return ReflectionHelpers.getField(listener, "mMethodName");
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected static String row(ListView list, int position, int id) {
        View cell = list.getAdapter().getView(position, null, list);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    protected static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    protected static void returnTo(Activity parent, Intent started, Activity child) {
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(parent).receiveResult(started, Activity.RESULT_OK, parcelled(shadowOf(child).getResultIntent()));
    }

    protected static ScannerActivity scan(Intent scannerIntent, String code, boolean sideways) throws Exception {
        assertEquals(ScannerActivity.class.getName(), scannerIntent.getComponent().getClassName());
        ScannerActivity scanner = start(ScannerActivity.class, parcelled(scannerIntent));
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, sideways ? h : w, sideways ? w : h);
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                frame[y * w + x] = (sideways ? matrix.get(y, x) : matrix.get(x, y)) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        waitFor(scanner::isFinishing);
        return scanner;
    }

    protected static ItemActivity openItem(String itemId) {
        signIn();
        return showItem(itemId);
    }

    protected static ItemActivity showItem(String itemId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class).putExtra("itemId", itemId);
        ItemActivity item = start(ItemActivity.class, parcelled(intent));
        waitFor(() -> !text(item, R.id.itemNameText).isEmpty());
        return item;
    }

    protected JSONObject item(String itemId) {
        JSONArray items = service.data().optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optString("item_id").equals(itemId)) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }
}
