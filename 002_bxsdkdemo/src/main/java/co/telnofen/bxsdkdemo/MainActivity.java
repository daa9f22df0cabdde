package co.telnofen.bxsdkdemo;

import android.app.Activity;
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

    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private RelativeLayout net_error;

    private SpinKitView spin_kit;

    private boolean gotoqq = false;

    private long mPressedTime = 0;
    private boolean net_err = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);

        webView = (WebView) findViewById(R.id.webview);

        net_error = (RelativeLayout) findViewById(R.id.net_error);

        spin_kit = (SpinKitView) findViewById(R.id.spin_kit);

        MyWeb(url);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (gotoqq) {
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void MyWeb(final String url_top) {

        webView.setDrawingCacheEnabled(true);

        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean b, boolean b2, Message message) {
                // 创建一个临时WebView，新窗口的链接交给外部应用打开
                Log.e("ssssssss", "onCreateWindow");
                WebView newWebView = new WebView(webView.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);

                        return true;
                    }
                });

                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                transport.setWebView(newWebView);
                message.sendToTarget();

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

        webSettings.setSupportMultipleWindows(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setAllowFileAccess(true);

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

        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        webView.setDrawingCacheEnabled(true);

        // 隐藏界面上显示“QQ浏览器”的视图
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                Log.e("ssssssss", "shouldOverrideUrlLoading");
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        // 非http链接交给外部应用处理
                        final Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                        webView.loadUrl(url_top);
                        // 延迟清除历史记录
                        new android.os.Handler().postDelayed(new Runnable() {
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!"https://www.download.example/appdown/".equals(url)) {
                        webView.loadUrl(url);
                    }
                }
                return true;

            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                Log.e("ssssssss", "onPageStarted");
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
            }

            @Override
            public void onPageFinished(WebView webView, final String url) {
                Log.e("ssssssss", "onPageFinished: " + url);
                super.onPageFinished(webView, url);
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



                executeCommonJs(webView, url);
            }

            @Override
            public void onLoadResource(WebView webView, String s) {
                Log.e("ssssssss", "onLoadResource: " + s);
                super.onLoadResource(webView, s);
                executeCommonJs(webView, s);
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(webView, i, s, s1);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                //拦截请求的URL
                WebResourceResponse response = null;
                String url = request.getUrl().toString();
                if (url.contains("/default/images/store_logo.png")) {
                    //替换本地资源
                    response = replaceImgByAssetResource("store_logo.png");
                } else if (url.contains("shop.example/default.jpg")) {
                    response = replaceImgByAssetResource("default.jpg");
                } else if (url.contains("/c125cd164a7813.png")) {
                    response = replaceImgByAssetResource("shouji_weixiu.png");
                } else if (url.contains("/6935c7d72f690c.jpg")) {
                    response = replaceImgByAssetResource("ershou_liangping.jpg");
                }

                if (response == null) {
                    return super.shouldInterceptRequest(view, request);
                } else {
                    return response;
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler error, SslError sslError) {
                error.cancel();// 拒绝无效证书
                Log.e("ssssssss", "onReceivedSslError: " + sslError);
            }
        });

        webView.loadUrl(url_top);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (("http://www.shop.example/index.php?app=store&id=2").equals(webView.getUrl())) {

                long mNowTime = System.currentTimeMillis();//获取本次按键时间
                if ((mNowTime - mPressedTime) > 2000) {
                    //比较两次按键时间差
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    mPressedTime = mNowTime;
                } else {
                    finish();
                    System.exit(0);
                }

            } else {
                if (webView.canGoBack()) {
                    if (("https://u.jd.com/7dDMJB").equals(webView.getUrl())) {
                        webView.loadUrl(webView.getOriginalUrl());
                    } else {
                        webView.goBack();//返回上一页面
                    }
                } else {
                    finish();
                    return false;
                }

            }


            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void executeCommonJs(WebView view, String s) {
        if (s.contains("app=order&goods=buy&store_id=")) {

            String innerHtml = getReplaceInnerHTMLByClassName("orderlist", 1, "爱沃德", getString(R.string.app_name));

            webView.loadUrl(innerHtml);
        }
    }

    public WebResourceResponse replaceImgByAssetResource(String imgName) {
        WebResourceResponse response = null;
        InputStream open = null;
        try {
            open = getAssets().open(imgName);
            response = new WebResourceResponse("image/png", "utf-8", open);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    //隐藏页面里的元素 js代码
    public String getHideNodeByClassName(String clsName) {

        String js = "javascript:(function() { var node = document.querySelector('" + clsName + "');node.style.display=\"none\";})()";

        return js;
    }
    //隐藏页面里的元素 js代码
    public String getHideNodeByTagName(String tagName) {

        String js = "javascript:(function() { var node = document.getElementsByTagName('" + tagName + "')[0];node.style.display=\"none\";})()";

        return js;
    }

    //修改底部导航项宽度 js代码
    public String getChangNodeWidthByClassName(int index) {

        String js = "javascript:(function() { var node = document.getElementsByTagName('footer')[0].getElementsByTagName('li')[" + index + "];node.style.width='25%';})()";

        return js;
    }

    //隐藏页面里的元素 js代码
    public String getHideNodeByClassName(String clsName, int index) {

        String js = "javascript:(function() { var node = document.getElementsByClassName('" + clsName + "')[" + index + "];node.style.display= 'none';})()";

        return js;
    }

    //隐藏页面里的元素 js代码
    public String getHideNodeByClassName(String parentClsName, String clsName, int index) {

        String js = "javascript:(function() { var node = document.querySelector('" + parentClsName + "').getElementsByClassName('" + clsName + "')[" + index + "];node.style.display= 'none';})()";

        return js;
    }

    //隐藏页面里的元素 js代码
    public String getHideNodeByClassAndTagName(String parentClsName, String tagName, int index) {

        String js = "javascript:(function() { var node = document.querySelector('" + parentClsName + "').getElementsByTagName('" + tagName + "')[" + index + "];node.style.display= 'none';})()";

        return js;
    }

    //隐藏页面里的元素 js代码
    public String getHideNodeById(String id) {

        String js = "javascript:(function() { var node = document.getElementById('" + id + "');node.style.display=\"none\";})()";

        return js;
    }

    //替换页面里的元素内内容 js代码
    public String getReplaceTitleByClassName(String clsName, String title) {

        String js = "javascript:(function() { var node = document.querySelector('" + clsName + "');node.innerText ='" + title + "';})()";

        return js;
    }


    //替换页面里的元素内内容 js代码
    public String getReplaceInnerHTMLByClassName(String clsName, String title, String newTitle) {

        String js = "javascript:(function() { var nodeTemp = document.querySelector('" + clsName + "');nodeTemp.innerHTML = nodeTemp.innerHTML.replace(\"" + title + "\",\"" + newTitle + "\");})()";

        return js;
    }

    //替换页面里的元素内内容 js代码
    public String getReplaceInnerHTMLByClassName(String clsName, int index, String title, String newTitle) {

        String js = "javascript:(function() { var nodeTemp = document.getElementsByClassName('" + clsName + "')[" + index + "];nodeTemp.innerHTML = nodeTemp.innerHTML.replace(\"" + title + "\",\"" + newTitle + "\");})()";

        return js;
    }

    //设置页面里元素内链接的属性 js代码
    public String getResetAttributeByClassName(String clsName, int index, String title, String newTitle) {

        String js = "javascript:(function() { var nodeTemp = document.getElementsByClassName('" + clsName + "')[" + index + "].getElementsByTagName('a')[0];nodeTemp.setAttribute (\"" + title + "\",\"" + newTitle + "\");})()";

        return js;
    }

    public String hideBanQuanNodeByJs() {
        String js = "javascript:(function() { var banquan = document.querySelector('.banquan');banquan.style.display=\"none\";})()";
        return js;
    }

    public String replaceTitleByJS(String title) {
        String js = "javascript:(function() { var titel = document.querySelector('.logol');titel.innerText ='" + title + "';})()";
        return js;
    }

    //替换页面里的元素内内容 js代码
    public String getReplaceBodyTextLByClassName(String title, String newTitle) {

        String js = "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"" + title + "\",\"gm\"),\"" + newTitle + "\");})()";

        return js;
    }

    // js通信接口
    final class InJavaScriptLocalObj {

        @JavascriptInterface
        public void showSource(String html) {
            Log.e("ssssssss", "showSource： " + html);
        }

        @JavascriptInterface
        public void showLog(String log) {
            Log.d("js_log", log);
        }

    }

}
