/*
 * Shows the bill for one of the last five months. On activity creation it works out the five
 * preceding year/month pairs, titles five radio tabs with them, shows a waiting view and asks the
 * data service for the first tab's bill. Results come back through the listener callbacks, which
 * only post runnables to handler; the call-details callback is filtered by selectedMonth so only
 * the selected period is drawn. The years and months arrays are shared by reference with the tab
 * listener and the reload listener. The fragment adds itself as a service listener in
 * onActivityCreated and removes itself in onDetach.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixrara.ixnovia.data.CarrierService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthBillFragment extends BaseFragment {

    /**
     * Read once from resources in the initialized block.
     */
    int lilacColor;
    CarrierService dataService;
    /**
     * 取得最近的几个就帐期
     */
    private final int monthCount = 5;
    /**
     * 当前选中的帐期
     */
    int selectedMonth;

    /**
     * 当前选中的Tab
     */
    int tabIndex;

    /**
     * Accepts a result only when billType equals the 1-based number of the selected month:
     * selectedMonth 2 from Calendar (March) accepts billType 3, and results for any other month
     * are dropped.
     */
    @Override
    public void onCallDetailsUpdated(int errCode, int billType, List time, Date lastUpdTime) {
        if (selectedMonth + 1 == billType) {
            handler.post(new MonthBillListRenderer(this, time));
        }
    }

    /**
     * Only billType 3 updates the total; every other value is ignored, and the update itself runs
     * later through handler.
     */
    @Override
    public void onBalanceUpdated(int billType, String totalFee) {
        if (billType == 3) {
            handler.post(new MonthBillTotalUpdater(this, totalFee));
        }
    }

    /**
     * Every business update is forwarded using only content; type, title, url and the date are
     * ignored.
     */
    @Override
    public void onBizUpdated(String type, String title, String content, String url, Date lastUpdDate) {
        handler.post(new MonthBillTariffUpdater(this, content));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Guards the color lookup and event report so they run only while initialized is still
        // false, while the rest of this method runs on each activity creation.
        if (!initialized) {
            // 做一些初始化的工作
            initialized = true;
            lilacColor = resources.getColor(R.color.lilac);

            if (getIxnoViaService() != null) {
                getIxnoViaService().reportEvent("MonthBillFragment");
            }
        }

        // The service is looked up and this fragment added as a listener on every call; onDetach
        // removes it again.
        dataService = getDataService();

        if (dataService != null) {
            dataService.addListener(this);
            dataService.queryBaseInfo(0L, 600000L); // 10分钟
        }

        Calendar calendar = Calendar.getInstance();
        final int[] years = new int[monthCount];
        final int[] months = new int[monthCount];

        // Each step moves back one month before reading, so index 0 is the previous month, not the
        // current one. Calendar carries the year along, so from January index 0 is December of the
        // prior year. months holds 0-based Calendar months.
        for (int i = 0; i < months.length; i++) {
            calendar.add(Calendar.MONTH, -1);
            years[i] = calendar.get(Calendar.YEAR);
            months[i] = calendar.get(Calendar.MONTH);
        }

        // Tab 0 is selected and loaded first, so selectedMonth must match it for onCallDetailsUpdated to
        // accept the result.
        tabIndex = 0;
        selectedMonth = months[tabIndex];
        if (dataService != null) {
            // The month is passed 0-based, exactly as read from Calendar.
            dataService.queryMonthBill(years[tabIndex], months[tabIndex], 300000); // 5分钟
        }

        final LinearLayout contentLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout_month_bill);
        // A single waiting view fills the cleared content area until a posted renderer replaces
        // it.
        final View loading1 = View.inflate(rootView.getContext(), R.layout.watting_item, null);
        contentLayout.removeAllViews();
        contentLayout.addView(loading1);

        // 当前显示的是哪个？
        final RadioButton button1 = (RadioButton)rootView.findViewById(R.id.radioButton_month_tab1);
        final RadioButton button2 = (RadioButton)rootView.findViewById(R.id.radioButton_month_tab2);
        final RadioButton button3 = (RadioButton)rootView.findViewById(R.id.radioButton_month_tab3);
        final RadioButton button4 = (RadioButton)rootView.findViewById(R.id.radioButton_month_tab4);
        final RadioButton button5 = (RadioButton)rootView.findViewById(R.id.radioButton_month_tab5);

        RadioGroup radioGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup_month_bill);
        // The listener gets the same arrays, so tab i works on years[i] and months[i].
        radioGroup.setOnCheckedChangeListener(new MonthBillPeriodListener(
                this,
                button1,
                button2,
                button3,
                button4,
                button5,
                contentLayout,
                months,
                years));


        // Titles go to the radio group's children by position, so the layout's child order must
        // match the array order. Indices past the child count, and children that are not
        // RadioButtons, are skipped. Example: months[i] 8 gives 9, padded to "09", title "09月".
        for (int i = 0; i < months.length; i++) {
            // 0 - 11
            int month = months[i] + 1;
            String monthStr = month < 10 ? ("0" + month) : ("" + month);
            String title = monthStr + "月";

            if (i < radioGroup.getChildCount()) {
                View view = radioGroup.getChildAt(i);
                if (view instanceof RadioButton) {
                    ((RadioButton)view).setText(title);
                }
            }
        }

        // 重新加载事件
        ImageView reload = (ImageView)rootView.findViewById(R.id.imageView_top_refresh);
        // Gets the content layout and both arrays, so it works on the same periods as the tabs.
        reload.setOnClickListener(new MonthBillRetryClickListener(this, contentLayout, years, months));

        ImageView details = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        details.setOnClickListener(new MonthBillTagClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.month_bill, container, false);
        // rootView is kept because onActivityCreated finds every view through it.
        return rootView;
    }

    @Override
    public void onDetach() {
        // Undoes the addListener call made in onActivityCreated.
        if (dataService != null) {
            dataService.removeListener(this);
        }

        super.onDetach();
    }

}
