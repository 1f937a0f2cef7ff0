// Stand-in for pedro's rtmp-rtsp-stream-client LightOpenGlView: the SurfaceView the camera preview
// is drawn into. No camera or GL renderer here: it keeps the filter it is given and draws nothing.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class LightOpenGlView extends SurfaceView {
    private BaseFilterRender filter;

    public LightOpenGlView(Context context) {
        super(context);
    }

    public LightOpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(BaseFilterRender filter) {
        this.filter = filter;
    }
}
