/*
 * Shows the signed-in user's own published help requests as a paged list with pull-to-refresh and
 * load-more, and lets the user delete several at once, play each request's voice clip, thank a
 * responder and send a responder a friend request. Pages come from "/requests/find" and are merged
 * into helperList, which backs MineHelperAdapter. pageIndex and state decide whether a response
 * replaces or extends the list. Edit mode is entered from the title bar's menu dialog and is
 * tracked by isEditModel together with each Helper's isShow and selected flags. The delete bar
 * sends the selected ids, then removes those rows locally and leaves edit mode.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Helper;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.SYListView;
import com.bratatix.syhelper.utils.AudioUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYTimeUtils;
import com.bratatix.syhelper.utils.SYUIUtils;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MinePublishHelpFragment extends BaseFragment implements View.OnClickListener, SYListView.OnRefreshListener, SYListView.OnLoadListener {
    /**
     * Result code checked in onFragmentResult; a result carrying it marks the responder of the
     * last tapped thanks button as already thanked.
     */
    public static int THANKS_CODE = 1234;

    private SYListView syListView;
    private MineHelperAdapter adapter;
    /**
     * One-based page number sent as "page". onRefresh resets it to 1 and onLoad adds 1 before
     * asking; empty, failed or unparsable answers take 1 back but never go below 1. For example,
     * at page 3 a load asks for 4, and an empty answer sets it back to 3.
     */
    private int pageIndex = 1;
    /**
     * Rows per page, sent as "rows".
     */
    private int pageRow = 12;

    // 0 = refresh, 1 = load more
    private int state = 0;
    /**
     * Rows shown by the adapter, newest first as ordered by the server; a refresh replaces them
     * and a load appends to them.
     */
    private List<Helper> helperList = new ArrayList<Helper>();
    /**
     * Thanks button last tapped; its tag holds that row's Helper, so a THANKS_CODE result can only
     * be handled after such a tap has set it.
     */
    private View currentThanksView;

    private View deleteView;
    private View cancelView;
    /**
     * True while rows show their selection boxes and the bottom bar is visible; only
     * editModelSwitch flips it.
     */
    private boolean isEditModel = false;
    /**
     * Bar holding the cancel and delete buttons, shown only in edit mode.
     */
    private View bottomView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied
        // against the container.
        View view = inflater.inflate(R.layout.mine_publish_help_fragment, null);
        bottomView = view.findViewById(R.id.mine_publish_help_item_bottom);
        cancelView = view.findViewById(R.id.mine_publish_help_cancel);
        cancelView.setOnClickListener(this);

        deleteView = view.findViewById(R.id.mine_publish_help_delete);
        deleteView.setOnClickListener(this);
        syListView = (SYListView) view.findViewById(R.id.mine_publish_help_listView);
        adapter = new MineHelperAdapter();
        syListView.setAdapter(adapter);

        // This fragment gets both the pull-to-refresh and the load-more callbacks of the list.
        syListView.setOnRefreshListener(this);
        syListView.setOnLoadListener(this);
        return view;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        // The first fetch waits for the entry animation; with state 0 and pageIndex 1 it behaves
        // as a refresh.
        getHelpList(false);
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        this.setTitle("发布的求助");
        // The right icon opens the delete menu through doClickRightBtn.
        this.setRightIcon(R.drawable.more_icon);

    }

    @Override
    public void doClickRightBtn(View v) {
        super.doClickRightBtn(v);

        // Opens the menu dialog pinned to the top right corner of the screen rather than centred.
        DeleteHelperDialog selectDialog = new DeleteHelperDialog(_baseActivity, R.style.sydialog);
        Window win = selectDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        win.setGravity(Gravity.RIGHT | Gravity.TOP);
        // With RIGHT gravity, x is the gap from the right edge and y is the gap from the top, set
        // just below the title bar height plus 10 pixels.
        params.x = (int) _baseActivity.getResources().getDimension(R.dimen.padding_small);
        params.y = (int) _baseActivity.getResources().getDimension(R.dimen.top_height) + 10;
        win.setAttributes(params);
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();
    }

    @Override
    public void onFragmentResult(int resultCode, Object data) {
        super.onFragmentResult(resultCode, data);
        if (resultCode == THANKS_CODE) {
            ((Helper) currentThanksView.getTag()).isLike = 1;
            if (adapter != null) {
                adapter.notifyDataSetChanged();

            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.mine_publish_help_cancel) {
            // editModelSwitch leaves edit mode and hides the bar; the bar is hidden here first as
            // well.
            bottomView.setVisibility(View.GONE);
            editModelSwitch();
        } else if (id == R.id.mine_publish_help_delete) {
            deleteHelp();
        }
    }

    /**
     * Posts a friend request from the current user to the given user with status 2, then shows a
     * success or failure toast chosen by resultCode, 0 meaning sent. A response without resultCode
     * is caught and shows no toast.
     */
    private void addFriend(int id) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("idUser", SYApplication.userProfile.idUser);
        hashMap.put("idUserFriend", id);
        hashMap.put("status", 2);
        _baseActivity._syFragmentManager.doRequest(true, "/friends/add", SYApplication.POST, hashMap, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                super.doSuccess(cmd, rspObject);
                try {
                    int resultCode = rspObject.getInt("resultCode");
                    if (resultCode == 0) {
                        SYUIUtils.showToast(MinePublishHelpFragment.this.getActivity(), "加好友请求已经发送, 等待对方确认");
                    } else {
                        SYUIUtils.showToast(MinePublishHelpFragment.this.getActivity(), "加好友请求发送失败, 请重新发送");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Menu with a single delete entry: with rows present it enters edit mode, otherwise it shows
     * an error toast.
     */
    class DeleteHelperDialog extends Dialog implements View.OnClickListener {

        public DeleteHelperDialog(Context context, int theme) {
            super(context, theme);
            setContentView(R.layout.dialog_mine_provide_help_menu);
            findViewById(R.id.delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.delete) {
                if (helperList.size() < 1) {
                    SYUIUtils.showTaostForError(MinePublishHelpFragment.this.getActivity(), "暂无信息可删除");
                } else {
                    editModelSwitch();
                }
            }
            // The dialog closes on any click it receives.
            cancel();
        }
    }

    /**
     * Joins the idRequest of each selected row, each followed by a comma, so ids 5 and 9 give
     * "5,9,". It sends them with DELETE and, on success, drops the same rows locally and leaves
     * edit mode.
     */
    private void deleteHelp() {
        String idRequests = "";
        for (int i = 0; i < helperList.size(); i++) {
            if (helperList.get(i).selected) {
                idRequests += helperList.get(i).idRequest + ",";
            }
        }
        // When no row is selected nothing is appended, so the user is prompted instead of a
        // request being sent.
        if (TextUtils.isEmpty(idRequests)) {
            SYUIUtils.showToast(getActivity(), "请选择");
        } else {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("idRequests", idRequests);
            _baseActivity._syFragmentManager.doRequest(true, "/requests/delete", SYApplication.DELETE, hashMap, null, new RspAbstract() {
                @Override
                public void doSuccess(Command cmd, JSONObject rspObject) {
                    super.doSuccess(cmd, rspObject);
                    try {
                        // Must run before editModelSwitch, which clears every selected flag that
                        // deleteLocalData uses to find the rows to drop.
                        deleteLocalData();
                        // The bar is hidden here directly as well; editModelSwitch leaves edit
                        // mode even once the list is empty, after deleting every row.
                        bottomView.setVisibility(View.GONE);
                        editModelSwitch();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * 删除本地数据
     */
    private void deleteLocalData() {
        SYLog.i("", "Alist.size:" + helperList.size());
        // Selected rows are gathered first and removed after the scan, so the list does not shift
        // under the index while it is read.
        List<Helper> deleteList = new ArrayList<>();
        if (!helperList.isEmpty()) {
            for (int i = 0; i < helperList.size(); i++) {
                if (helperList.get(i).selected) {
                    deleteList.add(helperList.get(i));
                }

            }
            helperList.removeAll(deleteList);

            SYLog.i("", "delete list size =>" + deleteList.size());
            SYLog.i("", "Blist.size:" + helperList.size());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Asks for page pageIndex of the current user's requests, pageRow rows at a time, newest date
     * first; isWaiting is passed straight to doRequest. The response is read with Gson as a Helper
     * whose result field holds the page's rows. Every outcome ends the list's refresh or load
     * according to state.
     */
    private void getHelpList(final boolean isWaiting) {
        HashMap<String, Object> reqMap = new HashMap<String, Object>();
        reqMap.put("page", pageIndex);
        reqMap.put("rows", pageRow);
        reqMap.put("sort", "date");
        reqMap.put("order", "DESC");
        reqMap.put("idUser", SYApplication.userProfile.idUser);
        _baseActivity._syFragmentManager.doRequest(isWaiting, "/requests/find", SYApplication.POST, reqMap, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                if (state == 0) {
                    // The clear happens before parsing, so a refresh whose response cannot be
                    // parsed leaves the list empty.
                    helperList.clear();
                }
                try {
                    Gson gson = new Gson();
                    Helper helper = gson.fromJson(rspObject.toString(), Helper.class);
                    List<Helper> result = helper.result;
                    if (result != null && result.size() > 0) {
                        // Rows arriving during edit mode get their selection box too, matching the
                        // rows already shown.
                        if (isEditModel) {
                            for (Helper helper1 : result) {
                                helper1.isShow = true;
                            }
                        }
                        helperList.addAll(result);
                    } else {
                        // An empty page undoes the load's increment, floored at 1, so the next
                        // load asks for the same page again.
                        pageIndex = pageIndex - 1 > 0 ? pageIndex - 1 : pageIndex;
                    }
                    if (state == 0) {
                        syListView.onRefreshComplete();
                    } else {
                        syListView.onLoadComplete();
                    }
                    // The list is given this page's row count, 0 when result is null.
                    syListView.setResultSize(result == null ? 0 : result.size());
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A parse failure rolls back the page number the same way as an empty page, so
                    // a retry asks for the same page again, and ends the refresh or load on the
                    // list as it now stands.
                    pageIndex = pageIndex - 1 > 0 ? pageIndex - 1 : pageIndex;
                    if (state == 0) {
                        syListView.onRefreshComplete();
                    } else {
                        syListView.onLoadComplete();
                    }
                    adapter.notifyDataSetChanged();

                }
            }

            @Override
            public void doError(Command cmd, JSONObject resObject) {
                super.doError(cmd, resObject);
                // A server error undoes the increment made in onLoad, and it is floored at 1 as
                // for an empty page. The refresh or load ends.
                pageIndex = pageIndex - 1 > 0 ? pageIndex - 1 : pageIndex;
                if (state == 0) {
                    syListView.onRefreshComplete();
                } else {
                    syListView.onLoadComplete();
                }

            }

            @Override
            public void doFailure(Command cmd) {
                super.doFailure(cmd);
                // A transport failure also undoes the increment, so the page counter matches the
                // rows actually shown, and ends the refresh or load.
                pageIndex = pageIndex - 1 > 0 ? pageIndex - 1 : pageIndex;
                if (state == 0) {
                    syListView.onRefreshComplete();
                } else {
                    syListView.onLoadComplete();
                }

            }
        });
    }

    @Override
    public void onRefresh() {
        // A refresh always starts again from the first page and replaces the list once data
        // arrives.
        state = 0;
        pageIndex = 1;
        getHelpList(false);
    }

    @Override
    public void onLoad() {
        // The page number is advanced before the request; the failure paths in getHelpList take it
        // back.
        state = 1;
        pageIndex++;
        getHelpList(false);
    }

    /**
     * 点击删除按钮时隐藏或显示多选框,底部的取消和删除开关
     */
    public void editModelSwitch() {
        // Edit mode can only be entered with at least one row, and is left even when the list is
        // empty. Leaving edit mode clears every selection, so a later delete never picks up
        // stale choices.
        if (adapter != null && (!helperList.isEmpty() || isEditModel)) {
            if (isEditModel) {
                for (int i = 0; i < helperList.size(); i++) {
                    helperList.get(i).isShow = false;
                    helperList.get(i).selected = false;
                }
                bottomView.setVisibility(View.GONE);
                isEditModel = false;
            } else {
                for (int i = 0; i < helperList.size(); i++) {
                    helperList.get(i).isShow = true;
                }
                bottomView.setVisibility(View.VISIBLE);
                isEditModel = true;
            }
            // Invalidating makes every row bind again, so all selection boxes appear or vanish
            // together.
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Binds helperList rows into recycled views through ViewHolder, keeping at most one voice clip
     * marked as playing. It handles selection, thanks and add-friend clicks in its own onClick,
     * reading the positions and Helpers that getView stored in view tags.
     */
    class MineHelperAdapter extends BaseAdapter implements View.OnClickListener {

        AnimationDrawable rocketAnimation;
        ImageView currentImageView;
        Helper currentHelper;
        /**
         * Only completion needs handling: the playing row's animation stops and its isCurrent flag
         * is cleared, so a later redraw shows the still icon.
         */
        AudioUtils audioUtils = new AudioUtils(new AudioUtils.OnAudioUtisListener() {
            @Override
            public void onTimeOut() {

            }

            @Override
            public void onAmplitude(int value) {

            }

            @Override
            public void onPlayCompletion(MediaPlayer mp) {

                stopVoiceAnimation(currentImageView);
                if (currentHelper != null) {
                    currentHelper.isCurrent = false;
                }
            }
        });

        /**
         * Only the most recently started animation is kept in rocketAnimation, so
         * stopVoiceAnimation stops that one whichever view it is given.
         */
        private void startVoiceAnimation(ImageView voiceImageView) {
            voiceImageView.setBackgroundResource(R.drawable.voice_anim_drawable);
            rocketAnimation = (AnimationDrawable) voiceImageView.getBackground();
            rocketAnimation.start();

        }

        private void stopVoiceAnimation(ImageView voiceImageView) {
            if (rocketAnimation != null) {
                rocketAnimation.stop();
            }
            // Puts back the still voice icon in place of the animation.
            voiceImageView.setBackgroundResource(R.drawable.home_voice_licon6);
        }

        public MineHelperAdapter() {
        }

        @Override
        public int getCount() {
            return helperList.size();
        }

        @Override
        public Object getItem(int position) {
            return helperList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated once, its holder is stored in its tag, and the thanks,
            // add and select buttons get this adapter as listener. Recycled views reuse the stored
            // holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.mine_publish_help_item, null);
                convertView.setTag(holder);
                holder.distance = (TextView) convertView.findViewById(R.id.mine_publish_help_item_distance);
                holder.date = (TextView) convertView.findViewById(R.id.mine_publish_help_item_date);
                holder.startAndEndView = convertView.findViewById(R.id.mine_publish_help_item_startAndEndView);
                holder.startAddress = (TextView) convertView.findViewById(R.id.mime_publish_help_item_start);
                holder.endAddress = (TextView) convertView.findViewById(R.id.mine_publish_help_item_end);
                holder.endAddress2 = (TextView) convertView.findViewById(R.id.mine_publish_help_item_end2);
                holder.voice = (TextView) convertView.findViewById(R.id.mine_publish_help_item_voice);
                holder.voiceView = convertView.findViewById(R.id.mine_publish_help_item_voice_view);
                holder.voiceImageView = (ImageView) convertView.findViewById(R.id.mine_provide_help_item_voiceImageView);
                holder.rewardView = convertView.findViewById(R.id.mine_publish_help_item_rewardView);
                holder.reward = (TextView) convertView.findViewById(R.id.mine_publish_help_item_reward);

                holder.response = convertView.findViewById(R.id.mine_publish_help_item_responseView);
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.mine_publish_help_item_avatar);
                holder.nick = (TextView) convertView.findViewById(R.id.friend_apply_item_name);
                holder.loveCount = (TextView) convertView.findViewById(R.id.mine_publish_help_item_loveCount);
                holder.thanksView = convertView.findViewById(R.id.mine_publish_help_item_thanks);
                holder.thanksView.setOnClickListener(this);

                holder.addView = convertView.findViewById(R.id.mine_publish_help_item_add);
                holder.addView.setOnClickListener(this);
                holder.friendRel = convertView.findViewById(R.id.mine_publish_help_item_friend);

                holder.select = convertView.findViewById(R.id.mine_publish_help_item_select);
                holder.select.setOnClickListener(this);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Helper helper = helperList.get(position);
            // A distance of 0 is treated as unknown and shows no distance.
            if (helper.distance != 0) {
                holder.distance.setText("距离: " + helper.distance + "米");
            } else {
                holder.distance.setText("");
            }
            // Without a start address, only the single end-address line is shown; otherwise the
            // start and end pair is shown.
            if (TextUtils.isEmpty(helper.beginAddress)) {
                holder.startAndEndView.setVisibility(View.GONE);
                holder.endAddress2.setVisibility(View.VISIBLE);
                holder.endAddress2.setText(helper.endAddress + "");
            } else {
                holder.endAddress2.setVisibility(View.GONE);
                holder.startAndEndView.setVisibility(View.VISIBLE);
                holder.startAddress.setText(helper.beginAddress + "");
                holder.endAddress.setText(helper.endAddress + "");
            }

            // The reward block is hidden when the reward is null or empty.
            if (TextUtils.isEmpty(helper.reward)) {
                holder.rewardView.setVisibility(View.GONE);
            } else {
                holder.rewardView.setVisibility(View.VISIBLE);
                holder.reward.setText(helper.reward);
            }

            holder.date.setText(SYUIUtils.dateStrFormat(helper.date + ""));

            holder.date.setText(SYTimeUtils.timeStamp2Date(helper.date + "", "MM-dd HH:mm"));

            // Clip length followed by two apostrophes and a space, for example 8 gives "8'' ".
            holder.voice.setText(helper.voiceTime + "''" + " ");
            // The clip path and the row's icon view ride on voiceView as tags, the icon under the
            // key R.id.voice_image_1.
            holder.voiceView.setTag(helper.voicePath);
            holder.voiceView.setTag(R.id.voice_image_1, holder.voiceImageView);

            SYLog.i("", "position=> " + position + ", is current=> " + helper.isCurrent);

            // isCurrent lets a recycled view keep animating the row that is playing and show the
            // still icon on all other rows.
            if (!helper.isCurrent) {
                holder.voiceImageView.setBackgroundResource(R.drawable.home_voice_licon6);
            } else {
                startVoiceAnimation(holder.voiceImageView);
            }

            final ViewHolder holder1 = holder;
            // Tapping another row first stops the current clip and its animation. The tapped row
            // then becomes current; if audio is still playing it is stopped and the flag cleared,
            // otherwise its animation and playback start. For example, tap A to play, tap A again
            // to stop; tap B while A plays and A stops, then B starts if stopPlaying left
            // isPlaying false.
            holder.voiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentHelper != null && currentHelper != helper) {
                        currentHelper.isCurrent = false;
                        audioUtils.stopPlaying();
                        stopVoiceAnimation(currentImageView);

                    }
                    helper.isCurrent = true;
                    currentHelper = helper;
                    currentImageView = holder1.voiceImageView;
                    if (audioUtils.isPlaying()) {
                        audioUtils.stopPlaying();
                        stopVoiceAnimation(holder1.voiceImageView);
                        helper.isCurrent = false;
                    } else {
                        startVoiceAnimation(holder1.voiceImageView);
                        audioUtils.startPlaying(SYApplication.getAudioPath(helper.voicePath));
                    }
                }
            });
            // A positive responseIdUser means someone answered the request, so the responder
            // section is shown.
            if (helper.responseIdUser > 0) {
                holder.response.setVisibility(View.VISIBLE);
                // For friendRel 1 or 3 the responder's portrait thumbnail is loaded; otherwise a
                // default head is shown, male only for "M", female for any other value including
                // null.
                if (helper.friendRel == 1 || helper.friendRel == 3) {
                    SYApplication.getInstance().getImageLoader().displayImage(
                            SYApplication.getImageThumbnail(helper.portrait), holder.avatar);
                } else {
                    if ("M".equals(helper.gender)) {
                        holder.avatar.setImageResource(R.drawable.head_male);
                    } else {
                        holder.avatar.setImageResource(R.drawable.head_female);
                    }
                }

                holder.nick.setText(helper.nick);

                holder.loveCount.setText("爱心指数: " + helper.loveCount);
                if (helper.isLike == 1) {
                    holder.thanksView.setBackgroundResource(R.drawable.thank_btn_disable);
                } else {
                    holder.thanksView.setBackgroundResource(R.drawable.selector_thanks);
                }

                // The thanks click reads the Helper from this tag.
                holder.thanksView.setTag(helper);

                // The add-friend button appears only when friendRel is neither 1 nor 3, and only
                // then does it carry the Helper tag.
                if (helper.friendRel == 3 || helper.friendRel == 1) {
                    holder.addView.setVisibility(View.GONE);
                    holder.friendRel.setVisibility(View.VISIBLE);

                } else {
                    holder.addView.setVisibility(View.VISIBLE);
                    holder.addView.setTag(helper);
                    holder.friendRel.setVisibility(View.GONE);
                }
            } else {
                holder.response.setVisibility(View.GONE);
            }

            // isShow controls whether the selection box is visible; selected picks its checked or
            // unchecked background.
            if (helper.isShow) {
                holder.select.setVisibility(View.VISIBLE);
            } else {
                holder.select.setVisibility(View.GONE);
            }

            if (helper.selected) {
                holder.select.setBackgroundResource(R.drawable.delete_btn_selected);
            } else {
                holder.select.setBackgroundResource(R.drawable.delete_btn_unselected);
            }

            // The select click uses this position to index helperList, so it stays valid only
            // while the list matches the last redraw.
            holder.select.setTag(position);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.mine_publish_help_item_select) {
                // Toggles the row's selected flag and repaints just this button, without redrawing
                // the whole list.
                int position = (Integer) v.getTag();
                if (helperList.get(position).selected) {
                    v.setBackgroundResource(R.drawable.delete_btn_unselected);
                    helperList.get(position).selected = false;
                } else {
                    v.setBackgroundResource(R.drawable.delete_btn_selected);
                    helperList.get(position).selected = true;
                }

                for (Helper h : helperList) {
                    if (h.selected) {
                        SYLog.i("", "h isDelete = >" + h.selected);
                    }
                }
            } else if (id == R.id.mine_publish_help_item_thanks) {
                // Remembered so onFragmentResult can find this row's Helper. A row already thanked
                // only gets a toast; otherwise EvaluateFragment opens with the Helper.
                MinePublishHelpFragment.this.currentThanksView = v;
                Helper helper = (Helper) v.getTag();
                if (helper.isLike == 1) {
                    SYUIUtils.showToast(getActivity(), "已经感谢过");
                } else {
                    _baseActivity._syFragmentManager.showContent(EvaluateFragment.class.getName(), helper);
                }

            } else if (id == R.id.mine_publish_help_item_add) {
                Helper helper = (Helper) v.getTag();
                // The tag may be null, and then nothing is sent.
                if (helper != null) {
                    addFriend(helper.responseIdUser);
                }
            } else if (id == R.id.mine_publish_help_item_voice_view) {
                // Reads the clip path and icon view from the tags set in getView and toggles
                // playback through the AudioUtils calls that take the icon view.
                String url = (String) v.getTag();
                final String remote_voice_url = SYApplication.getAudioPath(url);
                final ImageView imageView = (ImageView) v.getTag(R.id.voice_image_1);
                SYLog.i("", "remote_voice_url==>" + remote_voice_url);
                // A plain AudioUtils without a listener is created only if none exists.
                if (audioUtils == null) {
                    audioUtils = new AudioUtils();
                }
                if (audioUtils.isPlaying()) {
                    audioUtils.stopPlaying(imageView);
                } else {
                    audioUtils.startPlaying(remote_voice_url, imageView);
                }

            }
        }

        /**
         * Caches one row's child views so a recycled row is bound without repeated findViewById
         * lookups.
         */
        class ViewHolder {
            public TextView distance;
            public TextView date;

            public View startAndEndView;
            public TextView startAddress;
            public TextView endAddress;
            public TextView endAddress2;

            public View rewardView;
            public TextView reward;
            public TextView voice;
            public View voiceView;
            public ImageView voiceImageView;
            public View response;
            public CircleImageView avatar;
            public TextView nick;
            public TextView loveCount;
            public View thanksView;
            public View addView;
            public View friendRel;
            public View select;

        }
    }


}
