/*
 * Opens the camera when the view's surface appears, starts the preview in surfaceChanged with this
 * view as the frame callback, and releases the camera when the surface goes. Each frame's
 * luminance plane is wrapped whole and decoded. The listener hears read text or no code found, and
 * nothing when a code is unreadable. mCanScan gates decoding without stopping the preview, and a
 * failed open is reported through cameraNotFound.
 */
package com.torsazo.wear.companion.setup.qr.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import speech.sdk.Logger2;

/**
 * The camera's preview, read for QR codes: the back camera opens with the surface, each preview
 * frame (NV21, its luminance plane first) is decoded with ZXing while scanning is on, and the
 * listener hears the text with the frame and the camera's parameters, or that a frame held no
 * code, or that there is no camera.
 */
public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private static final String TAG = "QRCodeReaderView";

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, byte[] data, Camera.Parameters parameters);

        void cameraNotFound();

        void QRCodeNotFoundOnCamImage();
    }

    private final QRCodeReader mReader = new QRCodeReader();
    private OnQRCodeReadListener mListener;
    private Camera mCamera;
    /**
     * Volatile so a change made through setCanScan is seen by the next frame callback.
     */
    private volatile boolean mCanScan = true;

    public QRCodeReaderView(Context context) {
        this(context, null);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        mListener = listener;
    }

    /** Frames are decoded only while scanning is on. */
    public void setCanScan(boolean canScan) {
        mCanScan = canScan;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open takes the first back-facing camera and returns null when there is none;
            // it throws when the camera is busy or disallowed, which also lands in the catch.
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new RuntimeException("no back camera");
            }
            mCamera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            Logger2.e(TAG, "camera not opened", e);
            // Releases a camera that opened but could not take the surface, so surfaceChanged then
            // finds mCamera null and does nothing.
            releaseCamera();
            if (mListener != null) {
                mListener.cameraNotFound();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            return;
        }
        // The preview must be stopped before its settings change on a resize; the 90-degree
        // rotation affects only the display, not the frame bytes handed to onPreviewFrame.
        mCamera.stopPreview();
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame for a camera being
            // released; nulling the field makes a second release do nothing.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mCanScan || mListener == null || camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // Takes the first width-times-height bytes as luminance over the full frame, unmirrored; a
        // 640x480 preview reads 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            mListener.onQRCodeRead(result.getText(), data, parameters);
        } catch (NotFoundException e) {
            mListener.QRCodeNotFoundOnCamImage();
        } catch (ReaderException e) {
            // A code was located but failed its checksum or format; the listener hears nothing for
            // this frame.
            Logger2.d(TAG, "unreadable code: " + e);
        } finally {
            // Clears the reader's state so each frame decodes independently of the last.
            mReader.reset();
        }
    }
}
