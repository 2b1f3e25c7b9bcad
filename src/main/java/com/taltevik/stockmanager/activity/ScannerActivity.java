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

    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        surfaceHolder = ((SurfaceView)findViewById(R.id.scannerSurfaceView)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.scanner_camera_unavailable), Toast.LENGTH_LONG).show();
            backButtonPress(null);
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    public void backButtonPress(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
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
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            releaseCamera();
            Intent intent = new Intent();
            intent.putExtra("scan_result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // no barcode in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }
}
