/*
 * Hosts a full-screen WebView that loads the shop's web page and links it to native device
 * features. onCreate shows a splash dialog, configures the WebView, registers two JavaScript
 * bridge objects, and then either loads the page or first shows an agreement dialog whose
 * acceptance is remembered in preferences. The page sends JSON commands to postMessage, and they
 * run only while the URL recorded in onPageStarted has the mHost origin. Replies go back as
 * javascript: strings built by callJsFunction. File-chooser requests from the page open camera,
 * gallery or video intents, and onActivityResult hands their results to whichever upload callback
 * is pending. Intercepted navigation sends tel links, one port and non-http schemes out of the
 * WebView.
 */
package com.renlavan.gaodanyi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renlavan.entity.MyMessage;
import com.renlavan.global.GloablDef;
import com.renlavan.util.CommontUtil;
import com.renlavan.util.FileTool;
import com.renlavan.util.WechatShareManager;
import com.renlavan.util.WxUtil;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements GloablDef.IHandleMsg so that messages whose what is 500 show a toast and all other
 * messages are run as JavaScript in the WebView by handleMsg.
 */
public class WebViewActivity extends AppCompatActivity implements GloablDef.IHandleMsg {

    private static final String TAG = "WebViewActivity";

    private static final String mHost = "https://app.webshop.example:9443";
    /**
     * Computed once when the class is initialised, so its version value stays fixed for the life
     * of the process. initLoad appends a fresh t parameter on every load.
     */
    private static final String mUrl = "https://app.webshop.example:9443/#/?osType=ANDROID&version=" + System.currentTimeMillis();

    /**
     * Index 0 titles the combined consent dialog, index 1 the user-agreement dialog and index 2
     * the privacy dialog opened from links inside it.
     */
    private static final String[] titles = {"服务协议和隐私政策", "用户协议", "隐私政策"};

    private WebView mWebView = null;

    /**
     * A value of 1 selects the single-image path that crops the result into dstImageUri. Any other
     * value lets the gallery return several images and skips cropping.
     */
    private static int m_ImgType = 0;

    /**
     * Pending upload callback from the legacy openFileChooser overloads. It receives one Uri and
     * is set to null after delivery, so each chooser request is answered at most once.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Pending upload callback from onShowFileChooser. It receives a Uri array and is cleared after
     * delivery so that the page can open another chooser.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Static, so a fix written by MyLocationListener is kept across activity instances.
     * gpsCoordinate returns it and the consent button reads it, and it stays null until some
     * provider reports a location.
     */
    static Location location = null;

    /**
     * Request code for the scanner activity. onActivityResult has no explicit branch for 1, so
     * scan results arrive in its final else branch.
     */
    private int REQUEST_CODE = 1;

    /**
     * Splash dialog created in alertDialogBeforLoadWebPage and closed when both the timer and the
     * first page finish have happened.
     */
    private AlertDialog mPageLoadDialog = null;
    /**
     * Handshake between the 4-second timer and onPageFinished: whichever comes first only sets
     * this flag, and the second one sees it set and cancels the dialog. The splash therefore stays
     * up for at least 4 seconds and until the page has finished.
     */
    private boolean mPageLoadDialogClosed = false;

    /**
     * Created lazily by gpsCoordinate. onDestroy uses it to remove the listener, and it stays null
     * if location was never requested.
     */
    private LocationManager locationManager = null;

    private MyLocationListener locationListener = new MyLocationListener();

    /**
     * Decides which capture starts when the page asks for a file: 1 records video, 2 takes a photo
     * and 0 shows the photo/gallery dialog. It stays 0 until shouldOverrideUrlLoading first sees a
     * URL.
     */
    private int mVideoFlag = 0;

    /**
     * These request codes keep onActivityResult branches apart. PHOTO_REQUEST is also passed as
     * the code for runtime permission requests in scanCode and gpsCoordinate.
     */
    private static final int PHOTO_REQUEST = 100;// 选择相册
    private static final int PHOTO_CAMERA_REQUEST = 130; // 选择拍照
    private static final int VIDEO_REQUEST = 120;// 录制视频
    private static final int PHOTO_CROP_REQUEST = 140;// 剪切
    /**
     * Where the camera writes the full photo. On Android N and later it holds a FileProvider
     * content URI instead of a file URI.
     */
    private Uri imageUri;

    /**
     * Crop destination, filled by takePhoto or filePhotos. onActivityResultAboveL and the legacy
     * callback return it after a crop.
     */
    private Uri dstImageUri;

    //微信分享管理类
    private WechatShareManager mShareManager;

    boolean gpsFlag = false;

    /**
     * Photo source chooser made in alertDialog. onClick cancels it after any button press.
     */
    private AlertDialog mPhotoSelectDialog = null;

    private FrameLayout fullVideo;

    /**
     * Set by the first back press when there is no WebView history and reset by any history
     * navigation. The flag has no timeout, so the next back press at any later time exits.
     */
    private boolean mIsExit = false;

    // 当前页面地址，只有本站页面可以调用原生接口
    private volatile String mPageUrl = null;

    /**
     * Sets the global activity reference first because bridge code passes
     * GlobalApplication.mainActivity to helpers. The splash is shown before settings and bridges
     * are installed, and the consent check then decides whether the page loads now or after the OK
     * button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalApplication.mainActivity = this;
        setFullScreen();
        setContentView(R.layout.activity_web_view);

        mWebView = (WebView) findViewById(R.id.webView);
        fullVideo = (FrameLayout) findViewById(R.id.full_video);

        alertDialogBeforLoadWebPage();
        initWebView();
        addJavascriptInterface();

        SharedPreferences sharedPreferences = getSharedPreferences("xieyiFlag", Context.MODE_PRIVATE);
        boolean isXieyi = sharedPreferences.getBoolean("xieyiFlag", false);
        if (!isXieyi) {
            yinSiAlert();
        } else {
            initLoad(null);
        }

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyChromeWebClient());

        //微信分享管理类
        mShareManager = WechatShareManager.getInstance(this);
    }

    /**
     * The location argument is not read. Each load gets a Referer header equal to mHost and an
     * extra t parameter with the current milliseconds, so the URL differs on every call.
     */
    public void initLoad(Location location) {
        Map<String, String> extraHeaders = new HashMap<String, String>();

        extraHeaders.put("Referer", mHost);

        String url = mUrl + "&t=" + System.currentTimeMillis();
        Log.d(TAG, "url:" + url);

        mWebView.loadUrl(url, extraHeaders);
    }

    /**
     * Draws the activity behind a white status bar. Any exception from window calls is printed and
     * ignored, so a failure here does not stop onCreate.
     */
    private void setFullScreen() {
        try {
            Window window = getWindow();
            View decorView = window.getDecorView();
            //两个 flag 要结合使用，表示让应用的主体内容占用系统状态栏的空间
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //设置状态栏颜色
                window.setStatusBarColor(getResources().getColor(R.color.colorWhite));
            } else if (android.os.Build.VERSION.SDK_INT >= 19) {
                //透明状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            //android6.0以后可以对状态栏文字颜色和图标进行修改
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JavaScript, DOM storage and database storage are enabled because the page runs as a
     * single-page web app that uses the native bridges.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // File URLs may not read other file URLs or any other origin. General file and content
        // access stay allowed.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);

        //设置适应Html5 的一些方法
        webSettings.setDomStorageEnabled(true);

        //Application Caches 是 Html5 新增的一个特性，主要是用来缓存一些静态文件，比如：html，css，js等。
        // 使用这个特性可以让 web app 在离线的情况下被访问到。
        webSettings.setAllowFileAccess(true);

        //Html5 本地储存 替换 cookie
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // The condition is strictly greater than 21, so mixed HTTP content on HTTPS pages is
        // allowed from API 22 up.
        if (Build.VERSION.SDK_INT > 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Remote debugging of page content is turned on only when the app is built with the
        // debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Builds the full-screen splash. If the preference holds an image path that FileTool can
     * decode, that bitmap replaces the layout's picture; otherwise the layout's own image stays.
     */
    private void alertDialogBeforLoadWebPage() {
        View view = LayoutInflater.from(this).inflate(R.layout.pager_item_webview, null);
        SharedPreferences sharedPreferences = getSharedPreferences("newImageUrl", Context.MODE_PRIVATE);
        String newImageUrl = sharedPreferences.getString("newImageUrl", null);
        if (newImageUrl != null) {
            ImageView welcomeImageView = (ImageView) view.findViewById(R.id.imageView_welcome);
            Bitmap locolBitmp = FileTool.getLoacalBitmap(newImageUrl);
            if (locolBitmp != null)
                welcomeImageView.setImageBitmap(locolBitmp);
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.webclient_dialog);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        mPageLoadDialog = alertDialog.create();

        mPageLoadDialog.show();

        WindowManager.LayoutParams layoutParams = mPageLoadDialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mPageLoadDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        mPageLoadDialog.getWindow().setAttributes(layoutParams);

        try {
            Window window = mPageLoadDialog.getWindow();
            View decorView = window.getDecorView();
            //两个 flag 要结合使用，表示让应用的主体内容占用系统状态栏的空间
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //设置状态栏颜色
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            } else if (android.os.Build.VERSION.SDK_INT >= 19) {
                //透明状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            //android6.0以后可以对状态栏文字颜色和图标进行修改
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The handler is created on the main thread, so this runs there after 4000 ms and takes
        // part in the mPageLoadDialogClosed handshake with onPageFinished.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mPageLoadDialogClosed) {
                    mPageLoadDialog.cancel();
                }
                mPageLoadDialogClosed = true;
            }
        }, 4 * 1000);
    }

    /**
     * Consent dialog that cannot be cancelled and fills half the screen height. Declining closes
     * the app's activities and accepting stores the flag, so the dialog is shown only until it has
     * been accepted once.
     */
    private void yinSiAlert() {

        // The asset text is HTML, and links whose href is privacy open the privacy text while any
        // other href opens the user agreement, as set up in setLinkClickable.
        String text = FileTool.initAssets(WebViewActivity.this, "useryixi_yinszc.txt");
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_xieyi_yinsi_style, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(titles[0]);
        TextView tv = (TextView) view.findViewById(R.id.tv_content);
        tv.setText(getClickableHtml(text));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        final Dialog dialog = new AlertDialog.Builder(WebViewActivity.this).setView(view).setCancelable(false).show();


        view.findViewById(R.id.btn_xieyi_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finishAffinity closes this activity and the ones below it in the task, so
                // declining exits instead of leaving a page that was never loaded.
                finishAffinity();
            }
        });
        view.findViewById(R.id.btn_xieyi_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences sharedPreferences = getSharedPreferences("xieyiFlag", Context.MODE_PRIVATE);
                // commit writes synchronously, so the flag is on disk before the dialog closes and
                // the next launch skips this dialog.
                sharedPreferences.edit().putBoolean("xieyiFlag", true).commit();
                dialog.cancel();

                // The page is loaded here only while no location has been stored in the static
                // field.
                if (location == null) {
                    initLoad(null);
                }
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // Half the display height and the full width. The transparent background lets the layout
        // draw its own rounded shape.
        attributes.height = (int) (display.getHeight() * 0.5);
        attributes.width = display.getWidth();

        dialog.getWindow().setAttributes(attributes);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


    }

    /**
     * Adds a ClickableSpan over the exact range and with the same flags as the given URLSpan.
     * Clicking it opens a full-screen dialog with the privacy text when the href is exactly
     * privacy, and with the user agreement for any other href.
     */
    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View widget) {
                if (urlSpan.getURL().equals("privacy")) {
                    String text = FileTool.initAssets(WebViewActivity.this, "yingsixieyi.txt");
                    View view = LayoutInflater.from(WebViewActivity.this).inflate(R.layout.dialog_xieyi_yinsi_style1, null);
                    ((TextView) view.findViewById(R.id.tv_title)).setText(titles[2]);
                    TextView tv = (TextView) view.findViewById(R.id.tv_content);
                    tv.setText(getClickableHtml(text));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    // Each click builds a new dialog that cannot be cancelled, so the only way out
                    // is the back button in its layout.
                    final Dialog dialog = new AlertDialog.Builder(WebViewActivity.this).setView(view).setCancelable(false).show();
                    view.findViewById(R.id.btn_xieyi_backup).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                    // Width and height are taken from the display size, so the dialog covers the
                    // whole screen on top of the consent dialog.
                    Display display = getWindowManager().getDefaultDisplay();
                    int width = display.getWidth();
                    int height = display.getHeight();

                    WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                    attributes.width = width;
                    attributes.height = height;
                    dialog.getWindow().setAttributes(attributes);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                } else {
                    String text = FileTool.initAssets(WebViewActivity.this, "useryixi.txt");
                    View view = LayoutInflater.from(WebViewActivity.this).inflate(R.layout.dialog_xieyi_yinsi_style1, null);
                    ((TextView) view.findViewById(R.id.tv_title)).setText(titles[1]);
                    TextView tv = (TextView) view.findViewById(R.id.tv_content);
                    tv.setText(getClickableHtml(text));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    final Dialog dialog = new AlertDialog.Builder(WebViewActivity.this).setView(view).setCancelable(false).show();
                    view.findViewById(R.id.btn_xieyi_backup).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                    Display display = getWindowManager().getDefaultDisplay();
                    int width = display.getWidth();
                    int height = display.getHeight();

                    WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                    attributes.width = width;
                    attributes.height = height;
                    dialog.getWindow().setAttributes(attributes);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }

            }
        };
        // The URLSpan is left in place; the new span is added over the same start and end.
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Turns asset HTML into text whose links open the in-app agreement dialogs.
     */
    private CharSequence getClickableHtml(String html) {
        // Raw newlines are removed before parsing, so any line breaks in the asset files have to
        // be written as HTML tags.
        Spanned spannedHtml = Html.fromHtml(html.replace("\n", ""));
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }

    /**
     * Registers two bridge objects that the page can call as JsCallObjectC.postMessage and
     * scanCode.scanCode. The methods run on a WebView thread, and each one checks isOwnPage first.
     */
    private void addJavascriptInterface() {
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String param) {
                if (!isOwnPage()) {
                    return;
                }
                // param must be a JSON object with a methodName string. Names are compared
                // ignoring case, and an unknown name does nothing.
                JSONObject json = JSON.parseObject(param);
                String methodName = json.getString("methodName");
                if ("scanCode".equalsIgnoreCase(methodName)) {
                    scanCode();
                } else if ("GpsCoordinate".equalsIgnoreCase(methodName)) {
                    // gpsCoordinate returns the last stored fix, so the first request after launch
                    // usually sends nothing and starts the updates that fill the field for later
                    // calls.
                    Location location = gpsCoordinate();
                    if (location != null) {
                        // Each coordinate is quoted, so latitude 30.5 and longitude 114.3 give
                        // '30.5','114.3' and the page receives callJsGpsCoord('30.5','114.3').
                        String arg = "'" + location.getLatitude() + "','" + location.getLongitude() + "'";
                        callJsFunction("callJsGpsCoord", arg);
                    }
                } else if ("saveImageLocal".equalsIgnoreCase(methodName)) {
                    PermissionUtil permissionUtil = new PermissionUtil(WebViewActivity.this);
                    // Saving starts only in onGranted. ImgUrl from the same command is read there,
                    // so the parsed JSON stays in use until the permission answer arrives.
                    permissionUtil.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            new PermissionListener() {
                                @Override
                                public void onGranted() {
                                    Bitmap bitmap = SaveImage.returnBitMap(json.getString("ImgUrl"));
                                    Uri uri = SaveImage.saveImageToPhotos(GlobalApplication.mainActivity, "webshop", bitmap, true);
                                    if (uri != null) {
                                        Toast.makeText(WebViewActivity.this, "保存成功", Toast.LENGTH_SHORT).show();  //成功了提示
                                    }
                                }

                                @Override
                                public void onDenied(List<String> deniedPermission) {
                                    Toast.makeText(WebViewActivity.this, "拒绝授权，取消保存", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onShouldShowRationale(List<String> deniedPermission) {
                                    Toast.makeText(WebViewActivity.this, "访问本地相册授权成功,请重新点击保存", Toast.LENGTH_LONG).show();
                                }
                            });
                } else if ("testNetConnect".equalsIgnoreCase(methodName)) {
                    // The page receives callJsFunction(1) when a network is connected and
                    // callJsFunction(0) otherwise.
                    int state = 1;
                    boolean isConnetet = ShareUtils.isNetworkConnected(GlobalApplication.mainActivity);
                    if (!isConnetet)
                        state = 0;
                    String arg = state + "";
                    callJsFunction("callJsFunction", arg);
                } else if ("getDeviceCode".equalsIgnoreCase(methodName)) {
                    String deviceCode = CommontUtil.getDeviceCode(GlobalApplication.mainActivity);
                    // The device code is wrapped in single quotes so that the page receives it as
                    // a JS string argument.
                    String arg = "'" + deviceCode + "'";
                    callJsFunction("callCodeJsFunction", arg);
                } else if ("ShareImage".equalsIgnoreCase(methodName)) {
                    // shareType is required and is parsed as an integer, so a value that is not
                    // numeric throws on the bridge thread. ImgUrl has to be present as well, while
                    // title, linkUrl and shareContent default to empty strings.
                    Object shareType = json.get("shareType");
                    if (shareType == null) {
                        Toast.makeText(WebViewActivity.this, "分享微信类型为空。", Toast.LENGTH_LONG).show();
                        return;
                    }
                    String imgPath = json.get("ImgUrl").toString();
                    int type = Integer.valueOf(json.get("shareType").toString());
                    String shareTitle = "";
                    if (json.get("title") != null) {
                        shareTitle = json.get("title").toString();
                    }
                    String shareUrl = "";
                    if (json.get("linkUrl") != null) {
                        shareUrl = json.get("linkUrl").toString();
                    }
                    String shareDecribe = "";
                    if (json.get("shareContent") != null) {
                        shareDecribe = json.get("shareContent").toString();
                    }
                    // The share manager and the context are assigned to WxUtil's static fields
                    // before the share call.
                    WxUtil.mShareManager = mShareManager;
                    WxUtil.context = WebViewActivity.this;
                    WxUtil.shareWxContent(type, shareDecribe, shareTitle, shareUrl, imgPath);
                    // The empty-string reply is sent right after the share is started, whatever
                    // its outcome.
                    callJsFunction("callCodeJsFunction", "''");

                }

            }
        }, "JsCallObjectC");

        // A second bridge name that only starts the scanner, for pages that call scanCode directly
        // instead of going through postMessage.
        mWebView.addJavascriptInterface(new Object() {

            /**
             * 扫码插件
             */
            @JavascriptInterface
            public void scanCode() {
                if (isOwnPage()) {
                    WebViewActivity.this.scanCode();
                }
            }
        }, "scanCode");
    }

    private boolean isOwnPage() {
        Uri uri = Uri.parse(String.valueOf(mPageUrl));
        // The encoded authority includes the port and any user info, so a page on the same host
        // but port 443, or one with user info, does not match.
        return mHost.equals(uri.getScheme() + "://" + uri.getEncodedAuthority());
    }

    /**
     * Builds a javascript: URL such as javascript:callJsFunction(1) and posts it as a
     * MSG_JS_HANDLE message through GloablDef.sendMsg instead of calling the WebView here. Callers
     * must quote string arguments themselves.
     */
    private void callJsFunction(String funcName, String arg) {
        Message m = new Message();
        m.obj = new MyMessage(this, "javascript:" + funcName + "(" + arg + ")");
        m.what = GloablDef.MSG_JS_HANDLE;
        GloablDef.sendMsg(m);
    }

    /**
     * what 500 shows param as a toast. Any other value is run with evaluateJavascript, and the
     * result is only printed.
     */
    @Override
    public void handleMsg(Message m) {
        String param = (String) m.obj;
        if (m.what == 500) {
            Toast.makeText(WebViewActivity.this, param, Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "callJsFunctionSync param:" + param);
            mWebView.evaluateJavascript(param, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    System.out.println("js返回的结果： " + value);

                }
            });
        }
    }

    /**
     * Asks for camera and storage permission, or storage alone if the camera is already granted.
     * The scanner starts only on a call made after both are granted, so the first tap after
     * granting does not open it.
     */
    private void scanCode() {
        if (!PermissionUtil.checkCameraPermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PHOTO_REQUEST);
        } else if (!PermissionUtil.checkLocationStorePermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, PHOTO_REQUEST);
        } else {
            // The scan result comes back to onActivityResult under REQUEST_CODE.
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Returns the static location, which may still be null, and registers the listener on GPS,
     * passive and network providers, with updates every 500 ms or 1 m, so later calls can return a
     * fix.
     */
    private Location gpsCoordinate() {
        gpsFlag = false;
        // Without location permission the request is made and null is returned, so the page has to
        // call again after granting.
        if (!PermissionUtil.checkLocationPermission(GlobalApplication.mainActivity)) {
            ActivityCompat.requestPermissions(GlobalApplication.mainActivity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.INTERNET,
            }, PHOTO_REQUEST);
            Toast.makeText(WebViewActivity.this, "请至手机“设置”打开授权获取手机位置权限.", Toast.LENGTH_LONG).show();
            return null;
        } else {
            if (null == locationManager) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }

            // 判断GPS模块是否开启，如果没有则开启
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // With both GPS and network location off, the settings screen opens and nothing is
                // registered. When only network is off, the user is prompted but registration
                // still goes ahead.
                Toast.makeText(WebViewActivity.this, "请打开网络或GPS定位功能.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0); // 此为设置完成后返回到获取界面
                return null;
            } else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Toast.makeText(WebViewActivity.this, "请打开GPS和使用网络定位以提高精度.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }

            // Updates are requested on each provider in this order, so the static field ends up
            // holding whichever provider reported last.
            List<String> list = new ArrayList<String>();
            list.add(LocationManager.GPS_PROVIDER);
            list.add(LocationManager.PASSIVE_PROVIDER);
            list.add(LocationManager.NETWORK_PROVIDER);

            for (String s : list) {
                locationManager.requestLocationUpdates(s, 500, 1.0f, locationListener);
            }
            return location;
        }
    }

    /**
     * 处理协议
     *
     * @param url
     * @param headers
     */
    public void doSchemeJump(String url, Map<String, String> headers) {
        // http and https go to loadUrl and any other scheme is handed to the system. Empty URLs
        // are ignored, and a URL with no scheme makes getScheme return null, which ends in the
        // catch and is only printed.
        try {
            Log.d(TAG, "doSchemeJump>>" + url);
            if (!TextUtils.isEmpty(url)) {
                final Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (scheme.equals("http") || scheme.equals("https")) {
                    Log.d(TAG, "doSchemeJump>>>loadUrl>>" + url);
                    loadUrl(url, uri, headers);
                } else {
                    Log.d(TAG, "doSchemeJump>>>loadUrl>>" + url);
                    openBrowser(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the query parameter named scheme: if it starts with alipays, it is decoded and opened
     * as an intent instead of loading the page.
     */
    private void loadUrl(String url, Uri uri, Map<String, String> headers) {
        Bundle bundle = parseExtras(uri);
        // parseExtras returns null when the URL has no query, so the null check comes before
        // containsKey.
        if (bundle != null && bundle.containsKey("scheme")) {
            String schemeUrl = bundle.getString("scheme");
            if (schemeUrl != null && schemeUrl.startsWith("alipays")) {
                // getQueryParameter has already decoded the value once, and URLDecoder decodes it
                // a second time, so a value that arrived double-encoded becomes a plain alipays
                // URI here.
                String decodeUrl = URLDecoder.decode(schemeUrl);
                try {
                    Log.d(TAG, "loadUrl>>open>>" + url);
                    open(decodeUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the intent cannot be parsed or started, the original http URL goes to an
                    // external browser and this activity finishes.
                    openBrowser(url);
                    finish();
                }
                return;
            }
        }
        Log.d(TAG, "loadUrl>>webview加载url>>" + url);
        // Every other http or https URL stays in this WebView with the given headers.
        mWebView.loadUrl(url, headers);
    }

    /**
     * Copies each query parameter into a Bundle as a string. It returns null when there are none,
     * and a repeated name keeps only its first value because getQueryParameter returns the first.
     */
    public static Bundle parseExtras(Uri requestUri) {
        Set<String> names = requestUri.getQueryParameterNames();
        Bundle bundle = null;
        for (String name : names) {
            String value = requestUri.getQueryParameter(name);
            if (bundle == null)
                bundle = new Bundle();
            bundle.putString(name, value);
        }
        return bundle;
    }

    /**
     * Sends the URL to whatever app handles ACTION_VIEW. If no app can handle it, the exception is
     * printed and nothing else happens.
     */
    private void openBrowser(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses an intent: URI or any other URI into an Intent. Adding BROWSABLE and clearing the
     * component means the target is chosen only by intent resolution, never by a class named in
     * the URL.
     */
    private void open(String url) throws URISyntaxException {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        startActivity(intent);
    }

    /**
     * Click handler for the buttons in the photo-select dialog. Cancel reports RESULT_CANCELED
     * under PHOTO_REQUEST, which passes null to a pending array callback.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCamera: // 拍照(需要相机权限)
                // 相机权限动态申请
                takePhoto();
                break;

            case R.id.btnPhotos: // 相册
                filePhotos();
                break;

            case R.id.btnCancel: // 取消
                onActivityResultAboveL(PHOTO_REQUEST, RESULT_CANCELED, null);
                break;
        }
        // Runs for every id, so the dialog closes after any button.
        mPhotoSelectDialog.cancel();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through onClick.
     */
    private void alertDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.popwindow_dialog, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.TransparentDialog);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        mPhotoSelectDialog = alertDialog.create();
        mPhotoSelectDialog.show();
    }

    /**
     * Asks for camera permission, then creates a source file and a crop-target file under the
     * app's external data folder and starts the camera with the source URI as output.
     */
    private void takePhoto() {
        PermissionUtil permissionUtil = new PermissionUtil(WebViewActivity.this);
        permissionUtil.requestPermissions(new String[]{Manifest.permission.CAMERA},
                new PermissionListener() {

                    @Override
                    public void onGranted() {
                        File imgFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renlavan.gaodanyi/files/");
                        if (!imgFile.exists()) {
                            imgFile.mkdirs();
                        }
                        // Each name is built from its own currentTimeMillis call, so the two names
                        // may hold different numbers.
                        File srcFile = new File(imgFile, System.currentTimeMillis() + ".jpg");
                        File dstFile = new File(imgFile, System.currentTimeMillis() + "_1.jpg");
                        imageUri = Uri.fromFile(srcFile);
                        dstImageUri = Uri.fromFile(dstFile);
                        // From Android N, file URIs cannot be passed to other apps, so both files
                        // are exposed through the package's FileProvider authority.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(WebViewActivity.this, getPackageName() + ".fileprovider", srcFile);
                            dstImageUri = FileProvider.getUriForFile(WebViewActivity.this, getPackageName() + ".fileprovider", dstFile);
                        }

                        PhotoUtils.takePicture(WebViewActivity.this, imageUri, PHOTO_CAMERA_REQUEST);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        Toast.makeText(WebViewActivity.this, "拒绝授权，取消拍摄", Toast.LENGTH_LONG).show();
                        // After a refusal the source chooser is shown again, so the page's upload
                        // request stays pending until a choice or Cancel.
                        alertDialog();
                    }

                    @Override
                    public void onShouldShowRationale(List<String> deniedPermission) {
                        Toast.makeText(WebViewActivity.this, "访问相机拍摄授权成功,请重新点击保存", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Prepares dstImageUri as the crop target and opens the system content picker for images, with
     * multiple selection unless m_ImgType is 1.
     */
    private void filePhotos() {
        File imgFile = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renlavan.gaodanyi/files/");
        if (!imgFile.exists()) {
            imgFile.mkdirs();
        }
        File srcFile = new File(imgFile, System.currentTimeMillis() + ".jpg");
        dstImageUri = Uri.fromFile(srcFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dstImageUri = FileProvider.getUriForFile(WebViewActivity.this, getPackageName() + ".fileprovider", srcFile);
        }

        Log.d(TAG, "openFileChoose(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (m_ImgType != 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "File Browser"), PHOTO_REQUEST);

    }

    /**
     * The openFileChooser overloads are not overrides; older WebView versions call them by name.
     * onShowFileChooser is the public API from Lollipop on, and every entry point stores its
     * callback and then branches on mVideoFlag.
     */
    public class MyChromeWebClient extends WebChromeClient {

        /**
         * Stores the single-Uri callback, which is answered later in onActivityResult or by the
         * Cancel button.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            Log.d(TAG, "openFileChoose(ValueCallback<Uri> uploadMsg)");
            mUploadMessage = uploadMsg;
            if (mVideoFlag ==  1) {
                recordVideo();
            } else if (mVideoFlag == 2) {
                takePhoto();
            } else {
                alertDialog();
            }
        }

        /**
         * Raw ValueCallback form of the same entry point; acceptType is not read.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            Log.d(TAG, "openFileChoose( ValueCallback uploadMsg, String acceptType )");
            mUploadMessage = uploadMsg;
            if (mVideoFlag ==  1) {
                recordVideo();
            } else if (mVideoFlag == 2) {
                takePhoto();
            } else {
                alertDialog();
            }
        }

        /**
         * acceptType and capture are not read. The choice between video, photo and dialog comes
         * only from mVideoFlag.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.d(TAG, "openFileChoose(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");
            mUploadMessage = uploadMsg;
            if (mVideoFlag ==  1) {
                recordVideo();
            } else if (mVideoFlag == 2) {
                takePhoto();
            } else {
                alertDialog();
            }
        }

        @SuppressLint("NewApi")
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            fileChooserParams.getAcceptTypes();
            Log.d(TAG, "onShowFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");

            // Returning true tells the WebView the app will answer this callback.
            // onActivityResultAboveL or onActivityCallBack pass it the result and clear it.
            mUploadCallbackAboveL = filePathCallback;
            if (mVideoFlag ==  1) {
                recordVideo();
            } else if (mVideoFlag == 2) {
                takePhoto();
            } else {
                alertDialog();
            }
            return true;
        }
    }

    /**
     * Starts the system video recorder at high quality with a 10-second limit. The result comes
     * back under VIDEO_REQUEST.
     */
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // 视频录制的品质参数。0表示低品质，1代表高品质
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // 最大录制时间，以秒为单位。超过此时间结束拍摄
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(intent, VIDEO_REQUEST);
    }

    /**
     * Keeps only the newest fix in the static field. Status and provider callbacks do nothing.
     */
    class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            WebViewActivity.location = location;
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    /**
     * Deletes a file, or a directory's children recursively and then the directory itself, since
     * File.delete fails on a directory that is not empty.
     */
    public void deleteFile(File file) {
        Log.i(TAG, "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
        }
    }


    /**
     * Back first navigates WebView history. With no history, the first press is consumed and the
     * next one goes to the default handling, which finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            mIsExit = false;
            return true;
        }
        // 第一次返回键被消费，再按一次才交给系统处理
        if (keyCode == KeyEvent.KEYCODE_BACK && !mIsExit) {
            mIsExit = true;
            return true;
        }
        // Any other key, and the second back press, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Locks the screen to portrait unless landscape has been requested, for example while a
        // video plays full screen.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Dispatches on request code: camera photo, crop, gallery, video, and a final branch for the
     * scanner and any other code. Each path hands its result to the pending upload callback,
     * cropping first when m_ImgType is 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PHOTO_CAMERA_REQUEST) {
            // With no pending upload callback, a camera result is ignored.
            if (mUploadMessage == null && mUploadCallbackAboveL == null) {
                return;
            }
            // A cancel that returns no data reports RESULT_CANCELED under PHOTO_REQUEST, so a
            // pending array callback gets null. A camera that returns OK with null data goes on,
            // because the photo is in imageUri.
            if (data == null && resultCode != RESULT_OK) {

                onActivityResultAboveL(PHOTO_REQUEST, RESULT_CANCELED, data);
                return;
            }

            Uri srcUri = imageUri;
            Log.d(TAG, "src:" + srcUri.toString() + "  dst:" + dstImageUri.toString());
            // In single-image mode the photo is cropped to 300 by 300 at aspect 35:35, and the
            // result comes back under PHOTO_CROP_REQUEST.
            if (m_ImgType == 1) {
                PhotoUtils.cropImageUri(this, srcUri,dstImageUri, 35, 35, 300, 300, PHOTO_CROP_REQUEST);
                return;
            }

            Uri results = srcUri;
            if (mUploadCallbackAboveL != null) {
                Intent intent = new Intent();
                intent.setDataAndType(srcUri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("scale", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, srcUri);
                intent.putExtra("return-data", false);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra("noFaceDetection", true);
                // The intent's data is srcUri, so onActivityResultAboveL reads it back through
                // getDataString and delivers a one-element array with the photo's URI.
                onActivityResultAboveL(PHOTO_REQUEST, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(results);
                mUploadMessage = null;
            }

        } else if (requestCode == PHOTO_CROP_REQUEST) {
            // A crop cancelled with no data ends the upload with RESULT_CANCELED.
            if (data == null && resultCode != RESULT_OK) {
                onActivityResultAboveL(PHOTO_REQUEST, RESULT_CANCELED, data);
                return;
            }
            Uri results = dstImageUri;
            // For the array callback, onActivityResultAboveL returns dstImageUri for
            // PHOTO_CROP_REQUEST whatever the returned data holds.
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, RESULT_OK, data);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(results);
                mUploadMessage = null;
            }
        } else if (requestCode == PHOTO_REQUEST) {
            // Gallery result: one URI goes through onActivityResultAboveL and several go through
            // onActivityCallBack.
            if (mUploadMessage == null && mUploadCallbackAboveL == null) {
                return;
            }
            if (data == null && resultCode != RESULT_OK) {
                onActivityResultAboveL(requestCode, RESULT_CANCELED, data);
                return;
            }

            // results stays null unless the picker returned OK with data. The legacy callback then
            // receives null.
            Uri results = null;
            if (data != null && resultCode == RESULT_OK) {
                results = data.getData();
            }
            // In single-image mode the picked image is cropped into dstImageUri before anything is
            // delivered.
            if (m_ImgType ==1) {
                PhotoUtils.cropImageUri(this, results, dstImageUri, 35, 35, 300, 300, PHOTO_CROP_REQUEST);
                return;
            }

            if (mUploadCallbackAboveL != null) {
                if (data != null) {
                    // A single pick fills getData, while multiple selection usually comes back
                    // only in getClipData.
                    if (data.getData() != null) {
                        onActivityResultAboveL(requestCode, resultCode, data);
                    } else if (data.getClipData() != null) {
                        //多选处理
                        ClipData clipData = data.getClipData();
                        // Each ClipData item's URI is copied in order. A ClipData with no items
                        // shows a toast instead.
                        int count = clipData.getItemCount();
                        if (count > 0) {
                            Uri[] uris = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                uris[i] = clipData.getItemAt(i).getUri();
                            }
                            onActivityCallBack(uris);
                        } else {
                            Toast.makeText(this, "获取数据为空", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "获取数据为空", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(results);
                mUploadMessage = null;
            }
        } else if (requestCode == VIDEO_REQUEST) {
            // Video result: the array callback gets the video URI on OK and an empty array
            // otherwise, and the legacy callback gets the URI or Uri.EMPTY.
            if (mUploadMessage == null && mUploadCallbackAboveL == null) {
                return;
            }
            Uri results = null;
            if (data != null && resultCode == RESULT_OK) {
                results = data.getData();
            }
            if (mUploadCallbackAboveL != null) {
                if (resultCode == RESULT_OK) {
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{results});
                    mUploadCallbackAboveL = null;
                } else {
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
                    mUploadCallbackAboveL = null;
                }
            } else if (mUploadMessage != null) {
                if (resultCode == RESULT_OK) {
                    mUploadMessage.onReceiveValue(results);
                    mUploadMessage = null;
                } else {
                    mUploadMessage.onReceiveValue(Uri.EMPTY);
                    mUploadMessage = null;
                }
            }
        } else {
            // Scanner results and any other request code land here and are handled only on
            // RESULT_OK. That includes code 0 from the location settings screen started in
            // gpsCoordinate.
            if (resultCode == RESULT_OK) {
                // The scanner returns its text in the codedContent extra. A value of abc becomes
                // the JSON string "abc", and a missing value becomes "null", so the page receives
                // a quoted JS string literal either way.
                Bundle bundle = data.getExtras();
                String val = bundle.getString("codedContent");
                System.out.println(val);
                // 扫码内容作为 JS 字符串字面量转义后传入
                String arg = JSON.toJSONString(String.valueOf(val));
                callJsFunction("callJsFunction", arg);
            }
        }
    }

    /**
     * Delivers a multi-select result to the array callback and clears it. A null array is ignored,
     * and with no pending callback the user gets a toast instead.
     */
    public void onActivityCallBack(Uri[] uris) {
        if (uris == null) {
            return;
        }
        try {


            if (mUploadCallbackAboveL != null) {
                mUploadCallbackAboveL.onReceiveValue(uris);
                mUploadCallbackAboveL = null;
            } else {
                Toast.makeText(this, "无法读取图片", Toast.LENGTH_LONG).show();
            }

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Builds the Uri array for the Lollipop-and-later callback and clears the callback, so each
     * chooser request is answered at most once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        // Does nothing unless the code is one of the four upload codes and a callback is pending.
        if ((requestCode != PHOTO_REQUEST && requestCode != PHOTO_CAMERA_REQUEST && requestCode != VIDEO_REQUEST
                && requestCode != PHOTO_CROP_REQUEST) || mUploadCallbackAboveL == null) {
            return;
        }

        // A cancelled result stays null, which the WebView treats as the user cancelling the
        // chooser.
        Uri[] results = null;
        // A crop result returns dstImageUri, where the crop was written, not the returned data.
        if (requestCode == PHOTO_CROP_REQUEST) {
            results = new Uri[]{dstImageUri};
        } else if (resultCode == RESULT_OK) {
            // OK with no data comes from the camera, which wrote to imageUri.
            if (data == null) {
                // If there is not data, then we may have taken a photo
                results = new Uri[]{imageUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Every ClipData item is copied. If getDataString is also non-null, it replaces
                // the array, so a result with both gives one URI.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Clearing the field after delivery lets the next chooser request store a new callback.
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }



    /**
     * Stops location updates and tears down the WebView. Clients are detached before the blank
     * load so that none of this activity's callbacks run during teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            // The blank document replaces the current page before history is cleared and the view
            // is destroyed.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Tracks the current page for isOwnPage, closes the splash, refuses pages with certificate
     * errors and routes every navigation through doSchemeJump or external apps.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Updated before the new page's scripts can run, so bridge calls are checked against
            // the page being loaded.
            mPageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Part of the splash handshake: the first finish only sets the flag, and a finish
            // after the 4-second timer cancels the dialog.
            if (mPageLoadDialog != null) {
                if (mPageLoadDialogClosed) {
                    mPageLoadDialog.cancel();
                }
            }
            mPageLoadDialogClosed = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops a page with a certificate error from loading.
            handler.cancel();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!TextUtils.isEmpty(url)) {
                // Any URL that is not empty moves mVideoFlag from 0 to 1 or 2, so navigations that
                // happened earlier decide what the next file chooser opens.
                mVideoFlag = url.contains("vedio")?1:2;
            }

            // tel links go to the dialer through ACTION_VIEW.
            if (url.trim().startsWith("tel")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else {
                // The text between the last colon and the last slash is taken as the port. A URL
                // ending in h:808/x gives 808, while h:808/a/b gives 808/a and one without a port
                // gives //h, so only the first opens externally.
                int portStart = url.lastIndexOf(":") + 1;
                int portEnd = url.lastIndexOf("/");
                String port = portStart <= portEnd ? url.substring(portStart, portEnd) : "";
                if (port.equals("808")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    // Everything else goes to the string overload, which adds the Referer header
                    // and calls doSchemeJump.
                    shouldOverrideUrlLoading(view, url);
                }
            }
            // Returning true means the WebView never loads the request itself; any load goes
            // through doSchemeJump.
            return true;
        }

        /**
         * Handles every navigation the app takes over. Both branches set the Referer to mHost, and
         * doSchemeJump then reloads http(s) in this WebView with that header or hands other
         * schemes to the system.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Map<String, String> extraHeaders = new HashMap<String, String>();
            if (url.contains("wx.tenpay.com")) {
                extraHeaders.put("Referer", mHost);
            } else {
                extraHeaders.put("Referer", mHost);
            }
            Log.d(TAG, "shouldOverrideUrlLoading>>" + url);
            doSchemeJump(url, extraHeaders);
            // true keeps the WebView from loading the URL as well, since doSchemeJump has already
            // loaded or handed it off.
            return true;

        }

    }
}
