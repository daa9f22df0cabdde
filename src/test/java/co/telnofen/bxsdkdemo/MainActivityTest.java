/*
 * Robolectric tests for MainActivity. Each test builds the activity with a "url" extra, reaches
 * the platform WebView inside the SDK view, and calls its WebViewClient and WebChromeClient
 * callbacks directly. RecordingWebView logs every loadUrl, so loadsDuring can return just the
 * URLs, scripts included, that one callback caused. Captured scripts are then run by HtmlUnit on
 * small hand-written pages, which checks their effect on a real DOM rather than their text. Tests
 * share the main, web, client and browser fields, so start must run before any client call; page
 * sets browser, and closeBrowser closes it after each test.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.telnofen.bxsdkdemo.ui.util.JS;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Drives MainActivity the way the WebView engine does: through the clients that the TBS SDK hands to the WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /**
     * This is the local app's home; StartActivity passes the same value, and only this home gets
     * rebranding scripts and local images.
     */
    static final String HOME = "http://m.shop-site.example/index.php";
    /**
     * This is a store home on the other site; like HOME, it asks before exiting on back.
     */
    static final String STORE_HOME = "http://www.shop.example/index.php?app=store&id=2";
    /**
     * An order page on the store site, used to show that order pages are renamed even when the
     * activity started on the store home.
     */
    static final String ORDER = "http://www.shop.example/index.php?app=order&goods=buy&store_id=2";

    /** ShadowWebView keeps only the last URL loaded: this keeps them all. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Each shadowed WebView has its own list, kept in call order and never cleared, so
         * loadsDuring measures from its current size.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before delegating, so the parent shadow still tracks the last
            // URL that getLastLoadedUrl returns.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private MainActivity main;
    private WebView web;
    private WebViewClient client;
    private WebClient browser;

    private void start(String url) {
        // setup runs create, start and resume; each call replaces main, web and client, so a test
        // can restart on a second home.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", url)).setup().get();
        // getView unwraps the SDK view to the platform WebView whose shadow holds the clients and
        // records loads.
        web = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview)).getView();
        client = shadowOf(web).getWebViewClient();
    }

    /** The URLs, javascript: ones included, that the WebView is asked to load while the callback runs. */
    private List<String> loadsDuring(Runnable callback) {
        List<String> loaded = ((RecordingWebView) shadowOf(web)).loaded;
        // The size is taken first so the result holds only the loads that callback caused; the
        // copy stops the subList view from breaking when later loads change the list.
        int from = loaded.size();
        callback.run();
        return new ArrayList<>(loaded.subList(from, loaded.size()));
    }

    private HtmlPage page(String body) throws Exception {
        browser = new WebClient();
        MockWebConnection connection = new MockWebConnection();
        // Every URL gets this page, so HtmlUnit loads it at the HOME address with no network;
        // UTF-8 keeps the Chinese text intact for comparisons.
        connection.setDefaultResponse("<html><head><meta charset='utf-8'></head><body>" + body + "</body></html>", "text/html", StandardCharsets.UTF_8);
        browser.setWebConnection(connection);
        return browser.getPage("http://m.shop-site.example/index.php");
    }

    private static void run(HtmlPage page, String script) {
        // The builders return javascript: URLs, and removing the scheme leaves the bare function
        // call that HtmlUnit evaluates.
        page.executeJavaScript(script.substring("javascript:".length()));
    }

    private static String style(HtmlPage page, String selector, int index) {
        // The index counts selector matches in document order; the inline style the scripts set is
        // read back in the "display: none" form that the checks expect.
        return ((DomElement) page.querySelectorAll(selector).get(index)).getAttribute("style");
    }

    private static boolean hidden(HtmlPage page, String selector, int index) {
        return style(page, selector, index).contains("display: none");
    }

    @After
    public void closeBrowser() {
        // Only tests that called page have a browser to close.
        if (browser != null) {
            browser.close();
        }
    }

    @Test
    public void loadingShowsSpinnerAndErrorsShowTheReloadPanel() {
        start(HOME);
        View spin = main.findViewById(R.id.spin_kit);
        View error = main.findViewById(R.id.net_error);
        String page = "http://m.shop-site.example/goods.php?id=3";

        // A page start shows the spinner and hides the reload panel, and a clean finish hides the
        // spinner.
        client.onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, spin.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        client.onPageFinished(web, page);
        assertEquals(View.GONE, spin.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        client.onPageStarted(web, page, null);
        // An error arriving before finish keeps the reload panel showing after onPageFinished, and
        // clicking the panel loads the failed URL again.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        assertEquals(View.VISIBLE, error.getVisibility());
        client.onPageFinished(web, page);
        assertEquals(View.GONE, spin.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(loadsDuring(error::performClick).contains(page));
    }

    @Test
    public void linksOfOtherSchemesGoToOtherApps() {
        start(HOME);
        // Returning true stops the WebView loading the link itself; a browsable ACTION_VIEW intent
        // goes out instead, and the WebView stays on HOME.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), out.getData());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        // History is cleared 500 ms after the hand-off: at 499 ms nothing has happened yet, and
        // one more millisecond triggers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void aSchemeThatNoAppHandlesIsCaught() {
        start(HOME);
        // checkActivities makes startActivity throw when no activity resolves the intent; the
        // callback still returns true and nothing starts, so MainActivity must catch that failure.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void httpLinksLoadInPlaceButContactAndDownloadPagesDoNot() {
        start(HOME);
        String goods = "https://m.shop-site.example/goods.php?id=3";
        // On the local app an ordinary https link loads in place, while the contact page and the
        // download site are not loaded into the WebView.
        assertEquals(List.of(goods), loadsDuring(() -> client.shouldOverrideUrlLoading(web, goods)));
        assertEquals(List.of(), loadsDuring(() -> client.shouldOverrideUrlLoading(web, "http://m.shop-site.example/contact.php?id=67")));
        assertEquals(List.of(), loadsDuring(() -> client.shouldOverrideUrlLoading(web, "https://www.download.example/appdown/")));

        // On the store home the contact page loads, but the download site still does not.
        start(STORE_HOME);
        String contact = "http://www.shop.example/contact.php?id=67";
        assertEquals(List.of(contact), loadsDuring(() -> client.shouldOverrideUrlLoading(web, contact)));
        assertEquals(List.of(), loadsDuring(() -> client.shouldOverrideUrlLoading(web, "https://www.download.example/appdown/")));
    }

    @Test
    public void newWindowsHandTheirFirstLinkToAnotherApp() {
        start(HOME);
        // The chrome client is expected to put a new WebView into the transport and send this
        // message, and idle delivers it so the transport is filled.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        message.obj = transport;
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();

        WebView window = transport.getWebView();
        // The popup window's client hands even an http link to another app, unlike the main
        // client.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://ad.example/landing");
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("http://ad.example/landing"), out.getData());

        shadowOf(main.getApplication()).checkActivities(true);
        // As with the main client, a scheme that no app resolves still returns true and starts
        // nothing.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "tel:10086"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private WebResourceResponse request(final String url) {
        // shouldInterceptRequest takes a request object, so this builds the smallest GET for a
        // sub-frame.
        return client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    private void assertAnsweredWith(String asset, WebResourceResponse response) throws Exception {
        // The expected MIME type comes from the asset name: .jpg means image/jpeg, and anything
        // else means image/png.
        assertEquals(asset.endsWith(".jpg") ? "image/jpeg" : "image/png", response.getMimeType());
        try (InputStream data = response.getData()) {
            // Bytes are compared with the file in src/main/assets, a path relative to the module
            // directory, and the asset name is the failure message.
            assertArrayEquals(asset, Files.readAllBytes(Paths.get("src/main/assets", asset)), data.readAllBytes());
        }
    }

    @Test
    public void bundledImagesAnswerTheirUrls() throws Exception {
        // These images are answered from assets whichever home the activity started on.
        String[][] everySite = {
                {"http://www.shop.example/themes/default/images/store_logo.png", "store_logo.png"},
                {"http://img.shop.example/default.jpg", "default.jpg"},
                {"http://www.shop.example/data/files/c125cd164a7813.png", "shouji_weixiu.png"},
                {"http://www.shop.example/data/files/6935c7d72f690c.jpg", "ershou_liangping.jpg"}};
        // These images are answered from assets only when the activity started on HOME.
        String[][] localApp = {
                {"http://m.shop-site.example/uploadfile/file_20181216162001.jpg", "file_20181216162001.jpg"},
                {"http://m.shop-site.example/uploadfile/file_20190219093409.jpg", "file_20190219093409.jpg"},
                {"http://m.shop-site.example/uploadfile/file_20190316165231.jpg", "file_20190316165231.jpg"},
                {"http://m.shop-site.example/Public/images/home/pic_06.jpg", "pic_06.jpg"}};
        start(HOME);
        for (String[] image : everySite) {
            assertAnsweredWith(image[1], request(image[0]));
        }
        for (String[] image : localApp) {
            assertAnsweredWith(image[1], request(image[0]));
        }
        // An upload URL with no bundled file returns null, which lets the WebView fetch it
        // normally.
        assertNull(request("http://m.shop-site.example/uploadfile/other.jpg"));

        // On the store home only the site-wide images are answered, and local-app URLs fall
        // through.
        start(STORE_HOME);
        assertAnsweredWith("store_logo.png", request(everySite[0][0]));
        for (String[] image : localApp) {
            assertNull(image[0], request(image[0]));
        }
    }

    @Test
    public void localAppPagesAreRebranded() throws Exception {
        start(HOME);
        // This captures what finishing the home page injects; loading a resource with the same URL
        // must inject the same scripts in the same order.
        List<String> scripts = loadsDuring(() -> client.onPageFinished(web, HOME));
        assertEquals(scripts, loadsDuring(() -> client.onLoadResource(web, HOME)));
        // The page holds only the classes the scripts touch, with nine nav items, five footer
        // items and two columns, so the index-based scripts can be checked.
        HtmlPage page = page("<div class='toplogo'><a>示例民乐商行</a></div>"
                + "<ul class='home_nav'><li>0</li><li>1</li><li>2</li><li>3</li><li>4</li><li>5</li><li>6</li><li>7</li><li>8</li></ul>"
                + "<div class='content'><div class='col-xs-2'>a</div><div class='col-xs-2'>b</div></div>"
                + "<div class='footbg'><ul class='footnav'><li>0</li><li>1</li><li>2</li><li>3</li><li>4</li></ul></div>");
        // The scripts run in the order they were injected, as the WebView would run them.
        for (String script : scripts) {
            run(page, script);
        }
        assertEquals(main.getString(R.string.app_name), page.querySelector(".toplogo").getTextContent());
        for (int i = 0; i < 9; i++) {
            // Nav items 0 to 3 and 7 are hidden, while 4, 5, 6 and 8 stay visible.
            assertEquals("home_nav li " + i, i < 4 || i == 7, hidden(page, ".home_nav li", i));
        }
        assertTrue(hidden(page, ".footbg", 0));
        assertTrue(hidden(page, ".footnav li", 4));
        // The four footer items still showing each get width 25% once the fifth is hidden.
        for (int i = 0; i < 4; i++) {
            assertTrue(style(page, ".footnav li", i).contains("width: 25%"));
        }
        assertFalse(hidden(page, ".content .col-xs-2", 0));
        assertTrue(hidden(page, ".content .col-xs-2", 1));

        start(STORE_HOME);
        // The store home gets no scripts at all when it finishes.
        assertEquals(List.of(), loadsDuring(() -> client.onPageFinished(web, STORE_HOME)));
    }

    @Test
    public void orderPagesOfAnySiteNameTheApp() throws Exception {
        start(STORE_HOME);
        // An order page injects exactly one script when a resource loads and the same one when it
        // finishes, even when the activity started on the store home.
        List<String> scripts = loadsDuring(() -> client.onLoadResource(web, ORDER));
        assertEquals(1, scripts.size());
        assertEquals(scripts, loadsDuring(() -> client.onPageFinished(web, ORDER)));
        // Only the occurrence after the "店铺：" prefix is renamed to app_name; the bare name in the
        // first element stays.
        HtmlPage page = page("<div class='orderlist'>爱沃德</div><div class='orderlist'>店铺：爱沃德</div>");
        run(page, scripts.get(0));
        assertEquals("爱沃德", page.querySelectorAll(".orderlist").get(0).getTextContent());
        assertEquals("店铺：" + main.getString(R.string.app_name), page.querySelectorAll(".orderlist").get(1).getTextContent());
    }

    @Test
    public void theOtherJsBuildersWork() throws Exception {
        start(HOME);
        // One page gives each remaining builder its own element, so the scripts cannot affect each
        // other's targets.
        HtmlPage page = page("<header class='logol'>old</header><p id='ad'>ad</p><div class='banquan'>c</div>"
                + "<div class='title'>t</div><div class='tip'>x</div><div class='tip'>y</div>"
                + "<div class='links'><a href='/a'>a</a></div><footer><ul><li>0</li><li>1</li></ul></footer>"
                + "<aside>side 爱沃德 爱沃德</aside>");
        run(page, JS.getHideNodeByTagName("aside"));
        run(page, JS.getChangeFooterItemWidth(1));
        run(page, JS.getHideNodeByClassName("tip", 1));
        run(page, JS.getHideNodeById("ad"));
        run(page, JS.getReplaceTitleByClassName("title", "新标题"));
        run(page, JS.getResetAttributeByClassName("links", 0, "href", "/b"));
        run(page, JS.hideBanQuanNodeByJs());
        run(page, JS.replaceTitleByJS("店名"));
        // The body-wide regex runs last and replaces both occurrences; the aside stays hidden
        // because its inline style is part of the rewritten HTML.
        run(page, JS.getReplaceBodyText("爱沃德", "新店"));

        assertTrue(hidden(page, "aside", 0));
        assertEquals("side 新店 新店", page.querySelector("aside").getTextContent());
        assertTrue(style(page, "footer li", 1).contains("width: 25%"));
        assertFalse(hidden(page, ".tip", 0));
        assertTrue(hidden(page, ".tip", 1));
        assertTrue(hidden(page, "#ad", 0));
        assertEquals("新标题", page.querySelector(".title").getTextContent());
        assertEquals("/b", ((DomElement) page.querySelector(".links a")).getAttribute("href"));
        assertTrue(hidden(page, ".banquan", 0));
        assertEquals("店名", page.querySelector(".logol").getTextContent());
    }

    private boolean back() {
        // This calls onKeyDown directly, as key dispatch would, and returns whether the activity
        // consumed the key.
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backOnAHomePageAsksOnceThenExits() {
        for (String home : new String[] {HOME, STORE_HOME}) {
            start(home);
            // The first back press on either home is consumed and asks, through a toast, for a
            // second press; the activity does not finish.
            assertTrue(back());
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());

            // The second press calls System.exit. This manager turns that call into an exception
            // so the JVM keeps running and the status can be checked. The empty checkPermission
            // allows everything else.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                back();
                fail("no exit on " + home);
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            } finally {
                // The manager is removed in finally so that a failure cannot leave exit blocked
                // for later tests.
                System.setSecurityManager(null);
            }
            // The activity is finishing even though exit threw, so finish runs before the exit
            // call.
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void backElsewhereGoesBackOrLeaves() {
        start("http://m.shop-site.example/goods.php?id=3");
        // Away from the homes and with no history, back is not consumed and the activity finishes.
        assertFalse(back());
        assertTrue(main.isFinishing());

        start(HOME);
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory("http://m.shop-site.example/goods.php?id=3");
        // With history, back moves one entry back and is consumed.
        assertTrue(back());
        assertEquals(HOME, web.getUrl());
        assertFalse(main.isFinishing());

        shadowOf(web).pushEntryToHistory("https://u.jd.com/7dDMJB");
        // When the current entry is this short link, back reloads it instead of going back, so
        // goBack stays at the one call from the earlier press.
        assertEquals(List.of("https://u.jd.com/7dDMJB"), loadsDuring(this::back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void certificateErrorsCancelTheLoad() {
        start(HOME);
        // The one-element array lets the anonymous handler set a flag that the test can read.
        final boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public void proceed() {
                fail("proceeded");
            }
        };
        String page = "https://m.shop-site.example/user.php";
        // The load is cancelled rather than continued, and nothing is loaded in its place.
        assertEquals(List.of(), loadsDuring(() -> client.onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, page))));
        assertTrue(cancelled[0]);
    }

    private RelativeLayout.LayoutParams marginsAfterResume(boolean gotoqq) {
        // Only create and start run before the margins are set, so any change made by resume shows
        // in the params returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", HOME).putExtra("gotoqq", gotoqq)).create().start();
        View webView = controller.get().findViewById(R.id.webview);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        params.topMargin = 48;
        params.bottomMargin = 56;
        controller.resume();
        return (RelativeLayout.LayoutParams) webView.getLayoutParams();
    }

    @Test
    public void gotoqqDropsTheWebViewMargins() {
        // With gotoqq true both margins drop to 0 on resume; with false they keep 48 and 56.
        RelativeLayout.LayoutParams params = marginsAfterResume(true);
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
        params = marginsAfterResume(false);
        assertEquals(48, params.topMargin);
        assertEquals(56, params.bottomMargin);
    }

    @Test
    public void theQQBrowserTipIsHidden() {
        start(HOME);
        TextView tip = new TextView(main);
        // The tip is added after start, so the activity must find and hide it within 100 ms of
        // main-looper time, not only at creation.
        tip.setText("QQ浏览器");
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(tip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void theJsBridgeReachesTheLog() {
        start(HOME);
        // The bridge is registered as local_obj for page scripts to call; its two methods log
        // under different tags.
        MainActivity.InJavaScriptLocalObj bridge = (MainActivity.InJavaScriptLocalObj) shadowOf(web).getJavascriptInterface("local_obj");
        bridge.showSource("<html>page</html>");
        bridge.showLog("from page");
        assertTrue(ShadowLog.getLogsForTag("ssssssss").stream().anyMatch(l -> l.msg.equals("showSource： <html>page</html>")));
        assertTrue(ShadowLog.getLogsForTag("tianbing").stream().anyMatch(l -> l.msg.equals("from page")));
    }
}
