/*
 * Shows the user agreement, a bundled HTML asset, in a JavaScript-enabled WebView with its own
 * title-bar heading.
 */
package com.bratatix.syhelper.ui.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.base.BaseFragment;

public class AgreementFragment extends BaseFragment {

    WebView webView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.agreement_fragment,null);
        webView = (WebView) view.findViewById(R.id.agreement_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        return view;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // The page loads only when onAnimationEnd fires rather than in onCreateView, so loading
        // starts after the fragment's transition; webView must already be bound by then.
        webView.loadUrl("file:///android_asset/html/siyue_term.html");
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("用户协议");
    }
}
