/*
 * Binds a list of SYMessage conversation summaries to ListView rows, each showing an avatar, a
 * name, a time, an unread badge and a preview of the last message. getView fills a ViewHolder for
 * each row and stores the bound message in it. The click and long-click handlers read that holder
 * back through the row's tag. A tap opens ChatFragment through the owning fragment's fragment
 * manager and records the tapped row for getCurrentSyTo. A long press asks for confirmation and
 * then has the fragment delete the session.
 */
package com.bratatix.syhelper.ui.fragment.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.utils.FaceUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYTimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

/**
 * 消息列表ListView装配器
 */
public class MessageFragmentListViewAdapter extends BaseAdapter implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Used to inflate rows, to build the delete dialog and to resolve emoticon drawables in
     * mImageGetter.
     */
    private Context mContext = null;
    /**
     * Kept as the reference passed in, not copied, so getCount, getItem and getView read the
     * caller's list directly.
     */
    private List<SYMessage> mMessageList = null;
    private MessageFragment mMessageFragment = null;
    /**
     * The last row that was tapped; it stays null until the first tap, and getCurrentSyTo returns
     * null until then.
     */
    private View mCurrentView;


    /**
     * 消息列表ListView的构造函数
     *
     * @param context
     * @param messageFragment
     * @param mMessageList
     */
    public MessageFragmentListViewAdapter(Context context, MessageFragment messageFragment,
                                          List<SYMessage> mMessageList) {
        super();
        this.mContext = context;
        this.mMessageList = mMessageList;
        this.mMessageFragment = messageFragment;

        // The loop dereferences the list, so the constructor needs a non-null list even if it is
        // empty.
        for (SYMessage syMessage : this.mMessageList) {
            SYLog.i("sy message in foreach", "sy message path=>" + syMessage.getThumbnailpath() + ", user id=> " +
                    syMessage.getIdUser() + ", text=>" + syMessage.getData());
        }
    }

    @Override
    public int getCount() {
        return this.mMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the row id, so an id follows the slot rather than the message
        // when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        // A new row is inflated and its child views are cached in the tag. A recycled row has its
        // avatar and texts reset first, because the text preview below is built with append and
        // would otherwise add to the previous row's content.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.message_fragment_item, null);
            convertView.setTag(mViewHolder);

            mViewHolder.messageCount = (TextView) convertView.findViewById(R.id.message_fragment_numIv);
            mViewHolder.header = (CircleImageView) convertView.findViewById(R.id.message_fragment_item_logoIv);
            mViewHolder.name = (TextView) convertView.findViewById(R.id.message_fragment_item_nameTv);
            mViewHolder.dateTime = (TextView) convertView.findViewById(R.id.message_fragment_item_timeTv);
            mViewHolder.messageContent = (TextView) convertView.findViewById(R.id.message_fragment_item_messageTv);

        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
            mViewHolder.header.setImageResource(R.drawable.ic_launcher);
            mViewHolder.name.setText("");
            mViewHolder.dateTime.setText("");
            mViewHolder.messageContent.setText("");
        }

        SYMessage msg = this.mMessageList.get(position);
        // The badge appears only for a positive count: 3 shows "3", while 0 hides the badge.
        if (msg.getNoReadNum() > 0) {
            mViewHolder.messageCount.setVisibility(View.VISIBLE);
            mViewHolder.messageCount.setText(msg.getNoReadNum() + "");
        } else {
            mViewHolder.messageCount.setVisibility(View.GONE);
        }

        String path = SYApplication.getImageThumbnail(msg.getThumbnailpath());
        int headerResId;
        // Only "F" picks the female placeholder; any other value, including null, picks the male
        // one.
        if ("F".equals(msg.getGender())) {
            headerResId = R.drawable.head_female;
        } else {
            headerResId = R.drawable.head_male;
        }
        // For friends the thumbnail is loaded through the image loader, with the gender
        // placeholder used for an empty URI or a failed load. For anyone else only the placeholder
        // is shown.
        if (SYApplication.getInstance().isFriend(msg.getIdUser())) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(headerResId)// image连接地址为空时
                    .showImageOnFail(headerResId)// image加载失败
                    .build();
            SYApplication.getInstance().getImageLoader().displayImage(path, mViewHolder.header, options);
        } else {
            mViewHolder.header.setImageResource(headerResId);
        }
        mViewHolder.name.setText(msg.getAccountname());
        mViewHolder.dateTime.setText(SYTimeUtils.getTime(msg.getSydate()));

        // Text messages with face models are rebuilt piece by piece in order. "image" pieces are
        // parsed as HTML through mImageGetter so emoticons appear inline, and other pieces are
        // appended as plain text. Without models, the raw data is shown. Types other than the four
        // handled here set no preview text.
        if ("text".equals(msg.getType())) {
            SYLog.i("msg","msg text=>" + msg.getData() + ", user id=>" + msg.getIdUser() + ", name=>" + msg.getAccountname());
            List<FaceUtils.FaceModel> listFaceModels = msg.getFaceModels();
            if(listFaceModels != null && listFaceModels.size() != 0){
                for (FaceUtils.FaceModel model : listFaceModels) {
                    if("image".equals(model._key)){
                        mViewHolder.messageContent.append(Html.fromHtml(model._value, mImageGetter, null));
                    }else{
                        mViewHolder.messageContent.append(model._value);
                    }
                }
            }else{
                mViewHolder.messageContent.setText(msg.getData());
            }
        } else if ("image".equals(msg.getType())) {
            mViewHolder.messageContent.setText("[图片]");

        } else if ("audio".equals(msg.getType())) {
            mViewHolder.messageContent.setText("[语音]");

        } else if ("phone".equals(msg.getType())) {
            mViewHolder.messageContent.setText(msg.getData());
        }
        // The click handlers get the message through this holder, so it must be refreshed on every
        // bind of a recycled row.
        mViewHolder._syMessage = msg;

        convertView.setTag(mViewHolder);

        // The adapter itself handles both click kinds for every row, and they are reattached on
        // each bind.
        convertView.setOnClickListener(this);
        convertView.setOnLongClickListener(this);
        return convertView;
    }


    @Override
    public void onClick(View arg0) {
        // Recorded so getCurrentSyTo can report which conversation was opened.
        mCurrentView = arg0;
        ViewHolder holder = (ViewHolder) arg0.getTag();
        SYLog.i("symessage on click", "message=>" + holder._syMessage.getNoReadNum());

        // Only the badge view is hidden here; this method does not change the message's unread
        // count, so a later rebind of the row shows the badge according to whatever count the
        // message then holds.
        if (holder._syMessage.getNoReadNum() > 0) {
            holder.messageCount.setVisibility(View.GONE);
        }
        // The peer's syto, account name, thumbnail path, gender and user id are passed to
        // ChatFragment in this map through showContent.
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("syto", holder._syMessage.getSyto());
        param.put("accountName", holder._syMessage.getAccountname());
        param.put("thumbnailPath", holder._syMessage.getThumbnailpath());
        param.put("gender", holder._syMessage.getGender());
        param.put("idUser", holder._syMessage.getIdUser());
        SYLog.i("user info", "account name=>" + holder._syMessage.getIdUser() + ", thumbnail=>" +
                holder._syMessage.getThumbnailpath());
        this.mMessageFragment._baseActivity._syFragmentManager.showContent(ChatFragment.class.getName(), param);
    }

    @Override
    public boolean onLongClick(View arg0) {
        final ViewHolder holder = (ViewHolder) arg0.getTag();

        new AlertDialog.Builder(this.mContext).setTitle("")//这里可以直接定义dialog的标题
                .setMessage("确定聊天记录操作？")//定义dialog显示信息内容
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The session is identified by the message's syfrom and syto pair, and its
                        // removal is handed to the owning fragment.
                        mMessageFragment.deleteMessageSession(holder._syMessage.getSyfrom(), holder._syMessage.getSyto());
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();//在按键响应事件中显示此对话框
        return true; // handled: the release that ends the long press opens no chat
    }

    public String getCurrentSyTo() {
        // Reads the holder tagged on the tapped view at call time; because rows are recycled, this
        // is the message that view is bound to now.
        return mCurrentView == null ? null : ((ViewHolder) mCurrentView.getTag())._syMessage.getSyto();
    }

    /**
     * Caches a row's child views together with the message currently bound to it.
     */
    class ViewHolder {
        public CircleImageView header;
        public TextView messageCount;
        public TextView name;
        public TextView dateTime;
        public TextView messageContent;

        public SYMessage _syMessage = null;
    }

    /**
     * Each img source is parsed as an integer drawable resource id, and the drawable is drawn at
     * 70% of its intrinsic size, for example 48x48 becomes 33x33. A non-numeric source throws
     * NumberFormatException.
     */
    private Html.ImageGetter mImageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);
            Drawable drawable = mContext.getResources().getDrawable(id);
            drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.7), (int) (drawable
                    .getIntrinsicHeight() * 0.7));
            return drawable;
        }
    };
}
