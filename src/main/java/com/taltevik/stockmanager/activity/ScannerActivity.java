package com.taltevik.stockmanager.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taltevik.stockmanager.R;

import java.util.List;

// Reads one barcode with the camera and answers it in the extra "scan_result"
@SuppressWarnings("deprecation")
public class ScannerActivity extends BasicActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA_PERMISSION = 701;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface = false;

    private Camera camera;
    private boolean previewing = false;
    private boolean permissionRequested = false;
    private boolean finished = false;

    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        surfaceView = (SurfaceView)findViewById(R.id.scannerSurfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.scanner_camera_unavailable), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        backButtonPress(null);
    }

    public void backButtonPress(View view) {
        finished = true;
        setResult(RESULT_CANCELED);
        finish();
    }

    // ============================================================================================
    // Camera
    // ============================================================================================
    private void openCamera() {
        if (camera != null || finished) {
            return;
        }

        try {
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }

        if (camera == null) {
            boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!granted && !permissionRequested) {
                // asks once; the answer comes back in onRequestPermissionsResult
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.scanner_camera_unavailable), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            // keep the camera's own settings
        }

        try {
            camera.setDisplayOrientation(getDisplayOrientation());
        } catch (Exception e) {
        }

        camera.setPreviewCallback(this);

        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            previewing = false;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                if (previewing) {
                    camera.stopPreview();
                }
            } catch (Exception e) {
            }
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    // The supported size nearest to 1280x720 pixels: sharp enough for barcodes, quick to decode
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        long target = 1280L * 720L;
        for (Camera.Size size : sizes) {
            long diff = Math.abs((long)size.width * size.height - target);
            if (best == null || diff < Math.abs((long)best.width * best.height - target)) {
                best = size;
            }
        }
        return best;
    }

    private int getDisplayOrientation() {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Camera.open() opens the first back-facing camera
        int cameraOrientation = 90;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraOrientation = info.orientation;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return (cameraOrientation - degrees + 360) % 360;
    }

    // ============================================================================================
    // SurfaceHolder.Callback
    // ============================================================================================
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
        }
        previewing = false;
    }

    // ============================================================================================
    // Camera.PreviewCallback: each frame is NV21, its size the camera's preview size
    // ============================================================================================
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (finished || data == null) {
            return;
        }
        Camera source = frameCamera != null ? frameCamera : camera;
        if (source == null) {
            return;
        }

        int width;
        int height;
        try {
            Camera.Size size = source.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
        } catch (Exception e) {
            return;
        }
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return;
        }

        String text = decode(data, width, height);
        if (text == null) {
            // a barcode held across a portrait screen lies on its side in the frame
            text = decode(rotateLuminance(data, width, height), height, width);
        }
        if (text != null) {
            finished = true;
            releaseCamera();
            Intent intent = new Intent();
            intent.putExtra("scan_result", text);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private String decode(byte[] luminance, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = reader.decode(bitmap);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    // The Y plane turned a quarter clockwise: width x height becomes height x width
    private static byte[] rotateLuminance(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = data[y * width + x];
            }
        }
        return rotated;
    }
}
