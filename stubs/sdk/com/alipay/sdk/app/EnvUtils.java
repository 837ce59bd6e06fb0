// Stand-in for the Alipay SDK's EnvUtils: which Alipay environment (sandbox or online) pay requests go to.
package com.alipay.sdk.app;

public class EnvUtils {
	public enum EnvEnum { SANDBOX, ONLINE }

	static EnvEnum env = EnvEnum.ONLINE;

	public static void setEnv(EnvEnum e) { env = e; }
}
