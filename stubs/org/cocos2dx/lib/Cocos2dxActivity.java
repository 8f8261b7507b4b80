// Stand-in for the Cocos2d-x engine's activity: the engine is not part of this project. It only shows an empty
// game view, so that the game's Java side can run.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private Cocos2dxGLSurfaceView glSurfaceView;

    // The engine uses this to show or hide the navigation buttons; this stand-in draws none.
    public void setEnableVirtualButton(boolean value) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(glSurfaceView);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    public void setKeepScreenOn(boolean value) {
        runOnUiThread(() -> glSurfaceView.setKeepScreenOn(value));
    }
}
