package com.ixrara.ixnovia.comm;

class PushBindThread extends Thread {
    final IxnoViaReceiver outer;
    final String userId;
    final String channelId;

    PushBindThread(IxnoViaReceiver receiver, String userId, String channelId) {
        outer = receiver;
        this.userId = userId;
        this.channelId = channelId;
    }

    @Override
    public void run() {
        String result = outer.service.apiClient.bindPush(outer.service.imsi, userId, channelId);
        if (result != null) {
            // the bind result is not used
        }
    }
}
