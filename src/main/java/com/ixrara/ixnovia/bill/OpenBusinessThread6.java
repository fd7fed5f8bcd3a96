package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

class OpenBusinessThread6 extends Thread {

	final CheckSmsSdImpl manager;
	final String phone;
	final ContactInfo request;
	
	OpenBusinessThread6(CheckSmsSdImpl manager,String phone,ContactInfo request) {
		super();
		this.manager = manager;
		this.phone = phone;
		this.request = request;
	}

	@Override
	public void run() {
		String json = manager.apiClient.openBusiness("sd", manager.cityId.intValue(), manager.imsi, phone, request.getTitle(), request.getLevel());
		JSONObject result = null;
		// Only a reply shaped like a JSON object is parsed. A null or other reply fails with
		// result type 5.
		if(json!=null && json.startsWith("{") && json.endsWith("}")){
			try {
				result = new JSONObject(json);
				if(result!=null && result.optBoolean("success")){
					if(result.optBoolean("success")){
						// A missing bpId gives -1, which later timeout handling treats as nothing
						// to report.
						int taskId = result.optInt("bpId",-1);
						manager.dataStore.updateBusinessBpId(request.getRank(), taskId);
						// The task id lives in the request's duration field, where the status
						// reports read it.
						request.setDuration(taskId);
						if(manager.resultListeners!=null && manager.resultListeners.size()>0){
							for(ResultListener callback:manager.resultListeners){
								callback.onOrderResult(request, "温馨提示", "尊敬的客户！系统已为您提交开通"+request.getTitle()+"的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信(10658777开头的短信)才能正常办理业务。请您关闭“温馨提示”框等候！", false);
							}
						}
					}
				}else{
					String errorMsg = "为您办理业务：" + request.getTitle() + " 时发生错误,请您稍后再试。";
					int resultType = 5;
					// A parsed reply without success uses the server's errmsg, or the default
					// text, with result type 6.
					if(result!=null){
						errorMsg = result.optString("errmsg", "为您办理业务：" + request.getTitle() + " 时发生错误,请您稍后再试。");
						resultType = 6;
					}
					manager.orderTasks.remove(request);
					manager.removeTaskAndBiz(request, "错误", errorMsg, resultType, false, -1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				manager.orderTasks.remove(request);
				manager.removeTaskAndBiz(request, "错误", "为您办理业务：" + request.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);
			}
		}else{
			manager.orderTasks.remove(request);
			String errorMsg = "为您办理业务：" + request.getTitle() + " 时发生错误,请您稍后再试。";
			manager.removeTaskAndBiz(request, "错误", errorMsg, 5, false, -1);
		}
	}

}
