package com.ixrara.ixnovia.comm;

import android.app.Application;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.service.DataStore;
import com.ixrara.ixnovia.widget.ApiClient;

/**
 * The application: creates, on first use, the single instances that screens, the service and the
 * checkers share, and hands them out. The local database has one helper, the DataStore; as a
 * CallLogDao it is also the module-use and traffic log.
 */
public class IxnoViaApplication extends Application {
	private CarrierService carrier;
	private SyncManager syncManager;
	private DataStore recordStore;
	private ApiClient apiClient;

	/**
	 * The carrier side: the user's province checker and what screens ask of it.
	 */
	public synchronized CarrierService getCarrier() {
		if (carrier == null) {
			carrier = new CarrierService(this);
		}
		return carrier;
	}

	/**
	 * The uploads to the app's server, its timer settings and tips.
	 */
	public synchronized SyncManager getSyncManager() {
		if (syncManager == null) {
			syncManager = new SyncManager(this);
		}
		return syncManager;
	}

	/**
	 * The client of the app's own server, which also parses the carrier's replies.
	 */
	public synchronized ApiClient getApiClient() {
		if (apiClient == null) {
			apiClient = new ApiClient();
		}
		return apiClient;
	}

	/**
	 * The local store of notices, records and what waits for upload, and the module-use and
	 * traffic log.
	 */
	public synchronized DataStore getRecordStore() {
		if (recordStore == null) {
			recordStore = new DataStore(this);
		}
		return recordStore;
	}
}
