/*
 * Opens the camera while the screen is resumed, shows its preview on the surface view and tries to
 * decode each preview frame with ZXing, first as captured and then turned a quarter turn. The
 * first frame that decodes releases the camera and finishes with RESULT_OK. A camera that can't be
 * opened or shown makes a toast and finishes with RESULT_CANCELED, as the back button does.
 * onResume opens the camera, and surfaceCreated, from the holder callback or from onResume,
 * attaches it to the surface and starts the preview.
 */
package com.taltevik.stockmanager.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taltevik.stockmanager.R;

// Reads one barcode with the camera and answers it in the extra "scan_result"
@SuppressWarnings("deprecation")
public class ScannerActivity extends BasicActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceHolder surfaceHolder;
    private Camera camera;

    /**
     * One reader serves every frame; decode resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // Registering this activity makes the holder call surfaceCreated once the surface exists,
        // which starts the preview.
        surfaceHolder = ((SurfaceView)findViewById(R.id.scannerSurfaceView)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            // This turns only the on-screen preview to portrait; frames still arrive in the
            // sensor's landscape layout, hence the turn in onPreviewFrame.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            // a surface that outlived the pause gets no new surfaceCreated
            if (surfaceHolder.getSurface().isValid()) {
                surfaceCreated(surfaceHolder);
            }
        } catch (Exception e) {
            // Any failure here, such as Camera.open throwing because the camera is busy, ends the
            // screen as cancelled.
            Toast.makeText(getApplicationContext(), getString(R.string.scanner_camera_unavailable), Toast.LENGTH_LONG).show();
            backButtonPress(null);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and opened again in onResume, so no other screen
        // or app finds it held.
        releaseCamera();
        super.onPause();
    }

    public void backButtonPress(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame once the camera is
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.scanner_camera_unavailable), Toast.LENGTH_LONG).show();
            backButtonPress(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    // Each preview frame is NV21: its first width x height bytes are the luminance
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // the frame is landscape: a barcode held across the portrait screen lies on its side in it
        String text = decode(data, size.width, size.height);
        if (text == null) {
            // Only the luminance plane is turned; the decoder reads nothing else.
            byte[] turned = new byte[size.width * size.height];
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    // Pixel (x, y) goes to row x, column height-1-y of an image height pixels
                    // wide, a quarter turn clockwise: in a 640x480 frame, (0, 0) lands at index
                    // 479, the end of the first row.
                    turned[x * size.height + size.height - 1 - y] = data[y * size.width + x];
                }
            }
            // Width and height swap for the turned image.
            text = decode(turned, size.height, size.width);
        }
        if (text != null) {
            // Released before finishing so no further frame decodes and the result is set only
            // once.
            releaseCamera();
            Intent intent = new Intent();
            intent.putExtra("scan_result", text);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private String decode(byte[] luminance, int width, int height) {
        try {
            // The crop is the whole frame and the image is not mirrored; only the first width x
            // height bytes are read, so NV21 frames can be passed as they are.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // decode throws when it finds no barcode; every exception becomes null, meaning try
            // the next frame.
            return result.getText();
        } catch (Exception e) {
            return null;
        } finally {
            // Reset in finally, after a hit or a miss, so each frame starts from a clear reader.
            reader.reset();
        }
    }
}
