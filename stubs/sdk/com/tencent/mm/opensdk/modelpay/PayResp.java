// Stand-in for the WeChat Open SDK's PayResp: the answer to a PayReq (type 5).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	public String returnKey;

	public int getType() { return 5; }
}
