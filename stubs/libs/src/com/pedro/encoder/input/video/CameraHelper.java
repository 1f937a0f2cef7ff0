// Stand-in for pedro's rtmp-rtsp-stream-client CameraHelper (com.pedro.encoder.input.video): which
// camera a preview uses.
package com.pedro.encoder.input.video;

public class CameraHelper {
    public enum Facing {
        BACK,
        FRONT
    }
}
