/*
 * Binder handed to bound clients so they can reach the running IxnoViaService directly through
 * getService.
 */
package com.ixrara.ixnovia.comm;

import android.os.Binder;

public class IxnoViaBinder extends Binder {

	final IxnoViaService service;
	
	public IxnoViaBinder(IxnoViaService ixnoViaService) {
		service = ixnoViaService;
	}

	public IxnoViaService getService() {
		return service;
	}

}
