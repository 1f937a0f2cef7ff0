// Stand-in for pedro's rtmp-rtsp-stream-client BaseFilterRender: a filter for the camera picture.
// No GL renderer here, so a filter only records that it was released.
package com.pedro.encoder.input.gl.render.filters;

public abstract class BaseFilterRender {
    private boolean released;

    public void release() {
        released = true;
    }
}
