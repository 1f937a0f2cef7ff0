// Stand-in for the Facebook SDK's CallbackManager (com.facebook:facebook-core): routes activity
// results to Facebook callbacks. No Facebook activity runs here, so no result is ever Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
