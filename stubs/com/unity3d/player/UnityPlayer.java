// Stand-in for Unity's player view (the Unity engine is not part of this project): an empty view
// that the activity shows where the game would render.
package com.unity3d.player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class UnityPlayer extends View {

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Ends this player: it leaves the screen.
     */
    public void quit() {
        // Only detaches the view; Unity's quit stops the engine.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
