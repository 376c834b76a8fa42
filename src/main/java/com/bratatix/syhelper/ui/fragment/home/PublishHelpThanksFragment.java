/*
 * Shows a grid of thank-you options loaded from "/requests/reward" and returns the chosen one to
 * the previous fragment. Once onAnimationEnd fires, the comma-separated server result fills
 * stringList, and ThanksAdapter renders it. Tapping a cell highlights it and stores its text in
 * currentString. The "完成" title button then pops back with THANKS_RESULT_CODE, or shows a toast if
 * nothing is chosen. The custom button opens PublishHelpCustomFragment, and its result is
 * forwarded straight back through onFragmentResult.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYUIUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发求助 获取多个标签
 */
public class PublishHelpThanksFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Request code handed to popBack so the caller can tell this fragment's result from others.
	 */
	public final static int THANKS_RESULT_CODE = 1450;
	
	List<String> stringList = new ArrayList<String>();
	ThanksAdapter adapter = new ThanksAdapter();
	GridView gridView;
	/**
	 * The highlighted cell and its text; onClick replaces both on each tap, and onFragmentResult
	 * can also overwrite currentString.
	 */
	TextView currentTextView;
	String currentString;
	/**
	 * Six color resources, indexed by grid position, for the circle images of the first six items.
	 */
	int[] drawableColors = {
		R.color.thanks_0,
		R.color.thanks_1,
		R.color.thanks_2,
		R.color.thanks_3,
		R.color.thanks_4,
		R.color.thanks_5,
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.publish_help_thanks_fragment, null);
		
		gridView = (GridView) view.findViewById(R.id.publish_help_thanks_gridView);
		gridView.setAdapter(adapter);
		
		view.findViewById(R.id.publish_help_thanks_custom).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void initTitleBar() {
		super.initTitleBar();
		setTitle("答谢");
		setRightBtnTitle("完成");
	}
	
	@Override
	public void doClickRightBtn(View v) {
		super.doClickRightBtn(v);
		// TextUtils.isEmpty is true for both null and "", so a user who never tapped a cell gets
		// the toast and stays here.
		if(TextUtils.isEmpty(currentString)){
			SYUIUtils.showToast(getActivity(), "答谢不能为空");
		}else{
			_baseActivity._syFragmentManager.popBack(THANKS_RESULT_CODE,currentString);
		}
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// Requires SYApplication.userProfile to be set, because its idUser is read directly.
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("idUser", SYApplication.userProfile.idUser);
		
		_baseActivity._syFragmentManager.doRequest(true, "/requests/reward", 
				SYApplication.POST, reqMap, null, new RspAbstract() {
					
					@Override
					public void doSuccess(Command cmd, JSONObject rspObject){
						super.doSuccess(cmd, rspObject);
						try {
							String result = rspObject.getString("result");
							if(!TextUtils.isEmpty(result)){
								// A result of "a,b,c" appends three entries; String.split drops
								// trailing empty pieces, so "a,b," yields two.
								stringList.addAll(Arrays.asList(result.split(",")));
								if(adapter!=null)adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							// A response without "result" lands here and leaves the grid
							// unchanged.
							e.printStackTrace();
						}
					}
				});
	}
	
	@Override
	public void onFragmentResult(int reqCode, Object resultObj) {
		super.onFragmentResult(reqCode, resultObj);
		// result delivered by PublishHelpCustomFragment
		if(reqCode == PublishHelpCustomFragment.CUSTOM_RESULT_CODE){
			// The custom text is passed on with the custom fragment's own request code, so the
			// caller receives CUSTOM_RESULT_CODE rather than THANKS_RESULT_CODE.
			currentString = (String) resultObj;
			_baseActivity._syFragmentManager.popBack(reqCode,currentString);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publish_help_thanks_item_text:
				if(currentTextView!=null){
					// Clears the previous cell's background so only one option is highlighted at a
					// time.
					currentTextView.setBackgroundDrawable(null);
				}
				currentTextView = (TextView) v;
				currentTextView.setBackgroundResource(R.drawable.thanks_circle);
				currentString = currentTextView.getText().toString();
			break;
		case R.id.publish_help_thanks_custom:
			// The text entered there comes back through onFragmentResult.
			_baseActivity._syFragmentManager.showContent(PublishHelpCustomFragment.class.getName(), null);
			break;

		default:
			break;
		}
	}
	
	/**
	 * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	class Holder{
		public TextView text;
		public CircleImageView circleImageView;
	}
	
	class ThanksAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return stringList.size();
		}

		@Override
		public Object getItem(int position) {
			return stringList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView = View.inflate(getActivity(), R.layout.publish_help_thanks_item, null);
				holder.text = (TextView) convertView.findViewById(R.id.publish_help_thanks_item_text);
				holder.circleImageView = (CircleImageView) convertView.findViewById(R.id.publish_help_thanks_item_imageView);
				// The listener is attached only when a row is first inflated; recycled rows keep
				// it, and onClick recognises them by this TextView's id.
				holder.text.setOnClickListener(PublishHelpThanksFragment.this);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.text.setText(stringList.get(position));
			// The guard keeps the index inside drawableColors' six entries; from position 6 on, no
			// color is set.
			if(position<6){
				holder.circleImageView.setImageResource(drawableColors[position]);
			}
			return convertView;
		}
		
	}
}
