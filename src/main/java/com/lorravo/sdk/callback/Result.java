/*
 * Base result passed to SDK listeners, holding an event type, a code, a message and a status
 * string. Only type, code and message have getters; status is written at login and appears only in
 * toString output.
 */
package com.lorravo.sdk.callback;

/**
 * 回调结果：类型、结果码（0 为成功）、信息、状态
 */
public class Result {

    private GBConstants.GBCallbackType type;
    private int code;
    private String message;
    private String status;

    public GBConstants.GBCallbackType getType() {
        return type;
    }

    public void setType(GBConstants.GBCallbackType type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "type=" + type + ", code=" + code + ", message=" + message + ", status=" + status;
    }
}
