/*
 * Routes messages through one Handler. The constructor stores the newest instance in a static
 * field that sendMsg posts to, so an instance must exist before sendMsg runs. handleMessage
 * unwraps the MyMessage in msg.obj, swaps in its parameter and passes the message to that
 * MyMessage's IHandleMsg.
 */
package com.renlavan.global;

import android.os.Handler;
import android.os.Message;

import com.renlavan.entity.MyMessage;

public class GloablDef extends Handler {
    public static boolean mIsFirstRun;
    public static final int MSG_JS_HANDLE = 0x1;
    public static final int MSG_DOWNLOAD_WECLOME_IMG = 0x2;
    public static final int MSG_DOWNLOAD_ICON = 0x3;


    private static Handler mHandle;
    public interface IHandleMsg {
        void handleMsg(Message message);
    }

    public static void sendMsg(Message msg) {
        mHandle.sendMessage(msg);
    }
    public GloablDef() {
        super();
        mHandle = this;
    }

    @Override
    public void handleMessage(Message msg) {
        MyMessage mymsg = (MyMessage)msg.obj;
        IHandleMsg handle = (IHandleMsg) mymsg.getiHandleMsg();
        msg.obj = mymsg.getParam();
        handle.handleMsg(msg);
    }
}
