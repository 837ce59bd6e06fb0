/*
 * Exchanges hex commands and replies with a device over a Bluetooth LE GATT characteristic.
 * SendCmdData clears the previous result and writes a command, in one write or in 15-byte pieces.
 * DataDeal is given each incoming packet, splits the stream into frames, and appends their
 * payloads to one buffer until a two-byte status pattern is found. It then publishes that buffer
 * through readCodeArea and isReadCodeAreaSuccess. readCodeArea() polls that flag with a timeout,
 * readAsync runs the poll on its own thread, and IniCard chains a send with a wait. All of this
 * shared state is static.
 */
package com.example.android.CardInterFace;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.android.Service.BluetoothLeService;
import com.example.android.tools.Utils;

import java.util.Arrays;

/**
 * Every field used by the send and receive paths is static, so all instances and threads share one
 * pending command and one reply. The instance setters and DataDeal write those same static fields.
 */
public class CardUtils {
    public static final int CHANGE442_PASSWORD = 1022;
    public static final int CHANGE_PASSWORD = 1020;
    public static final int IS_WATCH_DATA_DEVICE = 1029;
    /**
     * Upper bound in milliseconds for readCodeArea(). It is compared with a counter that grows by
     * 50 on each poll, not with the clock.
     */
    public static final int OUT_TIME = 10000;
    public static final int READ_22_NUMBER = 1013;
    public static final int READ_AT24C_128 = 1027;
    public static final int READ_QINCHUAN_ONE_AREA = 1014;
    public static final int READ_QINCHUAN_TWO_AREA = 1015;
    public static final int WRITE_AT24C_128 = 1028;
    public static final int WRITE_QCCN_INDEX = 1016;
    public static final int WRITE_QCONE34_INDEX = 1021;
    public static final int WRITE_QCONE70_INDEX = 1018;
    public static final int WRITE_QCP2_INDEX = 1017;
    public static final int WRITE_QCTWO68_INDEX = 1019;
    public static final int WRITE_SCQL15_INDEX = 1025;
    public static final int WRITE_SCQL2_INDEX = 1024;
    public static final int WRITE_SCQL46_INDEX = 1026;
    private static final int CARD102_CHECK_INDEX = 1023;
    private static final int CONFIG_LIB_ERR = 7006;
    private static final int CONFIG_LIB_OK = 7009;
    private static final boolean FANZHEN_FLAG = true;
    private static final int HANDSHAKE_FAIL = 7010;
    private static final int HANDSHAKE_OK = 7011;
    private static final int INIT_LIB_ERR = 7005;
    private static final int READ_CODE_AREA_NUMBER = 1012;
    private static final int READ_C_NUMBER = 1011;
    private static final int READ_ONE_AREA_CHECK_INDEX = 1004;
    private static final int READ_ONE_AREA_INDEX = 1002;
    private static final int READ_P_NUMBER = 1010;
    private static final int READ_TWO_AREA_CHECK_INDEX = 1005;
    private static final int READ_TWO_AREA_INDEX = 1008;
    private static final int REC_ERR = 7004;
    private static final int REC_OK = 7003;
    private static final int RESET_CARD_INDEX = 1001;
    private static final int SCAN_FAIL = 7007;
    private static final int SCAN_OK = 7008;
    private static final int SEND_ERR = 7002;
    private static final int SEND_OK = 7001;
    private static final int WRITE_ONE_AREA_CHECK_INDEX = 1006;
    private static final int WRITE_ONE_AREA_INDEX = 1003;
    private static final int WRITE_TWO_AREA_CHECK_INDEX = 1007;
    private static final int WRITE_TWO_AREA_INDEX = 1009;
    private static byte[] dataC = null;
    private static BluetoothLeService mBluetoothLeService = null;
    private static Handler mHandler = null;
    private static BluetoothGattCharacteristic mNotifyCharacteristic = null;
    /**
     * Result of the last finished reply. SendCmdData sets it to null, and DataDeal fills it just
     * before it raises isReadCodeAreaSuccess.
     */
    public static volatile byte[] readCodeArea = null;
    private static byte[] revD = null;
    private static int r_flag = -1;
    private static boolean PLUG_IN = false;
    public static byte[][] command = null;
    private static byte[][] check = null;
    private static byte[][] checkerr = null;
    public static byte[][] Verfcipher = null;
    public static byte[][] ReadDataF = null;
    public static byte[][] ReadDataG = null;
    public static byte[][] ReadDataA = null;
    public static byte[][] ReadDataB = null;
    public static byte[][] ReadDataC = null;
    public static byte[][] ReadDataD = null;
    public static byte[][] WriteDataA = null;
    public static byte[][] WriteDataB = null;
    public static byte[][] WriteDataC = null;
    public static byte[][] WriteDataD = null;
    public static int COMMAND_NOW_INDEX;
    public static Thread mhServoThread;

    static {
        // command holds a single 10-byte array. The positions not set here stay 0.
        command = new byte[][]{new byte[10]};
        command[0][1] = -51;
        command[0][3] = 1;
        command[0][4] = 5;
        command[0][6] = 18;
        // DataDeal compares selected two-byte entries of check and checkerr with status positions
        // in a reply to decide whether the reply is finished.
        check = new byte[][]{new byte[]{59, 99, 0, 0, 81, 0, 2}, new byte[]{-112, 0}, new byte[]{59, 99, 0, 0, 81, 0, 1}, new byte[]{59, 99, 0, 0, 81, 0, 3}, new byte[]{59, 105}, new byte[]{59, 99}, new byte[]{110, -3}};
        checkerr = new byte[][]{new byte[]{106, -126}, new byte[]{-112, 0}, new byte[]{97, 12}, new byte[]{111, 0}, new byte[]{105, -120}, new byte[]{105, -124}, new byte[]{99, -49}, new byte[]{97, 8}, new byte[]{106, -120}, new byte[]{99, 1}};
        Verfcipher = new byte[][]{new byte[]{-112, 0}, new byte[]{0, -51, 0, 1, 8, -1, -92, 51, 0, 3, -1, -1, -1}, new byte[]{0, -51, 0, 1, 7, -1, -91, 48, 0, 2, -16, -16}, new byte[]{59, 99, 0, 0, 81, 0, 3}, new byte[]{-86, -86}};
        ReadDataF = new byte[][]{new byte[]{-112, 0}, new byte[]{0, -92, 0, 0, 2, 63, 0}, new byte[]{0, -92, 0, 0, 2, -33, 1}, new byte[]{0, -80, -127, 0, 45}, new byte[]{0, -80, -126, 0, 8}, new byte[]{0, -80, -125, 0, Byte.MIN_VALUE}, new byte[]{0, -80, -125, Byte.MIN_VALUE, -126}, new byte[]{0, -80, -124, 0, Byte.MIN_VALUE}, new byte[]{0, -80, -124, Byte.MIN_VALUE, -126}, new byte[]{0, -80, -123, 0, 49}, new byte[]{0, -92, 0, 0, 2, -33, 1}};
        ReadDataG = new byte[][]{new byte[]{-112, 0}, new byte[]{0, -92, 0, 0, 2, 63, 0}, new byte[]{0, -92, 0, 0, 2, -33, 1}, new byte[]{0, -80, -127, 0, 45}, new byte[]{0, -80, -126, 0, 8}, new byte[]{0, -80, -125, 0, -126}, new byte[]{0, -80, -125, -126, Byte.MIN_VALUE}, new byte[]{0, -80, -124, 0, -126}, new byte[]{0, -80, -124, -126, Byte.MIN_VALUE}, new byte[]{0, -80, -123, 0, 49}, new byte[]{0, -92, 0, 0, 2, -33, 1}};
        ReadDataA = new byte[][]{new byte[]{-112, 0}, new byte[]{-1, -92, 48, 0, 64}, new byte[]{-1, -91, 22, 0, 22}, new byte[]{-1, -90, 85, 0, Byte.MIN_VALUE}, new byte[]{0, -92, 0, 0, 2, -33, 1}};
        ReadDataB = new byte[][]{new byte[]{-112, 0}, new byte[]{-1, -92, 48, Byte.MIN_VALUE, 64}, new byte[]{-1, -91, 20, 0, 64}, new byte[]{2, 0, 0}, new byte[]{0, -80, -127, 0, 32}};
        ReadDataC = new byte[][]{new byte[]{-112, 0}, new byte[]{2, 0, 0}, new byte[]{-1, -91, 21, 0, 64}, new byte[]{2, 0, 0}, new byte[]{0, -80, -126, 0, 8}};
        ReadDataD = new byte[][]{new byte[]{-112, 0}, new byte[]{3}, new byte[]{3}, new byte[]{3}, new byte[]{0, -124, 0, 0, 8}};
        WriteDataA = new byte[][]{new byte[]{-112, 0}, new byte[]{-1, -92, 56, 32, 64}, new byte[]{-1, -91, 36, 1, 63}, new byte[]{-1, -90, 102, 0, Byte.MIN_VALUE}, new byte[4]};
        WriteDataB = new byte[][]{new byte[]{-112, 0}, new byte[]{-1, -92, 56, Byte.MIN_VALUE, 64}, new byte[]{-1, -91, 37, 1, 63}, new byte[]{2, 0, 0}, new byte[]{2, 0, 0}};
        WriteDataC = new byte[][]{new byte[]{-112, 0}, new byte[]{2, 0, 0}, new byte[]{2, 0, 8, -1, -91, 21, 0, 64, 60, -92, 3}, new byte[]{2, 0, 0}, new byte[]{2, 0, 13, 0, -8, 0, 0, 5, 0, -80, -126, 0, 8, -69, 17, 3}};
        WriteDataD = new byte[][]{new byte[]{-112, 0}, new byte[]{3}, new byte[]{3}, new byte[]{3}, new byte[]{2, 0, 13, 0, -8, 0, 0, 5, 0, -124, 0, 0, 8, 21, 9}};
        COMMAND_NOW_INDEX = 0;
        mhServoThread = null;
        // These assignments reach fields declared further down, which Java allows for a simple
        // name on the left of an assignment. Those declarations have no initializer, so these
        // values stand. isStartP, msg and endTime do have initializers, and those run after this
        // block.
        tansMode = 6;
        timeOut = 0;
        startTime = 0;
        isReadCodeAreaSuccess = false;
        midrecivedata = new byte[512];
        Sendrecivedata = null;
        recivedatalen = 0;
        AllRecivedata = new byte[512];
        Posnum = 0;
        TSendrecivedata = null;
    }

    private static int tansMode;
    private static int timeOut;
    private static long startTime;
    /**
     * Completion flag. SendCmdData clears it, and DataDeal sets it only after readCodeArea already
     * holds the new reply.
     */
    public static volatile boolean isReadCodeAreaSuccess;
    /**
     * Holds the bytes of the frame being assembled. Its 5-byte header carries the payload length
     * at index 4. recivedatalen counts the valid bytes in it.
     */
    public static byte[] midrecivedata;
    public static byte[] Sendrecivedata;
    public static int recivedatalen;
    /**
     * Joins the payloads of every frame of one reply. Posnum is its fill level, and each append is
     * checked against its 512 bytes.
     */
    public static byte[] AllRecivedata;
    public static int Posnum;
    public static byte[] TSendrecivedata;
    public static boolean isStartP = false;
    private Message msg = new Message();
    private long endTime = 0;

    /**
     * This instance setter stores into a static field, so the last handler set applies to every
     * instance.
     */
    public void setHandler(Handler handler) {

        mHandler = handler;
    }

    /**
     * 等待读取结果，超时返回 null
     */
    public static byte[] readCodeArea() {

        Log.i("CMDREAD_S:", "开始读...");
        int waited = 0;

        // The timeout check comes before each 50 ms sleep. With no reply, waited reaches 10000,
        // one more sleep runs, and the method returns null at 10050. That is about 201 polls in
        // all.
        while (!isReadCodeAreaSuccess) {
            if (waited > CardUtils.OUT_TIME) {

                Log.i("CMDREAD_OUT:", "复位时间超时V!");
                return null;
            }

            waited += 50;
            Utils.delayM(50);

            if (isReadCodeAreaSuccess) {
                Log.i("CARDStatus:", "true");
            } else {
                Log.i("CARDStatus:", "wait");
            }
            Log.i("CMDREAD:", "delay 50");

        }

        // Returns the static field of the same name, which DataDeal wrote before setting the flag.
        return readCodeArea;

    }

    /**
     * 异步方式读取
     */

    public static void readAsync(final CallBack callBack) throws Exception {

        // The wait blocks only this new thread. onRequestComplete is called from it, not from the
        // thread that called readAsync. Any exception is printed and the callback is skipped.
        new Thread() {

            @Override
            public void run() {

                try {
                    byte[] getbytedata = readCodeArea();
                    String result = Utils.byteToHexStringWOT(getbytedata);
                    if (callBack != null) {
                        callBack.onRequestComplete(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }.start();


    }

    public interface CallBack {
        void onRequestComplete(String result);
    }

    /**
     * Builds a reply from the packets passed to it. A frame is a 5-byte header followed by the
     * number of payload bytes given at index 4. A short frame is kept until later packets complete
     * it. A finished frame has its payload appended to AllRecivedata. A reply is published once a
     * status pattern matches, either at AllRecivedata[Posnum-4..Posnum-3] or in the first two
     * payload bytes.
     */
    public void DataDeal(byte[] packet) {
        boolean reciveOk = false;
        // A null packet, or one that would overrun the 512-byte frame buffer, throws away
        // everything received so far instead of waiting.
        if (packet == null || recivedatalen + packet.length > midrecivedata.length) {
            clearReceiveBuffers();
            return;
        }
        System.arraycopy(packet, 0, midrecivedata, recivedatalen, packet.length);
        recivedatalen = recivedatalen + packet.length;
        if (recivedatalen > 5) {
            // The length byte is signed, so a value above 127 reads as negative and the whole
            // receive state is reset.
            int cmdlen = midrecivedata[4];
            if (cmdlen < 0) {
                clearReceiveBuffers();
                return;
            }
            // An exact frame. For example, 12 bytes received with a length byte of 7 gives a
            // payload of bytes 5 to 11.
            if (cmdlen == recivedatalen - 5) {
                Sendrecivedata = new byte[recivedatalen - 5];
                System.arraycopy(midrecivedata, 5, Sendrecivedata, 0, recivedatalen - 5);
                if (Posnum + Sendrecivedata.length > AllRecivedata.length) {
                    clearReceiveBuffers();
                    return;
                }
                if (Posnum == 0) {
                    System.arraycopy(Sendrecivedata, 0, AllRecivedata, 0, Sendrecivedata.length);
                    Posnum = Posnum + Sendrecivedata.length;
                } else {
                    System.arraycopy(Sendrecivedata, 0, AllRecivedata, Posnum, Sendrecivedata.length);
                    Posnum = Posnum + Sendrecivedata.length;
                }

                byte[] tempREAD = new byte[2];
                // The two bytes checked sit two bytes before the end of the joined payloads. With
                // Posnum 10 they are indices 6 and 7. With fewer than 4 bytes the check stays at
                // zeros.
                if (Posnum - 4 >= 0) {
                    System.arraycopy(AllRecivedata, Posnum - 4, tempREAD, 0, tempREAD.length);
                }
                byte[] Err = new byte[2];
                // First two payload bytes of this frame. They are compared with their own set of
                // patterns, separate from the end-of-data position.
                System.arraycopy(midrecivedata, 5, Err, 0, Err.length);
                if (Arrays.equals(checkerr[1], tempREAD)) {
                    reciveOk = true;
                } else if (Arrays.equals(check[4], Err) || Arrays.equals(check[5], Err)) {
                    reciveOk = true;
                } else if (Arrays.equals(checkerr[4], Err) || Arrays.equals(checkerr[9], Err) || Arrays.equals(checkerr[8], Err) || Arrays.equals(checkerr[7], Err) || Arrays.equals(checkerr[6], Err) || Arrays.equals(checkerr[5], Err) || Arrays.equals(checkerr[2], Err) || Arrays.equals(checkerr[0], Err)) {
                    reciveOk = true;
                } else {
                    reciveOk = false;
                }
                // Emptying the frame buffer here also makes the next test, cmdlen < recivedatalen
                // - 5, compare against -5. That test is then false, so only one branch runs per
                // packet.
                recivedatalen = 0;
                midrecivedata = new byte[512];
            }
            // More bytes than one frame. The first frame's payload is taken, and the rest becomes
            // the start of the next frame in a fresh buffer.
            if (cmdlen < recivedatalen - 5) {
                Sendrecivedata = new byte[cmdlen];
                System.arraycopy(midrecivedata, 5, Sendrecivedata, 0, cmdlen);
                // Tbyte is the remainder after the first frame's header and payload. For example,
                // 20 bytes with a length byte of 7 leave 8 bytes.
                byte[] Tbyte = new byte[recivedatalen - cmdlen - 5];
                System.arraycopy(midrecivedata, cmdlen + 5, Tbyte, 0, recivedatalen - cmdlen - 5);
                midrecivedata = new byte[512];
                System.arraycopy(Tbyte, 0, midrecivedata, 0, recivedatalen - cmdlen - 5);
                recivedatalen = recivedatalen - cmdlen - 5;
                if (Posnum + Sendrecivedata.length > AllRecivedata.length) {
                    clearReceiveBuffers();
                    return;
                }
                if (Posnum == 0) {
                    System.arraycopy(Sendrecivedata, 0, AllRecivedata, 0, Sendrecivedata.length);
                    Posnum = Posnum + Sendrecivedata.length;
                } else {
                    System.arraycopy(Sendrecivedata, 0, AllRecivedata, Posnum, Sendrecivedata.length);
                    Posnum = Posnum + Sendrecivedata.length;
                }
                // A remainder that is itself a whole frame is appended too and leaves the frame
                // buffer. With nothing accumulated yet its header is kept; otherwise only its
                // payload is copied.
                if (Tbyte.length >= 5 && Tbyte[4] + 5 == Tbyte.length) {
                    if (Posnum + Tbyte.length > AllRecivedata.length) {
                        clearReceiveBuffers();
                        return;
                    }
                    if (Posnum == 0) {
                        System.arraycopy(Tbyte, 0, AllRecivedata, 0, Tbyte.length);
                        Posnum = Posnum + Tbyte.length;
                    } else {
                        System.arraycopy(Tbyte, 5, AllRecivedata, Posnum, Tbyte.length - 5);
                        Posnum = Posnum + Tbyte.length - 5;
                    }
                    recivedatalen = 0;
                    midrecivedata = new byte[512];
                }
                // Recomputed after the remainder may have been appended, so it reads the newest
                // end of AllRecivedata.
                byte[] tempREAD = new byte[2];
                if (Posnum - 4 >= 0) {
                    System.arraycopy(AllRecivedata, Posnum - 4, tempREAD, 0, tempREAD.length);
                }
                byte[] Atr = new byte[2];
                // Only here are the bytes at offset 5 of the payload checked, not its first two,
                // and only when the payload has at least 7 bytes. Otherwise the check compares
                // zeros.
                if (Sendrecivedata.length >= 5 + Atr.length) {
                    System.arraycopy(Sendrecivedata, 5, Atr, 0, Atr.length);
                }
                if (Arrays.equals(check[4], Atr)) {
                    reciveOk = true;
                } else if (Arrays.equals(check[1], tempREAD) || Arrays.equals(checkerr[0], tempREAD) || Arrays.equals(checkerr[2], tempREAD)) {
                    reciveOk = true;
                } else {
                    reciveOk = false;
                }
            }
        }
        // reciveOk is false unless a frame was completed by this packet, so a partial frame never
        // publishes.
        if (reciveOk) {
            byte[] response = new byte[Posnum];
            System.arraycopy(AllRecivedata, 0, response, 0, Posnum);
            try {
                // The 100 ms sleep runs on the thread that called DataDeal, before the result
                // becomes visible to readCodeArea().
                Thread.sleep(100);
                Log.i("reci data timelong：", "100");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Resetting here also drops any remainder still held for a next frame.
            recivedatalen = 0;
            Sendrecivedata = null;
            midrecivedata = new byte[512];
            Posnum = 0;
            AllRecivedata = new byte[512];
            // The response is stored before the volatile flag is set, so a poller that sees true
            // also sees this array.
            readCodeArea = response;
            isReadCodeAreaSuccess = true;
        }

    }

    /**
     * Returns every receive buffer to empty. readCodeArea and the flag are left as they are.
     */
    private static void clearReceiveBuffers() {
        recivedatalen = 0;
        Sendrecivedata = null;
        midrecivedata = new byte[512];
        Posnum = 0;
        AllRecivedata = new byte[512];
    }

    /**
     * Sends the fixed 10-byte start command and blocks until a response arrives or the wait times
     * out. Returns -1 on timeout or a response shorter than 7 bytes, otherwise the signed byte at
     * index 6 of the response, so a 0xFF there also yields -1.
     */
    public int IniCard() {
        String mstring = "00CD0001050012000000";
        int signal = 0;
        SendCmdData(mstring);
        // Blocks the calling thread for up to the readCodeArea timeout.
        byte[] getdata = readCodeArea();
        if (getdata == null || getdata.length < 7) {
            signal = -1;
        } else {
            signal = getdata[6];
        }
        return signal;
    }

    /**
     * Messages of up to 20 bytes go out in a single characteristic write. Longer ones drop their
     * first 5 bytes and send the rest in pieces of at most 15 bytes, each rebuilt through
     * Utils.getString; only the last piece passes true. Example: a 40-byte message leaves 35
     * bytes, sent as 15, 15 and 5. A 100 ms pause follows each piece. setmNotifyCharacteristic and
     * setmBluetoothLeService must be called first, or the null fields throw NullPointerException.
     * When the hex conversion returns null, nothing is sent. The last result and what is left of
     * an unfinished reply are cleared first, so a reply that comes before readCodeArea() is called
     * is kept for it, and one the status checks never ended does not run into it.
     */
    public static void SendCmdData(String hexString) {
        isReadCodeAreaSuccess = false;
        readCodeArea = null;
        clearReceiveBuffers();
        byte[] sendmsg = Utils.hexString2HexBytes(hexString.trim().replace(" ", ""));
        if (sendmsg != null) {
            if (sendmsg.length <= 20) {
                mNotifyCharacteristic.setValue(sendmsg);
                mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic);
            } else {
                // Only the long path drops the first 5 bytes. Messages of 20 bytes or fewer are
                // sent whole.
                byte[] middata = new byte[sendmsg.length - 5];
                System.arraycopy(sendmsg, 5, middata, 0, sendmsg.length - 5);
                int pointnum = 0;
                while (pointnum < middata.length) {
                    int lestnum = middata.length - pointnum;
                    // Every piece but the last is exactly 15 bytes. The last is cut to what
                    // remains, so no zero padding is sent.
                    byte[] send20data = new byte[15];
                    if (lestnum > 15) {
                        System.arraycopy(middata, pointnum, send20data, 0, 15);
                        String StringCD = Utils.getString(send20data, false).trim().replace(" ", "");
                        byte[] senddata = Utils.hexString2HexBytes(StringCD);
                        pointnum = pointnum + 15;
                        mNotifyCharacteristic.setValue(senddata);
                        mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic);
                        try {
                            Thread.sleep(100);
                            Log.i("Send datamul timelong：", "100");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        send20data = new byte[lestnum];
                        System.arraycopy(middata, pointnum, send20data, 0, lestnum);
                        String StringCD = Utils.getString(send20data, true).trim().replace(" ", "");
                        byte[] senddata = Utils.hexString2HexBytes(StringCD);
                        // Adding 15 on the last piece pushes pointnum past middata.length, which
                        // ends the loop.
                        pointnum = pointnum + 15;
                        mNotifyCharacteristic.setValue(senddata);
                        mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic);
                        try {
                            Thread.sleep(100);
                            Log.i("Send datamul timelong：", "100");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static BluetoothGattCharacteristic getmNotifyCharacteristic() {
        return mNotifyCharacteristic;
    }

    /**
     * Sets the static characteristic that SendCmdData writes through. It must be set before any
     * send.
     */
    public void setmNotifyCharacteristic(BluetoothGattCharacteristic mNotifyCharacteristic) {
        CardUtils.mNotifyCharacteristic = mNotifyCharacteristic;
    }

    public BluetoothLeService getmBluetoothLeService() {
        return mBluetoothLeService;
    }

    /**
     * SendCmdData uses this service's mBluetoothGatt for every write, so it must be set before
     * sending.
     */
    public void setmBluetoothLeService(BluetoothLeService mBluetoothLeService) {
        CardUtils.mBluetoothLeService = mBluetoothLeService;
    }
}
