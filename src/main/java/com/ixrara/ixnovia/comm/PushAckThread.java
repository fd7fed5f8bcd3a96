package com.ixrara.ixnovia.comm;

class PushAckThread extends Thread {
    final IxnoViaReceiver outer;
    final int messageId;

    PushAckThread(IxnoViaReceiver receiver, int messageId) {
        outer = receiver;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        outer.service.apiClient.ackPushMessage(outer.service.imsi, messageId, 0);
    }
}
