/*
 * Opens MainActivity with the home page URL in its "url" extra, then finishes so this entry
 * activity leaves no screen behind.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动入口：打开本地应用首页
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).putExtra("url", "http://m.shop-site.example/index.php"));
        finish();
    }
}
