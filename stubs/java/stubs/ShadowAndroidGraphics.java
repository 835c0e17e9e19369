/*
 * Stand-in for the device's GPU under Robolectric: a shadow of libGDX's AndroidGraphics whose
 * OpenGL ES 2.0 check answers true, since Robolectric has no native EGL to ask.
 */
package stubs;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
