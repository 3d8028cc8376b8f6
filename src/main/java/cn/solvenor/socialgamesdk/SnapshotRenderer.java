/*
 * Captures one GL frame to a file on request. save() sets a flag, and the next onDrawFrame on the
 * GL thread reads width×height pixels from the origin and writes them to filePath.
 * onSurfaceChanged must have run to set the size, and setFilePath must be called before that frame
 * is drawn.
 */
package cn.solvenor.socialgamesdk;

import cn.solvenor.socialgamesdk.utils.SnapshotUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SnapshotRenderer {

    // volatile: save() sets it on the UI thread, onDrawFrame reads it on the GL thread.
    private volatile Boolean enabled = false;
    private String filePath;
    private int height,width;

    private void save( GL10 gl) {
        SnapshotUtils.saveBitmap(SnapshotUtils.getBitmapFromPixels(0,0,width,height,gl),getFilePath());
    }

    public String getFilePath() {
        return filePath;
    }

    public void onDrawFrame( GL10 gl) {
        if(enabled) {
            // The flag is cleared before saving, so each request writes exactly one frame.
            enabled = false;
            save(gl);
        }
    }


    public void onSurfaceChanged( GL10 gl, int newWidth, int newHeight) {
        // The stored size decides how much of the frame is read at the next capture.
        width = newWidth;
        height = newHeight;
    }


    public void onSurfaceCreated( GL10 gl, EGLConfig config) {}


    public void save() {
        synchronized (enabled) {
            enabled = true;
        }
    }
    public void setFilePath(String path) {
        filePath = path;
    }
}
