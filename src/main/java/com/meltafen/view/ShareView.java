/*
 * Shows a share screen for one remote image. The constructor fixes up the URL, starts a background
 * download and binds four buttons. The download thread decodes the image into mBitmap and posts it
 * to the main thread for display; the Facebook and save buttons all read that shared field and do
 * nothing while it is null. Sharing passes the bitmap to the Facebook share dialog. Saving asks
 * for storage permissions, writes a JPEG under external storage, registers it with the media
 * store, and reports the result through the listener and a tip dialog.
 */
package com.meltafen.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.PermissionUtils;
import com.meltafen.utils.module.dialog.GMDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class ShareView extends SDKBaseView {

    private String mImageUrl;// 分享图片的URL
    /**
     * Written by the download thread and read by the button handlers on the main thread; it stays
     * null until a download succeeds, and also when the data can't be decoded.
     */
    private Bitmap mBitmap;
    private GMInterface.OnShareListener mOnShareListener;

    public ShareView(Context context, String url, GMInterface.OnShareListener onShareListener)
    {
        super(context, "activity_share_view", false, true);
        // 显示分享界面
        super.show();
        Log.e("SDKApp", "====EKLog==== 成功打开分享界面");

        this.mImageUrl = url;
        this.mOnShareListener = onShareListener;

        /* 逻辑流程：
         * 1、加载图片URL，并转化为图片。
         * 2、保存/分享 按钮逻辑
         * */

        // 格式化分享图片的URL
        if (mImageUrl.indexOf("http") == -1)
        {
            mImageUrl = "https:" + mImageUrl;
        }
        // 加载图片
        loadImage();

        // 绑定分享按钮点击事件
        Button_Event();
    }

    // 绑定按钮点击事件
    private void Button_Event()
    {
        Log.e("SDKApp", "====EKLog==== 分享界面绑定按钮事件");

        // Each action has an image button and a text button bound to the same handler; the layout
        // must contain all four ids, because findViewById's result is used without a null check.
        this._view.findViewById(Res.Id(mContext,"btnFacebookShareImg")).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FacebookShare_Event();
            }
        });
        this._view.findViewById(Res.Id(mContext,"btnFacebookShareText")).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FacebookShare_Event();
            }
        });

        this._view.findViewById(Res.Id(mContext,"btnSaveImg")).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveImage();
            }
        });
        this._view.findViewById(Res.Id(mContext,"btnSaveText")).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveImage();
            }
        });
    }

    // 加载图片
    private void loadImage()
    {
        Log.e("SDKApp", "====EKLog==== 分享界面加载图片中...");

        // The download runs on a plain new thread to keep network work off the main thread;
        // nothing stops it if the view closes first.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(ShareView.this.mImageUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Try-with-resources closes the stream, and finally disconnects, even when
                    // decoding throws.
                    try (InputStream imageIs = conn.getInputStream())
                    {
                        //图片URL转化为Bitmap
                        mBitmap = BitmapFactory.decodeStream(imageIs);
                    } finally
                    {
                        conn.disconnect();
                    }

                    // 将Bitmap加载到UI线程中
                    comm.postMainThread(new GMInterface.MainThreadCallback()
                    {
                        @Override
                        public void run()
                        {
                            // Views may only be touched on the main thread, so the lookup happens
                            // in the posted callback; if decoding returned null, the image is
                            // cleared instead.
                            ImageView imageView = ShareView.this._view.findViewById(Res.Id(mContext,"imgMain"));
                            imageView.setImageBitmap(mBitmap);
                            Log.e("SDKApp", "====EKLog==== 分享界面加载图片成功");
                        }
                    });

                } catch (ConnectTimeoutException e)
                {
                    e.printStackTrace();
                    Log.e("Http_GET", "GMLog:  Http_GET ConnectTimeoutException:" + e.getMessage());
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    Log.e("Http_GET", "GMLog:  Http_GET MalformedURLException:" + e.getMessage());
                } catch (IOException e)
                {
                    e.printStackTrace();
                    Log.e("Http_GET", "GMLog:  Http_GET IOException:" + e.getMessage());
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("Http_GET", "GMLog:  Http_GET Exception:" + e.getMessage());
                }
            }
        }).start();

    }

    // Facebook分享图片按钮点击事件
    private void FacebookShare_Event()
    {
        // Taps made before the download finishes are dropped without any message.
        if (mBitmap == null)
        {
            return;
        }

        Log.e("SDKApp", "====EKLog==== 正在分享到FB动态上");
        SharePhoto photo = new SharePhoto.Builder().setBitmap(mBitmap).build();

        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        // mContext must be an Activity, or this cast throws.
        ShareDialog dialog = new ShareDialog((Activity) mContext);
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);

        // The listener gets true as soon as the dialog is shown, without waiting for the outcome
        // of the Facebook post.
        mOnShareListener.run(true);
    }

    // 保存分享图片按钮点击事件
    private void saveImage()
    {
        if (mBitmap == null)
        {
            return;
        }

        // Same Activity requirement as sharing; the grant result arrives in the listener below.
        PermissionUtils.check((Activity) mContext,
                new String[]
                        {
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                new PermissionUtils.OnPermissionListener()
                {
                    @Override
                    public void run(boolean isGranted)
                    {
                        if (!isGranted)
                        {
                            // When permission is denied, only a tip is shown and mOnShareListener
                            // is not called.
                            GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_tip_setpermission"));
                        } else
                        {
                            String dirName = Environment.getExternalStorageDirectory().toString();
                            // The millisecond timestamp gives each save its own name, of the form
                            // IMG_<millis>.jpg.
                            String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";

                            boolean isSuccess = false;
                            try
                            {
                                // 保存图片文件
                                File file = new File(dirName + "/ksgt/");
                                // The mkdirs result is not checked; if the folder can't be made,
                                // opening the stream throws and isSuccess stays false.
                                if (!file.exists())
                                {
                                    file.mkdirs();
                                }
                                file = new File(file, fileName);
                                if (file.exists())
                                {
                                    // A file with the same name is deleted first, so the new image
                                    // replaces it.
                                    file.delete();
                                }

                                try (FileOutputStream out = new FileOutputStream(file))
                                {
                                    // Quality 90 of 100; isSuccess is set here, before the media
                                    // store steps, so an exception in those steps still reports
                                    // success.
                                    isSuccess = mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.flush();
                                }

                                //让系统相册可以刷新到文件
                                MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), fileName, null);
                                // Asks the media scanner to index the new file so gallery apps
                                // pick it up.
                                mContext.sendBroadcast(new Intent
                                        (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                            } catch (Exception e)
                            {
                                // 是否保存成功由图片文件决定，下面只显示一次保存成功/失败界面
                                e.printStackTrace();
                            }

                            // 执行回调
                            mOnShareListener.run(isSuccess);

                            // 显示保存成功/失败界面
                            if (isSuccess)
                            {
                                // 显示保存成功界面
                                GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_tip_savesuccess"));
                            } else
                            {
                                // 显示保存失败界面
                                GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_tip_savefail"));
                            }
                        }
                    }
                });

    }
}
