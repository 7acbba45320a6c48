/*
 * Reads the script file named by the script property one line at a time and runs each command
 * against the started program. After each command it prints only the Unity messages and alert
 * messages that are new since the previous command. Two counters index the shared lists for this.
 */
package com.beltavo.sdk.SDKMgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the program here and plays the hosts' part. Run with
 * mvn test -Dtest=Example -Dscript=FILE, where each line of FILE is one of
 *   call <sdk> <func> <json>                       the game calls the SDK
 *   click <idName>                                 press a view of the SDK's top dialog
 *   result <requestCode> <resultCode> [json extras] another app answers (no json: no Intent; "data" sets its URI)
 *   wait <ms>
 * Every message that reaches UnitySendMessage is printed, and the message of each tip or alert shown.
 */
public class Example extends SDKTestBase {

    @Test
    public void run() throws Exception {
        // printed and shown point at the first message and dialog not yet printed, so each one is
        // printed once.
        int printed = 0, shown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // Splitting into at most four words keeps the spaces of a trailing JSON argument;
            // blank lines and lines starting with # are skipped.
            String[] words = line.trim().split(" ", 4);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "call":
                    // A call without JSON sends "{}".
                    System.out.println("returned " + call(words[1], words[2], words.length > 3 ? words[3] : "{}"));
                    break;
                case "click":
                    click(words[1]);
                    break;
                case "result":
                    Intent data = null;
                    // With no JSON the activity receives a null Intent; the key "data" becomes the
                    // Intent's URI and every other key becomes a string extra.
                    if (words.length > 3) {
                        data = new Intent();
                        JSONObject extras = new JSONObject(words[3]);
                        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            if (key.equals("data")) data.setData(Uri.parse(extras.getString(key)));
                            else data.putExtra(key, extras.getString(key));
                        }
                    }
                    // The result goes straight to the activity, and idle() runs before anything is
                    // printed.
                    activity.onActivityResult(Integer.parseInt(words[1]), Integer.parseInt(words[2]), data);
                    idle();
                    break;
                case "wait":
                    // Advances the main looper 20 ms at a time for the given wall-clock time, so
                    // posted delays and background threads both get to run.
                    for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; Thread.sleep(20)) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    }
                    break;
                default:
                    System.out.println("unknown command " + words[0]);
            }
            for (; printed < UnityPlayer.MESSAGES.size(); printed++) {
                System.out.println("UnitySendMessage " + UnityPlayer.MESSAGES.get(printed));
            }
            for (List<Dialog> dialogs = ShadowDialog.getShownDialogs(); shown < dialogs.size(); shown++) {
                // ProgressDialog is an AlertDialog too, so it is excluded to leave only tips and
                // alerts.
                if (dialogs.get(shown) instanceof AlertDialog && !(dialogs.get(shown) instanceof ProgressDialog))
                    System.out.println("dialog " + shadowOf((AlertDialog) dialogs.get(shown)).getMessage());
            }
        }
    }
}
