// Stand-in for the Cocos2d-x engine's game view: a surface with nothing drawn on it.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    // The engine reads one touch or several from this; the stand-in handles no touches.
    public void setMultipleTouchEnabled(boolean value) {
    }
}
