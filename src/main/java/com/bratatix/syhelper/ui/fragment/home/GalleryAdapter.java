package com.bratatix.syhelper.ui.fragment.home;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Gallery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * Grid cells of GalleryFragment: each picture's thumbnail, and the add picture for the
 * isAddAction cell. The item id is the position, which ImageDetailFragment opens as its page.
 */
public class GalleryAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<Gallery> mGalleries;
	private final DisplayImageOptions mOptions;

	public GalleryAdapter(Context context, ArrayList<Gallery> galleries) {
		mContext = context;
		mGalleries = galleries;
		// Grey covers the add sign while a thumbnail loads or fails.
		ColorDrawable grey = new ColorDrawable(0xffe6e6e6);
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(grey)
				.showImageForEmptyUri(grey)
				.showImageOnFail(grey)
				.build();
	}

	@Override
	public int getCount() {
		return mGalleries == null ? 0 : mGalleries.size();
	}

	@Override
	public Object getItem(int position) {
		return mGalleries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gallery_item, parent, false);
		}
		imageView = (ImageView) convertView.findViewById(R.id.gallery_image);

		Gallery gallery = mGalleries.get(position);
		if (gallery.isAddAction) {
			// An empty image shows the add sign under it (gallery_item); a recycled cell may still
			// be loading a thumbnail, so that is cancelled and cleared.
			SYApplication.getInstance().getImageLoader().cancelDisplayTask(imageView);
			imageView.setImageDrawable(null);
		} else {
			SYApplication.getInstance().getImageLoader().displayImage(
					SYApplication.getImageThumbnail(gallery.path), imageView, mOptions);
		}
		return convertView;
	}
}
