/*
 * Shows one image with pinch zoom. The image location arrives as the fragment parameter in
 * onCreateView. Loading is put off until onAnimationEnd, where a path without an "http" prefix
 * becomes a file URI and is handed to the application's Universal Image Loader. When loading
 * completes, the progress bar is hidden and a PhotoViewAttacher is attached to the ImageView to
 * add zoom and pan.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewFragment extends BaseFragment {
    String url;
    /**
     * Held weakly; get() can return null once the view has been collected, and that null is what
     * the loader and attacher then receive.
     */
    private WeakReference<ImageView> imageView;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        url = (String) _paramObj;
        View view = inflater.inflate(R.layout.photo_view_fragment, null);
        imageView = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.photo_view_imageView));
        progressBar = (ProgressBar) view.findViewById(R.id.photo_view_fragment_progressBar);
        return view;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (!url.startsWith("http"))
            url = "file:///" + url;
        SYApplication.getInstance().getImageLoader().displayImage(url, imageView.get(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only a completed load hides the spinner; a failed or cancelled load leaves it
                // showing, since those callbacks are empty.
                progressBar.setVisibility(View.GONE);
                // The attacher hooks itself onto the ImageView; no reference to it is kept here.
                new PhotoViewAttacher(imageView.get());
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("图片");
    }
}
