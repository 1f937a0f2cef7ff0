// Stand-in for pedro's rtmp-rtsp-stream-client BlurFilterRender: a blur of the given strength.
package com.pedro.encoder.input.gl.render.filters;

public class BlurFilterRender extends BaseFilterRender {
    private int blur;

    public void setBlur(int blur) {
        this.blur = blur;
    }
}
