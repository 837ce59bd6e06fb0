package com.syrerel.mia.spg;

//自动生成此文-勿动!
public final class BuildConfig {

	public final static boolean DEBUG = true;
}
