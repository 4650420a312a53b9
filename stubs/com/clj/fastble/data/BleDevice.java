/*
 * Stand-in for FastBle's BleDevice. Besides the link state that BleManager keeps on it, it plays the
 * amplifier's side for a test or the example: it takes the frames written to it, sends notifications
 * on a characteristic and can drop the link unexpectedly. The amplifier itself is not rebuilt.
 */
package com.clj.fastble.data;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleDevice {
    private volatile BleGattCallback link;
    private final Map<String, BleNotifyCallback> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<byte[]>> written = new ConcurrentHashMap<>();

    public BleGattCallback getLink() {
        return link;
    }

    public void setLink(BleGattCallback link) {
        this.link = link;
    }

    public Map<String, BleNotifyCallback> getSubscriptions() {
        return subscriptions;
    }

    public void receive(String characteristic, byte[] data) {
        queueOf(characteristic).add(data.clone());
    }

    private BlockingQueue<byte[]> queueOf(String characteristic) {
        return written.computeIfAbsent(characteristic, k -> new LinkedBlockingQueue<>());
    }

    //设备侧：取下一个写入的数据，超时返回null
    public byte[] takeWritten(String uuid_service, String uuid_write, long millis) throws InterruptedException {
        return queueOf(uuid_service + uuid_write).poll(millis, TimeUnit.MILLISECONDS);
    }

    //设备侧：在特征上发送通知
    public void sendNotification(String uuid_service, String uuid_notify, byte[] data) {
        BleNotifyCallback callback = subscriptions.get(uuid_service + uuid_notify);
        if (callback != null)
            callback.onCharacteristicChanged(data);
    }

    //设备侧：意外断开链路
    public void dropLink() {
        BleGattCallback old = link;
        link = null;
        subscriptions.clear();
        if (old != null)
            old.onDisConnected(false, this, null, 0);
    }
}
