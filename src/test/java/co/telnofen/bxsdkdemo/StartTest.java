/*
 * Starts the app the way a launcher does. It resolves the first MAIN/LAUNCHER activity in this
 * package, starts that activity, and follows the intent it fires to MainActivity. It then checks
 * that the WebView loaded the home page URL.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the app as a launcher does and prints its log and the URL that the WebView loaded. */
    @Test
    public void launcherStartsMainActivityOnTheHomePage() throws Exception {
        // Every log call made during the test goes to standard output as it happens.
        ShadowLog.stream = System.out;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) needs at least one launcher activity in the manifest, and it fails otherwise.
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, PackageManager.MATCH_ALL).get(0);
        // The class is loaded by its manifest name, so the test follows whatever entry is declared
        // rather than a fixed class.
        Activity start = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The fired intent carries the url extra, so building MainActivity from it repeats the
        // real hand-off.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // getView unwraps the SDK view to the platform WebView whose shadow records loads.
        WebView system = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview)).getView();
        String loaded = shadowOf(system).getLastLoadedUrl();
        System.out.println("WebView loaded: " + loaded);
        assertEquals("http://m.shop-site.example/index.php", loaded);
    }
}
