/*
 * Lets the user choose a school from a server list. Each query posts a keyword to /schools, then
 * refills jsonObjectList from the "result" array and refreshes SchoolAdapter. Queries run once
 * with an empty keyword when the view is created, on send, done or enter, and on each text change
 * once the text exceeds one character. Tapping a school name puts its name and idSchool in a new
 * bundle and shows RegisterDepartmentFragment.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：一级学校选择
 * 
 */
public class RegisterSchoolFragment extends BaseFragment implements
		View.OnClickListener {
	EditText search;
	ListView listView;
	TextView searchTips;
	/**
	 * Shared by the adapter and the response callback. The callback clears and refills this same
	 * list instance, so a notifyDataSetChanged is enough to show new results.
	 */
	List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
	SchoolAdapter adapter;
	/**
	 * Set only by the editor-action path. The text-change path passes the untrimmed text straight
	 * to getSchoolList.
	 */
	String searchText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.register_school_fragment, null);
		search = (EditText) view.findViewById(R.id.register_school_search);
		listView = (ListView) view.findViewById(R.id.register_school_listView);
		searchTips = (TextView) view
				.findViewById(R.id.register_school_search_tips);

		// 回车搜索
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
								&& KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event
								.getAction() == KeyEvent.ACTION_DOWN)) {
					searchText = search.getText().toString().trim();
					getSchoolList(searchText);
				}
				// Returning false lets the default editor action handling continue after the
				// search starts.
				return false;
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Needs at least two characters: "a" sends nothing, "ab" queries. Deleting back to
				// one character sends no request, so the list keeps its last results.
				if (s.length() > 1) {
					getSchoolList(s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Initial load with an empty keyword, which the list header labels as popular schools.
		getSchoolList("");
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Either this method or the first response may run first. Whichever does creates the
		// adapter, and the null check keeps a second one from replacing it.
		if (adapter == null) {
			adapter = new SchoolAdapter();
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void initTitleBar() {
		super.initTitleBar();
		setTitle("选择学校");
	}

	@Override
	public void onClick(View v) {
		try {
			// The tag is the row's JSONObject, set in getView. A missing "name" or "idSchool"
			// throws JSONException, which is caught, and no navigation happens.
			JSONObject jsonObject = (JSONObject) v.getTag();
			Bundle bundle = new Bundle();
			// These two keys match the ones RegisterProfileFragment reads from its parameter
			// bundle.
			bundle.putString("schoolName", jsonObject.getString("name"));
			bundle.putInt("schoolId", jsonObject.getInt("idSchool"));
			_baseActivity._syFragmentManager.showContent(
					RegisterDepartmentFragment.class.getName(), bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getSchoolList(String searchText) {
		HashMap<String, Object> params = new HashMap<String, Object>();

		// Null and empty text both send an empty keyword and show the popular-schools header. Any
		// other text shows the search-results header.
		if (TextUtils.isEmpty(searchText)) {
			params.put("keyword", "");
			searchTips.setText("热门学校");
		} else {
			params.put("keyword", searchText);
			searchTips.setText("以下搜索结果");
		}
		_baseActivity._syFragmentManager.doRequest(true, "/schools",
				SYApplication.POST, params, this, new RspAbstract() {

					@Override
					public void doSuccess(Command cmd, JSONObject rspObject) {
						try {
							JSONArray jsonArray = rspObject
									.getJSONArray("result");
							// The list is cleared only after getJSONArray succeeds. A response
							// without "result" leaves the previous list on screen.
							jsonObjectList.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObjectList.add(jsonArray.getJSONObject(i));
							}
							if (listView != null) {
								if (adapter == null) {
									adapter = new SchoolAdapter();
									listView.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								} else {
									adapter.notifyDataSetChanged();
								}
							}
							// An empty result replaces the header set before the request with a
							// zero-results notice.
							if (jsonObjectList.size() < 1) {
								searchTips.setText("搜索结果为零");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
	}

	class SchoolAdapter extends BaseAdapter {
		public SchoolAdapter() {

		}

		@Override
		public int getCount() {
			return jsonObjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return jsonObjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// Standard holder reuse: a new row inflates once and stores its holder in the tag, and
			// a recycled row reads the holder back.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.register_school_item, null);
				convertView.setTag(mViewHolder);
				mViewHolder.schoolName = (TextView) convertView
						.findViewById(R.id.register_school_item_name);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				mViewHolder.schoolName.setText(jsonObjectList.get(position)
						.getString("name"));
				// The tag and the listener go on the name's TextView, not the whole row, so only
				// taps on the text navigate.
				mViewHolder.schoolName.setTag(jsonObjectList.get(position));
				mViewHolder.schoolName.setOnClickListener(RegisterSchoolFragment.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			public TextView schoolName;
		}

	}

}
