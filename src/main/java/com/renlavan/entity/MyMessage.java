/*
 * Pairs a GloablDef.IHandleMsg handler with a string parameter. Both are set once in the
 * constructor, and this class only reads them afterwards through its getters.
 */
package com.renlavan.entity;

import com.renlavan.global.GloablDef;

/**
 * 消息体: 处理者和参数, GloablDef.handleMessage 拆开后交给处理者.
 */
public class MyMessage {
    private GloablDef.IHandleMsg iHandleMsg;
    private String param;

    public MyMessage(GloablDef.IHandleMsg iHandleMsg, String param) {
        this.iHandleMsg = iHandleMsg;
        this.param = param;
    }

    public GloablDef.IHandleMsg getiHandleMsg() {
        return iHandleMsg;
    }

    public String getParam() {
        return param;
    }
}
