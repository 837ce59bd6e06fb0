package com.syrerel.mia.spg.weight.dialog;

/**
 * 对话框按钮点击回调
 *
 */
public interface SDListener {
	/**
	 * 
	 * @param status -1 左按钮 1 右按钮 0 单按钮或自动关闭
	 * @param text 按钮文字或输入内容
	 */
	public void onClick(int status, String text);
}
