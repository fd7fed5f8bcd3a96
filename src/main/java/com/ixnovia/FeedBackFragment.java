/*
 * Shows a feedback form and sends what the user types to a background thread. onActivityCreated
 * binds the content and email fields, puts a click listener on the submit button and another on
 * the top-bar image, and registers the fragment with the carrier service. submitFeedback reads the
 * device id, shows a progress dialog and starts FeedBackSubmitThread with the content, email, the
 * service's phone number, the device id and the dialog. postResult posts a FeedBackDialogRunnable
 * to the shared handler. onDetach removes the service listener that onActivityCreated added.
 */
package com.ixnovia;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

public class FeedBackFragment extends BaseFragment {
    static final String TAG = FeedBackFragment.class.getSimpleName();
    CarrierService presenter;
    ApiClient dataManager;
    EditText feedbackContent;
    EditText emailInput;
    boolean dirty = false;

    /**
     * This builds a ProgressDialog from rootView's context and shows it at once, so it must run on
     * the UI thread after onCreateView has set rootView.
     */
    protected void submitFeedback(String content, String email) {
        TelephonyManager tm=(TelephonyManager) this.rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId=tm.getDeviceId();
        String subscriberId = tm.getSubscriberId();
        final ProgressDialog dialog = new ProgressDialog(this.rootView.getContext());
        dialog.setMessage("正在提交反馈请稍等...");
        dialog.show();
        new FeedBackSubmitThread(this, content, email, presenter.getPhoneNumber(), deviceId, dialog).start();
    }

    /**
     * Only posts a FeedBackDialogRunnable to handler, so the runnable runs on the handler's thread
     * even when postResult is called from a worker thread.
     */
    public void postResult(String title, String content, boolean error) {
        handler.post(new FeedBackDialogRunnable(this, title, content, error));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The service and config are fetched once per fragment instance. Listener registration and
        // view binding still run on every call, because onCreateView inflates new views each time.
        if (!initialized) {
            initialized = true;
            this.presenter = this.getDataService();
            this.dataManager = this.getConfig();
        }
        if (presenter != null) {
            presenter.addListener(this);
        }
        feedbackContent = (EditText) this.rootView.findViewById(R.id.editText_feedback_content);
        feedbackContent.clearFocus();
        emailInput = (EditText) this.rootView.findViewById(R.id.editText_feedback_email);
        Button submit = (Button) this.rootView.findViewById(R.id.button_feedback_submit);
        submit.setOnClickListener(new FeedBackSubmitClickListener(this));
        ImageView reload = (ImageView) this.rootView.findViewById(R.id.imageView_top_share);
        reload.setOnClickListener(new FeedBackRetryClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onActivityCreated and submitFeedback look up views and the context through rootView, so
        // it has to be set here first.
        rootView = inflater.inflate(R.layout.feedback, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        if (presenter != null) {
            presenter.removeListener(this);
        }
        super.onDetach();
    }

}
