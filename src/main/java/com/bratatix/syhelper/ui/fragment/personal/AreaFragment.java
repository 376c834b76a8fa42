/*
 * Lets the user pick a region with three cascading spinners and hands the choice back to the
 * previous fragment. onCreateView hides the soft keyboard and requests "/areas", and the response
 * is given to SYAraeUtil before the country spinner is filled. Picking a country fills the
 * provinces. Picking a province either fills the cities or, when it has none, hides the city
 * spinner and takes the province as the result. The right title button pops back with TYPE_AREA
 * and currentArea, which is still null if nothing was selected.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Area;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYAraeUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * 区域选择:
 */
public class AreaFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Country, then province, then city; each later spinner is refilled from the selection in the
     * one before it.
     */
    Spinner spinnerProvince;
    Spinner spinnerCountry;
    Spinner spinnerCity;

    List<Area> countryList;
    List<Area> provinceList;
    List<Area> cityList;

    private Area currentProvince;
    private Area currentCountry;
    /**
     * The value handed back: it is set by the city listener, or by the province listener when that
     * province has no cities.
     */
    private Area currentArea;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The keyboard is hidden only when some view in the activity currently holds focus.
        View focusView =getActivity().getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        View view = inflater.inflate(R.layout.area_fragment, null);

        spinnerCountry = (Spinner) view.findViewById(R.id.area_country);
        spinnerProvince = (Spinner) view.findViewById(R.id.area_province);
        spinnerCity = (Spinner) view.findViewById(R.id.area_city);


        // The request is asynchronous, so the spinners stay empty until the response arrives.
        getAreas();
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("区域选择");
        setRightBtnTitle("确定");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void doClickRightBtn(View v) {
        super.doClickRightBtn(v);
        _baseActivity._syFragmentManager.popBack(MineProfileFragment.TYPE_AREA, currentArea);
    }


    private void getAreas() {

        // GET with no parameters. SYAraeUtil must store the whole response string before the
        // country, province and city lists can be read from it.
        _baseActivity._syFragmentManager.doRequest(true, "/areas", SYApplication.GET, null, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {

                try {
                    SYAraeUtil.setArea(rspObject.toString());
                    //设置adapter数据源
                    countryList = SYAraeUtil.getCountryList(getActivity());
                    // A null list or an exception leaves the country spinner without an adapter,
                    // so no cascade starts.
                    if (countryList != null) {
                        AreaAdapter areaAdapter = new AreaAdapter(getActivity(), countryList);
                        spinnerCountry.setAdapter(areaAdapter);
                        spinnerCountry.setOnItemSelectedListener(new SpinnerCountryListener());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }


    /**
     * Shows each Area's name as a row; one instance is created for each list given to a spinner.
     */
    class AreaAdapter extends BaseAdapter {

        private Context context;
        private List<Area> myList;
        /**
         * Shared across getView calls, so it is meaningful only within one call.
         */
        ViewHolder viewHolder;

        public AreaAdapter(Context context, List<Area> myList) {
            super();
            this.context = context;
            this.myList = myList;
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            return myList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.area_item, null);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.area_item_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.textView.setText(myList.get(position).name);
            return convertView;
        }

        class ViewHolder {
            public TextView textView;
        }

    }

    //区域监听
    class SpinnerCityListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            currentArea = (Area) parent.getItemAtPosition(position);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    //省份监听
    class SpinnerProvinceListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            currentProvince = (Area) parent.getItemAtPosition(position);
            // Cities are looked up by the selected province's idArea.
            cityList = SYAraeUtil.getCityList(getActivity(), currentProvince.idArea);
            if (cityList != null && cityList.size() > 0) {
                AreaAdapter cityAdapter = new AreaAdapter(getActivity(), cityList);
                spinnerCity.setVisibility(View.VISIBLE);
                spinnerCity.setAdapter(cityAdapter);
                spinnerCity.setOnItemSelectedListener(new SpinnerCityListener());
            } else {
                // With no cities, the province itself becomes the chosen area.
                currentArea = currentProvince;

                spinnerCity.setVisibility(View.GONE);

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    //国家监听
    class SpinnerCountryListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            currentCountry = (Area) parent.getItemAtPosition(position);
            // Each country choice replaces the province adapter and its listener; the city list is
            // refreshed once the province spinner reports a selection.
            provinceList = SYAraeUtil.getProvinceList(getActivity(), currentCountry.idArea);
            AreaAdapter provinceAdapter = new AreaAdapter(getActivity(), provinceList);
            spinnerProvince.setAdapter(provinceAdapter);
            spinnerProvince.setOnItemSelectedListener(new SpinnerProvinceListener());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }
}
