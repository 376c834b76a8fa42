/*
 * Lists the signed-in user's friend requests in a SYListView with pull-to-refresh and load-more.
 * getFriends POSTs a paged query to /friends/find. onRefresh and onLoad set the shared state and
 * pageIndex fields before calling it, and its callbacks read state to decide whether to replace
 * helperList (0) or append to it (1). FriendApplyAdapter draws helperList, and its rows let the
 * user do three things. Accept sends /friends/accept, a tap opens the sender's profile, and a long
 * press asks by dialog before sending /friends/delete. A successful accept, or a delete that
 * removes an entry, also clears the friend-request flag kept by ConfigureUtils.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.FriendModel;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.SYListView;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.SYUIUtils;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 好友申请界面
 */
public class FriendApplyFragment extends BaseFragment implements SYListView.OnRefreshListener,
        SYListView.OnLoadListener {

    /**
     * Page to request, starting at 1. onLoad raises it before asking, and an empty, unparseable or
     * failed answer lowers it again, but never below 1.
     */
    private int pageIndex = 1;
    private SYListView syListView;
    private FriendApplyAdapter adapter;

    private int state = 0;//如果是下拉刷新state=0,上拉加载更多 state=1
    private int index;

    /**
     * Backing list for the adapter. Refresh answers replace it, load-more answers are appended,
     * and deleteFriend removes single entries.
     */
    private List<FriendModel> helperList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friend_apply_fragment, null);
        syListView = (SYListView) view.findViewById(R.id.friend_apply_listView);
        adapter = new FriendApplyAdapter();
        syListView.setAdapter(adapter);
        syListView.setOnRefreshListener(this);
        syListView.setOnLoadListener(this);
        syListView.setNoDataText("行走江湖, 哪能少了新朋友");

        // The first load passes true to doRequest, while the pull and load-more paths pass false.
        getFriends(true);
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("好友申请");
    }

    @Override
    public void doClickRightBtn(View view) {
        super.doClickRightBtn(view);
    }

    @Override
    public void onFragmentResult(int resultCode, Object obj) {
        super.onFragmentResult(resultCode, obj);
    }

    /**
     * 获取好友申请
     */
    private void getFriends(boolean isWait) {
        // Without a profile there is no idUser to ask for, so no request is made and no callback
        // runs.
        if (SYApplication.userProfile == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        // The query asks for pageIndex, at most 1000 rows, newest first, and status 2, the code
        // the rows show as waiting for approval.
        map.put("page", pageIndex);
        map.put("rows", 1000);
        map.put("sort", "date");
        map.put("order", "desc");
        map.put("idUser", SYApplication.userProfile.idUser);
        map.put("status",2);
        _baseActivity._syFragmentManager.doRequest(isWait, "/friends/find", SYApplication.POST, map,
                null, new RspAbstract() {
                    @Override
                    public void doSuccess(Command cmd, JSONObject rspObject) {
                        // The list is cleared before parsing. A refresh whose answer cannot be
                        // parsed therefore leaves an empty list rather than the old rows.
                        if (state == 0) {
                            helperList.clear();
                        }
                        try {
                            FriendModel friend = new Gson().fromJson(rspObject.toString(), FriendModel.class);
                            // An answer without a result field counts as an empty page.
                            List<FriendModel> result = friend.result != null ? friend.result : new ArrayList<FriendModel>();
                            if (result != null) {
                                if (result != null && result.size() > 0) {
                                    helperList.addAll(result);
                                } else {
                                    // An empty page steps back so the next load-more asks for the
                                    // same page again. For example, page 3 with no rows returns
                                    // pageIndex to 2, and the next onLoad asks for 3 again; page 1
                                    // stays 1.
                                    pageIndex = pageIndex - 1 > 0 ? pageIndex - 1 : pageIndex;
                                }
                                // state still holds the mode set by onRefresh or onLoad, so the
                                // matching completion is signalled.
                                if (state == 0) {
                                    syListView.onRefreshComplete();
                                } else {
                                    syListView.onLoadComplete();
                                }
                                syListView.setResultSize(result.size());
                                adapter.notifyDataSetChanged();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse or other error rolls pageIndex back like an empty page and
                            // still ends the refresh or load.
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
                        // Server errors and network failures roll pageIndex back the same way as
                        // an empty page, and end the refresh or load.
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
        // Refresh restarts at page 1 and sets state 0, so the answer replaces the list.
        state = 0;
        pageIndex = 1;
        getFriends(false);
    }

    @Override
    public void onLoad() {
        // Load-more asks for the next page and sets state 1, so the answer is appended.
        state = 1;
        pageIndex++;
        getFriends(false);
    }

    /**
     * adapter
     */
    class FriendApplyAdapter extends BaseAdapter implements View.OnClickListener,
            View.OnLongClickListener {

        public FriendApplyAdapter() {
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
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view's tag. The accept listener is
         * set once when a row is made. Visibility, tags and the row's click and long-click
         * listeners are set again on each bind, because a recycled view may now show a different
         * request.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.friend_apply_item, null);
                convertView.setTag(holder);
                holder.parent = convertView.findViewById(R.id.friend_apply_item_parent);
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.friend_apply_item_avatar);
                holder.nick = (TextView) convertView.findViewById(R.id.friend_apply_item_name);
                holder.loveCount = (TextView) convertView.findViewById(R.id.friend_apply_item_loveCount);
                holder.date = (TextView) convertView.findViewById(R.id.friend_apply_item_date);
                holder.accept = convertView.findViewById(R.id.friend_apply_item_accept);
                holder.added = convertView.findViewById(R.id.friend_apply_item_added);

                // The same adapter instance serves every row, so the listener never needs
                // replacing; only the tag changes per bind.
                holder.accept.setOnClickListener(this);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FriendModel friendModel = helperList.get(position);

            // 2: 等待同意, 3: 已添加
            if (2 == friendModel.status) {
                holder.accept.setVisibility(View.VISIBLE);
                holder.added.setVisibility(View.GONE);

            } else if (3 == friendModel.status) {
                holder.added.setVisibility(View.VISIBLE);
                holder.accept.setVisibility(View.GONE);
            } else {
                holder.accept.setVisibility(View.GONE);
                holder.added.setVisibility(View.GONE);
            }

            // The accept button carries the bound FriendModel so onClick can find the request
            // without a position.
            holder.accept.setTag(friendModel);

            SYApplication.getInstance().getImageLoader().displayImage(SYApplication.getImageThumbnail(friendModel.portrait), holder.avatar);
            holder.parent.setTag(helperList.get(position));
            holder.parent.setOnClickListener(this);
            holder.nick.setText(friendModel.nick);
            holder.loveCount.setText("爱心指数: " + friendModel.loveCount);
            holder.date.setText(SYUIUtils.dateStrFormat("" + friendModel.date));
            // Stored under R.id.friend_tag besides the plain tag: onLongClick reads this keyed
            // tag, and onClick reads the plain one.
            holder.parent.setTag(R.id.friend_tag, helperList.get(position));
            holder.parent.setOnLongClickListener(this);
            return convertView;
        }

        class ViewHolder {
            public View parent;
            public CircleImageView avatar;
            public TextView nick;
            public TextView loveCount;
            public TextView date;
            public View accept;
            public View added;

        }

        @Override
        public void onClick(View v) {
            // One listener serves both the accept button and the whole row, told apart by view id.
            int id = v.getId();
            if (id == R.id.friend_apply_item_accept) {// 同意
                FriendModel friendModel = (FriendModel) v.getTag();
                acceptFriend(friendModel);

            } else if (id == R.id.friend_apply_item_parent) {
                // Opens the profile of the request's sender, identified by the sender's idUser.
                _baseActivity._syFragmentManager.showContent(FriendProfileFragment.class.getName(),
                        ((FriendModel) v.getTag()).idUser);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final FriendModel friend = (FriendModel) v.getTag(R.id.friend_tag);
            showFriendDialog(friend);
            // Consumed, so releasing the long press does not click the row (open the profile).
            return true;
        }

        /**
         * 同意好友申请
         */
        private void acceptFriend(final FriendModel friendModel) {

            // Asks the server to set the pair (signed-in user, sender) to status 1.
            HashMap<String, Object> map = new HashMap<>();
            map.put("idUser", SYApplication.userProfile.idUser);
            map.put("idUserFriend", friendModel.idUser);
            map.put("status", 1);
            _baseActivity._syFragmentManager.doRequest(false, "/friends/accept", SYApplication.POST, map,
                    null, new RspAbstract() {
                        @Override
                        public void doSuccess(Command cmd, JSONObject rspObject) {
                            // Any success answer marks the row 3 locally instead of reloading, so
                            // getView swaps the accept button for the added label.
                            friendModel.status = 3;
                            FriendApplyAdapter.this.notifyDataSetChanged();
                            // 设置好友申请不显示红点
                            ConfigureUtils.getInstance(getActivity()).setIsFriendApply(false);

                        }
                    });


        }

        /**
         * The negative button deletes the request, and the positive button only closes the dialog.
         */
        private void showFriendDialog(final FriendModel friend) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(friend.nick);
            builder.setMessage("删除好友申请?");
            builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteFriend(friend);
                }

            });
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }

        /**
         * 删除好友申请
         *
         * @param friendModel 要删除的好友申请
         */
        private void deleteFriend(final FriendModel friendModel) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("idUser", SYApplication.userProfile.idUser);
            hashMap.put("idUserFriend", friendModel.idUser);
            // The request's current status is sent along, so a request already accepted here goes
            // out with 3.
            hashMap.put("status", friendModel.status);
            _baseActivity._syFragmentManager.doRequest(true, "/friends/delete", SYApplication.DELETE, hashMap,
                    null, new RspAbstract() {
                        @Override
                        public void doSuccess(Command cmd, JSONObject rspObject) {
                            super.doSuccess(cmd, rspObject);
                            // The entry is removed locally with no reload. When it is no longer in
                            // helperList, nothing is removed and the request flag is left as it
                            // was.
                            if (helperList.contains(friendModel)) {
                                helperList.remove(friendModel);
                                adapter.notifyDataSetChanged();
                                // 设置好友申请不显示红点
                                ConfigureUtils.getInstance(getActivity()).setIsFriendApply(false);

                            }

                        }
                    });

        }
    }
}
