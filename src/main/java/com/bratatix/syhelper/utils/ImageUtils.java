package com.bratatix.syhelper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratatix.syhelper.controller.SYApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers and the local image store under SYApplication.getRootPaht("images/").
 */
public class ImageUtils {

	private static final String IMAGE_FOLDER = "images/";

	/**
	 * The bitmap scaled to width x height; a size of 0 or less (a view not yet laid out) or a null
	 * bitmap returns the bitmap as it is.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Saves at full quality; see saveImage(String, Bitmap, int).
	 */
	public static void saveImage(String name, Bitmap bitmap) throws IOException {
		saveImage(name, bitmap, 100);
	}

	/**
	 * Writes the bitmap to the image store as name, PNG when the name ends in ".png", else JPEG at
	 * quality (0-100). The folder is created on first use; a failure is thrown.
	 */
	public static void saveImage(String name, Bitmap bitmap, int quality) throws IOException {
		if (bitmap == null) {
			throw new IOException("no bitmap for " + name);
		}
		File file = new File(SYApplication.getRootPaht(IMAGE_FOLDER) + name);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(format, quality, out)) {
				throw new IOException("cannot encode " + name);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The stored image called name, or null when it is absent or unreadable.
	 */
	public static Bitmap getImage(Context context, String name) {
		File file = new File(SYApplication.getRootPaht(IMAGE_FOLDER) + name);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
