package com.bratatix.syhelper.ui.widget.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.FriendModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * Friend rows sorted by sortLetters (see PinyinComparator): avatar and nick, with the letter as a
 * header above the first row of each letter.
 */
public class SortAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<FriendModel> mList;
	private final DisplayImageOptions mOptions;

	public SortAdapter(Context context, List<FriendModel> list) {
		mContext = context;
		mList = list;
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.head_male)
				.showImageOnFail(R.drawable.head_male)
				.showImageOnLoading(R.drawable.head_male)
				.build();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sort_item, parent, false);
			holder = new ViewHolder();
			holder.letter = (TextView) convertView.findViewById(R.id.catalog);
			holder.avatar = (ImageView) convertView.findViewById(R.id.sort_item_avatar);
			holder.title = (TextView) convertView.findViewById(R.id.sort_item_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FriendModel friend = mList.get(position);
		// The header shows only on the first row of its letter.
		if (position == 0 || getSectionForPosition(position - 1) != getSectionForPosition(position)) {
			holder.letter.setVisibility(View.VISIBLE);
			holder.letter.setText(friend.sortLetters);
		} else {
			holder.letter.setVisibility(View.GONE);
		}
		holder.title.setText(friend.nick);
		SYApplication.getInstance().getImageLoader().displayImage(
				SYApplication.getImageThumbnail(friend.portrait), holder.avatar, mOptions);
		return convertView;
	}

	/**
	 * The first row whose sortLetters starts with the letter section, -1 when there is none.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (getSectionForPosition(i) == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The letter of the row at position, as a char code.
	 */
	private int getSectionForPosition(int position) {
		String letters = mList.get(position).sortLetters;
		return TextUtils.isEmpty(letters) ? '#' : letters.charAt(0);
	}

	private static class ViewHolder {
		TextView letter;
		ImageView avatar;
		TextView title;
	}
}
