package hd.hdmedia;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the vendor's renderer GLFrameRenderer: it keeps the frame size and the latest Y, U
 * and V planes of one planar YUV420 frame and asks its view to render; it draws nothing.
 */
class GLFrameRenderer implements GLSurfaceView.Renderer {

    private final GLSurfaceView _view;
    int _width;
    int _height;
    byte[] _y;
    byte[] _u;
    byte[] _v;

    GLFrameRenderer(GLSurfaceView view, DisplayMetrics metrics) {
        _view = view;
    }

    void update(int width, int height) {
        _width = width;
        _height = height;
    }

    void update(byte[] y, byte[] u, byte[] v) {
        synchronized (this) {
            _y = y.clone();
            _u = u.clone();
            _v = v.clone();
        }
        _view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
