package com.torsazo.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torsazo.stub.camera.StandInCamera;

import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the camera: the viewfinder's surface comes up (the view opens Robolectric's
 * shadow camera, as on a device), and the camera hands the view's preview callback a frame of the
 * QR code that StandInCamera draws from the given text.
 */
public class CameraLink {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** The camera of the view with id qrdecoderview on the activity looks at a QR code of text. */
    public static void show(Activity activity, String text) {
        SurfaceView view = (SurfaceView) activity.findViewById(activity.getResources()
                .getIdentifier("qrdecoderview", "id", activity.getPackageName()));
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        if (camera == null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
            camera = ReflectionHelpers.getField(view, "mCamera");
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(StandInCamera.previewFrame(text, WIDTH, HEIGHT));
    }
}
