/*
 * newInstance puts the path in the fragment arguments but keeps the parent only in a field.
 * onCreateView reads the path back and starts the image loader. When the bitmap arrives, the
 * loader callback wraps the ImageView in a PhotoViewAttacher, and onDestroyView releases it.
 * Before that point the plain click listener handles taps; afterwards the attacher's tap listener
 * does. Both call toggleTitle, which forwards to the parent's isShowTitleView.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One page of ImageDetailFragment: the full photo, zoomable once loaded. A tap toggles the
 * parent's title bar. The add cell of the gallery has no path; its page stays empty.
 */
public class ImagePreviewFragment extends Fragment {

	private static final String ARG_PATH = "path";

	private ImageDetailFragment mParent;
	private PhotoViewAttacher mAttacher;

	public static ImagePreviewFragment newInstance(String path, ImageDetailFragment parent) {
		ImagePreviewFragment fragment = new ImagePreviewFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		fragment.setArguments(args);
		// The parent is held directly rather than in the arguments, so toggleTitle has to allow
		// for it being null.
		fragment.mParent = parent;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
		final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);
		// This listener covers taps while the image is loading, or after a failed load, when no
		// attacher exists.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTitle();
			}
		});

		// Missing arguments or an empty path only hide the spinner; no load starts, and the
		// attacher stays null.
		String path = getArguments() == null ? null : getArguments().getString(ARG_PATH);
		if (TextUtils.isEmpty(path)) {
			progressBar.setVisibility(View.GONE);
			return view;
		}
		// The spinner is hidden on success and on failure; a cancelled load is not handled, so it
		// keeps showing.
		SYApplication.getInstance().getImageLoader().displayImage(SYApplication.getImage(path), imageView,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						// From here the attacher handles touches, so taps come through it.
						mAttacher = new PhotoViewAttacher(imageView);
						mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
							@Override
							public void onViewTap(View tapped, float x, float y) {
								toggleTitle();
							}
						});
					}

					@Override
					public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
						progressBar.setVisibility(View.GONE);
					}
				});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The attacher is null if the image never finished loading. Clearing it after cleanup
		// means a recreated view gets a fresh attacher from its own load.
		if (mAttacher != null) {
			mAttacher.cleanup();
			mAttacher = null;
		}
	}

	private void toggleTitle() {
		// The parent is not kept when the system recreates this page.
		if (mParent != null) {
			mParent.isShowTitleView();
		}
	}
}
