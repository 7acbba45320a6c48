/*
 * Lets the game pick an image from the gallery or take one with the camera. OpenGallery and
 * OpenCamera have the JSONObject-in, JSONObject-out shape that CallSDK invokes by name. Each
 * records the requested output_name and starts an activity for result. The answer arrives when
 * SDKMgr forwards the activity's onActivityResult here: a gallery pick is copied into app-private
 * storage, while a camera shot is already written to a file prepared beforehand. Either outcome,
 * or the failure, goes to Lua as GalleryResult with a path and an error text.
 */
package com.beltavo.sdk.SDKMgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class SDKNativeInterface extends SDKBase {

    /**
     * Each request code is sent with startActivityForResult and comes back to onActivityResult,
     * which uses it to tell gallery results from camera results.
     */
    private static final int OPEN_GALLERY_CODE = 1; // 打开相册
    private static final int OPEN_CAMERA_CODE = 2; // 打开相机
    private static final String IMAGE_TYPE = "image/*"; // 照片类型
    /**
     * These fields link a request to its later result. Starting another request before the first
     * returns overwrites output_name and camera_pic_path.
     */
    public Uri camera_pic_uri;
    public String camera_pic_path;
    public String output_name;

    public SDKNativeInterface() {

    }

    /**
     * Returns null, so CallSDK answers "{}" at once and the picked image is reported later. A
     * missing output_name throws, and the game then gets only "{}" with no later callback.
     */
    public JSONObject OpenGallery(JSONObject param) throws Exception {
        String output_name = param.getString("output_name");
        this.output_name = output_name;

        Intent open_gallery_intent = new Intent(Intent.ACTION_PICK, null);
        open_gallery_intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);
        activity.startActivityForResult(open_gallery_intent, OPEN_GALLERY_CODE);

        return null;
    }

    public JSONObject OpenCamera(JSONObject param) throws Exception {
        String output_name = param.getString("output_name");
        this.output_name = output_name;

        // The camera app writes into the URI passed as EXTRA_OUTPUT, so an empty file is prepared
        // first, and its path is what gets reported on success.
        File path = GetFile(output_name);
        camera_pic_path = path.getPath();
        camera_pic_uri = GetUri(path);
        Intent open_camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        open_camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_pic_uri);
        activity.startActivityForResult(open_camera_intent, OPEN_CAMERA_CODE);

        return null;
    }

    /**
     * Used for both gallery and camera outcomes. Every call in this class leaves either path or
     * error as an empty string.
     */
    public void onGalleryResult(String path, String error) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("path", path);
            ret.put("err", error);
            CallLua("GalleryResult", ret);
        } catch (Exception error1) {
            CatchError("GalleryResult", error1);
        }
    }

    /**
     * Copies the picked image in 1024-byte chunks into the app's internal files directory under
     * output_name, replacing any file of that name. On success it returns that file's full path.
     * On failure it reports the error to Lua itself and returns "".
     */
    public String CopyFile(Uri uri) {
        InputStream is = null;
        try {
            is = activity.getContentResolver().openInputStream(uri);

            if (is == null) {
                onGalleryResult("", "Failed to find the image");
                return "";
            }
            
            try (FileOutputStream fos = activity.openFileOutput(output_name, Activity.MODE_PRIVATE)) {
                byte[] data = new byte[1024];
                int len;
                while ((len = is.read(data)) > 0) {
                    fos.write(data, 0, len);
                }
            } catch (FileNotFoundException e) {
                onGalleryResult("", "Failed to find the image");
                return "";
            } catch (IOException e) {
                onGalleryResult("", "Failed to copy the image");
                return "";
            }
        } catch (FileNotFoundException e) {
            onGalleryResult("", "Failed to find the image");
            return "";
        } catch (IOException e) {
            onGalleryResult("", "Failed to copy the image");
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (FileNotFoundException e) {
                    onGalleryResult("", "Failed to find the image");
                    return "";
                } catch (IOException e) {
                    onGalleryResult("", "Failed to copy the image");
                    return "";
                }
            }
        }
        return activity.getFileStreamPath(output_name).getPath();
    }

    public String GetFilePath(Context context) {
        String filePath;
        // Uses the app-specific external files directory when external storage is mounted or not
        // removable, and the internal files directory otherwise. The camera file goes here, while
        // CopyFile writes to the internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            filePath = context.getExternalFilesDir(null).getPath();
        } else {
            filePath = context.getFilesDir().getPath();
        }
        return filePath;
    }

    public String GetCachePath(Context context) {
        String filePath;
        // Applies the same choice of location as GetFilePath to the cache directories.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            filePath = context.getExternalCacheDir().getPath();
        } else {
            filePath = context.getCacheDir().getPath();
        }
        return filePath;
    }

    public File GetFile(String file_name) {
        String file_dir = GetFilePath(activity);
        File file = new File(file_dir, file_name);

        try {
            // Replace any earlier file with a fresh empty one
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public Uri GetUri(File file) {
        Uri uri_for_file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri_for_file = SDKFileProvider.getUriForFile(activity, activity.getApplication().getPackageName() + ".provider", file);
        } else {
            uri_for_file = Uri.fromFile(file);
        }
        return uri_for_file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancellation is checked before the request code, so a cancelled gallery or camera
        // request both report "user cancel".
        if(resultCode == Activity.RESULT_CANCELED) {
            onGalleryResult("", "user cancel");
            return;
        }
        if(requestCode == OPEN_GALLERY_CODE) {
            if(data == null) {
                onGalleryResult("", "failed open gallery");
                return;
            }
            Uri uri = data.getData();
            if(uri == null) {
                onGalleryResult("", "failed open gallery");
                return;
            }
            String path = CopyFile(uri);
            // CopyFile has already reported its failure
            if (!path.isEmpty()) {
                onGalleryResult(path, "");
            }
        } else if (requestCode == OPEN_CAMERA_CODE && resultCode == Activity.RESULT_OK) {
            // A camera result reports the prepared path without reading any returned data. A
            // camera result that is neither OK nor cancelled sends nothing.
            onGalleryResult(camera_pic_path, "");
        }
    }

}
