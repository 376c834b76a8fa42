/*
 * Second step of publishing a help request: takes the recording from the record screen, gathers
 * places and a thanks text, uploads the audio and posts the request. The recording's duration and
 * file path arrive in an Intent passed as _paramObj. The start place, end place and thanks text
 * come back through onFragmentResult, keyed by OTHER_CODE, MY_CODE and the two thanks result
 * codes. Publishing runs in a fixed order: the right button checks the my-location label, then
 * uploadVoiceFile runs, then its complete callback calls publishHelp with the upload key. A
 * successful POST pops back with RESULT_CODE_SUCCESS.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.AudioUtils;
import com.bratatix.syhelper.utils.ImageUploadUtil;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class PublishHelpFragment extends BaseFragment implements View.OnClickListener{
    /**
     * PublishHelpRecordFragment checks for this code and pops itself, so both steps close after a
     * successful publish.
     */
    public static final int RESULT_CODE_SUCCESS = 1402;
    /**
     * Each place stays null until MapSelectFragment returns one. otherPoiItem fills the begin*
     * fields and myPoiItem fills the end* fields.
     */
    PoiItemDetail otherPoiItem;
    PoiItemDetail myPoiItem;
    /**
     * Each code is put under "code" in the Bundle for MapSelectFragment and is expected back as
     * the resultCode.
     */
    public static int OTHER_CODE = 12;
    public static int MY_CODE = 13;
    private TextView otherLocation;
    private TextView myLocation;
    private TextView thanks;
    private Button playerButton;
    AudioUtils audioUtils ;
    String localPath;
    String uploadPath;
    /**
     * Straight-line distance from AMapUtils.calculateLineDistance; it stays 0 until both places
     * have been picked.
     */
    float distance = 0;//两点距离
    int duration = 0;//录音时长

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // PublishHelpRecordFragment.doClickRightBtn builds this Intent, with duration in whole
        // seconds and the recorded file path.
        Intent intent = (Intent)_paramObj;
        duration = intent.getIntExtra("duration", 0);
        localPath = intent.getStringExtra("filePath");
        SYLog.i("", "duration => " + duration);
        SYLog.i("", "filePath => " + localPath);
        // The method does not return after popBack, so the view is still inflated and returned.
        if(duration == 0 || TextUtils.isEmpty(localPath)){
            _baseActivity._syFragmentManager.popBack();
        }

        View view = inflater.inflate(R.layout.publish_help_fragment, null);
        otherLocation = (TextView)view.findViewById(R.id.publish_help_other);
        myLocation = (TextView) view.findViewById(R.id.publish_help_my);
        thanks = (TextView) view.findViewById(R.id.publish_help_thanks);
        myLocation.setOnClickListener(this);
        otherLocation.setOnClickListener(this);
        thanks.setOnClickListener(this);

        playerButton = (Button)view.findViewById(R.id.publish_help_player);
        playerButton.setText(duration + " ''  ");
        playerButton.setOnClickListener(this);

        // Starts an asynchronous reverse geocode that later prefills the my-location label.
        initEndLocation();

        audioUtils = new AudioUtils();

        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("发布求助");
        setRightBtnTitle("发布");
    }

    @Override
    public void doClickRightBtn(View sender) {
        super.doClickRightBtn(sender);

        // The label may hold the geocoded address or a picked place's title; either one lets
        // publishing go ahead.
        if (TextUtils.isEmpty(myLocation.getText().toString())){
            SYUIUtils.showToast(getActivity(), "请输入求助地址");
            return;
        }
        uploadVoiceFile();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }

    @Override
    public void onFragmentResult(int resultCode, Object obj) {
        super.onFragmentResult(resultCode, obj);
        // The thanks label takes the text from either the preset thanks screen or the custom
        // screen, since both codes are handled the same way.
        if (resultCode == OTHER_CODE) {
            otherPoiItem = (PoiItemDetail) obj;
            otherLocation.setText(otherPoiItem.getTitle());
        } else if (resultCode == MY_CODE){
            myPoiItem = (PoiItemDetail) obj;
            myLocation.setText(myPoiItem.getTitle());
        } else if (resultCode == PublishHelpThanksFragment.THANKS_RESULT_CODE || resultCode == PublishHelpCustomFragment.CUSTOM_RESULT_CODE) {
            thanks.setText((String) obj);
        }

        // The distance is recomputed after every result once both places are set, including
        // results that only change the thanks text.
        if(otherPoiItem != null && myPoiItem != null){
            distance = AMapUtils.calculateLineDistance( new LatLng(otherPoiItem.getLatLonPoint().getLatitude(),  otherPoiItem.getLatLonPoint().getLongitude()),
                    new LatLng(myPoiItem.getLatLonPoint().getLatitude(),  myPoiItem.getLatLonPoint().getLongitude()));
            SYLog.i("", "distance==>" + distance);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        audioUtils.release();
    }

    @Override   
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.publish_help_player) {
            if (audioUtils.isPlaying()) {
                audioUtils.stopPlaying();
            } else {
                audioUtils.startPlaying(localPath);
            }

        } else if (id == R.id.publish_help_other) {
            Bundle b = new Bundle();
            b.putInt("code", OTHER_CODE);
            _baseActivity._syFragmentManager.showContent(MapSelectFragment.class.getName(), b);

        } else if (id == R.id.publish_help_my) {
            Bundle b = new Bundle();
            b.putInt("code", MY_CODE);
            // The current label text is passed as "name" to MapSelectFragment.
            b.putString("name", myLocation.getText().toString());
            _baseActivity._syFragmentManager.showContent(MapSelectFragment.class.getName(), b);

        } else if (id == R.id.publish_help_thanks) {
            _baseActivity._syFragmentManager.showContent(PublishHelpThanksFragment.class.getName(), null);

        }
    }

    /**
     * 反向地址解析(经纬度to地址)
     */
    private void initEndLocation() {
        GeocodeSearch geocoderSearch = new GeocodeSearch(getActivity());
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // Only rCode 0 is treated as a usable answer; any other code leaves the label as
                // it is.
                if (rCode == 0) {
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        // The callback arrives asynchronously, so the label is checked before it
                        // is written.
                        if (myLocation == null) {
                            return;
                        }
                        myLocation.setText(result.getRegeocodeAddress().getFormatAddress());
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }
        });
        // Reverse-geocodes the application's stored latitude and longitude, searching within 200
        // metres and using AMap coordinates.
        final RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(SYApplication.lat, SYApplication.lng), 200, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    private void uploadVoiceFile(){
        // The dialog is shown in start and dismissed in both complete and fail.
        final ProgressDialog progressDialog = new ProgressDialog(this.getActivity());
        File file = new File(localPath);
        ImageUploadUtil imageUploadUtil = new ImageUploadUtil(getActivity());
        imageUploadUtil.uploadAudio(file, new ImageUploadUtil.UploadCallback() {
            @Override
            public void start() {
                if(null != progressDialog){
                    progressDialog.setMessage("正在上传...");
                    progressDialog.show();
                }

            }

            @Override
            public void complete(String key) {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                // The key returned by the uploader becomes voicePath in the request, so
                // publishHelp must run only after this assignment.
                uploadPath = key;
                publishHelp();
            }

            @Override
            public void fail() {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                uploadPath = null;
                SYUIUtils.showToast(getActivity(), "发布失败");

            }
        });
    }

    /**
     * Builds the form for POST /requests/add. A missing start place is sent as an empty address
     * with 0 coordinates. A missing end place falls back to the current location and label text.
     */
    private void publishHelp() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("idUser", SYApplication.userProfile.idUser);
        map.put("voicePath", uploadPath);
        map.put("voiceTime", duration);
        map.put("reward", thanks.getText().toString());

        if (otherPoiItem != null) {
            map.put("beginAddress", otherPoiItem.getTitle());
            map.put("beginLng", otherPoiItem.getLatLonPoint().getLongitude());//经度
            map.put("beginLat", otherPoiItem.getLatLonPoint().getLatitude());//纬度

        }else{
            map.put("beginAddress", "");
            map.put("beginLng", 0);//经度
            map.put("beginLat", 0);//纬度
        }

        if (myPoiItem != null) {
            map.put("endAddress", myPoiItem.getTitle());
            map.put("endLng", myPoiItem.getLatLonPoint().getLongitude());//经度
            map.put("endLat", myPoiItem.getLatLonPoint().getLatitude());//纬度
        }else{
            // If either stored coordinate is exactly 0, the location is treated as failed and the
            // method returns without sending anything.
            if (SYApplication.lat == 0 || SYApplication.lng == 0) {
                SYUIUtils.showToast(getActivity(), "定位失败，请重新发布！");
                return;
            }

            if (TextUtils.isEmpty(myLocation.getText().toString())) {
                SYUIUtils.showToast(getActivity(), "请选择我的位置");
                return;
            }

            // Without a picked end place, the request pairs the label text with the application's
            // current coordinates.
            map.put("endAddress", myLocation.getText().toString());
            map.put("endLng", SYApplication.lng);//经度
            map.put("endLat", SYApplication.lat);//纬度
        }

        // The distance is 0 unless both places were picked, because the fallback end point never
        // goes through the distance calculation.
        map.put("distance", distance);

        // Only doSuccess is overridden, so only success gets a toast and a popBack from this
        // screen.
        _baseActivity._syFragmentManager.doRequest(true, "/requests/add",
                SYApplication.POST, map,
                null, new RspAbstract() {
                    @Override
                    public void doSuccess(Command cmd, JSONObject rspObject) {
                        super.doSuccess(cmd, rspObject);
                        SYUIUtils.showToast(getActivity(), "发布成功");
                        _baseActivity._syFragmentManager.popBack(RESULT_CODE_SUCCESS, null);
                    }

                });
    }
}
