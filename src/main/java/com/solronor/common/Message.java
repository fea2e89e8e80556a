/*
 * Immutable result pairing a state code with an optional text; the one-argument constructor leaves
 * the message null.
 */
package com.solronor.common;

/**
 * 操作结果: state 1 正常, 0 异常.
 */
public class Message {

	private int state;

	private String message;

	public Message(int state) {
		this.state = state;
	}

	public Message(int state, String msg) {
		this.state = state;
		this.message = msg;
	}

	public int getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}
}
