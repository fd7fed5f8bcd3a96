/*
 * Waits for the SIM's IMSI and for checkSms to report a province code, then keeps stats and
 * traffic monitoring going. Each pass re-reads the IMSI and ICCID and calls reloadCheckSms(true)
 * while the province code is missing. On each pass that has an IMSI, it refreshes stats, creates
 * the service's TrafficMonitor once with the saved warning thresholds, and starts monitoring.
 */
package com.ixrara.ixnovia.comm;

import android.telephony.TelephonyManager;

import com.ixrara.ixnovia.widget.TrafficMonitor;

class SimLoaderThread extends Thread {
	final IxnoViaService service;
	final TelephonyManager manager;

	SimLoaderThread(IxnoViaService service, TelephonyManager manager) {
		this.service = service;
		this.manager = manager;
	}

	@Override
	public void run() {
		service.imsi = manager.getSubscriberId();
		service.iccid = manager.getSimSerialNumber();
		// At most 30 passes 5 seconds apart, about 150 seconds. The exit test runs before each
		// sleep, so if both values are ready at once, no monitor is set up here.
		for (int i = 0; i < 30; i++) {
			if (service.imsi != null && service.imsi.length() > 0) {
				if (service.checkSms.getProvinceCode() != null) {
					break;
				}
			}
			// Logs the current values on every pass that did not exit, before waiting.
			service.appendLog("reload imsi=" + service.imsi + ",iccid=" + service.iccid + ",checkSms=" + service.checkSms);
			try {
				Thread.sleep(5 * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			service.imsi = manager.getSubscriberId();
			service.iccid = manager.getSimSerialNumber();
			if (service.imsi != null && service.imsi.length() > 0) {
				if (service.checkSms.getProvinceCode() == null) {
					service.appendLog("reselect imsi=" + service.imsi + ",iccid=" + service.iccid + ",checkSms=" + service.checkSms);
					// The reload runs only while an IMSI is present but no province code is known.
					service.reloadCheckSms(true);
				}
			}
			if (service.imsi != null && service.imsi.length() > 0) {
				service.refreshStats();
				if (service.trafficMonitor == null) {
					service.trafficMonitor = new TrafficMonitor(service.context, service.dataStore, service.imsi);
					boolean isNotify = service.prefs.getBoolean("setting_net_warning", false);
					if (isNotify) {
						int notifyDay = service.prefs.getInt("setting_net_warning_day", 0);
						// The saved values are multiplied by 1024*1024 after widening to long, so
						// 50 gives 52428800 without int overflow; they are applied only when
						// warnings are enabled.
						service.trafficMonitor.setDayThreshold((long) notifyDay * 1024 * 1024);
						int notifyMonth = service.prefs.getInt("setting_net_warning_month", 0);
						service.trafficMonitor.setMonthThreshold((long) notifyMonth * 1024 * 1024);
					}
					service.trafficMonitor.setListener(service.netListener);
				}
				// Called on every pass that has an IMSI, not only when the monitor is first
				// created.
				service.trafficMonitor.startMonitoring();
			}
		}
		if (service.checkSms.getProvinceCode() == null) {
		}
	}
}
