/*
 * Shares text, pictures, web pages and videos to WeChat through the open SDK. getInstance builds
 * one manager that registers the app id. Callers take a content object from a getShareContent
 * method and pass it to shareByWebchat, which switches on the content's share way. The chosen path
 * builds a WXMediaMessage and a SendMessageToWX.Req for that kind. The picture and web page paths
 * download their image from a URL on the calling thread before sending, and show a toast if that
 * throws.
 */
package com.renlavan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.renlavan.gaodanyi.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * 微信分享.
 */

public class WechatShareManager {
    /**
     * Passed through as req.scene: 0 and 1 match the SDK's chat session and timeline scenes.
     */
    public static final int WECHAT_SHARE_TYPE_TALK = 0;
    public static final int WECHAT_SHARE_TYPE_FRENDS = 1;

    /**
     * 分享消息的编码.
     */
    public static final int WECHAT_SHARE_WAY_TEXT = 1;
    /**
     * Each ShareContent subclass returns one of these from getShareWay, and shareByWebchat picks
     * its send path by it.
     */
    public static final int WECHAT_SHARE_WAY_PICTURE = 2;
    public static final int WECHAT_SHARE_WAY_WEBPAGE = 3;
    public static final int WECHAT_SHARE_WAY_VIDEO = 4;

    /**
     * 缩略图的长度.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * 上下文.
     */
    private Context mContext;
    /**
     * 微信分享的接口.
     */
    private IWXAPI mWXApi;

    /**
     * 微信分享的内容.
     */
    private ShareContent mShareContentText;
    /**
     * Each field keeps only the latest content of its kind built by the matching getter.
     */
    private ShareContent mShareContentPicture;
    private ShareContent mShareContentWebpag;
    private ShareContent mShareContentVideo;

    private static WechatShareManager mInstance;

    private WechatShareManager(Context context) {
        // The context is kept for toasts and, in shareVideo, for loading the thumbnail drawable.
        this.mContext = context;
        initWechatShare(context);
    }

    /**
     * The manager is built lazily on the first call; later calls return it unchanged and ignore
     * their context argument.
     */
    public static WechatShareManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WechatShareManager(context);
        }

        return mInstance;
    }

    /**
     * 初始化微信分享接口. 提前申请APPID的方式进行分享.
     */
    private void initWechatShare(Context context) {
        //初始化.
        if (mWXApi == null)
            mWXApi = WXAPIFactory.createWXAPI(context, WxUtil.APP_ID, true);
        // registerApp runs on every call, while createWXAPI is skipped when the api already
        // exists.
        mWXApi.registerApp(WxUtil.APP_ID);
    }

    public void shareByWebchat(ShareContent shareContent, int toWechatType) {
        // An unknown share way falls into the empty default, so nothing is sent and no error is
        // shown.
        switch (shareContent.getShareWay()) {
            case WECHAT_SHARE_WAY_PICTURE:
                sharePicture(shareContent, toWechatType);
                break;
            case WECHAT_SHARE_WAY_TEXT:
                shareText(shareContent, toWechatType);
                break;
            case WECHAT_SHARE_WAY_WEBPAGE:
                shareWebPage(shareContent, toWechatType);
                break;
            case WECHAT_SHARE_WAY_VIDEO:
                shareVideo(shareContent, toWechatType);
                break;
            default:

        }
    }

    /**
     * Every content is rebuilt on each call, so each share sends the arguments it is given.
     */
    public ShareContent getShareContentText(String content) {
        mShareContentText = new ShareContentText(content);
        return mShareContentText;
    }

    public ShareContent getShareContentPicture(String url) {
        mShareContentPicture = new ShareContentPicture(url);
        return mShareContentPicture;
    }

    public ShareContent getShareContentWebpag(String title, String content, String url, int dres, String imgUrl) {
        mShareContentWebpag = new ShareContentWebpage(title,content, url, dres, imgUrl);
        return mShareContentWebpag;
    }

    public ShareContent getShareContentVideo(String url) {
        mShareContentVideo = new ShareContentVideo(url);
        return mShareContentVideo;
    }

    private void shareText(ShareContent shareContent, int toWechatType) {
        String text = shareContent.getContent();
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The same text also fills the message description.
        msg.description = text;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("textshare"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        // toWechatType picks the chat or timeline scene.
        req.scene = toWechatType;
        // 调用api接口发送数据到微信
        mWXApi.sendReq(req);
    }

    private void sharePicture(ShareContent shareContent, int toWechatType) {

        try {
            URL url = new URL(shareContent.getURL());
            // The picture is fetched on the thread that called shareByWebchat; a bad URL or I/O
            // error lands in the catch and shows the failure toast.
            InputStream stream = url.openStream();
            Bitmap bmp = BitmapFactory.decodeStream(stream);
            stream.close();
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // Both sides are scaled to THUMB_SIZE regardless of aspect ratio, so a 600 by 300
            // picture becomes a stretched 150 by 150 thumbnail.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            // bmpToByteArray recycles the thumbnail after encoding it as PNG.
            msg.thumbData = WxUtil.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("imgshareappdata"); // transaction字段用于唯一标识一个请求
            req.message = msg;
            req.scene = toWechatType;
            mWXApi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "分享图片失败.", Toast.LENGTH_SHORT).show();
        }

    }

    private void shareWebPage(ShareContent httpContent, int toWechatType) {
        try {
            //初始化一个WXWebpageObject，填写url
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = httpContent.getURL();

            //用WXWebpageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = httpContent.getTitle();
            msg.description = httpContent.getContent();


           // The thumbnail is decoded from the picture URL handed in with the page.
           URL url = new URL(httpContent.getImgUrl());
            InputStream stream = url.openStream();
            Bitmap thumb = BitmapFactory.decodeStream(stream);
            stream.close();
            // A picture that cannot be decoded only raises a toast; the page is still sent without
            // a thumbnail.
            if (thumb == null)
            {
                Toast.makeText(mContext, "图片不能为空", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The downloaded picture is encoded at its full size, whereas the picture and
                // video paths scale to THUMB_SIZE first.
                msg.thumbData = WxUtil.bmpToByteArray(thumb, true);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = toWechatType;
            mWXApi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
            // A null or malformed image URL or a failed download also ends here, and then no page
            // is sent.
            Toast.makeText(mContext, "分享链接失败.", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareVideo(ShareContent videoContent, int toWechatType) {
        WXVideoObject video = new WXVideoObject();
        // Title and description come from the content object; ShareContentVideo returns null for
        // both.
        video.videoUrl = videoContent.getURL();

        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = videoContent.getTitle();
        msg.description = videoContent.getContent();

        // The thumbnail is always the app's ic_open drawable, whatever the video is.
        Bitmap thumbBmp = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_open);
        Bitmap scaledBmp = Bitmap.createScaledBitmap(thumbBmp, THUMB_SIZE, THUMB_SIZE, true);
        // The source bitmap is recycled once its scaled copy exists; bmpToByteArray then recycles
        // the copy.
        thumbBmp.recycle();
        msg.thumbData = WxUtil.bmpToByteArray(scaledBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = toWechatType;
        mWXApi.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, so "video" at time 12345 gives
        // "video12345"; a null type yields only the number.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /****************************************************
     *                        内部类
     ****************************************************/
    private abstract class ShareContent {
        public ShareContent() {

        }

        /**
         * Subclasses return null from getters that do not apply to them, or -1 from
         * getPictureResource.
         */
        protected abstract String getContent();

        protected abstract int getShareWay();

        protected abstract String getTitle();

        protected abstract String getURL();

        protected abstract int getPictureResource();

        protected abstract String getImgUrl();
    }

    /**
     * Holds only text, which shareText reads through getContent.
     */
    public class ShareContentText extends ShareContent {
        private String content;

        public ShareContentText(String content) {
            super();
            this.content = content;
        }

        @Override
        protected String getImgUrl() {
            return null;
        }

        @Override
        protected int getPictureResource() {
            return -1;
        }

        @Override
        protected String getContent() {
            return content;
        }

        @Override
        protected int getShareWay() {
            return WECHAT_SHARE_WAY_TEXT;
        }

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getURL() {
            return null;
        }
    }

    /**
     * Holds a picture URL that sharePicture downloads through getURL.
     */
    public class ShareContentPicture extends ShareContent {
        private String url;

        public ShareContentPicture(String url) {
            super();
            this.url = url;
        }

        @Override
        protected String getImgUrl() {
            return null;
        }

        @Override
        protected int getPictureResource() {
            return -1;
        }

        @Override
        protected String getContent() {
            return null;
        }

        @Override
        protected int getShareWay() {
            return WECHAT_SHARE_WAY_PICTURE;
        }

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getURL() {
            return url;
        }
    }

    /**
     * Carries everything a web page share reads: link, title, description and thumbnail picture
     * URL; pictureResource is stored and returned as given.
     */
    public class ShareContentWebpage extends ShareContent {
        private String title;
        private String content;
        private String url;
        private int pictureResource;
        private String imgUrl;

        public ShareContentWebpage(String title, String content, String url, int pictureResource, String imgUrl) {
            super();
            this.title = title;
            this.content = content;
            this.url = url;
            this.pictureResource = pictureResource;
            this.imgUrl = imgUrl;
        }

        @Override
        protected String getImgUrl() {
            return imgUrl;
        }

        @Override
        protected String getContent() {
            return content;
        }

        @Override
        protected String getTitle() {
            return title;
        }

        @Override
        protected String getURL() {
            return url;
        }

        @Override
        protected int getPictureResource() {
            return pictureResource;
        }

        @Override
        protected int getShareWay() {
            return WECHAT_SHARE_WAY_WEBPAGE;
        }
    }

    /**
     * Holds only the video URL, so the sent video message has no title or description.
     */
    public class ShareContentVideo extends ShareContent {
        private String url;

        public ShareContentVideo(String url) {
            super();
            this.url = url;
        }

        @Override
        protected String getImgUrl() {
            return null;
        }

        @Override
        protected int getPictureResource() {
            return -1;
        }

        @Override
        protected String getContent() {
            return null;
        }

        @Override
        protected int getShareWay() {
            return WECHAT_SHARE_WAY_VIDEO;
        }

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getURL() {
            return url;
        }
    }

}
