// Stand-in for the Unity engine's UnityPlayer (the game host, which cannot run here): logs and keeps each message.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent to the game, as "object method message". */
    public static final List<String> MESSAGES = new ArrayList<>();

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i("UnityPlayer", obj + " " + method + " " + msg);
        MESSAGES.add(obj + " " + method + " " + msg);
    }
}
