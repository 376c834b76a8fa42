/*
 * Shows the installed version name and gives the user links to the help page, the user agreement
 * and an update check. On creation, doGetAppVersion asks the server about the current version.
 * When the reply has flag 1, it reveals the update marker and parses the result into a
 * VersionModel, which it stores as the tag of the update row. Clicking that row reads the tag
 * back, and showUpdateDialog either toasts that the app is current or offers to open the model's
 * url in a browser.
 */
package com.bratatix.syhelper.ui.fragment.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Made visible only when the version request returns flag 1; nothing in this class hides it
     * again.
     */
    View updateFlagView;
    TextView version;
    View versionUpdate;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.about_fragment,null);
        updateFlagView = view.findViewById(R.id.about_updateflage);
        versionUpdate = view.findViewById(R.id.about_versionupdate);
        version = (TextView) view.findViewById(R.id.about_version_name);
        view.findViewById(R.id.about_feedback).setOnClickListener(this);
        view.findViewById(R.id.about_agreement).setOnClickListener(this);
        versionUpdate.setOnClickListener(this);
        // Runs after the fields are bound, so the response callback can write to them when the
        // reply arrives later.
        doGetAppVersion();
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("关于举手之劳");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.about_feedback) {
            _baseActivity._syFragmentManager.showContent(HelpFragment.class.getName(), R.id.main_layout, true, null);
        } else if (id == R.id.about_agreement) {
            _baseActivity._syFragmentManager.showContent(AgreementFragment.class.getName(), R.id.main_layout, true, null);
        } else if (id == R.id.about_versionupdate) {
            // The tag stays null until a flag-1 response has arrived, so a click before then, or
            // after any other flag, passes null and yields the up-to-date toast.
            VersionModel versionModel = (VersionModel)v.getTag();
            showUpdateDialog(versionModel);
        }
    }
    private void doGetAppVersion() {
        final String versionName = SYUIUtils.getVersionName(getActivity());
        version.setText(versionName);
        // The local version name is appended to the path, so version 1.2 requests
        // /versions/find/1.2. A JSONException from a missing flag or result key is only printed,
        // and the tag stays unset.
        _baseActivity._syFragmentManager.doRequest(true, "/versions/find/"+versionName, SYApplication.GET, null, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                super.doSuccess(cmd, rspObject);
                try {
                    int flag = rspObject.getInt("flag");
                    if(1 == flag) {
                        updateFlagView.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = rspObject.getJSONObject("result");
                        VersionModel versionModel = new Gson().fromJson(jsonObject.toString(), VersionModel.class);
                        SYLog.i("","" + versionModel.textContent );
                        versionUpdate.setTag(versionModel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    private void showUpdateDialog(final VersionModel versionModel) {
        if (versionModel == null) {
            SYUIUtils.showToast(getActivity(), "已经是最新版本");
        } else {
            String versionName = SYUIUtils.getVersionName(getActivity());
            // Even when a model exists, an equal versionNum string means no dialog. The comparison
            // is exact text equality, so 1.2 and 1.2.0 count as different.
            if (versionName.equals(versionModel.versionNum)) {
                SYUIUtils.showToast(getActivity(), "已经是最新版本");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("检查更新 (" + versionModel.versionNum + ")");
                builder.setMessage(versionModel.textContent);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The positive button hands versionModel.url to whatever activity handles
                        // ACTION_VIEW for that Uri.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionModel.url));
                        startActivity(browserIntent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }

    }
    /**
     * Gson fills these public fields by name from the result object; any field absent from the
     * JSON keeps its Java default.
     */
    class VersionModel {
        public int status;
        public String versionNum;
        public String textContent;
        public String url;
        public double date;
        public int idVersion;
    }
}
