/*
 * Sends smart-card commands as hex strings through CardUtils and reads each reply back with
 * CardUtils.readCodeArea. Every command is wrapped as "00CD0001", then a length byte, then the
 * inner command. SendAPDUOK is the hub: it splits a reply into data, a two-byte status word and
 * two trailing bytes, and stores the data in the shared recivebuff field. ReadCard, ReadUserInfo,
 * WriteUserInfo and WritePurse chain SendAPDUOK calls and read recivebuff right after each
 * success. ReadUserInfo selects the application directory, takes a card random number and reads
 * five files; the write methods parse a block of authentication data, run internal then external
 * authentication, and write files, each with a 4-byte MAC. Because replies land in one shared
 * field, two sequences interleaved on one instance would mix their data.
 */
package com.example.android.Use;

import android.bluetooth.BluetoothGattCharacteristic;

import com.example.android.CardInterFace.CardUtils;
import com.example.android.Service.BluetoothLeService;
import com.example.android.Use.domain.RUserInfo;
import com.example.android.Use.domain.getRespone;
import com.example.android.tools.Utils;

import java.util.Arrays;

public class ShanXiDiDian {
    public getRespone allGetRespone;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothLeService mLeService;

    /**
     * Written only by the IniCardE callback, and cleared by IniCardE after each send.
     */
    private byte[] returndata = null;
    private byte[] g_Cardid = new byte[17];
    /**
     * Holds the data part of the last reply SendAPDUOK parsed. A null reply or one shorter than 4
     * bytes leaves it unchanged, so it may still hold an earlier command's data. Callers read it
     * only right after SendAPDUOK returns 0.
     */
    public byte[] recivebuff;


    public static final int _MAX_FNAME = 128;
    public static final int _MAX_PATH = 130;

    /**
     * The int-returning workflow methods return 0 on success or one of these codes, which names
     * the step that failed. SendAPDUOK itself returns 3 on failure instead.
     */
    public static final int OK = 0;
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_GETREADLIST = 1000;
    public static final int ERROR_OPEN = 1001;
    public static final int ERROR_RESET = 1002;
    public static final int ERROR_UNPUBLISH = 1003;
    public static final int ERROR_IC_PUBLISHED = 1004;        // IC月票已激活
    public static final int ERROR_MATERIAL = 1005;
    public static final int ERROR_CLOSE = 1006;
    public static final int ERROR_PARAM = 1021;        // 参数错误
    /**
     * Returned by WriteUserInfo when the flag byte dataFromHsm[1] is neither 0x00 nor 0x01.
     */
    public static final int ERROR_PARAMT = 10211;        // 参数错误
    public static final int ERROR_READER_UNOPENED = 1022;        // 读卡器未打开
    public static final int ERROR_AUTH_IDENTITY = 1023;        // 内外部认证身份验证（密钥数据加密）
    public static final int ERROR_AUTH_OUTER = 1024;        // 外部认证
    public static final int ERROR_AUTH_IN = 1051;

    public static final int ERROR_SELECTFILE_MF = 1025;        // 选择根目录
    public static final int ERROR_SELECTFILE_DF = 1026;        // 选择应用目录
    public static final int ERROR_GET_RAND = 1027;        // 获取随机数位8
    public static final int ERROR_READ_SN = 1028;        // 读取卡序列号

    public static final int ERROR_READFILE_PARAM = 1029;        // 读取TRADE.FIL
    public static final int ERROR_READFILE_PURSE = 1030;        // 读取Cash.Fil
    public static final int ERROR_READFILE_PRICE1 = 1031;        // 读取第一张定额
    public static final int ERROR_READFILE_PRICE2 = 1032;        // 读取第二张定额
    public static final int ERROR_READFILE_REPLY = 1033;        // 读取保留文件

    public static final int ERROR_LOADKEY_NO1 = 1034;            // 装载明文加密密钥
    public static final int ERROR_LOADKEY_NO2 = 1035;            // 装载校验密钥
    public static final int ERROR_LOADKEY_NO3 = 1036;            // 装载卡片管理员密钥
    public static final int ERROR_LOADKEY_NO4 = 1037;            // 装载发卡密钥
    public static final int ERROR_LOADKEY_NO5 = 1038;            // 装载消费密钥

    public static final int ERROR_WRITEFILE_PARAM = 1039;        // 更新TRADE.FIL
    public static final int ERROR_WRITEFILE_PURSE = 1040;        // 更新CASH.FIL
    public static final int ERROR_WRITEFILE_PRICE1 = 1041;        // 写第一张定额
    public static final int ERROR_WRITEFILE_PRICE2 = 1042;        // 写第二张定额
    /**
     * Returned when the second half of the second fare file fails to write; a failure in the first
     * half gives ERROR_WRITEFILE_PRICE2.
     */
    public static final int ERROR_WRITEFILE_PRICE21 = 10421;
    public static final int ERROR_WRITEFILE_REPLY = 1043;        // 写保留文件
    public static final int ERROR_WRITE_SWITCH = 1044;        // 开关

    /**
     * WriteUserInfo and WritePurse return this whenever writeType is 1. They do so after parsing
     * their input and before sending any card command.
     */
    public static final int ERROR_AUTH_PSAM = 1045;

    public static final int ERROR_PSAM_OPEN = 1047;
    public static final int ERROR_PSAM_UNOPENED = 1046;
    public static final int ERROR_PSAM_RESET = 1048;
    public static final int ERROR_PSAM_GET_RAND = 1049;
    public static final int ERROR_PSAM_ENCRPTY = 1050;
    private static byte[][] check = {
            {0x3B, 0x63, 0x00, 0x00,  0x51, 0x00, 0x02}
            , {(byte)0x90, 0x00}
            , {0x3B, 0x63, 0x00, 0x00,  0x51, 0x00, 0x01}
            , {0x3B, 0x63, 0x00, 0x00,  0x51, 0x00, 0x03}
            , {0x3B, 0x63, 0x2C, (byte)0xAA,  0x55, (byte)0xA0, 0x05}
            , {(byte)0xAA, (byte)0xAA}
    };
    public ShanXiDiDian(BluetoothGattCharacteristic mbluetoothGattCharacteristic, BluetoothLeService mbluetoothLeService){
        this.mNotifyCharacteristic=mbluetoothGattCharacteristic;
        this.mLeService=mbluetoothLeService;
    }
    /**
     * Returns only what the callback has stored by the time readAsync returns; otherwise null.
     * returndata is cleared after sending, so a stale value is never returned.
     */
    public byte[] IniCardE(){
        String mstring="00CD0001050012000000";
        CardUtils.SendCmdData(mstring);
        returndata = null;
        try {
            CardUtils.readAsync(new CardUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    // only accept a non-empty hex string of whole bytes
                    if(result.length()%2==0){
                        if(!result.equals("")){
                        returndata = Utils.hexString2HexBytes(result);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returndata;
    };
    public byte[] IniCard(){
        // The length byte 05 counts the five bytes of the inner command "0012000000". readCodeArea
        // returns the raw reply with its status bytes still attached.
        String mstring="00CD0001050012000000";
        CardUtils.SendCmdData(mstring);
        return CardUtils.readCodeArea();
    };

    public byte[] VerifyCard(String randtxt){
        String cmdString="0088000108"+randtxt;
        // The length byte is the inner command's byte count, truncated to one byte. For an 8-byte
        // random (16 hex chars) the inner command is 26 chars, or 13 bytes, giving 0x0D. An inner
        // command over 255 bytes would wrap modulo 256.
        String Le = Utils.oneByteToHexStringWOTWZ((byte) (cmdString.length() / 2));
        String mstring="00CD0001" + Le + cmdString;
        CardUtils.SendCmdData(mstring);
        return CardUtils.readCodeArea();
    }

    public byte[] ReadCardNum(){
        // Sends the same inner command as ReadCard but returns the raw reply rather than a status
        // code.
        String mstring="00CD00010500b0990108";
        CardUtils.SendCmdData(mstring);
        return CardUtils.readCodeArea();
    }

    public byte[] CheckAuth(String data){
        // The fixed length byte 07 covers the five bytes "FFA5300002" plus two data bytes, so data
        // is expected as four hex characters.
        String mstring="00CD000107FFA5300002"+data;
        CardUtils.SendCmdData(mstring);
        return CardUtils.readCodeArea();
    }
    public  int ReadCard(){
        // On success the card's data stays in recivebuff for the caller.
        if (SendAPDUOK("00b0990108") != 0)
            return ERROR_READ_SN;
        return 0;
    };


    public byte[] WriteCard(String P1,byte[] wdata) {
        // P2 is the data length and Le adds the five header bytes. For example, 16 data bytes give
        // P2 = 0x10 and Le = 0x15; data longer than 255 bytes would wrap both values.
        String P2=Utils.oneByteToHexStringWOTWZ((byte) wdata.length);
        String Le = Utils.oneByteToHexStringWOTWZ((byte) (wdata.length+5));
        // Le counts "FFA524" (3 bytes), P1 and P2, so P1 must be exactly one byte, or two hex
        // characters.
        String mstring="00CD0001" + Le + "FFA524"+P1 + P2+Utils.byteToHexStringWOT(wdata);
        CardUtils.SendCmdData(mstring);
        try {
            // Waits 500 ms between sending and reading the reply. An interrupt only prints the
            // stack trace, and the read still proceeds.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return CardUtils.readCodeArea();
    }
   /**
    * Splits the reply into data and the status word before its two trailing bytes, as SendAPDUOK
    * does. A null reply or one shorter than 4 bytes is returned as a fresh, unfilled getRespone.
    */
   public getRespone SendAPDUV(String cmdString){
       getRespone mGetRespone = new getRespone();
       // Unlike SendAPDUOK, this does not check the status word, does not send GET RESPONSE, and
       // leaves recivebuff untouched.
       String Le = Utils.oneByteToHexStringWOTWZ((byte)(cmdString.length()/2));
       String mstring = "00CD0001" + Le + cmdString;
       CardUtils.SendCmdData(mstring);
       byte []mgetdata = CardUtils.readCodeArea();
       if(mgetdata!=null && mgetdata.length >= 4) {
           mGetRespone.getdata = new byte[mgetdata.length - 4];
           System.arraycopy(mgetdata, 0, mGetRespone.getdata, 0, mgetdata.length-4);
           System.arraycopy(mgetdata, mgetdata.length - 4, mGetRespone.Sw1Sw2, 0, 2);
       }
       return mGetRespone;
   };

    public  int SendAPDUOK(String cmdString)
    {
        // Stays 3 (failure) unless an accepted status word is found below.
        int rnum=3;
        byte []Sw1Sw2=new byte[2];
        String Le = Utils.oneByteToHexStringWOTWZ((byte) (cmdString.length() / 2));
        String mstring="00CD0001" + Le + cmdString;
        CardUtils.SendCmdData(mstring);
        byte[] mgetdata=CardUtils.readCodeArea();
        // A reply is laid out as data, then SW1 SW2, then two more bytes. For example, a 12-byte
        // reply gives 8 data bytes, a status word at indexes 8–9, and ignores indexes 10–11.
        if (mgetdata != null && mgetdata.length >= 4) {
            recivebuff = new byte[mgetdata.length - 4];
            System.arraycopy(mgetdata, 0, recivebuff, 0, mgetdata.length - 4);
            System.arraycopy(mgetdata, mgetdata.length - 4, Sw1Sw2, 0, 2);
            String CmpString=Utils.byteToHexStringWOT(Sw1Sw2);
            // 610C counts as success without fetching the pending bytes, so recivebuff then holds
            // only the data from the first reply.
            if(CmpString.equals("9000") ||CmpString.equals("610C"))
            {
                rnum=0;
            }else if(CmpString.equals("6108"))
            {
                // 8 more bytes pending: fetch them with GET RESPONSE
                String VString="00C0000008";
                String le = Utils.oneByteToHexStringWOTWZ((byte) (VString.length() / 2));
                String mcstring="00CD0001"+le+VString;
                CardUtils.SendCmdData(mcstring);
                byte[] Vmgetdata=CardUtils.readCodeArea();
                if (Vmgetdata != null && Vmgetdata.length >= 4) {
                    // The fetched data replaces the first reply's data, and success now requires
                    // 9000. If the fetch reply is null or short, the result stays 3 and recivebuff
                    // keeps the first reply's data.
                    recivebuff = new byte[Vmgetdata.length - 4];
                    System.arraycopy(Vmgetdata, 0, recivebuff, 0, Vmgetdata.length - 4);
                    System.arraycopy(Vmgetdata, Vmgetdata.length - 4, Sw1Sw2, 0, 2);
                    if(Utils.byteToHexStringWOT(Sw1Sw2).equals("9000"))
                    {
                        rnum=0;
                    }
                }
            }
        }
        return rnum;
    };

    public RUserInfo ReadUserInfo(){
        RUserInfo mRUserInfo = new RUserInfo();
        getRespone mGetWrite = new getRespone();
        // Every read below relies on this directory being selected first, so the order of steps
        // cannot change.
        int re = SendAPDUOK("00A4000002df01");
        if(re!=0) {
            mRUserInfo.returnstatus = ERROR_SELECTFILE_DF;
            return mRUserInfo;
        }
        // The 8-byte card random is copied out immediately because the next SendAPDUOK call
        // overwrites recivebuff.
        if(SendAPDUOK("0084000008")!=0) {
            mRUserInfo.returnstatus = ERROR_GET_RAND;
            return mRUserInfo;
        }
        mRUserInfo.randFromCard = new byte[recivebuff.length];
        System.arraycopy(recivebuff, 0, mRUserInfo.randFromCard, 0, recivebuff.length);
        // This read asks for 0x2D (45) bytes, the same size WriteUserInfo requires for fileParam.
        if(SendAPDUOK("00b081002d")!=0) {
            mRUserInfo.returnstatus = ERROR_READFILE_PARAM;
            return mRUserInfo;
        }
        mRUserInfo.fileParam = new byte[recivebuff.length];
        System.arraycopy(recivebuff, 0, mRUserInfo.fileParam, 0, recivebuff.length);
        if(SendAPDUOK("00b0820008")!=0) {
            mRUserInfo.returnstatus = ERROR_READFILE_PURSE;
            return mRUserInfo;
        }
        mRUserInfo.fileMoney = new byte[recivebuff.length];
        System.arraycopy(recivebuff, 0, mRUserInfo.fileMoney, 0, recivebuff.length);

        if(SendAPDUOK("00b0830082")!=0) {
            mRUserInfo.returnstatus = ERROR_READFILE_PRICE1;
            return mRUserInfo;
        }
        // The fare file is read in two parts: 0x82 bytes from offset 0, then 0x80 bytes from
        // offset 0x82. With a full first read the buffer is 130 + 128 = 258 bytes, or 0x102, the
        // size WriteUserInfo requires.
        mRUserInfo.filePrice1 = new byte[recivebuff.length + 128];
        System.arraycopy(recivebuff, 0, mRUserInfo.filePrice1, 0, recivebuff.length);
        if(SendAPDUOK("00b0838280")!=0) {
            mRUserInfo.returnstatus = ERROR_READFILE_PRICE1;
            return mRUserInfo;
        }
        // Rejects a short first read so the second part cannot overflow. For example, a 100-byte
        // first read gives a 228-byte buffer, and 130 + 128 = 258 exceeds 228, so the method
        // returns ERROR_READFILE_PRICE1.
        if (130 + recivebuff.length > mRUserInfo.filePrice1.length) {
            mRUserInfo.returnstatus = ERROR_READFILE_PRICE1;
            return mRUserInfo;
        }
        System.arraycopy(recivebuff, 0, mRUserInfo.filePrice1, 130, recivebuff.length);
        if(SendAPDUOK("00b0840082")!=0) {
            mRUserInfo.returnstatus = ERROR_READFILE_PRICE2;
            return mRUserInfo;
        }
        // Uses the same two-part layout and overflow guard as the first fare file.
        mRUserInfo.filePrice2 = new byte[recivebuff.length + 128];
        System.arraycopy(recivebuff, 0, mRUserInfo.filePrice2, 0, recivebuff.length);
        if(SendAPDUOK("00b0848280")!=0) {
            mRUserInfo.returnstatus = ERROR_READFILE_PRICE2;
            return mRUserInfo;
        }
        if (130 + recivebuff.length > mRUserInfo.filePrice2.length) {
            mRUserInfo.returnstatus = ERROR_READFILE_PRICE2;
            return mRUserInfo;
        }
        System.arraycopy(recivebuff, 0, mRUserInfo.filePrice2, 130, recivebuff.length);
        // Reads 0x31 (49) bytes of the reserved file. On any failure the fields already filled
        // stay set and returnstatus names the failed step; on success returnstatus is left as
        // RUserInfo sets it.
        if(SendAPDUOK("00b0850031")!=0) {
            mRUserInfo.returnstatus = ERROR_READFILE_REPLY;
            return mRUserInfo;
        }
        mRUserInfo.fileReply = new byte[recivebuff.length];
        System.arraycopy(recivebuff, 0, mRUserInfo.fileReply, 0, recivebuff.length);
        return mRUserInfo;
    }
    public int WriteUserInfo(int writeType, byte[] fileParam, byte[] fileMoney,
                             byte[] filePrice1, byte[] filePrice2, byte[] dataFromHsm) {
        int re;
        byte[] fileReply = null;
        // A complete update command for the reserved file whose length byte 0x35 covers the
        // zero-filled body plus the 4-byte mac7 appended later.
        String refileString = "04d685003500000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        fileReply = Utils.hexString2HexBytes(refileString);
        // The four allowed dataFromHsm lengths match the four combinations of writeType and the
        // key-data flag, derived below.
        if ((writeType != 0 && writeType != 1) || fileParam == null || fileParam.length != 45 ||
                fileMoney == null || fileMoney.length != 8 || filePrice1 == null ||
                filePrice1.length != 0x102 || filePrice2 == null || filePrice2.length != 0x102 ||
                dataFromHsm == null ||
                (dataFromHsm.length != 0xb6 && dataFromHsm.length != 0x9e &&
                        dataFromHsm.length != 0x36 && dataFromHsm.length != 0x1e))
            re = ERROR_PARAM;
        else {
            byte[] randFromHsm, enData1, enData2;
            byte[] keyData, mac1, mac2, mac3, mac4, mac5, mac6, mac7;

            int LastPos = 0;
            int Keydatalen;
            randFromHsm = new byte[8];
            enData1 = new byte[8];
            enData2 = new byte[8];
            keyData = new byte[0x104];
            mac1 = new byte[4];
            mac2 = new byte[4];
            mac3 = new byte[4];
            mac4 = new byte[4];
            mac5 = new byte[4];
            mac6 = new byte[4];
            mac7 = new byte[4];
            // Byte 1 is the key-data flag: 0x00 means 0x80 key bytes follow the MACs, 0x01 means
            // none.
            switch (Utils.oneByteToHexStringWOTWZ(dataFromHsm[1])) {
                case "00":
                    Keydatalen = 0;
                    break;
                case "01":
                    Keydatalen = 1;
                    break;
                default:
                    return ERROR_PARAMT;
            }
            // The minimum length is a 2-byte header, 24 bytes of random and cryptograms for type
            // 0, 28 bytes of MACs, and 0x80 key bytes when the flag is 0. This gives 182 (0xB6),
            // 158 (0x9E), 54 (0x36) or 30 (0x1E).
            if (dataFromHsm.length < 2 + (writeType == 0 ? 24 : 0) + 28 + (Keydatalen == 0 ? 0x80 : 0))
                return ERROR_PARAM;
            // Parsing starts after the two header bytes. The seven MACs are consumed in file-write
            // order, so mac1 to mac7 must stay paired with the writes below.
            LastPos = 2;
            if (writeType == 0) {
                System.arraycopy(dataFromHsm, LastPos, randFromHsm, 0, 8);
                LastPos += 8;
                System.arraycopy(dataFromHsm, LastPos, enData1, 0, 8);
                LastPos += 8;
                System.arraycopy(dataFromHsm, LastPos, enData2, 0, 8);
                LastPos += 8;
            }

            System.arraycopy(dataFromHsm, LastPos, mac1, 0, 4);
            LastPos += 4;
            System.arraycopy(dataFromHsm, LastPos, mac2, 0, 4);
            LastPos += 4;
            System.arraycopy(dataFromHsm, LastPos, mac3, 0, 4);
            LastPos += 4;
            System.arraycopy(dataFromHsm, LastPos, mac4, 0, 4);
            LastPos += 4;
            System.arraycopy(dataFromHsm, LastPos, mac5, 0, 4);
            LastPos += 4;
            System.arraycopy(dataFromHsm, LastPos, mac6, 0, 4);
            LastPos += 4;
            System.arraycopy(dataFromHsm, LastPos, mac7, 0, 4);
            LastPos += 4;
            // keyData is 0x104 bytes long, but only the first 0x80 bytes are filled here.
            if (Keydatalen == 0)//密钥数据类型
            {
                //密钥数据
                System.arraycopy(dataFromHsm, LastPos, keyData, 0, 0x80);
                LastPos += 0x80;
            }
            if(writeType == 1) {
                return ERROR_AUTH_PSAM;
            }
            else {
                // Internal authentication: the card encrypts randFromHsm, and its reply data must
                // equal enData1 byte for byte.
                String sendcmd = "0088000108" + Utils.byteToHexStringWOT(randFromHsm);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_AUTH_IDENTITY;
                if (!Arrays.equals(recivebuff, enData1))
                    return ERROR_AUTH_IDENTITY;

                // External authentication follows; the MAC-protected writes below run only after
                // both authentications succeed.
                sendcmd = "0082000208" + Utils.byteToHexStringWOT(enData2);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_AUTH_OUTER;

                // When key data is present, the method stops here with ERROR_LOADKEY_NO4 and
                // writes no file.
                if (Keydatalen == 0) {
                    return ERROR_LOADKEY_NO4;
                }
                // Length 0x31 = 45 bytes of fileParam + 4 bytes of mac1.
                sendcmd = "04d6810031" + Utils.byteToHexStringWOT(fileParam) + Utils.byteToHexStringWOT(mac1);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_WRITEFILE_PARAM;

                // Length 0x0C = 8 bytes of fileMoney + 4 bytes of mac2.
                sendcmd = "04d682000c" + Utils.byteToHexStringWOT(fileMoney) + Utils.byteToHexStringWOT(mac2);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_WRITEFILE_PURSE;

                byte[] szTmp = new byte[130];
                System.arraycopy(filePrice1, 0, szTmp, 0, 130);
                // Length 0x86 = the first 130 fare bytes + 4 bytes of mac3.
                sendcmd = "04d6830086" + Utils.byteToHexStringWOT(szTmp) + Utils.byteToHexStringWOT(mac3);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_WRITEFILE_PRICE1;

                szTmp = new byte[128];
                // Copies the remaining 258 − 130 = 128 bytes, written at offset 0x82 with length
                // 0x84 (128 + 4 bytes of mac4).
                System.arraycopy(filePrice1, 130, szTmp, 0, filePrice1.length - 130);
                sendcmd = "04d6838284" + Utils.byteToHexStringWOT(szTmp) + Utils.byteToHexStringWOT(mac4);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_WRITEFILE_PRICE1;

                szTmp = new byte[130];
                System.arraycopy(filePrice2, 0, szTmp, 0, 130);
                sendcmd = "04d6840086" + Utils.byteToHexStringWOT(szTmp) + Utils.byteToHexStringWOT(mac5);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_WRITEFILE_PRICE2;

                szTmp = new byte[128];
                System.arraycopy(filePrice2, 130, szTmp, 0, filePrice2.length - 130);
                sendcmd = "04d6848284" + Utils.byteToHexStringWOT(szTmp) + Utils.byteToHexStringWOT(mac6);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_WRITEFILE_PRICE21;
                // The reserved-file command is already complete, so only mac7 is appended.
                sendcmd = Utils.byteToHexStringWOT(fileReply) + Utils.byteToHexStringWOT(mac7);
                if (SendAPDUOK(sendcmd) != 0)
                    return ERROR_WRITEFILE_REPLY;
                re = 0;
            }
        }
        return re;
    }

    public int WritePurse(int writeType, byte[] fileMoney, byte[] dataFromHsm) {
        byte[] replyData = null;
        String rdataString = "04d685003500000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        replyData = Utils.hexString2HexBytes(rdataString);

        // Accepts 0x21 (33) bytes for either write type, or 9 bytes only when writeType is 1. For
        // type 0 that is 1 + 24 + 8 bytes; for type 1 it is 1 + 8 bytes.
        if ((writeType != 0 && writeType != 1) ||
                fileMoney == null || fileMoney.length != 8 ||
                dataFromHsm == null ||
                (dataFromHsm.length != 0x21 &&
                        (dataFromHsm.length != 0x09 || writeType == 0)))
            return ERROR_PARAM;
        byte[] randFromHsm, enData1, enData2;
        byte[] mac1, mac2;

        // Byte 0 of dataFromHsm is skipped. With a 33-byte input and writeType 1, the MACs come
        // from bytes 1–8 and the rest is ignored.
        int LastPos = 1;
        randFromHsm = new byte[8];
        enData1 = new byte[8];
        enData2 = new byte[8];
        mac1 = new byte[4];
        mac2 = new byte[4];

        if (writeType == 0) {
            System.arraycopy(dataFromHsm, LastPos, randFromHsm, 0, 8);
            LastPos += 8;
            System.arraycopy(dataFromHsm, LastPos, enData1, 0, 8);
            LastPos += 8;
            System.arraycopy(dataFromHsm, LastPos, enData2, 0, 8);
            LastPos += 8;
        }

        System.arraycopy(dataFromHsm, LastPos, mac1, 0, 4);
        LastPos += 4;
        System.arraycopy(dataFromHsm, LastPos, mac2, 0, 4);
        LastPos += 4;
        // Type 1 returns after parsing without sending any card command.
        if (writeType == 1) {
            return ERROR_AUTH_PSAM;
        } else {

            if (SendAPDUOK("0088000108" + Utils.byteToHexStringWOT(randFromHsm)) != 0)
                return ERROR_AUTH_IDENTITY;

            if (!Arrays.equals(recivebuff, enData1))
                return ERROR_AUTH_IDENTITY;

            if (SendAPDUOK("0082000208" + Utils.byteToHexStringWOT(enData2)) != 0)
                return ERROR_AUTH_OUTER;

            // Authentication must succeed first, then the purse file is written with mac1 and the
            // reserved file with mac2, in that order.
            String sendcmd = "04d682000c" + Utils.byteToHexStringWOT(fileMoney) + Utils.byteToHexStringWOT(mac1);
            if (SendAPDUOK(sendcmd) != 0)
                return ERROR_WRITEFILE_PURSE;

            sendcmd = Utils.byteToHexStringWOT(replyData) + Utils.byteToHexStringWOT(mac2);
            if (SendAPDUOK(sendcmd) != 0)
                return ERROR_WRITEFILE_REPLY;
            return 0;
        }
    }
}
