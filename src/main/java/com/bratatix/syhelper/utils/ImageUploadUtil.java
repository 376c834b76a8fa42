/*
 * Uploads a bitmap, as JPEG, or an audio file to Qiniu storage with the upload token from
 * SYApplication.appParams, and reports start, completion with the stored key, or failure through
 * UploadCallback. A missing token or input shows a toast and returns without calling the callback.
 * An exception while reading the token is only logged. Image bytes go through one byte stream per
 * instance, reset before each upload.
 */
package com.bratatix.syhelper.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratatix.syhelper.controller.SYApplication;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class ImageUploadUtil {
    /**
     * Shown at start and dismissed on the result only when it is set and a callback is given.
     */
    ProgressDialog progressDialog;
    private Context mContext;
    private UploadManager uploadManager = new UploadManager();
    private ByteArrayOutputStream stream = new ByteArrayOutputStream();

    public ImageUploadUtil(Context context) {
        mContext = context;
    }

    public void uploadImage(final Bitmap bitmap, final UploadCallback uploadCallback) {
        final String upToken;
        // The lookup sits in a try because any link in appParams.qiniu may be null; the exception
        // is only logged and the caller hears nothing back.
        try {
            upToken = SYApplication.appParams.qiniu.upToken;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (upToken == null) {
            SYUIUtils.showToast(mContext, "上传图片出错");
            return;
        }
        if (bitmap == null) {
            SYUIUtils.showToast(mContext, "图片不能为空");
            return;
        }

        upload(bitmap, upToken, uploadCallback);
    }

    /**
     * 暂时没用
     *
     * @param fileName
     * @param uploadCallback
     */
    private void uploadImage(final String fileName, final UploadCallback uploadCallback) {
        final String upToken;
        try {
            upToken = SYApplication.appParams.qiniu.upToken;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (upToken == null) {
            SYUIUtils.showToast(mContext, "上传图片出错");
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        if (bitmap == null) {
            SYUIUtils.showToast(mContext, "图片不能为空");
            return;
        }

        upload(bitmap, upToken, uploadCallback);
    }

    private void upload(Bitmap bitmap, String upToken, final UploadCallback uploadCallback) {
        stream.reset();
        // JPEG at quality 90; the key is a fresh name from SYTextUtil.createFileName, with no
        // extension, while audio adds .amr.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] data = stream.toByteArray();
        // For images, as for audio, a non-OK result calls fail().
        uploadManager.put(data, SYTextUtil.createFileName(), upToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                //res包含hash、key等信息，具体字段取决于上传策略的设置
                SYLog.i("", "complete : " + info.toString());
                // The dialog is dismissed only when a callback exists, in the same way as it is
                // shown below.
                if (info.isOK()) {
                    if (uploadCallback != null) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        uploadCallback.complete(key);
                    }
                } else {
                    if (uploadCallback != null) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        uploadCallback.fail();
                    }
                }
            }
        }, null);
        // For images, start() and the dialog come after put is issued, while uploadAudio calls
        // start() before put.
        if (uploadCallback != null) {
            if (progressDialog != null)
                progressDialog.show();
            uploadCallback.start();
        }
    }

    /**
     * 上传音频
     */
    public void uploadAudio(File file, final UploadCallback uploadCallback) {
        // Checks the file before the token, the reverse of the image path; only null is rejected,
        // not a missing or empty file.
        if (file == null) {
            SYUIUtils.showToast(mContext, "音频不能为空");
            return;
        }
        String upToken;
        try {
            upToken = SYApplication.appParams.qiniu.upToken;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (upToken == null) {
            SYUIUtils.showToast(mContext, "上传出错");
            return;
        }
        if (uploadCallback != null) {
            uploadCallback.start();
        }
        // The key gets an .amr suffix, and audio uploads use no progress dialog.
        uploadManager.put(file, SYTextUtil.createFileName() + ".amr", upToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                //res包含hash、key等信息，具体字段取决于上传策略的设置
                SYLog.i("", "complete : " + info.toString());
                if (info.isOK()) {
                    if (uploadCallback != null) {
                        uploadCallback.complete(key);
                    }
                } else {
                    if (uploadCallback != null) {
                        uploadCallback.fail();
                    }
                }
            }
        }, null);
    }

    /**
     * complete receives the key the data was stored under, as returned to the upload handler.
     */
    public interface UploadCallback {
        void start();

        void complete(String key);

        void fail();
    }
}
