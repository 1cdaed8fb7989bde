/*
 * Checked exception with only a message; RankingFragment reports it as no network.
 */
package com.velvitix.assistant.erro;

/**
 * 业务异常（如无网络且本地无缓存数据）
 */
public class MyException extends Exception {

	private static final long serialVersionUID = 1L;

	public MyException(String message) {
		super(message);
	}
}
