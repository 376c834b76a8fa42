package com.bratatix.syhelper.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.InputStream;

/**
 * Takes a photo (request 101), picks one from the gallery (201) or crops the chosen one (301).
 * Activities are started through the fragment, so its onActivityResult gets the result. The
 * fragment is only touched when an action starts, because callers create this in field
 * initialisers, before the fragment is attached.
 */
public class ImageChooseUtil {

	public static final int REQUEST_TAKE = 101;
	public static final int REQUEST_PICK = 201;
	public static final int REQUEST_CROP = 301;

	/**
	 * Longest side of a bitmap read by getBitmap; larger images are read subsampled.
	 */
	private static final int MAX_SIDE = 1280;

	/**
	 * Side of the square image a crop produces.
	 */
	private static final int CROP_SIDE = 300;

	private final Fragment mFragment;

	/**
	 * The camera's output after take(), or the chosen image once the caller hands it over.
	 */
	private Uri mImageCaptureUri;

	private File mCropFile;

	public ImageChooseUtil(Fragment fragment) {
		mFragment = fragment;
	}

	/**
	 * Opens the camera, which writes the photo to a file of the app's own (capture.jpg).
	 */
	public void take() {
		Context context = mFragment.getActivity();
		File file = new File(getFolder(context), "capture.jpg");
		file.delete();
		mImageCaptureUri = Uri.fromFile(file);
		try {
			mFragment.startActivityForResult(captureIntent(false), REQUEST_TAKE);
		} catch (ActivityNotFoundException e) {
			SYUIUtils.showToast(context, "没有可用的相机");
		} catch (RuntimeException e) {
			// Starting the camera first turns the file into a media Uri; where the system cannot
			// (no media provider), the file Uri itself is handed over.
			try {
				mFragment.startActivityForResult(captureIntent(true), REQUEST_TAKE);
			} catch (ActivityNotFoundException e2) {
				SYUIUtils.showToast(context, "没有可用的相机");
			}
		}
	}

	/**
	 * A camera intent writing to mImageCaptureUri. With rawFile the Uri is also set as the clip
	 * data, which the system then leaves as it is.
	 */
	private Intent captureIntent(boolean rawFile) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		if (rawFile) {
			intent.setClipData(ClipData.newRawUri("", mImageCaptureUri));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return intent;
	}

	/**
	 * Opens the gallery; the result's data Uri is the chosen image.
	 */
	public void pick() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		try {
			mFragment.startActivityForResult(intent, REQUEST_PICK);
		} catch (ActivityNotFoundException e) {
			SYUIUtils.showToast(mFragment.getActivity(), "没有可用的相册");
		}
	}

	public void setmImageCaptureUri(Uri uri) {
		mImageCaptureUri = uri;
	}

	/**
	 * The photo taken or the image chosen, subsampled to at most MAX_SIDE; null when there is
	 * none or it cannot be read.
	 */
	public Bitmap getBitmap() {
		if (mImageCaptureUri == null || mFragment.getActivity() == null) {
			return null;
		}
		return decode(mFragment.getActivity(), mImageCaptureUri, MAX_SIDE);
	}

	/**
	 * Crops the current image to a square of CROP_SIDE into a file of its own (crop.jpg), with
	 * the system crop screen through fragment.
	 */
	public void CropingIMG(Fragment fragment) {
		Activity activity = fragment.getActivity();
		if (mImageCaptureUri == null || activity == null) {
			return;
		}
		mCropFile = new File(getFolder(activity), "crop.jpg");
		mCropFile.delete();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(mImageCaptureUri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIDE);
		intent.putExtra("outputY", CROP_SIDE);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropFile));
		try {
			fragment.startActivityForResult(intent, REQUEST_CROP);
		} catch (ActivityNotFoundException e) {
			SYUIUtils.showToast(activity, "没有可用的裁剪工具");
		}
	}

	/**
	 * The cropped image, or null when the crop was cancelled or failed.
	 */
	public Bitmap getCropingBitmap() {
		if (mCropFile == null || !mCropFile.isFile() || mCropFile.length() == 0) {
			return null;
		}
		return BitmapFactory.decodeFile(mCropFile.getAbsolutePath());
	}

	/**
	 * Reads the image at uri, halving its size until both sides fit maxSide.
	 */
	private static Bitmap decode(Context context, Uri uri, int maxSide) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (bounds.outWidth / options.inSampleSize > maxSide
					|| bounds.outHeight / options.inSampleSize > maxSide) {
				options.inSampleSize *= 2;
			}
			in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The app's external pictures folder, which the camera and crop apps can write to; the app's
	 * own files folder when there is no external storage.
	 */
	private static File getFolder(Context context) {
		File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (folder == null) {
			folder = context.getFilesDir();
		}
		folder.mkdirs();
		return folder;
	}
}
