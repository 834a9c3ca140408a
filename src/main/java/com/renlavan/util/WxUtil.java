/*
 * Entry point for in-app WeChat sharing. shareWxContent checks that the WeChat client is
 * installed, then maps a numeric target code to a content kind and scene and hands the content to
 * the shared WechatShareManager. bmpToByteArray turns bitmaps into the PNG bytes that
 * WechatShareManager puts in thumbnails. The static context and mShareManager must both be
 * assigned before shareWxContent is called, since it uses them without checks.
 */
package com.renlavan.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * WxUtil.
 */
public class WxUtil {
    // 不同开发者会有不同的appid
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Used for the install check and for every toast raised here.
     */
    public static Context context;
    /**
     * Must hold a manager before shareWxContent reaches any share case.
     */
    public static WechatShareManager mShareManager;
    /**
     * 应用内发起分享. 分享到微信好友、圈子.
     *
     * @param sharewhere 分享的端.
     * @param content    分享的文本内容.
     */
    public static void shareWxContent(int sharewhere, String content, String title,
                                      String url, String mediaUrl) {
        //调取微信的分享.
        if (isWeixinAvilible(context)) {
            // Codes: 1 text to chat, 2 picture to chat, 3 picture to timeline, 4 video to
            // timeline, 5 video to chat, 6 text to timeline, 7 web page to timeline; any other
            // code does nothing.
            switch (sharewhere) {
                // Only the argument this case uses is checked for null; title, url and mediaUrl
                // are ignored.
                case 0x1:
                    //////////////////////////////分享到好友//////////////////////////////////////
                    if (content == null)
                        Toast.makeText(context, "分享的内容为空。", Toast.LENGTH_LONG).show();
                    else {
                        // The casts rely on the getters returning these subclasses, which they
                        // build on each call.
                        WechatShareManager.ShareContentText shareContentText =
                                (WechatShareManager.ShareContentText) mShareManager.getShareContentText(content);
                        mShareManager.shareByWebchat(shareContentText, WechatShareManager.WECHAT_SHARE_TYPE_TALK);
                    }
                    break;
                // Cases 2 and 3 differ only in the scene passed.
                case 0x2:
                    //////////////////////////////图片分享到好友//////////////////////////////////////
                    if (mediaUrl == null)
                        Toast.makeText(context, "分享的内容为空。", Toast.LENGTH_LONG).show();
                    else {
                        WechatShareManager.ShareContentPicture shareContentPicture
                                = (WechatShareManager.ShareContentPicture) mShareManager.getShareContentPicture(mediaUrl);
                        mShareManager.shareByWebchat(shareContentPicture,
                                WechatShareManager.WECHAT_SHARE_TYPE_TALK);
                    }
                    break;
                case 0x3:
                    ////////////////////////////////////图片////////////////////////////////////////
                    if (mediaUrl == null)
                        Toast.makeText(context, "分享的内容为空。", Toast.LENGTH_LONG).show();
                    else {
                        WechatShareManager.ShareContentPicture shareContentPicture
                                = (WechatShareManager.ShareContentPicture) mShareManager.getShareContentPicture(mediaUrl);
                        mShareManager.shareByWebchat(shareContentPicture,
                                WechatShareManager.WECHAT_SHARE_TYPE_FRENDS);
                    }
                    break;
                // Cases 4 and 5 likewise differ only in scene: 4 uses FRENDS and 5 uses TALK.
                case 0x4:
                    ///////////////////////////////////视频////////////////////////////////////////
                    if (mediaUrl == null)
                        Toast.makeText(context, "分享的内容为空。", Toast.LENGTH_LONG).show();
                    else {
                        WechatShareManager.ShareContentVideo shareContentVideo
                                = (WechatShareManager.ShareContentVideo) mShareManager.getShareContentVideo(mediaUrl);
                        mShareManager.shareByWebchat(shareContentVideo,
                                WechatShareManager.WECHAT_SHARE_TYPE_FRENDS);
                    }

                    break;
                case 0x5:
                    //////////////////////////////微信朋友视频//////////////////////////////////////
                    if (mediaUrl == null)
                        Toast.makeText(context, "分享的内容为空。", Toast.LENGTH_LONG).show();
                    else {
                        WechatShareManager.ShareContentVideo shareContentVideo
                                = (WechatShareManager.ShareContentVideo) mShareManager.getShareContentVideo(mediaUrl);
                        mShareManager.shareByWebchat(shareContentVideo,
                                WechatShareManager.WECHAT_SHARE_TYPE_TALK);
                    }
                    break;
                // Unlike case 1, content is not checked for null here and is passed on as the
                // share text.
                case 0x6:
                    ////////////////////////////////////文本////////////////////////////////////////
                    WechatShareManager.ShareContentText shareContentText =
                            (WechatShareManager.ShareContentText) mShareManager.getShareContentText(content);
                    mShareManager.shareByWebchat(shareContentText, WechatShareManager.WECHAT_SHARE_TYPE_FRENDS);
                    break;
                // Here -1 fills the picture resource, mediaUrl becomes the thumbnail image URL
                // that shareWebPage downloads, and title, content and url become the page's title,
                // description and link.
                case 0x7:
                    ////////////////////////////////超链接跳转//////////////////////////////////////
                    WechatShareManager.ShareContentWebpage shareContentWebpage =
                            (WechatShareManager.ShareContentWebpage) mShareManager.getShareContentWebpag(title, content,
                                    url, -1, mediaUrl);
                    mShareManager.shareByWebchat(shareContentWebpage, WechatShareManager.WECHAT_SHARE_TYPE_FRENDS);
                    break;
                default:
                    break;
            }
        } else {
            // Shown when no installed package is named com.tencent.mm.
            Toast.makeText(context, "您还没有安装微信，请先安装微信客户端", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    //判断是否安装微信.
    public static boolean isWeixinAvilible(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        // Flag 0 asks for basic package info only; the loop stops at the first exact name match,
        // and a null list counts as not installed.
        List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
        if (pInfo != null) {
            for (int i = 0; i < pInfo.size(); i++) {
                String pn = pInfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Bitmap转换成byte[].
     *
     * @param bmp         位图.
     * @param needRecycle 转换后是否回收位图.
     * @return 数组.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. compress writes all the bytes
        // into output before the optional recycle, so they are still read afterwards.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle)
            bmp.recycle();

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
