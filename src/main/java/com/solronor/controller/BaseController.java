/*
 * Gives subclass controllers shorthand factories for Message replies, with status 1 for success or
 * 0 for error, optionally carrying a text.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.common.Message;

public class BaseController {
    /**
     * 系统正常返回状态
     */
    private static int OK = 1;

    /**
     * 系统异常返回状态
     */
    private static int ERROR = 0;

    /**
     * 正常消息提示(不携带消息)
     */
    protected Message ok() {
        return new Message(OK);
    }

    /**
     * 正常消息返回(携带消息)
     */
    protected Message ok(String msg) {
        return new Message(OK, msg);
    }

    /**
     * 异常消息提示(不携带消息)
     */
    protected Message error() {
        return new Message(ERROR);
    }

    /**
     * 异常消息提示(携带消息)
     */
    protected Message error(String msg) {
        return new Message(ERROR, msg);
    }

    /**
     * 异常消息提示(携带消息),以JSON字符串返回
     */
    protected String errorStr(String msg) {
        // Serializes the same error Message with fastjson, for handlers that return a String
        // instead of an object.
        return JSONObject.toJSONString(new Message(ERROR, msg));
    }

}
