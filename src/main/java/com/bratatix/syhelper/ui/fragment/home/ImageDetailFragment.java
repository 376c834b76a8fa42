/*
 * Shows gallery pictures as swipeable full-screen pages and, in admin mode, lets the current
 * picture be deleted. onCreateView reads the picture list from the fragment's parameter bundle and
 * hands it to a state pager adapter. The adapter's setPrimaryItem keeps index, idPicture and the
 * title in step with the visible page. The title bar's right button sends a delete request for
 * idPicture. On success the picture is removed from the shared list, and then either the pager is
 * rebuilt or the fragment is popped. In admin mode page 0 is never shown as a picture: reaching it
 * pops back.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Gallery;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ImageDetailFragment extends BaseFragment {
    public static final String EXTRA_IMAGE = "extra_image";

    /**
     * Shared by the adapter and the delete callback. Removing an entry changes getCount, so each
     * removal is followed either by a pager rebuild or by leaving the fragment.
     */
    ArrayList<Gallery> galleryArrayList;

    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;
    private View titleView;

    /**
     * Id of the picture on the primary page. 0 means none has been taken yet, and then the delete
     * button does nothing.
     */
    private int idPicture;
    private int index=0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // The parameter must be a Bundle carrying a serializable "galleryList"; without it the
        // size log below throws.
        final Bundle bundle = (Bundle)_paramObj;
        galleryArrayList = (ArrayList<Gallery>)bundle.getSerializable("galleryList");
        SYLog.i("", "list==>"+galleryArrayList.size());

        View v = inflater.inflate(R.layout.image_detail_pager, null);
        titleView = v.findViewById(R.id.image_detail_pager_titleView);
        mAdapter = new ImagePagerAdapter(getChildFragmentManager());
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        final int pageMargin = (int) getResources().getDimension(R.dimen.margin_medium);
        mPager.setPageMargin(pageMargin);

        // Keeps up to three pages on each side of the current one alive, instead of recreating
        // their previews when swiping back.
        mPager.setOffscreenPageLimit(3);

        // -1 means no start page was given, so the pager stays on page 0; in admin mode that page
        // pops this fragment once it becomes primary.
        int extraCurrentItem = bundle.getInt(EXTRA_IMAGE, -1);
        if (extraCurrentItem != -1) {
            mPager.setCurrentItem(extraCurrentItem);
        }

        return v;
    }


    @Override
    public void initTitleBar() {
        super.initTitleBar();

        // The delete icon is shown only in admin mode.
        if (GalleryFragment.mode.equals(GalleryFragment.MODE_ADMIN)){
            setRightIcon(R.drawable.image_delete_icon);
        }
    }



    @Override
    public void doClickRightBtn(View view) {
        super.doClickRightBtn(view);

        if (idPicture!=0){
            doDeleteImage(idPicture);
        }
    }

    /**
     * Flips titleView between visible and gone; setPrimaryItem hides it again whenever a page
     * becomes primary.
     */
    public void isShowTitleView(){
        if (titleView.getVisibility()==View.VISIBLE){
            titleView.setVisibility(View.GONE);
        }else {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    private void doDeleteImage(int id){
        HashMap<String, Object> param = new HashMap<String, Object>();
        // The id is sent as a string, so 42 becomes "42".
        param.put("idPictures", id+"");

        _baseActivity._syFragmentManager.doRequest(true, "/pictures/delete", SYApplication.DELETE, param, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                super.doSuccess(cmd, rspObject);
                if (mAdapter!=null){
                    SYUIUtils.showToast(ImageDetailFragment.this.getActivity(), "删除成功");
                    SYLog.i("", "index ==> "+index);
                    // index is the position of the page that was primary when the reply arrived.
                    // At position 1 the fragment is left after the removal; otherwise the pager is
                    // rebuilt from the pictures that remain.
                    if (index==1){
                        galleryArrayList.remove(index);
                        _baseActivity._syFragmentManager.popBack();
                    }else {
                        galleryArrayList.remove(index);
                        mAdapter.notifyDataSetChanged();
                    }

                }
            }
        });

    }


    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return galleryArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {

            String imageUrl = galleryArrayList.get(position).path;
            SYLog.i("", "imageUrl==>"+imageUrl);

            return ImagePreviewFragment.newInstance(imageUrl, ImageDetailFragment.this);
        }



        /**
         * POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so all
         * pages are rebuilt from the shortened list and a deleted picture cannot linger on screen.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


        /**
         * Called with the page the pager settles on. Here index, idPicture and the title are
         * brought in line with the visible page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            SYLog.i("", "position ==> "+position);
            index = position;

            if (GalleryFragment.mode.equals(GalleryFragment.MODE_ADMIN)){

                // Admin lists hold an extra entry at 0 that the title doesn't count. With 5
                // entries, position 2 reads "相册(2/4)", and landing on 0 pops back.
                if (position==0){
                    _baseActivity._syFragmentManager.popBack();
                }else {
                    setTitle("相册(" + (position) + "/" + (galleryArrayList.size()-1) + ")");
                    titleView.setVisibility(View.GONE);
                    if (!galleryArrayList.isEmpty()) {
                        Gallery gallery = galleryArrayList.get(position);
                        if (gallery != null) {
                            idPicture = gallery.idPicture;

                            index = position;
                        }
                    }
                    super.setPrimaryItem(container, position, object);

                }

            }else {
                // Without the add cell the title counts 1..size: the first of 4 reads "相册(1/4)".
                setTitle("相册(" + (position + 1) + "/" + (galleryArrayList.size()) + ")");
                titleView.setVisibility(View.GONE);
                if (!galleryArrayList.isEmpty()) {
                    Gallery gallery = galleryArrayList.get(position);
                    if (gallery != null) {
                        idPicture = gallery.idPicture;

                        index = position;
                    }
                }
                super.setPrimaryItem(container, position, object);
            }


        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
