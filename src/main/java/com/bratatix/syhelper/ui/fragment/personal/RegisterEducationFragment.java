/*
 * Shows the school, department and enrolment year gathered in the registration Bundle and, when
 * confirm is tapped, passes the same Bundle on to RegisterPhoneFragment.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.base.BaseFragment;

/**
 * 我的教育信息
 */
public class RegisterEducationFragment extends BaseFragment implements View.OnClickListener {
    Bundle bundle;
    TextView school;
    TextView department;
    TextView date;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        bundle = (Bundle) _paramObj;
        View view = inflater.inflate(R.layout.register_education_fragment, null);
        school = (TextView) view.findViewById(R.id.register_education_school);
        department = (TextView) view.findViewById(R.id.register_education_department);
        date = (TextView) view.findViewById(R.id.register_education_date);
        // The text comes from Bundle keys written by earlier steps: "departmentName" by the
        // department list and "schoolDate" by the year list.
        school.setText(bundle.getString("schoolName"));
        department.setText(bundle.getString("departmentName"));
        // Bundle.getInt returns 0 for a missing "schoolDate", which would show as "0年".
        date.setText(bundle.getInt("schoolDate") + "年");
        view.findViewById(R.id.register_education_confirm).setOnClickListener(this);
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("我的教育信息");
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is given this listener, so it is the only case handled.
        switch (v.getId()) {
            case R.id.register_education_confirm:
                _baseActivity._syFragmentManager.showContent(RegisterPhoneFragment.class.getName(), bundle);
                break;
        }
    }
}
