/*
 * onCreate records the screen size and root path in SYApplication, then requests /apps.
 * showGuideView is reached only from that request's success callback, after the parameters are
 * stored and location updates start. If ConfigureUtils asks for the guide, a pager of images is
 * shown, and its play button on the last page saves the version and calls autoLogin. Otherwise
 * autoLogin runs at once. autoLogin posts the saved account to /users/login and opens MainActivity
 * on success; otherwise it shows LoginFragment.
 */
package com.bratatix.syhelper.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.base.SYFragmentManager;
import com.bratatix.syhelper.ui.fragment.personal.LoginFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.LocationUtil;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 说明：启动Activity，获取应用参数，显示引导页并自动登录
 */
public class StartActivity extends BaseActivity {

    /**
     * Guide images in page order; its length sets the page count and the last index, 3, which
     * shows the play button.
     */
    private int[] IMAGES = {R.drawable.guide_01, R.drawable.guide_02, R.drawable.guide_03, R.drawable.guide_04};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        _syFragmentManager = new SYFragmentManager(this);
        // Display values are stored before the request, and MainActivity later sizes its menu from
        // WIDTH.
        initDisplayParams();
        getAppParams();
    }

    /**
     * NARROWWIDTH is half the width and NARROWHEIGHT a quarter of the height; for example 1080 x
     * 1920 gives 540 and 480.
     */
    private void initDisplayParams() {
        SYApplication.setRootPath(this);
        WindowManager wm = getWindowManager();
        SYApplication.WIDTH = wm.getDefaultDisplay().getWidth();
        SYApplication.HEIGHT = wm.getDefaultDisplay().getHeight();
        SYApplication.NARROWWIDTH = (int) ((SYApplication.WIDTH) * 0.5f);
        SYApplication.NARROWHEIGHT = (int) ((SYApplication.HEIGHT) * 0.25f);
    }

    private void getAppParams() {
        _syFragmentManager.doRequest(false, "/apps", SYApplication.GET, null, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                super.doSuccess(cmd, rspObject);
                SYLog.i(tag, "apps =>" + rspObject.toString());
                // Must come before the next line, which reads appParams.user. MainActivity calls
                // initLocation again with the same period.
                SYApplication.setAppParams(rspObject);
                LocationUtil.getInstance(StartActivity.this).initLocation(Integer.valueOf(SYApplication.appParams.user.updateLngLatPeriod));
                showGuideView();
            }
        });
    }

    /**
     * Reads the saved account and password from ConfigureUtils and sends them with the device
     * token.
     */
    private void autoLogin() {
        String mobile = ConfigureUtils.getString(this, "account");
        String password = ConfigureUtils.getString(this, "password");
        // TextUtils.isEmpty is true for null or "", so a missing value shows the login page
        // without a request.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
            _syFragmentManager.showContent(LoginFragment.class.getName(), null);
        } else {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("account", mobile);
            map.put("password", password);
            map.put("deviceToken", SYUIUtils.getDeviceToken(this));
            _syFragmentManager.doRequest(false, "/users/login", SYApplication.POST, map, null, new RspAbstract() {
                @Override
                public void doSuccess(Command cmd, JSONObject rspObject) {
                    SYLog.v(tag, "----------登录成功------------");
                    try {
                        SYApplication.userProfile = SYApplication.setUserProfile(rspObject);
                        startActivity(new Intent(StartActivity.this, MainActivity.class));
                        // Finishing after startActivity removes the launch screen, so back from
                        // MainActivity does not return here.
                        StartActivity.this.finish();
                    } catch (Exception e) {
                        // If setUserProfile throws, MainActivity is not started and the login
                        // page is shown instead.
                        e.printStackTrace();
                        _syFragmentManager.showContent(LoginFragment.class.getName(), null);
                    }
                }

                @Override
                public void doError(Command cmd, JSONObject resObject) {
                    // The saved account or password is refused: the user logs in by hand.
                    _syFragmentManager.showContent(LoginFragment.class.getName(), null);
                }
            });
        }
    }

    private void showGuideView() {
        if (ConfigureUtils.getInstance(this).isShowGuidePage()) {
            findViewById(R.id.start_guide_guideView).setVisibility(View.VISIBLE);
            final View playView = findViewById(R.id.start_guide_play);
            ViewPager viewPager = (ViewPager) findViewById(R.id.start_guide_viewPager);
            ImageAdapter imageAdapter = new ImageAdapter(this);
            viewPager.setAdapter(imageAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    SYLog.i("", "position==> " + position);
                    // With four images only position 3 shows play, and swiping back to an earlier
                    // page hides it again.
                    if (position == IMAGES.length - 1) {
                        playView.setVisibility(View.VISIBLE);
                    } else {
                        playView.setVisibility(View.GONE);
                    }
                }
            });

            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The version name is saved to ConfigureUtils before login starts.
                    ConfigureUtils.getInstance(StartActivity.this).setVersion(SYUIUtils.getVersionName(StartActivity.this));
                    autoLogin();
                }
            });
        } else {
            autoLogin();
        }
    }

    /**
     * Inner class, so it reads IMAGES from the activity. Each page is a new ImageView that is
     * removed again when the pager destroys it.
     */
    class ImageAdapter extends PagerAdapter {

        Context context;

        ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return IMAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page is identified by the ImageView itself, the object that instantiateItem
            // returns.
            return view == ((ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            context.getResources().getDimensionPixelSize(
                    R.dimen.padding_medium);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The position indexes IMAGES directly; the pager only asks for positions 0 to
            // getCount() - 1.
            imageView.setImageResource(IMAGES[position]);
            ((ViewPager) container).addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }
}
