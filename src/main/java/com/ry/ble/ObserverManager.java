/*
 * Process-wide registry of Observer callbacks: notifyObserver calls each registered observer in
 * the order it was added.
 */
package com.ry.ble;

import com.clj.fastble.data.BleDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

//通知观察者设备已断开
public class ObserverManager {
    private static final ObserverManager instance = new ObserverManager();
    /**
     * Copy-on-write, so an observer may register others during a notify without breaking the loop;
     * duplicates are kept and each one is called.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public static ObserverManager getInstance() {
        return instance;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void notifyObserver(BleDevice bleDevice) {
        for (Observer observer : observers)
            observer.disConnected(bleDevice);
    }
}
