// Stand-in for pedro's rtmp-rtsp-stream-client NoFilterRender: the picture unchanged.
package com.pedro.encoder.input.gl.render.filters;

public class NoFilterRender extends BaseFilterRender {
}
