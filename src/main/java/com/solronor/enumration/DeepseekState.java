/*
 * Use getCode rather than ordinal(): MULTI_TEMPLATE has ordinal 4 but code 6, so the two diverge.
 */
package com.solronor.enumration;

/**
 * DeepSeek选表会话状态; 前端以curState回传上一次的状态.
 * 0/1/2/6 后发送新问题, 3 补充参数, 3/6 不再按名称过滤模板.
 */
public enum DeepseekState {
	NO_TEMPLATE(0),
	PARSE_RIGHT_WITH_ID(1),
	PARSE_RIGHT_WITH_ID_PARAM(2),
	PARAMS_INSUFF(3),
	MULTI_TEMPLATE(6);

	private final int code;

	DeepseekState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
