/*
 * Lets the user pick an enrolment year during registration. The list holds the years 2000 through
 * 2014, each shown as "<year>年". Tapping a row writes that year into the registration Bundle under
 * "schoolDate" and opens RegisterEducationFragment with the same Bundle, so the choices made in
 * earlier steps travel with it.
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
import com.bratatix.syhelper.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 入学年份
 */
public class RegisterDateFragment extends BaseFragment implements View.OnClickListener {

    ListView listView;
    /**
     * Holds the years as Integer values; the adapter reads this list directly, so it must be
     * filled before the adapter is attached.
     */
    List<Integer> jsonObjectList = new ArrayList<Integer>();
    SchoolAdapter adapter;
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        bundle = (Bundle) _paramObj;
        View view = inflater.inflate(R.layout.register_date_fragment, null);
        listView = (ListView) view.findViewById(R.id.register_date_listView);

        getDateList();
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("入学年份");
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer that getView set on the row's TextView, so the tap maps straight
        // to a year.
        Integer schoolDate = (Integer) v.getTag();
        bundle.putInt("schoolDate", schoolDate);
        _baseActivity._syFragmentManager.showContent(RegisterEducationFragment.class.getName(), bundle);
    }

    /**
     * Reads the outer list on every call rather than keeping a copy, so the list and what is shown
     * stay in step.
     */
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
            // Rows are recycled, so the text, tag and click listener are set again on each bind
            // rather than only when the row is inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.register_date_item, null);
                convertView.setTag(holder);
                holder.schoolName = (TextView) convertView.findViewById(R.id.register_date_item_name);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.schoolName.setText(String.valueOf(jsonObjectList.get(position)) + "年");
                holder.schoolName.setTag(jsonObjectList.get(position));
                holder.schoolName.setOnClickListener(RegisterDateFragment.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            public TextView schoolName;
        }
    }


    private void getDateList() {
        // The upper bound is exclusive, giving 15 entries from 2000 to 2014.
        for (int i = 2000; i < 2015; i++) {
            jsonObjectList.add(i);
        }
        adapter = new SchoolAdapter();
        listView.setAdapter(adapter);
    }
}
