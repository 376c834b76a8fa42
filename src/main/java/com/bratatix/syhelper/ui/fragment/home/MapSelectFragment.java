/*
 * Lets the user pick a place on an AMap map and returns it to the previous screen. A marker is
 * pinned to the map's center pixel. Each time the camera stops, unless a row tap moved it, a POI
 * search runs around the marker, and each POI found starts a detail lookup whose reply becomes one
 * list row. Pressing send, done or enter in the keyword box runs a search for that keyword.
 * Tapping a row selects it, copies its title into the box and moves the camera there; the done
 * button pops back with the selected detail under a mode code.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.LocationUtil;
import com.bratatix.syhelper.utils.SYLog;

import java.util.ArrayList;
import java.util.List;

public class MapSelectFragment extends BaseFragment {

    Bundle bundle;
    int drawable;

    EditText editText;
    ListView listView;
    ImageView startOrEnd;
    private MapView mapView;
    private AMap aMap;
    private Marker marker;

    /**
     * Center pixel of the map view, set after the first layout; until then both are 0.
     */
    int x=0, y=0;

    /**
     * Holds the current result rows: each new search clears it, and each detail reply adds to it.
     */
    PointModel pointModel = new PointModel();
    PointAdapter pointAdapter;

    private PoiSearch poiSearch;
    /**
     * The latest search's query; onPoiSearched ignores replies for any other query.
     */
    private PoiSearch.Query query;// Poi查询条件类

    /**
     * The row view and list index currently marked selected; prePosition -1 means no row is
     * selected.
     */
    View preView = null;
    int prePosition = -1;

    /**
     * Detail of the tapped row; the done button does nothing while it is null.
     */
    PoiItemDetail poiItemDetail=null;

    int code=-1;

    /**
     * Set by a row tap so the camera move it starts does not run a new search and wipe the list
     * being chosen from; every camera stop resets it.
     */
    private boolean isManualClick = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bundle = (Bundle) _paramObj;
        // "code" picks the mode: MY_CODE gets the start icon, and any other value gets the end
        // icon; both get a keyword prefilled from "name". The done button returns a code chosen from
        // it.
        code = bundle.getInt("code");

        View v = inflater.inflate(R.layout.map_select_fragment, null);

        startOrEnd = (ImageView) v.findViewById(R.id.map_select_starOrEnd);
        editText = (EditText) v.findViewById(R.id.map_select_keyword);
        listView = (ListView) v.findViewById(R.id.map_select_listView);
        mapView = (MapView) v.findViewById(R.id.map);
        // MapView must receive onCreate with the saved state before getMap is used.
        mapView.onCreate(savedInstanceState);

        aMap = mapView.getMap();
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
        aMap.setLocationSource(locationSource);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false


        if (code==PublishHelpFragment.MY_CODE){
            drawable = R.drawable.help_my_location_big;
            startOrEnd.setImageResource(R.drawable.release_start_icon);
        }else {
            drawable = R.drawable.help_other_location_big;
            startOrEnd.setImageResource(R.drawable.release_end_icon);
        }
        editText.setText(bundle.getString("name"));

        // Added before layout, so its pixel position is set later by the layout listener.
        marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(drawable)).draggable(false).period(50));

        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the marker is placed only on the first layout pass.
                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The pixel is in the map view's own coordinates, wherever the view sits. For
                // example, a 1080x1500 map gives x=540, y=750.
                x=mapView.getWidth()/2;
                y=mapView.getHeight()/2;
                Log.i("location","x:"+x+", y:"+y);
                marker.setPositionByPixels(x, y);
            }
        });


        //地图移动监听
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Converts the center pixel to map coordinates; the result is only logged.
                LatLng latLng = aMap.getProjection().fromScreenLocation(new Point(x,y));

                Log.i("latlng","lat:"+latLng.latitude+", lng:"+latLng.longitude);

                SYLog.i("", "map move");

                if (!isManualClick){
                    // An empty keyword, with the marker as center, searches the fixed categories
                    // near the marker.
                    doSearchQuery("", marker);
                }

                isManualClick = false;


            }
        });

        //默认定位在当前位置
        LatLng latLng = new LatLng(SYApplication.lat, SYApplication.lng);
        // Starts at the position last stored in SYApplication, at zoom 16; when this move ends,
        // the camera listener runs the first nearby search.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        marker.setPosition(latLng);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter counts only on key down, so one press does not search twice.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) {
                    //点击搜索按钮

                    hideSoftInput();
                    doSearchQuery(editText.getText().toString().trim(), marker);
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        return v;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();

        setTitle("选择地址");
        setRightBtnTitle("完成");
    }

    @Override
    public void doClickRightBtn(View view) {
        super.doClickRightBtn(view);

        // Without a selected row the button has no effect. The mode code goes back with the
        // detail: OTHER_CODE returns OTHER_CODE, and any other code returns MY_CODE.
        if (poiItemDetail!=null){
            if (code == PublishHelpFragment.OTHER_CODE){
                _baseActivity._syFragmentManager.popBack(PublishHelpFragment.OTHER_CODE, poiItemDetail);
            }else {
                _baseActivity._syFragmentManager.popBack(PublishHelpFragment.MY_CODE, poiItemDetail);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Hands the map's location layer the location LocationUtil last stored, once, on activation;
     * it sends no later updates, and deactivate has nothing to stop.
     */
    LocationSource locationSource = new LocationSource() {
        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            SYLog.i("activate", "listener=>"+onLocationChangedListener);
            onLocationChangedListener.onLocationChanged(LocationUtil.getInstance(_baseActivity).mAMapLocation);

        }

        @Override
        public void deactivate() {

        }
    };


    PoiSearch.OnPoiSearchListener onPoiSearchListener = new PoiSearch.OnPoiSearchListener() {
        @Override
        public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {
            Log.i("rCode","code=>"+rCode);
            // A failed lookup (rCode other than 0) brings no detail, and adds no row.
            if (rCode != 0) {
                return;
            }

            // Built only for the log below.
            StringBuffer sb = new StringBuffer(poiItemDetail.getTitle()
                    + "\n地址："
                    + poiItemDetail.getSnippet()
                    + "\n电话："
                    + poiItemDetail.getTel()
                    + "\n类型："
                    + poiItemDetail.getTypeDes());

            Log.i("detail","detail==>"+sb.toString());


            // Each reply appends one unselected row. The adapter is created on the first reply,
            // since the list has none until then.
            pointModel.setParams(poiItemDetail, false);

            if (pointAdapter==null){
                pointAdapter = new PointAdapter();
                listView.setAdapter(pointAdapter);
            }

            pointAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPoiSearched(PoiResult poiResult, int rCode) {
            // Only a successful reply for the current query is used, so a late reply from an
            // earlier search adds no rows.
            if (rCode == 0) {
                if (poiResult != null && poiResult.getQuery() != null) {
                    if (poiResult.getQuery().equals(query)) {
                        List<PoiItem> poiItems = poiResult.getPois();

                        for (PoiItem poiItem : poiItems) {
                            Log.i("poiItem","item: "+poiItem.getAdName());

                            // One detail request per POI; with a page size of 30, one search can
                            // yield up to 30 rows.
                            poiSearch.searchPOIDetailAsyn(poiItem.getPoiId());//异步
                        }
                    }
                }
            }
        }
    };


    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery(String key, Marker locationMarker) {
        // This overload searches the two fixed categories in a fixed city, within 50,000 m of the
        // marker's position; the keyword may be empty.
        String city="广州";


        query = new PoiSearch.Query(key,"汽车维修|餐饮服务", city);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(30);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查第一页

        // The previous search stops answering, so its pending details can't join the new list.
        if (poiSearch != null) {
            poiSearch.setOnPoiSearchListener(null);
        }
        poiSearch = new PoiSearch(this.getActivity(), query);
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(locationMarker.getPosition().latitude, locationMarker.getPosition().longitude), 50000));


        poiSearch.setOnPoiSearchListener(onPoiSearchListener);
        poiSearch.searchPOIAsyn();// 异步搜索

        // Clears the rows (and the list shown) and the selection index so the new results replace
        // the old ones; the detail replies that refill them come later through the listener.
        pointModel.poiItemDetailList.clear();
        pointModel.booleanList.clear();
        prePosition = -1;
        if (pointAdapter != null) {
            pointAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery(String key) {
        // This overload searches by keyword alone, with no category filter, no radius and at most
        // 10 POIs. It uses the city of the last stored location, or the fixed city if none is
        // stored.
        String city="广州";

        AMapLocation aMapLocation = LocationUtil.getInstance(_baseActivity).mAMapLocation;
        if (aMapLocation!=null){
            city = aMapLocation.getCity();
        }

        query = new PoiSearch.Query(key,"", city);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查第一页

        // The previous search stops answering, so its pending details can't join the new list.
        if (poiSearch != null) {
            poiSearch.setOnPoiSearchListener(null);
        }
        poiSearch = new PoiSearch(this.getActivity(), query);

        poiSearch.setOnPoiSearchListener(onPoiSearchListener);
        poiSearch.searchPOIAsyn();// 异步搜索

        pointModel.poiItemDetailList.clear();
        pointModel.booleanList.clear();
        prePosition = -1;
        if (pointAdapter != null) {
            pointAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Shows one row per stored detail, with the selection icon visible only where booleanList
     * holds true at that row's index, and handles row taps.
     */
    class PointAdapter extends BaseAdapter implements View.OnClickListener {

        public PointAdapter(){

        }


        @Override
        public int getCount() {
            return pointModel.poiItemDetailList.size();
        }

        @Override
        public Object getItem(int position) {
            return pointModel.poiItemDetailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView==null){
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.map_select_item, null);
                convertView.setTag(holder);

                holder.selectView = convertView.findViewById(R.id.map_select_item_selectView);
                holder.title = (TextView) convertView.findViewById(R.id.map_select_item_title);
                holder.address = (TextView) convertView.findViewById(R.id.map_select_item_address);
                holder.icon = convertView.findViewById(R.id.map_select_item_icon);
                // The icon's image depends on the mode, so it is set once when a row view is
                // inflated and kept when the view is reused.
                holder.icon.setBackgroundResource(drawable);

                holder.selectView.setOnClickListener(this);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                holder.title.setText(pointModel.poiItemDetailList.get(position).getTitle());
                holder.address.setText(pointModel.poiItemDetailList.get(position).getSnippet());

                // The position is stored on the tap target at every bind, because a reused view
                // can stand for a different row.
                holder.selectView.setTag(position);
            }catch (Exception e){
                e.printStackTrace();
            }

            // setParams and the clears keep booleanList the same length as poiItemDetailList, so
            // this lookup matches the row.
            if (pointModel.booleanList.get(position)){
                holder.icon.setVisibility(View.VISIBLE);
            }else {
                holder.icon.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            isManualClick = true;

            int position = (int) v.getTag();

            // Single selection: the previous row's icon is hidden and its flag cleared before the
            // tapped row is marked. The icon must sit inside the tapped view for findViewById to
            // reach it.
            if (preView!=null){
                preView.findViewById(R.id.map_select_item_icon).setVisibility(View.GONE);
            }

            v.findViewById(R.id.map_select_item_icon).setVisibility(View.VISIBLE);
            preView = v;


            if (prePosition!=-1){
                pointModel.booleanList.set(prePosition, false);
            }

            prePosition = position;
            pointModel.booleanList.set(prePosition, true);



            // Kept for the done button.
            poiItemDetail = pointModel.poiItemDetailList.get(position);

            editText.setText(poiItemDetail.getTitle());


            // Centers the camera on the chosen place at zoom 16; because isManualClick is set, the
            // camera stop that follows leaves the list alone.
            LatLng latLng = new LatLng(poiItemDetail.getLatLonPoint().getLatitude(), poiItemDetail.getLatLonPoint().getLongitude());
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }

        class ViewHolder{
            public View selectView;
            public TextView title;
            public TextView address;
            public View icon;
        }
    }

    /**
     * Two parallel lists indexed by row position: the place details, and whether each row is
     * selected.
     */
    class PointModel{
        List<PoiItemDetail> poiItemDetailList = new ArrayList<PoiItemDetail>();
        List<Boolean> booleanList = new ArrayList<Boolean>();


        void setParams(PoiItemDetail poiItemDetail, Boolean selected){
            poiItemDetailList.add(poiItemDetail);
            booleanList.add(selected);
        }
    }


}
