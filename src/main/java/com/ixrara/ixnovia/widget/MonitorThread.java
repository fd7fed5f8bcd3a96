/*
 * Background loop that calls TrafficMonitor.recordTraffic while the monitor's running flag is set.
 * After a 5 s start delay it wakes every 3 s. It records when the hour or day differs from the
 * monitor's last recorded values, or after ten quiet ticks.
 */
package com.ixrara.ixnovia.widget;

import java.util.Calendar;

class MonitorThread extends Thread
{
    final TrafficMonitor monitor;
    
    MonitorThread(TrafficMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public void run()
    {
        try
        {
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        int count = 0;
        while (monitor.running)
        {
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int day = now.get(Calendar.DAY_OF_MONTH);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            // count reaches 10 after ten skipped ticks, so without an hour or day change a sample
            // is taken on every eleventh tick, about 33 s apart.
            if (count ==10 || hour != monitor.hour || day != monitor.day)
            {
                monitor.recordTraffic(year,month,day,hour);
                count = 0;
            }
            else
            {
                count ++;
            }
            try
            {
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
    
}
