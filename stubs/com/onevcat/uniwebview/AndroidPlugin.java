// Stand-in for UniWebView's Unity activity (a Unity plug-in, not part of this project): the Unity
// activity with nothing added.
package com.onevcat.uniwebview;

import com.unity3d.player.UnityPlayerActivity;

public class AndroidPlugin extends UnityPlayerActivity {
}
