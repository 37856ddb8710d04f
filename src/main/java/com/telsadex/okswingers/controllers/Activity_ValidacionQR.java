/*
 * The SurfaceView's holder callbacks drive the camera: surfaceCreated opens it and starts the
 * preview, with this activity receiving the frames. liberarCamara stops and releases the camera
 * when the surface goes away, on pause, or right after a successful read. onPreviewFrame treats
 * each frame's leading bytes as a luminance image of the preview size and tries to decode it
 * whole.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telsadex.okswingers.Aplicacion;

import java.io.IOException;

/**
 * Scans a QR code with the camera: each preview frame is decoded with zxing, and the first code
 * read is returned as the "code" extra with RESULT_OK.
 */
public class Activity_ValidacionQR extends Activity_Base implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;
    /**
     * A single reader is reused for every frame; the finally block resets it between attempts.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContext(this);

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() with no argument opens the first back-facing camera. A device without
            // one, or a camera in use, throws and closes the screen.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        liberarCamara();
    }

    @Override
    protected void onPause() {
        super.onPause();
        liberarCamara();
    }

    private void liberarCamara() {
        if (camera != null) {
            // The frame callback is removed before stopping so no frame arrives for a released
            // camera. Nulling the field afterwards makes repeat calls from onPause and
            // surfaceDestroyed harmless.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The crop is the whole frame: left 0, top 0, full width and height. In the default
            // NV21 preview format, the first width*height bytes are the luminance plane this
            // reads.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("code", result.getText());
            setResult(RESULT_OK, intent);
            // Released at once, so no later frame is decoded after the first hit.
            liberarCamara();
            finish();
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }

    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
