// Stand-in for pedro's rtmp-rtsp-stream-client LightOpenGlView: the SurfaceView the camera preview
// is drawn into. No camera or GL renderer here: it keeps the filter it is given and draws nothing.
// Having no real surface, it tells the holder's callbacks that its surface exists and has the
// view's size once it is laid out, as the real view does when its GL surface is ready.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

import java.util.ArrayList;
import java.util.List;

public class LightOpenGlView extends SurfaceView {
    private BaseFilterRender filter;
    private final List<SurfaceHolder.Callback> callbacks = new ArrayList<>();
    private SurfaceHolder holder;

    public LightOpenGlView(Context context) {
        super(context);
    }

    public LightOpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(BaseFilterRender filter) {
        this.filter = filter;
    }

    @Override
    public SurfaceHolder getHolder() {
        if (holder == null) holder = new PreviewHolder(super.getHolder());
        return holder;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (SurfaceHolder.Callback c : new ArrayList<>(callbacks)) surfaceReady(c, oldw == 0 && oldh == 0);
    }

    private void surfaceReady(SurfaceHolder.Callback c, boolean created) {
        if (getWidth() == 0 || getHeight() == 0) return;
        if (created) c.surfaceCreated(getHolder());
        c.surfaceChanged(getHolder(), PixelFormat.OPAQUE, getWidth(), getHeight());
    }

    /** The view's own holder, keeping the callbacks this view reports its surface to. */
    private final class PreviewHolder implements SurfaceHolder {
        private final SurfaceHolder base;

        PreviewHolder(SurfaceHolder base) {
            this.base = base;
        }

        @Override public void addCallback(Callback callback) {
            callbacks.add(callback);
            surfaceReady(callback, true);
        }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { base.setType(type); }
        @Override public void setFixedSize(int width, int height) { base.setFixedSize(width, height); }
        @Override public void setSizeFromLayout() { base.setSizeFromLayout(); }
        @Override public void setFormat(int format) { base.setFormat(format); }
        @Override public void setKeepScreenOn(boolean screenOn) { base.setKeepScreenOn(screenOn); }
        @Override public android.graphics.Canvas lockCanvas() { return base.lockCanvas(); }
        @Override public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) { return base.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(android.graphics.Canvas canvas) { base.unlockCanvasAndPost(canvas); }
        @Override public android.graphics.Rect getSurfaceFrame() { return base.getSurfaceFrame(); }
        @Override public Surface getSurface() { return base.getSurface(); }
    }
}
