/*
 * Shows the general help page. loadHelpList passes the list container and the detail container to
 * HelpLoadThread, and createHelpItem builds one title-and-content row from a map. The fragment is
 * registered as a service listener in onActivityCreated and removed in onDetach. onDetach also
 * takes out the stored helpView and clears the list, because every onActivityCreated calls
 * loadHelpList again.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Map;

public class HelpFragment extends BaseFragment {
    static final String TAG = HelpFragment.class.getSimpleName();
    private CarrierService presenter;
    ApiClient dataManager;
    View helpView;
    LinearLayout helpContainer;
    String helpTitle = null;

    /**
     * Unlike the growth-zone help row, the title is help_title alone, with no index prefix. The
     * row has no parent until a caller adds it.
     */
    View createHelpItem(Map data) {
        View view = View.inflate(this.rootView.getContext(), R.layout.help_item, null);
        TextView label = (TextView) view.findViewById(R.id.textView_help_item_title);
        String hlTitle = (String) data.get("help_title");
        label.setText(hlTitle);
        TextView content = (TextView) view.findViewById(R.id.textView_help_item_content);
        String value = (String) data.get("help_content");
        content.setText(value);
        return view;
    }

    /**
     * The locals shadow the same-named fields, which stay unset here.
     */
    protected void loadHelpList() {
        LinearLayout helpContainer = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_help_list);
        LinearLayout helpView = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_help_view);
        new HelpLoadThread(this, helpView, helpContainer).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDataService and getConfig run only on the first call. Listener registration, the list
        // load and click wiring repeat on each call against the freshly inflated views.
        if (!initialized) {
            initialized = true;
            this.presenter = this.getDataService();
            this.dataManager = this.getConfig();
        }
        if (presenter != null) {
            presenter.addListener(this);
        }
        loadHelpList();
        ImageView reload = (ImageView) this.rootView.findViewById(R.id.imageView_top_refresh);
        reload.setOnClickListener(new HelpResetClickListener(this));
        ImageView refresh = (ImageView) this.rootView.findViewById(R.id.imageView_top_share);
        refresh.setOnClickListener(new HelpRetryClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.help, container, false);
        return this.rootView;
    }

    @Override
    public void onDetach() {
        if (presenter != null) {
            presenter.removeListener(this);
        }
        // this.helpView is removed only if it was stored; the container itself comes from the
        // current rootView.
        LinearLayout helpView = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_help_view);
        if (this.helpView != null) {
            helpView.removeView(this.helpView);
        }
        LinearLayout helpList = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_help_list);
        // This drops the loaded rows so that reattaching starts with an empty list.
        helpList.removeAllViews();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
