/*
 * Shows one user's pictures in a grid. The list comes from "/pictures/find" after the entry
 * animation ends, and the fragment can add pictures taken with the camera or picked from the
 * device. It reads mode and userId from the Bundle in _paramObj. Admin mode puts an add-action
 * entry at the head of galleryList. Tapping that entry, or the empty placeholder, opens the bottom
 * menu. The chosen image comes back through onActivityResult and is uploaded. Its returned key is
 * then posted to "/pictures/add" and appended to galleryList, which the adapter and the detail
 * screen both read.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Gallery;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.BottomMenu;
import com.bratatix.syhelper.utils.ImageChooseUtil;
import com.bratatix.syhelper.utils.ImageUploadUtil;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String MODE_ADMIN = "mode_admin";
    public static final String MODE_NORMAL = "mode_normal";
    private GalleryAdapter adapter;
    private ArrayList<Gallery> galleryList = new ArrayList<>();
    private GridView gridView;
    private View noData;
    /**
     * mode is static, so every GalleryFragment sees the value written by the most recent
     * onCreateView; getImages and onFragmentResult both branch on it.
     */
    public static String mode = MODE_NORMAL;
    BottomMenu bottomMenu;
    /**
     * imageChooseUtil is built with this fragment, so its take and pick activities report back to
     * onActivityResult below, and it keeps the image URI that getBitmap later reads.
     */
    ImageChooseUtil imageChooseUtil = new ImageChooseUtil(this);
    ImageUploadUtil imageUploadUtil = new ImageUploadUtil(getActivity());
    /**
     * Stays -1 until onCreateView copies it from the bundle; getImages lists this user's pictures,
     * while saveImagePath records uploads under the logged-in user's id.
     */
    public int userId = -1;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // _paramObj must be a Bundle carrying "mode" and "userId"; the later mode.equals calls
        // need "mode" to be present, and Bundle.getInt yields 0 for a missing "userId".
        Bundle bundle = (Bundle) _paramObj;
        mode = bundle.getString("mode");
        userId = bundle.getInt("userId");
        View view = inflater.inflate(R.layout.gallery_fragment, null);
        gridView = (GridView) view.findViewById(R.id.gallery_photos);
        noData = view.findViewById(R.id.noData);
        noData.setOnClickListener(this);
        // Both menu actions only start an activity through imageChooseUtil; the image itself
        // arrives later in onActivityResult.
        bottomMenu = new BottomMenu(getActivity(), new BottomMenu.OnMenuClickListener() {
            @Override
            public void onTake() {
                imageChooseUtil.take();
            }

            @Override
            public void onPick() {
                imageChooseUtil.pick();
            }
        });
        return view;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // The list is requested only once the base fragment's entry animation has finished, not in
        // onCreateView.
        getImages();
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("相册");
    }

    @Override
    public void doClickRightBtn(View view) {
        super.doClickRightBtn(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.noData) {
            bottomMenu.showBottomMenu(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A pick carries its URI in resultData, so it is stored before getBitmap; the take branch
        // ignores resultData and relies on the state imageChooseUtil kept from take(). Cancelled
        // results and other request codes do nothing.
        if (requestCode == ImageChooseUtil.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                imageChooseUtil.setmImageCaptureUri(resultData.getData());
                uploadImage(imageChooseUtil.getBitmap());
            }

        } else if (requestCode == ImageChooseUtil.REQUEST_TAKE && resultCode == Activity.RESULT_OK) {
            uploadImage(imageChooseUtil.getBitmap());
        }
    }

    /**
     * The progress dialog is dismissed in complete(), before the returned key is saved, and in
     * fail(), which shows the error.
     */
    private void uploadImage(Bitmap bitmap) {
        // Each upload stores a new dialog in the field, and both callbacks dismiss whichever
        // dialog the field holds when they run.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在上传图片...");
        progressDialog.show();
        imageUploadUtil.uploadImage(bitmap, new ImageUploadUtil.UploadCallback() {
            @Override
            public void start() {

            }

            @Override
            public void complete(String key) {
                SYLog.i("", "key == " + key);
                progressDialog.dismiss();
                saveImagePath(key);
            }

            @Override
            public void fail() {
                progressDialog.dismiss();
                SYUIUtils.showToast(getActivity(), "上传图片出错");
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, Object resultData) {
        super.onFragmentResult(requestCode, resultData);
        SYLog.i("", "onFragmentResult");
        SYLog.i("", "galleryList size=>" + galleryList.size());
        // adapter is null until the first successful getImages, and then nothing is refreshed;
        // this path can only hide the grid, and showing it again is left to saveImagePath.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // As in getImages: an admin list holds the add cell, so it is empty below 2 entries;
            // a normal list is empty below 1.
            if (galleryList.size() < (mode.equals(MODE_ADMIN) ? 2 : 1)) {
                noData.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes galleryList directly, so in admin mode position 0 is the add cell and
        // pictures start at 1.
        if (galleryList.get(position).isAddAction) {
            bottomMenu.showBottomMenu(view);
        } else {
            Bundle bundle = new Bundle();
            // The adapter's item id, not the position, is passed as the image index, together with
            // the whole list, including any add cell.
            bundle.putInt(ImageDetailFragment.EXTRA_IMAGE, (int) id);
            bundle.putSerializable("galleryList", galleryList);
            _baseActivity._syFragmentManager.showContent(ImageDetailFragment.class.getName(), bundle);
        }
    }

    private void saveImagePath(final String path) {
        HashMap<String, Object> requestMap = new HashMap<>();
        requestMap.put("path", path);
        requestMap.put("idUser", SYApplication.userProfile.idUser);
        _baseActivity._syFragmentManager.doRequest(true, "/pictures/add", SYApplication.POST, requestMap, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                super.doSuccess(cmd, rspObject);
                if (rspObject != null) {
                    try {
                        int resultCode = rspObject.getInt("resultCode");
                        // resultCode 0 means success, and "result" holds the new picture id; any
                        // other code is dropped without a message.
                        if (resultCode == 0) {
                            // Showing the grid here undoes the empty state that getImages or
                            // onFragmentResult may have set.
                            noData.setVisibility(View.GONE);
                            gridView.setVisibility(View.VISIBLE);
                            Gallery gallery = new Gallery();
                            gallery.idPicture = rspObject.getInt("result");
                            gallery.path = path;
                            // The new picture is appended at the end, although the fetched list is
                            // ordered by date descending.
                            galleryList.add(gallery);

                            // If no load has succeeded yet, the entry sits only in galleryList
                            // until getImages creates the adapter.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            SYLog.i("", "result=>" + path);
                            SYUIUtils.showToast(getActivity(), "上传成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void getImages() {
        HashMap<String, Object> reqMap = new HashMap<>();
        // A single request for page 1 with up to 1000 rows, newest first, is taken as the whole
        // album; no further pages are requested.
        reqMap.put("page", 1);
        reqMap.put("rows", 1000);
        reqMap.put("sort", "date");
        reqMap.put("order", "desc");
        reqMap.put("idUser", userId);
        _baseActivity._syFragmentManager.doRequest(true, "/pictures/find", SYApplication.POST, reqMap, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                try {
                    // galleryList is never cleared here, so the entries from each call are added
                    // after whatever the list already holds.
                    if (mode.equals(MODE_ADMIN)) {
                        Gallery gallery = new Gallery();
                        gallery.isAddAction = true;
                        galleryList.add(gallery);
                    }
                    Gson gson = new Gson();
                    // The whole response is parsed as a Gallery whose result field holds the
                    // pictures; a null result makes addAll throw into the catch below, after the
                    // add cell has already been added.
                    Gallery gallery = gson.fromJson(rspObject.toString(), Gallery.class);
                    galleryList.addAll(gallery.result);
                    // The adapter and item click listener are set up on the first successful load
                    // only; later loads just notify the adapter.
                    if (adapter == null) {
                        adapter = new GalleryAdapter(getActivity(), galleryList);
                        gridView.setAdapter(adapter);
                        gridView.setOnItemClickListener(GalleryFragment.this);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Example: an admin with no pictures has just the add cell, so size 1 < 2
                    // shows the placeholder, whose click opens the same bottom menu.
                    if (mode.equals(MODE_ADMIN)) {
                        if (galleryList.size() < 2) {
                            noData.setVisibility(View.VISIBLE);
                            gridView.setVisibility(View.GONE);
                        }
                    } else {
                        if (galleryList.size() < 1) {
                            noData.setVisibility(View.VISIBLE);
                            gridView.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or view failure is only printed, and the list keeps whatever was
                    // added before the failure.
                    e.printStackTrace();
                }

            }
        });
    }
}
