/*
 * Shows a live camera preview on a SurfaceView, driven by the holder callbacks registered in the
 * constructor. surfaceCreated attaches the current camera and starts the preview. surfaceChanged
 * runs restartPreview, which stops it, takes the given camera, sets the orientation for an
 * unrotated display and starts it again. Camera errors in these paths are caught and dropped
 * without being reported.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Context context;
    private Camera camera;
    private SurfaceHolder holder;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.context = context;
        this.holder = getHolder();
        this.holder.addCallback(this);
    }

    /**
     * Runs only while the holder has a surface. The first stopPreview targets the camera held
     * before setCamera, so swapping cameras stops the old one; a null camera makes it throw, which
     * the empty catch absorbs.
     */
    public void restartPreview(Camera camera) {
        if (this.holder.getSurface() != null) {
            try {
                this.camera.stopPreview();
            } catch(Exception x) {
            }
            setCamera(camera);
            if (this.camera != null) {
                // The view's context must be a FragmentActivity; any other Context fails this
                // cast.
                Display display = ((FragmentActivity) this.context).getWindowManager().getDefaultDisplay();
                if (this.holder.getSurface() != null) {
                    try {
                        this.camera.stopPreview();
                    } catch (Exception x) {
                        x.printStackTrace();
                    }

                    Camera.Parameters parameters = this.camera.getParameters();
                    // Only ROTATION_0 sets the 90-degree display orientation; other rotations
                    // leave whatever orientation the camera already has.
                    if (display.getRotation() == Surface.ROTATION_0) {
                        this.camera.setDisplayOrientation(90);
                    }
                    display.getRotation();
                    display.getRotation();
                    display.getRotation();
                    this.camera.setParameters(parameters);

                    try {
                        this.camera.setPreviewDisplay(this.holder);
                        this.camera.startPreview();
                    } catch(Exception e){}
                }
            }
        }
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        restartPreview(this.camera);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (this.camera != null) {
                this.camera.setPreviewDisplay(holder);
                this.camera.startPreview();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
