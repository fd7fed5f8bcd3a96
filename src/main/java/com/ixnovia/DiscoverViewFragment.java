/*
 * Sets up a WebView with JavaScript on, zoom off and a single-column layout, then starts a
 * background thread to load its content. A non-cancelable waiting dialog is handed to the web
 * client, and the top refresh and share icons get listeners that receive this fragment.
 * tariffSource is taken from the config once per fragment instance, while the WebView is
 * configured on every onActivityCreated.
 */
package com.ixnovia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixrara.ixnovia.widget.ApiClient;

public class DiscoverViewFragment extends OpenBizBaseFragment {

    static final String TAG = DiscoverViewFragment.class.getSimpleName();

    WebView webView = null;

    ApiClient tariffSource;

    String contentJson = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!initialized) {
            initialized = true;

            tariffSource = getConfig();
        }

        webView = (WebView) rootView.findViewById(R.id.webView_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(true);

        // setCancelable(false) means neither the back key nor a touch outside closes this dialog.
        final Dialog dlg = new Dialog(rootView.getContext(), R.style.tip_dialog);
        dlg.setContentView(R.layout.watting_item);
        dlg.setCancelable(false);
        webView.setWebViewClient(new DiscoverWebViewClient(this, dlg));

        ((ImageView) rootView.findViewById(R.id.imageView_top_refresh))
                .setOnClickListener(new DiscoverRetryClickListener(this));

        ((ImageView) rootView.findViewById(R.id.imageView_top_share))
                .setOnClickListener(new DiscoverReloadClickListener(this));

        // Runs last, after the WebView and its client are set up.
        loadContent();
    }

    /**
     * Starts a new thread on every call, so repeated calls each run a separate load.
     */
    public void loadContent() {
        new DiscoverContentThread(this).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.discover_view, container, false);
        return this.rootView;
    }
}
