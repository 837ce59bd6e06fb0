/*
 * Drives a card reader through multi-step command sequences and rebuilds its replies into frames,
 * reporting all output through an Android Handler. DataDeal collects incoming packets into frames
 * whose fifth byte gives the body length, then passes each body to handleReply and showresult.
 * handleReply uses the static btnindex to pick the current step and CardSelectType to pick the
 * card's command set, and it sends the next command through sendMessage each time a reply arrives.
 * A sequence ends when btnindex is set to 19, which is also the only state in which showresult
 * reports anything. Every message carries a "card_name" string, so a constructor must have stored
 * the Handler before anything is sent.
 */
package com.example.android.CardInterFace;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.android.tools.Utils;

public class CardRwCmd {
	/**
	 * Static but assigned by the constructor, so every instance and the static sendMessageV post
	 * to the Handler of the most recently built instance.
	 */
	private static Handler mHandler;
	//对于返回数据的成员变量
	public static byte[] midrecivedata = new byte[512] ;//接收数据的中间数据
	/**
	 * Holds the last complete frame, with its 5-byte header included.
	 */
	public static byte[] Sendrecivedata=null;//接收数据的最终数据
	/**
	 * Count of bytes buffered in midrecivedata that do not yet form a complete frame.
	 */
	public static int recivedatalen=0;//接收到的数据的长度
	/**
	 * Current step, from 0 to 4 as in the BTN_INDEX constants; 19 marks a finished sequence, which
	 * handleReply ignores and showresult requires. Being static, it is shared by all instances.
	 */
	public static int btnindex = 0;//保存点击按钮的索引
	/**
	 * Position within the current read sequence; it counts up once per reply and is reset to 0
	 * when the last read command is sent.
	 */
	private int cmdindex = 0;//保存点击按钮对应的指令集合的每一个指令索引
	private int WriteCmdIndex = 0;//保存对卡号进行操作的每一个指令索引
	public byte[] sendCommRe;//临时发送数据
	/**
	 * Card code chosen from replies: 1 to 4 for the four card kinds the messages name, 41 or 43
	 * for CPU variants, and 5 while the magnetic step runs.
	 */
	public int CardSelectType = 0;//保存卡的类型索引
	public boolean verified = false;//判断密码是否验证成功
	private static final int BTN_INDEX_SEND_CON= 0;
	private static final int BTN_INDEX_SEND_INIT = 1;
	private static final int BTN_INDEX_SEND_READ = 2;
	private static final int BTN_INDEX_SEND_WRITE = 3;
	private static final int BTN_INDEX_SEND_MAGNETIC = 4;

	
	private static final int CMD_INDEX_Verfiy_442 = 1;
	private static final int CMD_INDEX_Verfiy_102 = 2;
	private static final int CMD_INDEX_Verfiy_AT24 = 3;
	private static final int CMD_INDEX_Verfiy_CPU = 4;
	private static final int CMD_INDEX_Read_102_1 = 20;
	/**
	 * These codes are stored in CardSelectType as decimal 41 and 43, while the reply byte they are
	 * chosen from is 0x41 or 0x43.
	 */
	private static final int CMD_INDEX_CPU_TYPEV41 = 41;
	private static final int CMD_INDEX_CPU_TYPEV43 = 43;
	public CardRwCmd(Context context, Handler handler) {
    	this.mHandler = handler;
	}
	//发送指令的处理
	public void handleReply(byte[] reply) {
		switch (btnindex) {
		case(BTN_INDEX_SEND_CON):	
			// In the connect step, a reply of up to 9 bytes that starts with 0x3b carries the card
			// type at byte 6; a longer reply is only reported as a CPU card, and btnindex is left
			// unchanged.
			if ( 9 >= reply.length){
				if(0x3b ==reply[0]){ 
					CardSelectType = reply[6];
					switch(reply[6]){
					case 0x01:
						append("\n" + "4442卡");
						break;
					case 0x02:
						append("\n" + "102卡");
						break;
					case 0x03:
						append("\n" + "AT24卡");
						break;
					}
				}
			}else{
				append("\n" + "CPU卡");	
			}
			break;
		case BTN_INDEX_SEND_INIT:	
			if (9 >= reply.length) {
				if (0x3b == reply[0]) {
					CardSelectType = reply[6];
					verified = false;
				} else {
					verified = true;
				}
			} else {
				// A reply longer than 9 bytes defaults to CPU type 4, then byte 4 refines it; for
				// example 0x43 there sets the type to 43.
				CardSelectType = 0X04;
				if (0x41 == reply[4]) {
					CardSelectType = CMD_INDEX_CPU_TYPEV41;
				}
				if (0x43 == reply[4]) {
					CardSelectType = CMD_INDEX_CPU_TYPEV43;
				}
			}
			// A long reply leaves verified as the previous reply set it. Types 0x29 and 0x2b have
			// no case below, so btnindex stays at the init step for them.
			if(!verified){ 
				switch(CardSelectType){
				case 0x01:
					append("\n" + "4442卡");
					CardSelectType = 0x01;
					// Only the 4442 and 102 types send a verify command, taken from Verfcipher at
					// the type index; AT24 and CPU cards just mark the sequence finished.
					sendMessage(Utils.byteToHexString(CardUtils.Verfcipher[0x01]));
					btnindex =19;
					break;
				case 0x02:
					append("\n" + "102卡");
					CardSelectType = 0x02;
					sendMessage(Utils.byteToHexString(CardUtils.Verfcipher[0x02]));
					btnindex =19;
					break;
				case 0x03:
					CardSelectType = 0x03;
					append("\n" + "AT24卡");
					btnindex =19;
					break;
				case 0x04:
					CardSelectType = 0x04;
					append("\n" + "CPU卡");
					btnindex =19;
					break;
				}
			}
			break;
		case BTN_INDEX_SEND_READ:		
			boolean showcan = false;
			switch (CardSelectType) {
			case 0x01:
				append("\n" + "4442卡-r1");
				CardSelectType = 0x01;
				// Each reply advances cmdindex and sends the next read command. For 4442, the
				// first reply sends ReadDataA[1]; the second sends ReadDataB[1], then resets
				// cmdindex and sets btnindex to 19.
				cmdindex++;
				switch (cmdindex) {
				case 0x01:
					sendMessage(Utils.getString(CardUtils.ReadDataA[CardSelectType]));
					break;
				case 0x02:
					sendMessage(Utils.getString(CardUtils.ReadDataB[CardSelectType]));
					cmdindex = 0;
					btnindex = 19;
					break;
				}
				break;
			case 0x02:
				append("\n" + "102卡");	
				CardSelectType = 0x02;
				cmdindex++;
				switch(cmdindex){
				case 0x01:
					sendMessage(Utils.getString(CardUtils.ReadDataA[CardSelectType]));
					break;
				case 0x02:
					sendMessage(Utils.getString(CardUtils.ReadDataB[CardSelectType]));
					break;
				case 0x03:
					sendMessage(Utils.getString(CardUtils.ReadDataC[CardSelectType]));
					cmdindex = 0;
					btnindex =19;
					break;
				}
				break;
			case 0x03:
				append("\n" + "AT24卡-r");	
				CardSelectType = 0x03;
				// AT24 needs a single read command, so it ends the sequence at once.
				sendMessage(Utils.getString(CardUtils.ReadDataA[CardSelectType]));
				cmdindex = 0;
				btnindex = 19;
				break;
			case 0x04:
				if(showcan) {
					append("\n" + "CPU卡-rv");
					CardSelectType = 0x04;
					cmdindex++;
					switch(cmdindex){
					case 0x01:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x01]));
						appendSend("选择MF文件。。");
						break;
					case 0x02:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x02]));
						appendSend("选择DF文件。。");
						break;
					case 0x03:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x03]));
						appendSend("读基本信息文件。。");
						break;	
					case 0x04:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x04]));
						appendSend("读钱包文件。。");
						break;	
					case 0x05:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x05]));
						appendSend("读参数信息文件。。");
						break;	
					case 0x06:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x06]));
						appendSend("。。");
						break;
					case 0x07:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x07]));
						appendSend("读参数信息文件。。");
						break;
					case 0x08:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x08]));
						appendSend("。。");
						break;
					case 0x09:
						sendMessage(Utils.getString(CardUtils.ReadDataF[0x09]));
						appendSend("读返写信息文件。。");
						cmdindex = 0;
						btnindex = 19;
						break;
					}
					break;
				}else{
					// The CPU type 4 read walks four commands, ReadDataA to ReadDataD at index 4;
					// the break inside each branch keeps control from falling into the type 41
					// case.
					append("\n" + "CPU卡-r");
					cmdindex++;
					switch(cmdindex){
					case 0x01:
						sendMessage(Utils.getString(CardUtils.ReadDataA[CardSelectType]));
						break;
					case 0x02:
						sendMessage(Utils.getString(CardUtils.ReadDataB[CardSelectType]));
						break;
					case 0x03:
						sendMessage(Utils.getString(CardUtils.ReadDataC[CardSelectType]));
						break;
					case 0x04:
						sendMessage(Utils.getString(CardUtils.ReadDataD[CardSelectType]));
						cmdindex = 0;
						btnindex = 19;
						break;
					}
					break;
				}		
			// Type 41 runs nine commands, ReadDataF[1] to ReadDataF[9], one per reply, and posts a
			// status text with each.
			case CMD_INDEX_CPU_TYPEV41:
				append("\n" + "CPU卡V1-rv");
				CardSelectType = CMD_INDEX_CPU_TYPEV41;
				cmdindex++;
				switch(cmdindex){
				case 0x01:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x01]));
					appendSend("选择MF文件。。");
					break;
				case 0x02:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x02]));
					appendSend("选择DF文件。。");
					break;
				case 0x03:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x03]));
					appendSend("读基本信息文件。。");
					break;	
				case 0x04:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x04]));
					appendSend("读钱包文件。。");
					break;	
				case 0x05:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x05]));
					appendSend("读参数信息文件1。。");
					break;	
				case 0x06:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x06]));
					appendSend("。。");
					break;
				case 0x07:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x07]));
					appendSend("读参数信息文件2。。");
					break;
				case 0x08:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x08]));
					appendSend("。。");
					break;
				case 0x09:
					sendMessage(Utils.getString(CardUtils.ReadDataF[0x09]));
					appendSend("读返写信息文件。。");
					cmdindex = 0;
					btnindex = 19;
					break;
				}
				break;
			// Type 43 runs eight commands starting at ReadDataG[2], so step n sends entry n+1; for
			// example step 8 sends ReadDataG[9] and ends the sequence.
			case CMD_INDEX_CPU_TYPEV43:
				append("\n" + "CPU卡V3-rv");
				CardSelectType = CMD_INDEX_CPU_TYPEV43;
				cmdindex++;
				switch(cmdindex){
				case 0x01:
					sendMessage(Utils.getString(CardUtils.ReadDataG[0x02]));
					appendSend("选择DF文件。。");
					break;	
				case 0x02:
					sendMessage(Utils.getString(CardUtils.ReadDataG[0x03]));
					appendSend("读基本信息文件。。");
					break;	
				case 0x03:
					sendMessage(Utils.getString(CardUtils.ReadDataG[0x04]));
					appendSend("读购电信息文件。。");
					break;	
				case 0x04:
					sendMessage(Utils.getString(CardUtils.ReadDataG[0x05]));
					appendSend("读取当前套电价文件。。");
					break;
				case 0x05:
					sendMessage(Utils.getString(CardUtils.ReadDataG[0x06]));
					appendSend("。。");
					break;
				case 0x06:
					sendMessage(Utils.getString(CardUtils.ReadDataG[0x07]));
					appendSend("读备用套电价文件。。");
					break;
				case 0x07:
					sendMessage(Utils.getString(CardUtils.ReadDataG[0x08]));
					appendSend("。。");
					break;
				case 0x08:
					sendMessage(Utils.getString(CardUtils.ReadDataG[0x09]));
					appendSend("读返写信息文件。。");
					cmdindex = 0;
					btnindex = 19;
					break;
				}
				break;
			}
			break;
		case BTN_INDEX_SEND_WRITE:		
			String writedatamid;
			switch (CardSelectType) {
			case 0x01:
				append("\n" + "4442卡-w");
				CardSelectType = 0x01;
				WriteCmdIndex++;
				switch (WriteCmdIndex) {
				case 0x01:
					// The payload is the hex of the WriteDataA prefix, a random value, a fixed run
					// of hex bytes and another random value. It is converted to bytes and back to
					// a string before sendMessage parses it again.
					writedatamid = Utils.getString(Utils
							.hexString2HexBytes(Utils
									.bytesToHexString(CardUtils.WriteDataA[CardSelectType])
									+ Utils.getRandomValue(12)
									+ "161718191a1b1c1d1e1f"
									+ "202122232425262728292a2b2c2d2e2f"
									+ "303132333435363738393a3b3c3d3e3f"
									+ "40414243444546474849"
									+ Utils.getRandomValue(12)));
					sendMessage(writedatamid);
					break;
				case 0x02:
					writedatamid = Utils.getString(Utils
							.hexString2HexBytes(Utils
									.bytesToHexString(CardUtils.WriteDataB[CardSelectType])
									+ Utils.getRandomValue(12)
									+ "161718191a1b1c1d1e1f"
									+ "202122232425262728292a2b2c2d2e2f"
									+ "303132333435363738393a3b3c3d3e3f"
									+ "40414243444546474849"
									+ Utils.getRandomValue(12)));
					sendMessage(writedatamid);
					WriteCmdIndex = 0;
					btnindex = 19;
					break;
				}
				break;
			case 0x02:
				append("\n" + "102卡-w");
				CardSelectType = 0x02;
				WriteCmdIndex ++;
				switch(WriteCmdIndex){
				case 0x01:
					// Same layout as the 4442 write, except that the trailing random value uses 10
					// instead of 12.
					writedatamid = Utils.getString(Utils.hexString2HexBytes(
							Utils.bytesToHexString(CardUtils.WriteDataA[CardSelectType]) + 
							Utils.getRandomValue(12) +
							"161718191a1b1c1d1e1f" + 
							"202122232425262728292a2b2c2d2e2f" + 
							"303132333435363738393a3b3c3d3e3f" + 
							"40414243444546474849" + 
							Utils.getRandomValue(10)));
					sendMessage(writedatamid);
					break;
				case 0x02:
					writedatamid = Utils.getString(Utils.hexString2HexBytes(
							Utils.bytesToHexString(CardUtils.WriteDataB[CardSelectType]) + 
							Utils.getRandomValue(12) +
							"161718191a1b1c1d1e1f" + 
							"202122232425262728292a2b2c2d2e2f" + 
							"303132333435363738393a3b3c3d3e3f" + 
							"40414243444546474849" + 
							Utils.getRandomValue(10)));
					sendMessage(writedatamid);
					WriteCmdIndex = 0;
					btnindex =19;
					break;
				}
				break;
			case 0x03:
				append("\n" + "AT24卡-w");	
				CardSelectType = 0x03;
				writedatamid = Utils.getString(Utils.hexString2HexBytes(
						Utils.bytesToHexString(CardUtils.WriteDataA[CardSelectType]) + 
						Utils.getRandomValue(12) +
						"161718191a1b1c1d1e1f" + 
						"202122232425262728292a2b2c2d2e2f" + 
						"303132333435363738393a3b3c3d3e3f" + 
						"40414243444546474849" + 
						Utils.getRandomValue(12)));
				sendMessage(writedatamid);
				WriteCmdIndex = 0;
				btnindex = 19;
				break;
			// The CPU write sends nothing and leaves btnindex at the write step, so each further
			// reply repeats only this notice.
			case 0x04:
				append("\n" + "CPU卡-w");	
				CardSelectType = 0x04;
				break;
			}
			break;
		case BTN_INDEX_SEND_MAGNETIC:
			// Setting type 5 makes DataDeal show the replies of this step as text instead of
			// passing them to handleReply.
			String mcmdStringV = "00cd000105 5566000000";
			CardSelectType = 0x05;
			sendMessage(mcmdStringV);
			sendMessageV("请刷卡。。");	
			break;
		}	
	}
	/**
	 * Posts status text with message code 14.
	 */
	private void appendSend(String mstring) {
		Message msg = mHandler.obtainMessage(14);
		Bundle bundle = new Bundle();
		bundle.putString("card_name", mstring);  
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	/**
	 * Posts with message code 13; being static, it needs a constructor to have set mHandler first.
	 */
	public static void sendMessageV(String text) {  //发送指令数据 
		Message msg = mHandler.obtainMessage(13);
		Bundle bundle = new Bundle();
		bundle.putString("card_name", text);  
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	/**
	 * Posts received-data text with message code 12.
	 */
	private void sendMessageR(String text) {  //返回数据的返回 
		Message msg = mHandler.obtainMessage(12);
		Bundle bundle = new Bundle();
		bundle.putString("card_name", text);  
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Spaces are stripped before the hex is parsed. Commands of up to 20 bytes are posted whole;
	 * longer ones lose their first 5 bytes and go out in 15-byte chunks.
	 */
	private void sendMessage(String hexString) {  //发送数据  
		byte[] sendmsg = Utils.hexString2HexBytes(hexString.trim().replace(" ", ""));
		if (sendmsg!=null) {
			if (sendmsg.length <= 20) {
				sendMessageV(Utils.byteToHexStringWOT(sendmsg));
			} else {
				// Example: a 46-byte command leaves a 41-byte body, sent as chunks of 15, 15 and
				// 11. Only the last chunk, the one with at most 15 bytes left, is formatted with
				// getString(..., true). The 200 ms sleep after each chunk blocks the caller, 600
				// ms in that example.
				byte[] middata = new byte[sendmsg.length - 5];
				System.arraycopy(sendmsg, 5, middata, 0, sendmsg.length - 5);
				int pointnum = 0;// middata的读写点索引
				while (pointnum < middata.length) {
					int lestnum = middata.length - pointnum;// 剩余没有发送的数组长度
					byte[] send20data = new byte[15];
					byte[] senddata;
					if (lestnum > 15) {
						System.arraycopy(middata, pointnum, send20data, 0, 15);// 取一帧数据
						String StringCD = Utils.getString(send20data,false)
								.trim().replace(" ", "");
						senddata = Utils.hexString2HexBytes(StringCD);// 转成带命令头的byte数组
					} else {
						send20data = new byte[lestnum];
						System.arraycopy(middata, pointnum, send20data, 0,
								lestnum);// 取一帧数据
						String StringCD = Utils.getString(send20data,true)
								.trim().replace(" ", "");
						senddata = Utils.hexString2HexBytes(StringCD);// 转成带命令头的byte数组
					}
					pointnum += 15;
					sendMessageV(Utils.byteToHexString(senddata));
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// An interrupt only prints the trace; the loop goes on to the next chunk.
						e.printStackTrace();
					} 
				}
			}
		}
	}
	/**
	 * Posts card-type text with message code 5.
	 */
	private void append(String mstring) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("card_name", mstring);  
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	public int getCmdindex() {
		return cmdindex;
	}
	public void setCmdindex(int cmdindex) {
		this.cmdindex = cmdindex;
	}
	public int getBtnindex() {
		return btnindex;
	}
	/**
	 * Writes the shared static field, so the change is seen by every instance.
	 */
	public void setBtnindex(int btnindex) {
		this.btnindex = btnindex;
	}
	/**
	 * The argument is ignored. btnindex is set to the init step before the fixed command goes out,
	 * so the reply is routed to the init case of handleReply.
	 */
	public void IniCard(String mstring) {
		String mcmdStringV = "00CD0001050012000000";
		byte[] sendmsg = Utils.hexString2HexBytes(mcmdStringV.trim().replace(" ", ""));// 转成带命令头的byte数组
		if (sendmsg!=null) {
			btnindex = BTN_INDEX_SEND_INIT;
			sendMessageV(Utils.byteToHexStringWOT(sendmsg));		
		}
	}
	/**
	 * Posts the given hex command whole, whatever its length, without touching btnindex or the
	 * other state.
	 */
	public void SendCmd(String mstring) {
		byte[] sendmsg = Utils.hexString2HexBytes(mstring.trim().replace(" ", ""));// 转成带命令头的byte数组
		if (sendmsg!=null) {
			sendMessageV(Utils.byteToHexStringWOT(sendmsg));		
		}
	}
	/*
	* 读用户信息
	* */
	public void ReadUserInfo(byte[] cardNum,byte[] randFromCard,byte[] fileParam,byte[] fileMoney,byte[] filePrice1,byte[] filePrice2,byte[] fileReply ){
	}
	/*
	* 写用户信息
	* */
	public void WriteUserInfo(int writeType,byte[] fileParam,byte[] fileMoney,byte[] filePrice1,byte[] filePrice2,byte[] dataFromHsm ){
	}
	/*
	* @Param writeType 表示写卡方式
	* fileMoney表示钱包
	* dataFromHsm表示返写文件信息
	* */
	public void WritePurse(int writeType,byte[] fileMoney,byte[] dataFromHsm){ }
	//对卡片操作结果的显示
	public void showresult(int cmdselectindex,byte[] result){
		// Reports only after a sequence has finished; cmdselectindex is the step that was active
		// before handleReply ran. A status of 0x90 0x00 in the first two bytes counts as success,
		// and those checks expect at least two bytes.
		if(19 == btnindex){
			switch(cmdselectindex){
			case BTN_INDEX_SEND_INIT:
				switch(CardSelectType ){
				case 1:
					// Masking with 0xff is needed because 0x90 is negative as a Java byte.
					if(0x90 ==(result[0] & 0xff) && result[1] == 0x00 ){
						appendSend("初始化SLE4442卡成功");
					}
					break;
				case 2:
					if(0x90 ==(result[0] & 0xff) && result[1] == 0x00 ){
						appendSend("初始化AT88SC102卡成功");
					}else if(0x3b !=result[0]){
						appendSend("初始化AT88SC102卡失败！");
					}
					break;
				case 3:
					// AT24, CPU and unknown types report success without checking the reply.
					appendSend("初始化AT24卡成功");
					break;
				case 4:
					appendSend("初始化CPU购电卡成功");
					break;
				default :
					appendSend("初始化成功");
					break;
				}
				break;
			case BTN_INDEX_SEND_READ:
				if(0x90 ==(result[0] & 0xff) && result[1] == 0x00 ){
					appendSend("读卡成功");
				}
				if(0x6d ==(result[0] & 0xff)){
					appendSend("读卡失败");
				}
				break;
			case BTN_INDEX_SEND_WRITE:
				if(0x90 ==(result[0] & 0xff) && result[1] == 0x00 ){
					appendSend("写卡成功");
				}
				break;
			}
		}
	}
	// 接收数据的处理
	public void DataDeal(byte[] packet) {
		int cmdlen;
		byte[] Tbyte;
		byte[] body = null;
		boolean reciveOk = false;
		// A null packet is ignored and leaves any buffered bytes in place.
		if (packet == null) {
			return;
		}
		// If the new packet would overflow the 512-byte buffer, the buffered bytes are dropped.
		// For example, 510 buffered plus 4 new restarts with just the 4. A single packet over 512
		// bytes is discarded.
		if (recivedatalen < 0 || recivedatalen + packet.length > midrecivedata.length) {
			recivedatalen = 0;
			midrecivedata = new byte[512];
			if (packet.length > midrecivedata.length) {
				return;
			}
		}
		// 将接收到的数据存储到midrecivedata
		System.arraycopy(packet, 0, midrecivedata, recivedatalen, packet.length);
		recivedatalen += packet.length;//本次接收到的字节数+之前的字节数
		if (recivedatalen > 5) {
			// A frame is 5 header bytes plus the body length from byte 4, at most 255 + 5 = 260
			// bytes. No frame is detected until more than 5 bytes are buffered.
			cmdlen = midrecivedata[4] & 0xff;//返回命令体的字节数
			if (cmdlen == (recivedatalen - 5)) {//若收到的字节数正好是指令核数据的字节数
				Sendrecivedata = new byte[recivedatalen];
				System.arraycopy(midrecivedata, 0, Sendrecivedata, 0,
						recivedatalen);
				recivedatalen = 0;
				midrecivedata = new byte[512];
				reciveOk = true;
			}
			// Example: 12 bytes buffered with body length 3 give an 8-byte frame, and 4 bytes stay
			// buffered. Only one frame is taken per call, so a complete frame left over waits for
			// the next packet.
			if (cmdlen < (recivedatalen - 5)) {//收到的字节数多于一条指令，多出的部分留待下次处理
				Sendrecivedata = new byte[cmdlen + 5];
				System.arraycopy(midrecivedata, 0, Sendrecivedata, 0,
						cmdlen + 5);
				Tbyte = new byte[recivedatalen - cmdlen - 5];
				System.arraycopy(midrecivedata, cmdlen + 5, Tbyte, 0,
						recivedatalen - cmdlen - 5);
				midrecivedata = new byte[512];
				System.arraycopy(Tbyte, 0, midrecivedata, 0, recivedatalen
						- cmdlen - 5);
				recivedatalen = recivedatalen - cmdlen - 5;
				reciveOk = true;
			}
		}
		// byte -> String
		if (reciveOk) {
			// Only the body after the 5-byte header is passed on. Type 5 (magnetic) bodies are
			// shown as text while the swipe step runs; all others are shown as hex and then drive
			// the next step in handleReply.
			body = new byte[Sendrecivedata.length - 5];
			System.arraycopy(Sendrecivedata, 5, body, 0, Sendrecivedata.length - 5);
			// The magnetic text branch needs both type 5 and btnindex at the magnetic step; a
			// reply in any other state is handled as hex.
			if (5 == CardSelectType && BTN_INDEX_SEND_MAGNETIC == btnindex) {
				String tmp = new String(body, 0, body.length);
				sendMessageR(tmp);
			} else {
				sendMessageR(Utils.byteToHexStringWOT(body));
				// handleReply runs before showresult, so showresult sees btnindex after this
				// response may have set it to 19, and the step it ended as its selector.
				int step = btnindex;
				handleReply(body);	
				showresult(step,body);
			}
		}		

	}
	}
