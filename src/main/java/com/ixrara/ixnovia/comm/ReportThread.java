/*
 * Collects the saved brand name and mobile number, device model, CPU count and maximum frequency,
 * total memory and app version. It sends them, with the service's SIM and device identifiers,
 * through apiClient.reportUserInfo off the main thread.
 */
package com.ixrara.ixnovia.comm;

import android.os.Build;

import com.ixrara.ixnovia.widget.SystemInfo;

class ReportThread extends Thread {
	final IxnoViaService service;
	final int frequency;

	ReportThread(IxnoViaService service, int frequency) {
		this.service = service;
		this.frequency = frequency;
	}

	@Override
	public void run() {
		// Missing preferences fall back to empty strings, so the report is still sent.
		String brandsName = service.prefs.getString("setting_brands_name_" + service.imsi, "");
		String userMobile = service.prefs.getString("setting_user_mobile_" + service.imsi, "");
		String deviceModel = android.os.Build.MODEL;
		// Joined with one space, for example 8 followed by the maximum frequency text.
		String cpuFrequency = SystemInfo.getCpuCount() + " " + SystemInfo.getCpuMaxFreq();
		String memorySize = Long.toString(SystemInfo.getTotalMemory());
		String version = SystemInfo.getAppVersion(service.context);
		service.apiClient.reportUserInfo(frequency, userMobile, service.imsi, service.iccid, service.deviceId, service.checkSms.getProvinceCode(), service.checkSms.getName(), brandsName, deviceModel, cpuFrequency, memorySize, version, service.channelId);
	}
}
