/*
 * Shows another user's profile and, depending on the friend relation, offers accept or dismiss for
 * a request, a chat button, a preview of up to three pictures, and a delete action behind the
 * title bar's right button. The user id arrives as an Integer parameter object and is kept in
 * friendId. onCreateView loads the profile from /users, and fillData copies it into the views.
 * initTitleBar separately asks /friends/friendRel for the relation code. A code of 1 shows chat
 * and loads the pictures, 2 shows accept and dismiss, and any nonzero code shows the more icon.
 * Delete and chat read the loaded userProfile, while accept and the gallery use friendId.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Gallery;
import com.bratatix.syhelper.model.UserProfile;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYTimeUtils;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendProfileFragment extends BaseFragment implements View.OnClickListener {

    CircleImageView imageViewAvatar;
    ImageView imageViewSex;
    TextView textViewNick, textViewAccount, textViewSignature, textViewBirthday, textViewHome, textViewGoodCount, textViewLoveCount, textViewLoveStatus, textViewSchool, textViewDepartment, textViewJoinDate;
    View parentView, imageLayout;
    ImageView[] imageViews = new ImageView[3];
    View validateView, cancelView, talkingView;
    /**
     * Relation code from /friends/friendRel. Any nonzero value adds the more icon, 1 shows chat
     * and the gallery, and 2 shows accept and dismiss. It stays 0 until that reply arrives.
     */
    int result = 0;
    private int friendId;

    UserProfile userProfile;
    int loveStatus = -1;//0保密1初恋2单身

    /**
     * Kept in a field so the button handlers can dismiss the dialog they belong to. deleteFriend
     * replaces it each time it builds a new one.
     */
    AlertDialog alertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SYLog.i("FriendProfileFragment", "onCreateView");
        // The caller must pass an Integer, as the friend list does. Any other type makes this cast
        // throw, and null throws on unboxing.
        friendId = (Integer) _paramObj;
        View view = inflater.inflate(R.layout.friend_profile_fragment, null);
        parentView = view.findViewById(R.id.parent);
        imageViewAvatar = (CircleImageView) view.findViewById(R.id.mine_profile_avatar);
        imageViewSex = (ImageView) view.findViewById(R.id.friend_profile_sex);
        textViewNick = (TextView) view.findViewById(R.id.mine_profile_nick);
        textViewAccount = (TextView) view.findViewById(R.id.mine_profile_account);
        textViewLoveCount = (TextView) view.findViewById(R.id.mine_profile_loveCount);
        textViewGoodCount = (TextView) view.findViewById(R.id.mime_profile_goodCount);
        textViewBirthday = (TextView) view.findViewById(R.id.mine_profile_birthday);
        textViewHome = (TextView) view.findViewById(R.id.mine_profile_home);
        textViewLoveStatus = (TextView) view.findViewById(R.id.mine_profile_loveStatus);
        textViewSchool = (TextView) view.findViewById(R.id.mine_profile_school);
        textViewDepartment = (TextView) view.findViewById(R.id.mine_profile_department);
        textViewJoinDate = (TextView) view.findViewById(R.id.mine_profile_joinDate);
        textViewSignature = (TextView) view.findViewById(R.id.mine_profile_signature);

        imageLayout = view.findViewById(R.id.friend_profile_no_image_layout);
        imageViews[0] = (ImageView) view.findViewById(R.id.friend_profile_imageview_1);
        imageViews[1] = (ImageView) view.findViewById(R.id.friend_profile_imageview_2);
        imageViews[2] = (ImageView) view.findViewById(R.id.friend_profile_imageview_3);
        imageViews[0].setOnClickListener(this);
        imageViews[1].setOnClickListener(this);
        imageViews[2].setOnClickListener(this);

        validateView = view.findViewById(R.id.friend_profile_validate);
        cancelView = view.findViewById(R.id.friend_profile_cancel);
        talkingView = view.findViewById(R.id.friend_profile_talking);

        validateView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        talkingView.setOnClickListener(this);

        // Only the profile is requested here. The relation check starts from initTitleBar.
        getUserProfile();

        return view;
    }

    private void getUserProfile() {
        // No request is sent for ids of zero or below, so the views keep their layout defaults.
        if (friendId > 0) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("idUser", SYApplication.userProfile.idUser);
            hashMap.put("otherIdUser", friendId);
            _baseActivity._syFragmentManager.doRequest(true, "/users", SYApplication.POST, hashMap, null, new RspAbstract() {
                @Override
                public void doSuccess(Command cmd, JSONObject rspObject) {
                    super.doSuccess(cmd, rspObject);
                    // The object that SYApplication.setUserProfile returns for the raw reply
                    // becomes this fragment's userProfile. fillData, chat and delete all read it.
                    userProfile = SYApplication.setUserProfile(rspObject);
                    fillData();
                }
            });
        }
    }

    /**
     * Asks for confirmation first. Only the positive button sends /friends/delete, with the
     * current user, the loaded profile's idUser and its friendStatus. On success the id goes to
     * addFriendId with false, and the screen pops back. userProfile must be loaded by the time the
     * button is pressed, because its fields are read then.
     */
    private void deleteFriend() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("是否要删除好友");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the request is sent, so it is already gone whatever the
                // request's outcome.
                alertDialog.dismiss();

                // idUser, idUserFriend, status

                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("idUser", SYApplication.userProfile.idUser);
                hashMap.put("idUserFriend", userProfile.idUser);
                hashMap.put("status", userProfile.friendStatus);
                _baseActivity._syFragmentManager.doRequest(true, "/friends/delete", SYApplication.DELETE, hashMap, null, new RspAbstract() {
                    @Override
                    public void doSuccess(Command cmd, JSONObject rspObject) {
                        super.doSuccess(cmd, rspObject);
                        SYApplication.getInstance().addFriendId(String.valueOf(userProfile.idUser), false);
                        _baseActivity._syFragmentManager.popBack();
                    }
                });

            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    private void checkIsFriend() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("idUser", SYApplication.userProfile.idUser);
        hashMap.put("idUserFriend", friendId);
        _baseActivity._syFragmentManager.doRequest(false, "/friends/friendRel", SYApplication.POST, hashMap, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                super.doSuccess(cmd, rspObject);
                try {
                    // For example, result 1 sets the more icon, shows chat and loads the gallery.
                    // Result 2 sets the icon and shows accept and dismiss. Result 0 changes
                    // nothing. A reply without an int "result" only prints the exception and
                    // leaves the views as they were.
                    result = rspObject.getInt("result");
                    if (result != 0) {
                        setRightIcon(R.drawable.more_icon);
                    }

                    if (result == 2) {
                        validateView.setVisibility(View.VISIBLE);
                        cancelView.setVisibility(View.VISIBLE);
                    }

                    if (result == 1) {
                        talkingView.setVisibility(View.VISIBLE);
                        initGallery();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies the loaded profile into the views and does nothing while userProfile is null. The
     * counts and the join year get their text suffixes. The birthday is shown only when it is
     * positive, and it is formatted by SYTimeUtils as yyyy-MM-dd from its string form. The sex
     * icon is set only for "F" or "M"; for any other value the layout's image stays.
     */
    public void fillData() {
        if (userProfile != null) {
            SYApplication.getInstance().getImageLoader().displayImage(SYApplication.getImageThumbnail(userProfile.portrait), imageViewAvatar);
            textViewNick.setText(userProfile.nick);
            textViewAccount.setText("账号: " + userProfile.code);
            textViewLoveCount.setText(userProfile.loveCount + "");
            textViewGoodCount.setText(userProfile.goodCount + " 件");
            textViewSchool.setText(userProfile.schoolName);
            textViewDepartment.setText(userProfile.departName);
            textViewJoinDate.setText(userProfile.inSchoolYear + " 年");
            textViewSignature.setText(userProfile.signature);

            // Values 0 and 1 keep their own label and code. Every other value, negatives included,
            // is shown as single and stored as 2.
            if (userProfile.loveStatus == 0) {
                textViewLoveStatus.setText("保密");
                loveStatus = 0;
            } else if (1 == userProfile.loveStatus) {
                textViewLoveStatus.setText("初恋还在");
                loveStatus = 1;
            } else {
                textViewLoveStatus.setText("单身");
                loveStatus = 2;
            }
            if (userProfile.birthday > 0)
                textViewBirthday.setText(SYTimeUtils.timeStamp2Date(userProfile.birthday + "", "yyyy-MM-dd"));
            if ("F".equals(userProfile.gender)) {
                imageViewSex.setImageResource(R.drawable.sex_female_check);
            } else if ("M".equals(userProfile.gender)) {
                imageViewSex.setImageResource(R.drawable.sex_male_check);
            }
        }
    }


    @Override
    public void initTitleBar() {
        super.initTitleBar();
        SYLog.i("FriendProfileFragment", "initTitleBar");
        setTitle("详细资料");
        // The relation request is sent each time the title bar is set up, independent of the
        // profile request.
        checkIsFriend();
    }

    @Override
    public void doClickRightBtn(View view) {
        super.doClickRightBtn(view);
        // Shows the delete menu as a dialog anchored at the top right. x is the small padding, and
        // y is the title-bar height plus 10 pixels, which places the dialog just below the bar.
        // Choosing delete there leads to the confirmation in deleteFriend.
        DeleteDialog selectDialog = new DeleteDialog(_baseActivity, R.style.sydialog);
        Window win = selectDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        win.setGravity(Gravity.RIGHT | Gravity.TOP);
        params.x = (int) _baseActivity.getResources().getDimension(R.dimen.padding_small);
        params.y = (int) _baseActivity.getResources().getDimension(R.dimen.top_height) + 10;
        win.setAttributes(params);
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.friend_profile_validate) {
            acceptFriend();
        } else if (view.getId() == R.id.friend_profile_cancel) {
            // Dismiss only leaves the screen, and no request is sent for it.
            _baseActivity._syFragmentManager.popBack();
        } else if (view.getId() == R.id.friend_profile_talking) {
            if (userProfile != null) {
                HashMap<String, Object> param = new HashMap<String, Object>();
                // The chat parameters come from the loaded profile: openId becomes syto, and
                // idUser is passed as a string.
                param.put("syto", "" + userProfile.openId);
                param.put("accountName", userProfile.nick);
                param.put("thumbnailPath", userProfile.portrait);
                param.put("gender", userProfile.gender);
                param.put("idUser", userProfile.idUser + "");
                _baseActivity._syFragmentManager.showContent(ChatFragment.class.getName(), param);
            }
        } else if (view.getId() == R.id.friend_profile_imageview_1 || view.getId() == R.id.friend_profile_imageview_2 || view.getId() == R.id.friend_profile_imageview_3) {
            Bundle bundle = new Bundle();
            bundle.putString("mode", GalleryFragment.MODE_NORMAL);
            // friendId, not the loaded profile's id: the pictures come without the profile.
            bundle.putInt("userId", friendId);
            _baseActivity._syFragmentManager.showContent(GalleryFragment.class.getName(), bundle);
        }

    }

    private void acceptFriend() {
        // Sends status 1 for friendId. On success the accept and dismiss buttons hide and chat
        // appears. Only the buttons change here, because the picture preview is loaded only on the
        // relation-1 path in checkIsFriend.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("idUser", SYApplication.userProfile.idUser);
        map.put("idUserFriend", friendId);
        map.put("status", 1);
        _baseActivity._syFragmentManager.doRequest(false, "/friends/accept", SYApplication.POST, map, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                validateView.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                talkingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initGallery() {
        // Requests page 1 with 3 rows of friendId's pictures, with empty sort and order.
        HashMap<String, Object> reqMap = new HashMap<String, Object>();
        reqMap.put("page", 1);
        reqMap.put("rows", 3);
        reqMap.put("sort", "");
        reqMap.put("order", "");
        reqMap.put("idUser", friendId);
        _baseActivity._syFragmentManager.doRequest(false, "/pictures/find", SYApplication.POST, reqMap, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                try {
                    Gallery gallery = new Gson().fromJson(rspObject.toString(), Gallery.class);
                    ArrayList<Gallery> galleryList = gallery.result;
                    // An empty or missing list returns before imageLayout is made visible.
                    if (galleryList == null || (galleryList != null && galleryList.size() == 0))
                        return;

                    imageLayout.setVisibility(View.VISIBLE);

                    // Each picture's thumbnail goes into the ImageView with the same index, and
                    // its full path goes into that view's tag. The break at i == 2 keeps the loop
                    // within the three views even if more come back. For example, five results
                    // fill indexes 0, 1 and 2 and then stop.
                    for (int i = 0; i < galleryList.size(); i++) {
                        SYApplication.getInstance().getImageLoader().displayImage(SYApplication.getImageThumbnail(galleryList.get(i).path), imageViews[i]);
                        imageViews[i].setTag(galleryList.get(i).path);

                        if (i == 2)
                            break;
                    }
                } catch (Exception e) {
                    // Any parse or view error is only printed, and views filled before it stay
                    // filled.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Small menu dialog with one delete entry, laid out in the constructor so it is ready before
     * show(). A click on delete opens the confirmation from deleteFriend, and the dialog then
     * closes itself with cancel().
     */
    class DeleteDialog extends Dialog implements View.OnClickListener {
        private Context _context;

        public DeleteDialog(Context context, int theme) {
            super(context, theme);
            _context = context;
            setContentView(R.layout.friend_profile_delete_dialog);
            findViewById(R.id.delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.delete) {
                deleteFriend();
            }
            cancel();
        }
    }

}
