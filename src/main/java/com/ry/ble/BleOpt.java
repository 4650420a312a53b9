/*
 * Runs a request/reply exchange with one Bluetooth LE device over the FastBle library. Callers
 * queue byte packets with Write, and a daemon writer thread sends them one at a time. After each
 * send it waits for a checksum-verified reply, resends up to two more times, and then reports the
 * device offline. Incoming notifications go to RecData, which joins chunks into frames and posts
 * each good frame to a Handler; the Handler parses it with AmAnalFun and passes it to the
 * registered callbacks. Both threads share the static queue, receive buffer and flags. Initl must
 * run after a connection is made; ShutDown stops the writer and disconnects.
 */
package com.ry.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.dsp.comm.AmAnalFun;
import com.dsp.comm.CsysMess;
import com.ry.common.DataOpt;
import com.ry.common.DeviceCallback;
import com.ry.common.DeviceOffLineListener;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Implements Observer so that disConnected can start a reconnect through connect; the constructors
 * register each instance with ObserverManager.
 */
public class BleOpt implements Observer {
    private Context _context;
    private static List<DeviceCallback> mCallbackListeners;

    //设备离线监听
    private static List<DeviceOffLineListener> mOffLineListeners;

    /**
     * Set only by Initl; Send, StartNotify and ShutDown all address this device, so Initl must run
     * before any of them.
     */
    private static BleDevice _bleDevice = null;
    private static BluetoothGatt _gatt = null;
    /**
     * When true, both SendCmd and nextPacket leave their loops, and the writer thread ends.
     */
    private static volatile boolean done; //程序是否结束

    //ble的输出发送队列
    public static BlockingQueue<byte[]> queue;
    //是否可写
    private static volatile boolean enableWrite;
    /**
     * Milliseconds passed to Thread.sleep by SleepTheard; this is the polling step of the writer
     * while it waits for a reply or for work.
     */
    private final long SLEEP_WRITE_TIME = 2;

    //超时定义的值
    private static int timeout = 1000;
    //1--接收数据长度
    private static int received_count = 0;
    //1--接收数据
    private static byte[] buffer = new byte[2048];
    //是否接收读取数据，也就是可以发送下一个命令
    private static volatile boolean _resucc = false;

    /**
     * The listener lists and the queue are static, but each constructor builds new ones, so
     * creating a second instance drops every listener and queued packet held by the first.
     */
    public BleOpt(Context context) {
        _context = context;
        mCallbackListeners = new ArrayList<>();
        mOffLineListeners = new ArrayList<>();
        queue = new ArrayBlockingQueue<>(10000, true);
        ObserverManager.getInstance().addObserver(this);
    }

    /**
     * Same as the other constructor, but leaves _context unset.
     */
    public BleOpt() {
        mCallbackListeners = new ArrayList<>();
        mOffLineListeners = new ArrayList<>();
        queue = new ArrayBlockingQueue<>(10000, true);
        ObserverManager.getInstance().addObserver(this);
    }

    /**
     * The order matters: StartNotify reads _bleDevice, so the device is stored first, and
     * notifications start before the writer thread so that replies to its first packet can be
     * received.
     */
    public void Initl(BleDevice bleDevice, BluetoothGatt gatt) {
        _bleDevice = bleDevice;
        _gatt = gatt;
        CsysMess.Dm.Online = true;
        setEnableWrite(true);
        StartNotify(gatt);
        StartWriterThread();
    }

    /**
     * Ignores null and listeners already in the list, so each listener is called at most once per
     * frame.
     */
    public void addDeviceCallbackListener(DeviceCallback listener) {
        if (listener == null)
            return;

        if (mCallbackListeners.contains(listener))
            return;

        synchronized (mCallbackListeners) {
            mCallbackListeners.add(listener);
        }
    }

    public void removeDeviceCallbackListener(DeviceCallback listener) {
        if (listener == null)
            return;

        synchronized (mCallbackListeners) {
            mCallbackListeners.remove(listener);
        }
    }

    /**
     * Empties both the data callbacks and the offline listeners.
     */
    public void removeAllDeviceCallbackListener() {
        synchronized (mCallbackListeners) {
            mCallbackListeners.clear();
        }

        synchronized (mOffLineListeners) {
            mOffLineListeners.clear();
        }
    }

    public void addDeviceOffLineListener(DeviceOffLineListener listener) {
        if (listener == null)
            return;

        if (mOffLineListeners.contains(listener))
            return;

        synchronized (mOffLineListeners) {
            mOffLineListeners.add(listener);
        }
    }

    public void removeDeviceOffLineListener(DeviceOffLineListener listener) {
        if (listener == null)
            return;

        synchronized (mOffLineListeners) {
            mOffLineListeners.remove(listener);
        }
    }

    //写入队列
    public void Write(byte[] data) {
        // put blocks while 10000 packets are waiting; if the thread is interrupted, the packet is
        // not queued and no notify is sent.
        try {
            queue.put(data);

        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        // Wakes a writer blocked in queue.wait inside nextPacket, so the new packet is taken at
        // once.
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    //是否可写入
    public void setEnableWrite(boolean enableWriteCmd) {
        // Setting this to true lets nextPacket take the next packet even when no verified reply
        // has arrived; setting it to false makes nextPacket return null.
        enableWrite = enableWriteCmd;
        LogUtils.d("BleOpt", "set write enable:" + enableWrite);
    }

    /**
     * Holds the current writer; each loop compares itself with this field and exits once a newer
     * thread has replaced it.
     */
    private volatile Thread writerThread;

    /**
     * Resets done so that a writer can run again after ShutDown; any earlier writer exits when it
     * next checks writerThread.
     */
    public void StartWriterThread() {
        enableWrite = true;
        done = false;

        writerThread = new Thread() {
            @Override
            public void run() {
                SendCmd(this);
            }
        };
        writerThread.setName("SendCmd Thread");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    //停止写入
    public void ShutDown() {
        // done is set before the queue is cleared, so the notifyAll in ClearDataList wakes a
        // waiting writer that then sees done and returns.
        enableWrite = false;
        done = true;
        ClearDataList();
        if (_bleDevice != null) {
            CsysMess.Ble.stopNotify(_bleDevice, BUUID.UUID_SERVICE_READ, BUUID.UUID_CHAR_READ);
            CsysMess.Ble.disconnect(_bleDevice);
            Log.i("BleOpt", "。。。。。关闭BleDevice。。。。");
        }
    }

    //清除写入队列
    public void ClearDataList() {
        // Returns without effect when no instance has been constructed and the queue is still
        // null.
        if (queue == null)
            return;

        // The notifyAll wakes the writer so that it rechecks done and enableWrite instead of
        // waiting forever on an empty queue.
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
    }

    //数据发送队列
    private byte[] nextPacket() {
        byte[] cmd = null;
        // This returns null when the writer is shut down or replaced, or writing is disabled.
        // Otherwise it blocks on the queue monitor until Write or ClearDataList notifies it.
        while (!done && enableWrite && writerThread == Thread.currentThread()) {
            try {
                // The poll runs under the monitor, so a Write between it and wait cannot be missed.
                synchronized (queue) {
                    cmd = queue.poll();
                    if (cmd != null) {
                        break;
                    }
                    queue.wait();
                }
            } catch (InterruptedException ie) {
                // An interrupt only logs; the loop then checks its three conditions again and
                // keeps waiting if they still hold.
                Log.d("BleOpt", "cmd err:" + ie.getMessage());
            }
        }

        return cmd;
    }

    //获取该设备的对象，开始重连,连接成功后会调用initl函数，注册通知
    private void connect(BleDevice bleDevice) {
        // On success, Initl registers notifications again and starts a new writer, which replaces
        // any old one. Only a disconnect that was not started by this side is reported to
        // observers.
        CsysMess.Ble.connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.i("BleOpt", "。。。。。开始重连。。。。");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.i("BleOpt", "。。。。。重连失败。。。。");
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, final BluetoothGatt gatt, int status) throws Exception {
                Log.i("BleOpt", "。。。。。重连成功。。。。");
                //只有注册通知才能获取到数据
                Initl(bleDevice, gatt);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.i("BleOpt", "。。。。。蓝牙已断开。。。。");
                //不是主动断开时通知观察者
                if (!isActiveDisConnected)
                    ObserverManager.getInstance().notifyObserver(bleDevice);
            }
        });
    }

    //发送数据，一共发送三次
    private void SendCmd(Thread thisThread) {
        // Comparing writerThread with thisThread makes an older writer stop resending and exit once
        // StartWriterThread has replaced it, so only the newest thread sends or reports offline.
        while (!done && writerThread == thisThread) {
            // Returns null while writing is disabled, and SendCmd then polls every
            // SLEEP_WRITE_TIME ms until a reply, setEnableWrite or SetOnlineState turns writing
            // back on.
            final byte[] output = nextPacket();
            if (output != null) {
                Log.i("BleOpt", "ouput:" + byteArray2HexStr(output));
                // Clearing this stops nextPacket from taking another packet until RecData accepts
                // a valid reply and turns it on again.
                enableWrite = false;
                List<Short> FunIndexList = new ArrayList<Short>(); //将要发送的命令所对应的功能码，返回的数据中也包含此功能码

                // The packet has already left the queue, so it is dropped here without being sent.
                if (CsysMess.Ble == null || _bleDevice == null) {
                    SleepTheard();
                    continue;
                }

                // The packet must be at least 6 bytes long. Bytes 4 and 5 are passed through
                // DataOpt.dataValueRollback and read as a big-endian short, which gives the
                // function code that chooses the timeout.
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                byte[] barr = new byte[]{output[4], output[5]};//功能号
                barr = DataOpt.dataValueRollback(barr);

                bbuf.put(barr);
                bbuf.position(0);
                final short fuId = bbuf.getShort();
                //根据功能号设置超时时间
                switch (fuId) {
                    // Each attempt waits timeout ms. For example, 0x0202 uses 3000 ms, so three
                    // unanswered sends take about 9000 ms before the offline check. Codes not
                    // listed use 2000 ms.
                    case 0x0002:
                        timeout = 2000;
                        break;
                    case 0x0003: //设备属性
                        timeout = 2000;
                        break;
                    case 0x0101:
                        timeout = 2000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0106:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0108:
                        timeout = 2000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0202:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0302:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0402:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0502:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0602:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0702:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0703:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0802:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0902:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0A02:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0B02:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0C02:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0D02:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0E02:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x0F02:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x1802:
                        timeout = 2000;
                        FunIndexList.add(fuId);
                        break;
                    case 0x1902:
                        timeout = 3000;
                        FunIndexList.add(fuId);
                        break;
                    default:
                        timeout = 2000;
                        break;
                }

                // The lock is the same one RecData holds, so a notification cannot append to the
                // buffer while it is being reset; bytes left from an earlier reply are dropped.
                synchronized (this) {
                    _resucc = false;
                    received_count = 0;
                    buffer = new byte[2048];
                }
                // The write is asynchronous, and its result is only logged. The timer starts after
                // the call, and the loop below polls _resucc every 2 ms.
                Send(output);
                long sendTime = System.currentTimeMillis();

                //如果在超时时间没有接收到相应的值，也就是_resucc一直不为真，就退出循环，重新发送数据。如果在超时时间内接收到了数据，就发送下一个指令
                while (sendTime + timeout > System.currentTimeMillis() && !_resucc)
                    SleepTheard();
                // Only the current writer resends; an older one falls through and exits. _resucc
                // is set only by RecData on a verified frame, so it still shows whether any reply
                // has arrived.
                if (!_resucc && writerThread == thisThread) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                    Log.i("BleOpt", simpleDateFormat.format(new Date()) + "  接收超时，将第1次重发数据");
                    synchronized (this) {
                        received_count = 0;
                        buffer = new byte[2048];
                    }
                    Send(output);
                    sendTime = System.currentTimeMillis();
                    while (sendTime + timeout > System.currentTimeMillis() && !_resucc)
                        SleepTheard();
                }
                if (!_resucc && writerThread == thisThread) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                    Log.i("BleOpt", simpleDateFormat.format(new Date()) + "  接收超时，将第2次重发数据");
                    synchronized (this) {
                        received_count = 0;
                        buffer = new byte[2048];
                    }
                    Send(output);
                    sendTime = System.currentTimeMillis();
                    while (sendTime + timeout > System.currentTimeMillis() && !_resucc)
                        SleepTheard();
                }
                // Function code 0x0003 is resent three times like the others, but it never marks
                // the device offline.
                if (!_resucc && fuId != 0x0003 && writerThread == thisThread) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                    Log.i("BleOpt", simpleDateFormat.format(new Date()) + "  HEHEHEHE,断线了。。。。断线了。。。。");
                    CsysMess.Dm.Online = false;
                    SetOnlineState(0L, output);
                }
            } else
                SleepTheard();
        }
    }

    /**
     * Every chunk the device notifies on the read characteristic goes straight to RecData, and a
     * chunk may hold only part of a frame.
     */
    private void StartNotify(BluetoothGatt gatt) {
        CsysMess.Ble.notify(_bleDevice, BUUID.UUID_SERVICE_READ, BUUID.UUID_CHAR_READ, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i("BleOpt", "开始数据接收监听成功。。。。");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.i("BleOpt", "开始数据接收监听异常：" + exception.toString());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                String hex = HexUtil.formatHexString(data);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                Log.i("BleOpt", simpleDateFormat.format(new Date()) + "收到长度为" + data.length + "的数据：" + hex);
                RecData(data);
            }
        });
    }

    //接收到的数据处理,参数为接收到的数据
    public synchronized void RecData(byte[] data) {
        // The frame layout used here: byte 0 is 0x55; bytes 6 and 7 hold the payload length, low
        // byte first; the payload starts at byte 8; and two checksum bytes follow it, so a frame
        // is len + 10 bytes long.
        int leng = data.length;
        // A chunk that would run past the 2048-byte buffer throws away both that chunk and
        // everything gathered so far.
        if (received_count + data.length > buffer.length) {
            buffer = new byte[2048];
            received_count = 0;
            Log.i("BleOpt", "*******数据超出范围********" + byteArray2HexStr(data));
            return;
        }
        // At the start of a frame, bytes before the first 0x55 are skipped, and a chunk with no
        // 0x55 is dropped. Later chunks are appended whole.
        if (received_count == 0) {
            int i = -1;
            for (int ix = 0; ix < data.length; ix++) {
                if (data[ix] == (byte) 0x55) {
                    i = ix;
                    break;
                }
            }

            if (i < 0)
                return;

            //从帧头开始拷贝
            System.arraycopy(data, i, buffer, received_count, leng - i);

            received_count += leng - i;
        } else {
            System.arraycopy(data, 0, buffer, received_count, data.length);
            received_count += data.length;
        }
        // Fewer than 8 bytes cannot hold the length field yet, so the method waits for more
        // chunks.
        if (received_count < 8) { //最小帧长度
            return;
        } else if (buffer[0] != (byte) 0x55) {
            Log.i("BleOpt", "*******帧头不正确********" + byteArray2HexStr(buffer));
            buffer = new byte[2048];
            received_count = 0;
            return;
        } else {
            // The bytes are swapped before they are read as a big-endian short. For example, byte
            // 6 = 0x04 and byte 7 = 0x00 give len 4 and a frame of 14 bytes.
            byte[] blen = new byte[]{buffer[7], buffer[6]};//数据长度
            ByteBuffer bbuf = ByteBuffer.allocate(2);

            bbuf.put(blen);
            bbuf.position(0);
            short len = bbuf.getShort();
            // A negative len, which happens when byte 7 is 0x80 or more, or a len above 2038,
            // cannot fit in the buffer, so the data gathered so far is dropped.
            if (len < 0 || len + 10 > buffer.length) {
                Log.i("BleOpt", "*******数据长度不正确********" + byteArray2HexStr(buffer));
                buffer = new byte[2048];
                received_count = 0;
                return;
            }
            short alllen = (short) (len + 10);

            // The frame is incomplete, so the bytes stay in the buffer and the next chunk is
            // appended to them.
            if (alllen > received_count) {
                Log.i("BleOpt", "接收数据长度不够");
                return;
            }

            byte[] ObjectiveData = new byte[alllen];
            System.arraycopy(buffer, 0, ObjectiveData, 0, alllen);

            Log.i("BleOpt", "*******分析后的数据*******：" + byteArray2HexStr(ObjectiveData));

            // Only the first alllen bytes are checked and passed on; any extra bytes gathered
            // beyond the frame are lost when the buffer is replaced.
            boolean succ =  VerifyCheckSum(ObjectiveData, len);
            if(succ){
                // The frame is sent to mHandler for parsing and callbacks. Setting _resucc ends
                // the wait in SendCmd, and enableWrite lets nextPacket take the next packet.
                buffer = new byte[2048];
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", ObjectiveData);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                received_count = 0;
                _resucc = true;
                enableWrite = true;
            }else{
                buffer = new byte[2048];
                received_count = 0;
                Log.i("BleOpt", "数据校验失败！");
            }
        }
    }

    //校验数据正确与否
    private boolean VerifyCheckSum(byte[] buf, short len) {
        // buf must be exactly len + 10 bytes long, so that its last two bytes are the checksum.
        byte[] temp = new byte[len];
        boolean ok =false;
        //提取数据
        System.arraycopy(buf, 8, temp, 0, len);
        short PL_CRC = 0;
        //求和校验
        for(int i=0;i<len ;i++){
            // Bytes are added as unsigned values, and the short keeps only the low 16 bits. For
            // example, payload {0x01, 0x02} adds up to 3, and negating that gives 0xFFFD.
            PL_CRC += (short) (temp[i] & 0x00ff);
        }
        //取反加一
        PL_CRC = (short) (~PL_CRC + 1);
        // The checksum is stored low byte first, so 0xFFFD must end the frame as 0xFD then 0xFF.
        byte[] checkarr = {buf[buf.length-1],buf[buf.length-2]};//校验和
        ByteBuffer bbuf = ByteBuffer.allocate(2);

        bbuf.put(checkarr);
        bbuf.position(0);
        short checksum = bbuf.getShort();
        if (PL_CRC == checksum)
        {
            ok = true;
        }

        return ok;
    }

    /**
     * The function code is found the same way SendCmd finds it, and frames with unknown codes are
     * not parsed here but still reach the listeners.
     */
    private void AnalRecData(byte[] recdata)
    {
        ByteBuffer bbuf = ByteBuffer.allocate(2);
        byte[] barr = new byte[]{recdata[4], recdata[5]};//功能号
        barr = DataOpt.dataValueRollback(barr);

        bbuf.put(barr);
        bbuf.position(0);
        short comId = bbuf.getShort();
        switch (comId)
        {
            case 0x0003:
                AmAnalFun.AnalInfo(recdata);
                break;
            case 0x0005:
                AmAnalFun.AnalPw(recdata);
                break;
            case 0x0101:
                AmAnalFun.AnalPstInfo(recdata);
                break;
            case 0x1001:
                AmAnalFun.AnalMainGain(recdata);
                break;
            case 0x1201:
                AmAnalFun.AnalRemDelay(recdata);
                break;
            case 0x1401:
                AmAnalFun.AnalNoiseGate(recdata);
                break;
            case 0x1601:
                AmAnalFun.AnalInSrc(recdata);
                break;
            case 0x1B01:
                AmAnalFun.AnalSrcAtten(recdata);
                break;
            case 0x0103:
                AmAnalFun.AnalPstName(recdata);
                break;
            case 0x0104:
                AmAnalFun.AnalPstNames(recdata);
                break;
            case 0x0201:
                AmAnalFun.AnalChGain(recdata);
                break;
            case 0x0202:
                AmAnalFun.AnalChGains(recdata);
                break;
            case 0x0601:
                AmAnalFun.AnalEq(recdata);
                break;
            case 0x0602:
                AmAnalFun.AnalEqs(recdata);
                break;
            case 0x0801:
                AmAnalFun.AnalChHp(recdata);
                break;
            case 0x0802:
                AmAnalFun.AnalChHps(recdata);
                break;
            case 0x0A01:
                AmAnalFun.AnalChLp(recdata);
                break;
            case 0x0A02:
                AmAnalFun.AnalChLps(recdata);
                break;
            case 0x0C01:
                AmAnalFun.AnalOutMode(recdata);
                break;
            case 0x0C02:
                AmAnalFun.AnalOutModes(recdata);
                break;
            case 0x0E01:
                AmAnalFun.AnalBooster(recdata);
                break;
            case 0x0E02:
                AmAnalFun.AnalBoosters(recdata);
                break;
            case 0x1801:
                AmAnalFun.AnalMix(recdata);
                break;
            case 0x1802:
                AmAnalFun.AnalMixs(recdata);
                break;
            case 0x0401:
                AmAnalFun.AnalChDelay(recdata);
                break;
            case 0x0402:
                AmAnalFun.AnalChDelays(recdata);
                break;
            case 0x0403:
                AmAnalFun.AnalChDelayMode(recdata);
                break;
            default:
                break;
        }
    }

    /**
     * This is the Observer hook: it starts a reconnect to the given device, and on success Initl
     * sets up notifications and the writer again.
     */
    @Override
    public void disConnected(BleDevice bleDevice) {
        connect(bleDevice);
    }

    //数据发送
    public void Send(byte[] sendData) {
        // The write goes to the write characteristic on _bleDevice; the callbacks only log, so a
        // failed write shows up only as a reply timeout in SendCmd.
        CsysMess.Ble.write(_bleDevice, BUUID.UUID_SERVICE_WRITE, BUUID.UUID_CHAR_WRITE, sendData, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                Log.i("BleOpt", simpleDateFormat.format(new Date()) + " 发送数据:" + byteArray2HexStr(justWrite) + "成功");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                Log.i("BleOpt", simpleDateFormat.format(new Date()) + "  发送失败，原因：" + exception.toString());
            }
        });
    }

    /**
     * An interrupt during the sleep is printed and ignored, so the callers' loops keep running.
     */
    private void SleepTheard(){
        try {
            Thread.sleep(SLEEP_WRITE_TIME);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * 字节数组转16进制字符串
     */
    public static String byteArray2HexStr(byte[] bs) {
        // Returns null for null or empty input. Otherwise each byte becomes two lowercase hex
        // digits and a space, so {0x05, 0xAB} gives "05 ab ".
        StringBuilder stringBuilder = new StringBuilder("");
        if (bs == null || bs.length <= 0) {
            return null;
        }
        for (int i = 0; i < bs.length; i++) {
            int v = bs[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv + " ");
        }
        return stringBuilder.toString();

    }
    /**
     * A Handler built with no arguments is tied to the looper of the thread that creates this
     * object, so parsing and callbacks run on that thread and not on the notification thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle b = msg.getData();
                    byte[] recdata = b.getByteArray("data");
                    AnalRecData(recdata);

                    // The list is copied to an array under the lock, so listeners can be added or
                    // removed during the calls without disturbing this loop.
                    DeviceCallback[] listeners = null;
                    synchronized (mCallbackListeners) {
                        listeners = new DeviceCallback[mCallbackListeners.size()];
                        mCallbackListeners.toArray(listeners);
                    }

                    for (int i = 0; i < listeners.length; i++) {
                        listeners[i].onDeviceCallback(0L, 0, recdata);
                    }
                    break;
                case 2:
                    Toast.makeText(_context, "接收超时，将第1次重发数据", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(_context, "接收超时，将第2次重发数据", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    //设置设备离线状态，通知离线监听
    private void SetOnlineState(long proId, byte[] writedata) {
        // Pending packets are dropped first. Writing is then turned back on, so the writer can
        // take new packets, and each offline listener receives the packet that got no reply.
        ClearDataList();

        DeviceOffLineListener[] listeners = null;
        synchronized (mOffLineListeners) {
            listeners = new DeviceOffLineListener[mOffLineListeners.size()];
            mOffLineListeners.toArray(listeners);
        }
        enableWrite = true;
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].onDeviceOffLine(0L, writedata);
        }
    }
}
