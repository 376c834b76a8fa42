/*
 * Lists the departments of the school chosen earlier. It reads "schoolId" from the parameter
 * Bundle and posts it as "keyword" to "/schools", then fills the list with each JSON object in the
 * response's "result" array, showing its "name". Tapping a row stores that object's "name" as
 * "departmentName" and its "idSchool" as "departmentId" in the Bundle, then opens
 * RegisterDateFragment with it.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * 选择院系
 */
public class RegisterDepartmentFragment extends BaseFragment implements View.OnClickListener {

    ListView listView;
    List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
    SchoolAdapter adapter;
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.register_department_fragment, null);
        listView = (ListView) view.findViewById(R.id.register_department_listView);
        bundle = (Bundle) _paramObj;
        // Bundle.getInt returns 0 when "schoolId" is absent, so the request would then be sent
        // with keyword "0".
        getSchoolList(bundle.getInt("schoolId"));
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("选择院系");
    }

    @Override
    public void onClick(View v) {
        try {
            // The tag is the row's JSONObject, set in getView.
            JSONObject jsonObject = (JSONObject) v.getTag();
            bundle.putString("departmentName", jsonObject.getString("name"));
            // The department id is read from the object's "idSchool" field.
            bundle.putInt("departmentId", jsonObject.getInt("idSchool"));
            // If either field is missing, getString or getInt throws before this line and the tap
            // does nothing beyond printing the exception.
            _baseActivity._syFragmentManager.showContent(RegisterDateFragment.class.getName(), bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.register_department_item, null);
                convertView.setTag(holder);
                holder.schoolName = (TextView) convertView.findViewById(R.id.register_department_item_name);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // A row whose object lacks "name" throws here; the catch leaves the TextView blank
                // or showing a recycled row's old text.
                holder.schoolName.setText(jsonObjectList.get(position).getString("name"));
                holder.schoolName.setTag(jsonObjectList.get(position));
                holder.schoolName.setOnClickListener(RegisterDepartmentFragment.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            public TextView schoolName;
        }
    }


    private void getSchoolList(int idSchool) {

        HashMap<String, Object> map = new HashMap<String, Object>();

        // The id is sent as a string, for example 12 becomes "12".
        map.put("keyword", idSchool + "");

        _baseActivity._syFragmentManager.doRequest(true, "/schools", SYApplication.POST, map, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                try {
                    // A null response or a missing "result" throws before the clear below, so the
                    // list keeps its earlier contents.
                    JSONArray jsonArray = rspObject.getJSONArray("result");
                    // Cleared before refilling so that a repeated response replaces the rows
                    // rather than appending duplicates.
                    jsonObjectList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObjectList.add(jsonArray.getJSONObject(i));
                    }

                    // The first response creates and attaches the adapter; later ones only tell
                    // the existing adapter that the list changed.
                    if (adapter == null) {
                        adapter = new SchoolAdapter();
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
