/*
 * Base fragment for the app's screens. It implements every `ResultListener` callback as an empty
 * method, so a subclass overrides only the results it needs. It shares one back stack with
 * `MainActivity`, which is picked up in `onAttach`. In `onResume`, a fragment either pushes itself
 * onto that stack or replaces the whole stack. It also offers helpers for switching fragments,
 * unit conversion, checking the network and reaching the application's services. `onStart` and
 * `onStop` record the start and end of use of each screen, except `HomeFragment`, and report page
 * start and end to the analytics agent.
 */
package com.ixnovia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.ixrara.ixnovia.comm.CallLogDao;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.widget.ApiClient;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class BaseFragment extends Fragment implements ResultListener {

	protected int position;
	protected Object data;
	/**
	 * Built when the fragment is constructed, so it posts to the looper of the constructing
	 * thread. Subclasses use it to move result callbacks onto that thread.
	 */
	protected Handler handler = new Handler();
	protected MainActivity mainActivity;
	protected View rootView = null;
	protected boolean initialized = false;
	protected String className = this.getClass().getName();
	private boolean titleVisible;
	private boolean clearsStack;
	/**
	 * Starts true, and nothing in this class changes it.
	 */
	private boolean pushOnResume = true;
	
	protected Resources resources;
	/**
	 * The same `Stack` object that `MainActivity.getBackStack()` returns, so pushes and pops here
	 * are seen by the activity. It stays null if the fragment is attached to any other activity.
	 */
	protected Stack backStack;

	@Override
	public void onAccountUpdated(double balance, List UseAgent, Date syncTime){}
	@Override
	public void onTariffUpdated(int hour, int day, int month, List tariffTotalSlice, SparseArray tariffAmountSlice, Date syncTime) {}
	@Override
	public void onCallDetailsUpdated(int callValid, int callTime, List callDetails, Date syncTime) {}
	@Override
	public void onSmsRecordsLoaded(String smsAccessnum, String messageid, List smsRecords) {}
	@Override
    public void onOrderResult(ContactInfo contactBook, String uid, String accessNumber, boolean error) {}
	@Override
    public void onSmsSent(String smsAccessnum, String messageid, boolean error) {}
	@Override
	public void onCancelResult(ContactInfo contactBook, String uid, String accessNumber, boolean error) {}
	@Override
	public void onSmsConfirmed(String smsAccessnum, String messageid, boolean error) {}
	@Override
    public void onBalanceUpdated(int status, String info) {}
	@Override
    public void onBizUpdated(String status, String info, String deviceId, String tenantId, Date syncTime) {}
	@Override
    public void onCallUsageUpdated(int callValid, int hour, List tariffTotalSlice, Date syncTime, List voiceDistribute, List voiceDetails) {}
	@Override
	public void onIntegralUpdated(Map values, Date syncTime) {}
	@Override
	public void onMessageCountUpdated(int position) {}
	@Override
    public void onNetUsageUpdated(double ValidNetFlux, double NetFlux, List useRecords, Date syncDate){}

    public void setData(Object data) {
    	this.data = data;
    }
    
    public void setPosition(int position) {
    	this.position = position;
    }

    /**
     * Replaces whatever is in `fragment_container`. Backwards navigation slides right and forward
     * navigation slides left, and the same pair of animations is used for pop transitions.
     */
    public void switchFragment(Fragment fragment, boolean backwards) {
    	FragmentManager fm = this.getFragmentManager();
    	if(backwards) {
			fm.beginTransaction()
			.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit, 
	  				R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
			.replace(R.id.fragment_container, fragment)
			.commit();
    	} else {  
			fm.beginTransaction()
			.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit)
			.replace(R.id.fragment_container, fragment)
			.commit();    		
    	}
    }
    
    /**
     * Does nothing unless the fragment is attached to a `MainActivity`. The URL and third argument
     * are passed as null.
     */
    public void openPage(String title) {
    	if(this.mainActivity != null) {
    		this.mainActivity.showShareDialog(title, null, null);
    	}
    }

    public void openPage(String title, String url) {
    	if(this.mainActivity != null) {
    		this.mainActivity.showShareDialog(title, url, null);
    	}
    }
    
    /**
     * `getDimension` returns pixels, so dividing by the density gives dp. For example, 44 px at
     * density 2.0 gives 22, and the int cast truncates 21.9 down to 21.
     */
    public int dimenToDp(Context context, int id) {
    	Resources r = context.getResources();
    	float dpi = r.getDimension(id);
    	r = context.getResources();
    	float density = r.getDisplayMetrics().density;
    	
    	return (int)(dpi/density);
    }
    
	public void setClearsStack(boolean clearsStack) {
		this.clearsStack = clearsStack;
	}
    
	/**
	 * Returns false when there is no active network at all, not only when the active one is
	 * unavailable.
	 */
	public boolean isNetworkAvailable(Context context) {

    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	
    	if(ni != null) {
    		return ni.isAvailable(); 
    	}
    	
    	return false;				
	}
	
	public void setTitleVisible(boolean visible) {
		this.titleVisible = visible;
	}
	
    public boolean isClearsStack() {
    	return clearsStack;
    }
    
    public int getPosition() {
    	return position;
    }
    
    public Object getData() {
    	return this.data;
    }
    
   	/**
   	 * Returns null until `onCreateView` has set `rootView`. The service comes from the application
   	 * object, so it is shared by all fragments.
   	 */
   	public CarrierService getDataService() {
   		if(this.rootView != null) {
   			CarrierService service = 
   				((IxnoViaApplication)this.rootView.getContext().getApplicationContext()).getCarrier();
   			return service;
   		}
   		
   		return null;
	}

   	public CallLogDao getTracker() {
   		if(this.rootView != null) {
   			return ((IxnoViaApplication)this.rootView.getContext().getApplicationContext()).getRecordStore();
   		}
   		
   		return null;
	}

   	/**
   	 * Returns null when the fragment is not attached or its activity is not a `MainActivity`.
   	 */
   	public IxnoViaService getIxnoViaService() {
   		Activity parent = this.getActivity();
   		if(parent == null || !(parent instanceof MainActivity))
   			return null;
   		
   		IxnoViaService service = ((MainActivity)parent).getService();	
   		return service;
  	}
   	
    public ApiClient getConfig() {
    	return this.getApp().getApiClient();
    }

    /**
     * Requires the fragment to be attached, because `getActivity()` is null otherwise.
     */
    public IxnoViaApplication getApp() {
    	return (IxnoViaApplication)this.getActivity().getApplication();
    }
    
    public boolean isNetworkAvailable() {
    	return this.isNetworkAvailable(this.getActivity());
    }

    
    public boolean isBackEnabled() {
    	return false;
    }
    
    /**
     * Removes this fragment and returns the new top of the stack without switching to it; the
     * caller must do the switch. For example, with the stack [A, B] and this fragment being B, the
     * stack becomes [A] and A is returned. It returns null when the stack is empty or missing.
     */
    public Fragment popBackStack() {
    	Fragment fragment = null;
    	
    	if(this.backStack != null && !this.backStack.isEmpty()) {
    		this.backStack.remove(this);
    		if(!this.backStack.isEmpty()) fragment = (Fragment)this.backStack.peek();
    	}
    	
    	return fragment;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The back button listener and `resources` are set only when both the view and a
		// `MainActivity` are present. Subclasses that read `resources`, such as
		// `BizFragment.setupLabels`, depend on this having run first.
		if(this.rootView != null && this.mainActivity != null) {			
	        ImageView bkv = (ImageView)this.rootView.findViewById(R.id.imageView_top_back);
	        if(bkv != null) {
	        	bkv.setOnClickListener(new BaseBackListener(this));
	        }
	        
	        this.resources = this.getResources();
		}
	}
	
	@Override
	public void onAttach(Activity parent) {
		super.onAttach(parent);
		
		if(parent instanceof MainActivity) {
			this.mainActivity = (MainActivity)parent;
			this.backStack = mainActivity.getBackStack();
		}
	}

	@Override
	public void onResume() {
		super.onResume();		
		
		Log.d(MainActivity.TAG, this.getClass().getName()+".onResume()");
		
		// a stack-clearing fragment becomes the only entry; others are pushed once
		if(this.backStack != null && (!this.backStack.contains(this) || this.clearsStack)) {
			if(this.clearsStack) this.backStack.clear();
			if(!this.backStack.contains(this) && (this.clearsStack || this.pushOnResume)) this.backStack.push(this);
		}

		// The `titleVisible` flag is passed on as the footer's hidden state.
		if(this.mainActivity != null)
			this.mainActivity.setFooterHidden(this.titleVisible);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();

		IxnoViaService service = this.getIxnoViaService();
		
		// Nothing is logged when no `IxnoViaService` is reachable, for example when the activity
		// is not a `MainActivity`.
		if(!(this instanceof HomeFragment) && service != null) {
			getTracker().insertModuleUseLog(this.getClass().getSimpleName(), 
						service.getImei(), service.getImsi(), service.getVersionName());	
		}
		
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		
		Log.d(MainActivity.TAG, this.getClass().getName()+".onStart()");
	}

	@Override
	public void onStop() {		
		Log.d(MainActivity.TAG, this.getClass().getName()+".onStop()");
		
		// Mirrors the `HomeFragment` exclusion in `onStart`, and uses the same simple class name
		// so the start and end entries match.
		if(!(this instanceof HomeFragment)) {
			getTracker().endModuleUse(this.getClass().getSimpleName());
		}

		MobclickAgent.onPageEnd(this.getClass().getSimpleName());

		super.onStop();
	}
}
