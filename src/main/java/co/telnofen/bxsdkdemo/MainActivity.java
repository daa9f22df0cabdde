/*
 * Hosts a shop website inside a single full-screen WebView from the X5 SDK and adjusts it for this
 * app. onCreate reads the start URL from the launching intent and uses it to set a local-mode flag
 * before initWebView configures and loads the page. A custom WebViewClient keeps http(s)
 * navigation inside the view and sends other schemes to external apps. It also swaps selected
 * remote images for bundled assets and toggles a loading spinner and an error panel. After each
 * page finish and each resource load, executeCommonJs injects script strings that rewrite or hide
 * page elements, and onKeyDown maps the back key onto web history with double-press-to-exit on the
 * home pages.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.telnofen.bxsdkdemo.ui.util.JS;

import static co.telnofen.bxsdkdemo.ui.util.JS.getReplaceInnerHTMLByClassName;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Read from the "gotoqq" intent extra; when true, onResume removes the WebView's top and
     * bottom margins.
     */
    private boolean gotoqq = false;
    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    /**
     * Time of the last back press on a home URL. It starts at 0, so the first press is always more
     * than 2000 ms later and only shows the exit hint.
     */
    private long mPressedTime = 0;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Set only when the start URL equals the local home URL. It enables extra image swaps in
     * shouldInterceptRequest and the DOM edits in executeCommonJs.
     */
    private boolean isLocalApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String url_top = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = (WebView) findViewById(R.id.webview);
        net_error = (RelativeLayout) findViewById(R.id.net_error);
        spin_kit = (SpinKitView) findViewById(R.id.spin_kit);



        // Calling equals on the literal keeps a missing "url" extra (null) from throwing; such a
        // start simply leaves local mode off.
        if("http://m.shop-site.example/index.php".equals(url_top)){
            isLocalApp = true;
        }
        // initWebView finishes by loading url_top, so every field it reads must already be
        // assigned above.
        initWebView(url_top);
    }

    /**
     * Activity已经可以和用户交互的了
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // The cast fails if the WebView's parent is not a RelativeLayout; the catch then only
            // logs the error and the margins stay as laid out.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the client callbacks below: onPageStarted clears it, onReceivedError sets it, and
     * onPageFinished reads it to decide whether the error panel stays visible.
     */
    private boolean net_err = false;
    private void initWebView(final String url_top) {
        webView.setDrawingCacheEnabled(true);
        webChromeClient = new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);

            }

            // Runs for window.open or target=_blank, which the multiple-window settings below
            // allow. A throwaway WebView is handed back to the engine, and its first navigation
            // goes out as an external VIEW intent instead of loading.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // 创建一个临时WebView，新窗口的链接交给外部应用打开
                Log.e("ssssssss", "onCreateWindow");
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Returning true stops the temporary view from loading anything itself. If
                        // no app can handle the URL, the exception is only printed and the link is
                        // dropped.
                        return true;
                    }
                });

                // The engine waits for this message: the new view must be set on the transport
                // before sendToTarget, or the new window never gets a WebView.
                WebView.WebViewTransport trans = (WebView.WebViewTransport) resultMsg.obj;
                trans.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);


        //初始化 webSettings
        webSettings = webView.getSettings();

        //是否缩放页面至适合屏幕
        webSettings.setLoadWithOverviewMode(false);
        //保存表单数据
        webSettings.setSaveFormData(true);
        //缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //是否支持缩放
        webSettings.setSupportZoom(true);
        //是否允许在 WebView 使用Buildin zoom
        webSettings.setBuiltInZoomControls(true);
        //不显示缩放控件
        webSettings.setDisplayZoomControls(false);
        //Request the framework to move focus to this view, and give focus to the most recently focused child view.
        webView.requestFocus();

        //允许获取焦点
        webView.setFocusable(true);

        /**
         * SetUseWideViewPort方法设置webview推荐使用的窗口。使html界面自适应屏幕。默认是false
         */
        webSettings.setUseWideViewPort(true); //支持viewport
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //支持javascript
        webSettings.setJavaScriptEnabled(true);
        //开启应用缓存
        webSettings.setAppCacheEnabled(true);
        //设置缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setUseWideViewPort(true); //支持viewport
        //是否支持缩放，如果支持缩放自然也就支持双击缩放
        webSettings.setSupportZoom(true);
        //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(true);
        //启用DOM storage API
        webSettings.setDomStorageEnabled(true);
        //设置页面排版方式
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Together with setJavaScriptCanOpenWindowsAutomatically below, this routes new-window
        // requests to onCreateWindow instead of loading them in the current view.
        webSettings.setSupportMultipleWindows(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setAllowFileAccess(true);

        // Several settings are set more than once and the last call wins; for example, overview
        // mode is set to false above and then to true next, so pages are finally zoomed out to fit
        // the wide viewport.
        webSettings.setUseWideViewPort(true);

        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAllowFileAccess(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setDomStorageEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        // Page scripts can reach InJavaScriptLocalObj as window.local_obj, but only its
        // @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        webView.setDrawingCacheEnabled(true);

        // 隐藏界面上显示“QQ浏览器”的视图
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Runs after every layout pass of the decor view, so a matching view that appears
            // later is still caught. findViewsWithText matches views whose text contains the
            // label, and only the first match is hidden.
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    View bookmarks_tip = outView.get(0);
                    bookmarks_tip.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // Non-web schemes, such as tel: or an app's custom scheme, are sent to an external
                // app. The view is then reset to the start URL.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        // 非http链接交给外部应用处理
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(in);
                        // The history is cleared only after 500 ms, once the reload of url_top has
                        // been committed, so that back does not return to the page that held the
                        // link. If startActivity throws, the reload and the clear are both
                        // skipped.
                        webView.loadUrl(url_top);
                        // 延迟清除历史记录
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // http(s) links load in this same view. The contact link is ignored only in
                    // local mode, and the download URL is always ignored. Returning true in every
                    // branch means the engine never navigates by itself.
                    if (isLocalApp && url.contains("/contact.php?id=67")) {
                        // 本地应用中不打开该联系页面
                    } else if (!"https://www.download.example/appdown/".equals(url)) {
                        webView.loadUrl(url);
                    }
                }
                return true;
            }


            /**
             * 开始载入页面调用的，我们可以设定一个loading的页面，告诉用户程序在等待网络响应。
             *
             * @param view
             * @param url
             * @param favicon
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("ssssssss", "onPageStarted");
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                // A new load clears any earlier failure, so the flag reflects only errors from
                // this load.
                net_err = false;
            }

            /**
             * 在页面加载结束时调用。我们可以关闭loading 条，切换程序动作。
             *
             * @param view
             * @param url
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("ssssssss", "onPageFinished: " + url);
                super.onPageFinished(view, url);
                // Because onReceivedError runs before this, a failed load keeps the error panel.
                // Tapping the panel reloads the URL that just failed.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url);
                            Log.e("ssssssss", "重新记载网页:" + url);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }

                // Script injection runs even on failed loads and again on each resource load. The
                // DOM edits are therefore reapplied repeatedly as content arrives.
                executeCommonJs(view, url);
            }


            @Override
            public void onLoadResource(WebView view, String url) {
                Log.e("ssssssss", "onLoadResource: " + url);
                super.onLoadResource(view, url);
                executeCommonJs(view, url);
            }

            /**
             * 在网页加载出错时调用（出现网址打不开的情况），
             * 我们可以关闭loading条，切换程序动作。
             * @param view
             * @param errorCode
             * @param description
             * @param failingUrl
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // Setting the flag here makes the following onPageFinished keep the error panel
                // instead of hiding it.
                net_err = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                //拦截请求的URL
                WebResourceResponse response = null;
                // Local-mode matches are checked first, and a later common match overwrites them.
                // A null response, including a missing asset, falls through to the normal network
                // request.
                String url_str = request.getUrl().toString();
                if(isLocalApp){
                    if (url_str.contains("/uploadfile/file_20181216162001.jpg")) {
                        response = replaceImgByAssetResource("file_20181216162001.jpg");
                    } else if (url_str.contains("/uploadfile/file_20190219093409.jpg")) {
                        response = replaceImgByAssetResource("file_20190219093409.jpg");
                    } else if (url_str.contains("/uploadfile/file_20190316165231.jpg")) {
                        response = replaceImgByAssetResource("file_20190316165231.jpg");
                    } else if (url_str.contains("/Public/images/home/pic_06.jpg")) {
                        response = replaceImgByAssetResource("pic_06.jpg");
                    }
                }
                if (url_str.contains("/default/images/store_logo.png")) {
                    //替换本地资源
                    response = replaceImgByAssetResource("store_logo.png");
                } else if (url_str.contains("shop.example/default.jpg")) {
                    response = replaceImgByAssetResource("default.jpg");
                } else if (url_str.contains("/c125cd164a7813.png")) {
                    response = replaceImgByAssetResource("shouji_weixiu.png");
                } else if (url_str.contains("/6935c7d72f690c.jpg")) {
                    response = replaceImgByAssetResource("ershou_liangping.jpg");
                }
                if(response!=null){
                    return response;
                }
                return super.shouldInterceptRequest(view, request);
            }

            /**
             * 证书错误时不继续加载
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                Log.e("ssssssss","onReceivedSslError: "+error);
            }

        });
        webView.loadUrl(url_top);
    }

    /**
     * 按键的监听事件，如果是返回键就判断当前是不是首页，
     * 如果是首页在返回就退出，如果不是就执行子页面的返回。
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only on the two home URLs: a press at t=10000 shows the hint and records 10000.
                // A press at 11500 (1500 ms later, within 2000) finishes and exits the process,
                // while a press at 13000 (3000 ms later) shows the hint again.
                if(("http://m.shop-site.example/index.php").equals(webView.getUrl())
                        || ("http://www.shop.example/index.php?app=store&id=2").equals(webView.getUrl())){
                    long mNowTime = System.currentTimeMillis();//获取第一次按键时间
                    if((mNowTime - mPressedTime) > 2000){//比较两次按键时间差
                        Toast.makeText(MainActivity.this,"再按一次退出程序", Toast.LENGTH_SHORT).show();
                        mPressedTime = mNowTime;
                    }else{//退出程序
                        this.finish();
                        System.exit(0);
                    }
                }else if (webView.canGoBack()) { // 表示按返回键 时的操作
                    // For this one URL, back reloads the current entry's original (pre-redirect)
                    // URL instead of stepping back through history.
                    if(("https://u.jd.com/7dDMJB").equals(webView.getUrl())){
                        webView.loadUrl(webView.getOriginalUrl());
                    }else{
                        webView.goBack(); // 后退
                    }
                    handled = true;
                } else {
                    // With no history, the activity finishes and the key is reported unhandled, so
                    // super.onKeyDown is never called for back.
                    handled = false;
                    this.finish();
                }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Called from onPageFinished and onLoadResource with the loaded URL. The script strings come
     * from JS, and each one is run by passing it to loadUrl on the activity's WebView field.
     */
    public void executeCommonJs(WebView view, String url) {
        if (url.contains("app=order&goods=buy&store_id=")) {

            // On order-purchase pages, replaces the given text in an "orderlist" element with this
            // app's name.
            String innerHtml = getReplaceInnerHTMLByClassName("orderlist", 1, "爱沃德", getString(R.string.app_name));

            webView.loadUrl(innerHtml);
        }
        // In local mode, home navigation items 0–3 and 7, the footer background and footer item 4
        // are hidden. The remaining four footer items are then set to 25% width each, which fills
        // 4 × 25% = 100%.
        if(isLocalApp){
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("toplogo", "示例民乐商行", getString(R.string.app_name)));
            webView.loadUrl(JS.getHideNodeByClassAndTagName("home_nav", "li", 0));
            webView.loadUrl(JS.getHideNodeByClassAndTagName("home_nav", "li", 1));
            webView.loadUrl(JS.getHideNodeByClassAndTagName("home_nav", "li", 2));
            webView.loadUrl(JS.getHideNodeByClassAndTagName("home_nav", "li", 3));
            webView.loadUrl(JS.getHideNodeByClassAndTagName("home_nav", "li", 7));
            webView.loadUrl(JS.getHideNodeByClassName("footbg"));
            webView.loadUrl(JS.getHideNodeByClassAndTagName("footnav", "li", 4));
            webView.loadUrl(JS.getChangeCSSByClassAndTagName("footnav", "li", 0, "width: 25%;"));
            webView.loadUrl(JS.getChangeCSSByClassAndTagName("footnav", "li", 1, "width: 25%;"));
            webView.loadUrl(JS.getChangeCSSByClassAndTagName("footnav", "li", 2, "width: 25%;"));
            webView.loadUrl(JS.getChangeCSSByClassAndTagName("footnav", "li", 3, "width: 25%;"));
            webView.loadUrl(JS.getHideNodeByClassName("content", "col-xs-2", 1));
        }
    }

    /**
     * 替换图片资源
     */
    public WebResourceResponse replaceImgByAssetResource(String imgName) {
        //读取asset下的图片资源
        InputStream is = null;
        // The MIME type comes from the extension: a ".jpg" name gives image/jpeg, and any other
        // name, e.g. "store_logo.png", gives image/png. The open stream is handed to the response
        // and not closed here; a missing asset yields null.
        WebResourceResponse response = null;
        try {
            is = getAssets().open(imgName);
            response = new WebResourceResponse(imgName.endsWith(".jpg") ? "image/jpeg" : "image/png", "utf-8", is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }


    /**
     * 定义一个本地的类，实现JS To Java
     */
    // js通信接口
    final class InJavaScriptLocalObj {
        /**
         * Called from page script with HTML text, which is only written to the log.
         */
        @JavascriptInterface
        public void showSource(String html) {
            Log.e("ssssssss","showSource： "+html);
        }

        /**
         * Lets page script write a debug log line.
         */
        @JavascriptInterface
        public void showLog(String log) {
            Log.d("tianbing",log);
        }
    }
}
