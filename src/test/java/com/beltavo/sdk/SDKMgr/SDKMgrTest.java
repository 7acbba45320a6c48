/*
 * Drives the SDK manager through the activity's CallSDK and checks what reaches the game. It
 * covers which adapters load and the "{}" answer to bad calls. It follows the gallery and camera
 * picks, which finish in onActivityResult and report a GalleryResult message. It also checks the
 * static JSON helpers and the CatchError message. Each test gets a fresh activity from SDKTestBase
 * and reads the game's side from UnityPlayer.MESSAGES, which the base empties after every test.
 */
package com.beltavo.sdk.SDKMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SDKMgrTest extends SDKTestBase {

    @Test
    public void loadsTheAdaptersOfSdkInfoAndAnswersEmptyOnBadCalls() {
        // The key set must match exactly, so adding or dropping an adapter changes this assertion.
        assertEquals(new HashSet<>(Arrays.asList("NativeInterface", "OKGameAndroid")), activity.sdk_mgr.sdk_map.keySet());
        // An unknown adapter, an unknown function and unparsable JSON all answer "{}". So does
        // OpenGallery, whose real outcome comes later as a GalleryResult message and not as the
        // return value.
        assertEquals("{}", call("Nothing", "Login", "{}"));
        assertEquals("{}", call("OKGameAndroid", "Nothing", "{}"));
        assertEquals("{}", call("OKGameAndroid", "Login", "not json"));
        assertEquals("{}", call("NativeInterface", "OpenGallery", "{}"));
    }

    @Test
    public void galleryCopiesThePickedImageIntoTheFilesDir() throws Exception {
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 7);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // Only media/1 is given content, so the media/2 pick below finds nothing to read and
        // drives the failure case.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));

        call("NativeInterface", "OpenGallery", "{\"output_name\":\"a.png\"}");
        // The one pick request supplies the requestCode that all four results below reuse.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject result = lastResult("GalleryResult");
        assertEquals("", result.getString("err"));
        // The output_name from the call becomes the file name under the files dir, here a.png.
        assertEquals(activity.getFileStreamPath("a.png").getPath(), result.getString("path"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(result.getString("path")).toPath()));

        // Emptied so that the size check counts only what this one result sends: exactly one
        // message.
        UnityPlayer.MESSAGES.clear();
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        assertEquals(1, UnityPlayer.MESSAGES.size());
        assertEquals("Failed to find the image", lastResult("GalleryResult").getString("err"));

        // A cancelled pick gives "user cancel", and an OK result with no data gives "failed open
        // gallery".
        activity.onActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("user cancel", lastResult("GalleryResult").getString("err"));
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, null);
        assertEquals("failed open gallery", lastResult("GalleryResult").getString("err"));
    }

    @Test
    public void cameraWritesIntoAnEmptyFileOfTheProvider() throws Exception {
        call("NativeInterface", "OpenCamera", "{\"output_name\":\"b.jpg\"}");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.selnelix.tg.gp.resources.provider/external_files/b.jpg", output.toString());
        File file = new File(activity.getExternalFilesDir(null), "b.jpg");
        // The target file exists and is empty before any capture, so the camera has a file behind
        // the content URI to write into.
        assertEquals(0, file.length());
        assertTrue(file.exists());

        // An OK result with null data counts as success here, unlike the gallery, because the
        // photo lands in the file made beforehand.
        activity.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertEquals(file.getPath(), lastResult("GalleryResult").getString("path"));
    }

    @Test
    public void jsonHelpersConvertNestedValuesAndErrorsReachTheGame() throws Exception {
        // Nested objects come back as HashMap and arrays as ArrayList, so the casts walk a, then
        // b, then index 1, then c.
        HashMap<String, Object> tree = SDKBase.JsonToMapTree(new JSONObject("{\"a\":{\"b\":[1,{\"c\":\"d\"}]}}"));
        assertEquals("d", ((HashMap<?, ?>) ((ArrayList<?>) ((HashMap<?, ?>) tree.get("a")).get("b")).get(1)).get("c"));
        assertEquals(Arrays.asList("x", "y"), SDKBase.JsonToArrayString(new JSONArray("[\"x\",\"y\"]")));
        // A non-string element is cast and not converted, so [x, 1] throws ClassCastException.
        assertThrows(ClassCastException.class, () -> SDKBase.JsonToArrayString(new JSONArray("[\"x\",1]")));

        // CatchError sends "GameEntry CatchError " followed by JSON whose type is the function
        // name and whose err text includes the exception's class and message.
        activity.sdk_mgr.sdk_map.get("NativeInterface").CatchError("OpenGallery", new IllegalStateException("broken"));
        String message = UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
        assertTrue(message.startsWith("GameEntry CatchError "));
        JSONObject error = new JSONObject(message.substring("GameEntry CatchError ".length()));
        assertEquals("OpenGallery", error.getString("type"));
        assertTrue(error.getString("err").contains("IllegalStateException: broken"));
    }
}
