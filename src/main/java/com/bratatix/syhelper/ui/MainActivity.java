/*
 * onCreate wraps the main layout in a side-menu drawer, shows the home fragment, starts the
 * message manager and begins location updates. On each resume a pushed message left on
 * SYApplication.ecMessage is checked: if it is a chat notice, a chat fragment opens for its sender
 * and the field is cleared. The back key first closes an open drawer, then lets the top fragment
 * decide whether to pop. It finishes the activity when login is on top or at most one entry is
 * left. onDestroy stops location updates.
 */
package com.bratatix.syhelper.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.MessageManager;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.base.SYFragmentManager;
import com.bratatix.syhelper.ui.fragment.home.HomeFragment;
import com.bratatix.syhelper.ui.fragment.home.SidebarOperation;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;
import com.bratatix.syhelper.ui.fragment.personal.LoginFragment;
import com.bratatix.syhelper.utils.JSONUtils;
import com.bratatix.syhelper.utils.LocationUtil;
import com.bratatix.syhelper.utils.SYLog;
import com.yuntongxun.ecsdk.ECMessage;

import java.net.URLDecoder;
import java.util.HashMap;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;

/**
 * 说明：主Activity,填充主界面局部fragment，初始化地理位置.
 */
public class MainActivity extends BaseActivity {

    /**
     * Static, so other classes can reach the sidebar without an activity reference; each onCreate
     * replaces it.
     */
    public static SidebarOperation sidebarOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before showHome, which shows the home fragment through it.
        _syFragmentManager = new SYFragmentManager(this);
        mDrawer = MenuDrawer.attach(this);
        mDrawer.setContentView(R.layout.main);
        mDrawer.setMenuView(R.layout.sidebar_fragment);
        mDrawer.setDropShadowSize(1);
        // Menu width is 85% of the screen width recorded by StartActivity; for example WIDTH 1080
        // gives (int) 918.0 = 918 px.
        mDrawer.setMenuSize((int) (SYApplication.WIDTH * 0.85));

        sidebarOperation = new SidebarOperation(mDrawer, this);
        showHome();
        MessageManager.getInstance(this).init(); /*初始化消息管理器*/
        // Needs appParams already loaded, as StartActivity does before starting this activity, and
        // a numeric updateLngLatPeriod; otherwise Integer.valueOf throws.
        LocationUtil.getInstance(this).initLocation(Integer.valueOf(SYApplication.appParams.user.updateLngLatPeriod));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after create, so a message stored while the activity was
        // paused is handled when it returns.
        gotoChat();
    }

    /**
     * URL-decodes userData as UTF-8 and parses it as JSON. Only a payload with no msgType or a
     * null one counts as a chat notice; its nick, portrait, gender and idUser are handed to
     * ChatFragment. If userData is null or msgType is set, ecMessage is left in place.
     */
    private void gotoChat() {
        ECMessage ecMessage = SYApplication.ecMessage;
        if (ecMessage != null) {
            String userData = ecMessage.getUserData();

            if (userData != null) { /*点击消息推送打开的 MainActivity*/
                try {
                    JSONObject params = JSONUtils.initJSONObject(URLDecoder.decode(userData, "UTF-8"));
                    if (params.isNull("msgType")) { /*聊天通知*/
                        String accountName = JSONUtils.getString(params, "nick");
                        String thumbnailPath = JSONUtils.getString(params, "portrait");
                        String gender = JSONUtils.getString(params, "gender");
                        String id = JSONUtils.getString(params, "idUser");
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // The sender of the pushed message becomes the chat's syto, the partner of
                        // the conversation.
                        map.put("syto", ecMessage.getForm());
                        map.put("accountName", accountName);
                        map.put("thumbnailPath", thumbnailPath);
                        map.put("gender", gender);
                        map.put("idUser", id);
                        SYLog.i("MainActivity", "to==>" + ecMessage.getTo() + ", id==>" + id);
                        _syFragmentManager.showContent(ChatFragment.class.getName(), map);
                        // Cleared after the chat opens, so the next resume does not open it again.
                        SYApplication.ecMessage = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing on failure keeps a payload that cannot be parsed from failing again
                    // on every resume.
                    SYApplication.ecMessage = null;
                }
            }
        }
    }

    private void showHome() {
        _syFragmentManager.showContent(HomeFragment.class.getName(), R.id.main_layout, false, null);
    }

    public void showLogin() {
        _syFragmentManager.showContent(LoginFragment.class.getName(), null);
    }

    /**
     * The back key is always handled here and returns false without calling super; any other key
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer takes priority: back only closes it.
            if (mDrawer.getDrawerState() == MenuDrawer.STATE_OPEN) {
                mDrawer.closeMenu();
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                int count = getSupportFragmentManager().getBackStackEntryCount();
                String fragmentTag = getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
                // startsWith also matches a tag that adds a suffix to the class name. Login on top
                // means back leaves the app.
                if (fragmentTag.startsWith(LoginFragment.class.getName())) {
                    finish();
                } else {
                    // The back-stack entry name is used as the fragment tag, so the manager must
                    // use the same string for both, and every fragment on the stack must be a
                    // BaseFragment. The fragment returns true to let the manager pop it.
                    BaseFragment frg = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                    if (frg.onKeyDown(keyCode, event)) {
                        _syFragmentManager.popBack();
                    }
                }
            } else {
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationUtil.getInstance(this).destroy();

    }
}
