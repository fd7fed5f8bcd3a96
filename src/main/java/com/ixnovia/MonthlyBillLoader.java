/*
 * Background thread that averages the total bills of the three months before the given year and
 * month. It adds each positive monthly total into the fragment's balance and divides by how many
 * there were. It then posts a MonthlyBillUpdater to show the result. Finally it loads shop items
 * priced for that balance, or for 25 when the balance is null or not positive.
 */
package com.ixnovia;

import java.util.Calendar;

class MonthlyBillLoader extends Thread {
    final MobileShopFragment fragment;

    final int year;
    final int month;
    final String type;

    MonthlyBillLoader(MobileShopFragment fragment, int year, int month, String type) {
        this.fragment = fragment;
        this.year = year;
        this.month = month;
        this.type = type;
    }

    @Override
    public void run() {
        // average the bills of the three preceding months, skipping empty ones
        Calendar calendar = Calendar.getInstance();
        // The day is set to 1 first, so stepping back a month cannot spill from a 31st into the
        // following month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        // month uses Calendar's 0-based numbering. Example: for month 0, the lookups go to months
        // 11, 10 and 9 of the previous year.
        calendar.set(Calendar.MONTH, month);
        calendar.add(Calendar.MONTH, -1);
        String billObj = fragment.handler8.fetchBill(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), type);
        int times = 0;
        Double monthlyBill = fragment.parseTotalBill(billObj);
        if (null != monthlyBill && monthlyBill > 0) {
            // balance is added onto its current value, so the caller must set it before this
            // thread starts.
            fragment.balance += monthlyBill;
            times++;
        }
        calendar.add(Calendar.MONTH, -1);
        billObj = fragment.handler8.fetchBill(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                type);
        monthlyBill = fragment.parseTotalBill(billObj);
        if (null != monthlyBill && monthlyBill > 0) {
            fragment.balance += monthlyBill;
            times++;
        }
        calendar.add(Calendar.MONTH, -1);
        billObj = fragment.handler8.fetchBill(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                type);
        monthlyBill = fragment.parseTotalBill(billObj);
        if (null != monthlyBill && monthlyBill > 0) {
            fragment.balance += monthlyBill;
            times++;
        }

        // Example: bills of 100, 0 and 50 give times 2, so balance becomes 150 / 2 = 75. If no
        // bill is positive, balance is left unchanged.
        if (times > 0) {
            fragment.balance /= times;
        }

        fragment.handler.post(new MonthlyBillUpdater(this));

        if (null != fragment.balance && fragment.balance > 0) {
            fragment.loadShopItems(fragment.recommendItems, fragment.balance);
        } else {
            // A null or non-positive average falls back to a price of 25.
            fragment.loadShopItems(fragment.recommendItems, 25d);
        }
    }

}
