/*
 * Exercises the activity's WebViewClient and WebChromeClient directly, without loading pages. The
 * URL guard is called through both shouldOverrideUrlLoading overloads. The file chooser is driven
 * by feeding results to onActivityResult. The back key is followed through the ValueCallback of
 * the script it evaluates, with the shadow's history flag changed between replies.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import com.jalbelia.app.stubs.ShadowFileChooserParams;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

// The navigation guard, the page's file picker and the back key.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class PageNavigationTest {
  private final App app = new App();

  private static WebResourceRequest request(String url) {
    // The proxy answers every WebResourceRequest method with the parsed Uri, so only getUrl gives
    // a usable value.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }

  @Test public void guardKeepsTheAppPageAndTheLanAndBlocksTheRest() {
    WebViewClient client = app.page.getWebViewClient();
    String[] stay = {"file:///android_asset/www/index.html#home", "data:text/html,hi", "about:blank",
        "http://localhost:8787/", "http://127.0.0.1:8787/state", "http://192.168.1.4:8787/", "http://10.0.0.2/", "http://172.16.0.9/"};
    // Other schemes, including file: paths outside the assets, intent: and javascript:, are
    // stopped in the WebView and not opened.
    String[] blocked = {"http://example.org/", "http://172.217.0.1/", "file:///sdcard/a.html", "intent://scan#Intent;end", "javascript:alert(1)"};
    for (String url : stay) {
      assertFalse(url, client.shouldOverrideUrlLoading(app.webView, url));
      assertFalse(url, client.shouldOverrideUrlLoading(app.webView, request(url)));
    }
    for (String url : blocked) {
      assertTrue(url, client.shouldOverrideUrlLoading(app.webView, url));
      assertTrue(url, client.shouldOverrideUrlLoading(app.webView, request(url)));
    }
    // A blocked https address is also handed to an outside viewer with ACTION_VIEW, keeping its
    // path and case.
    assertTrue(client.shouldOverrideUrlLoading(app.webView, request("https://example.org/Page")));
    Intent browser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/Page", browser.getDataString());
  }

  /**
   * Minimal chooser parameters. The activity takes its picker intent from createIntent, here
   * GET_CONTENT for images.
   */
  private static class Picker extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }

  @Test public void pickedFilesReachThePage() {
    WebChromeClient chrome = app.page.getWebChromeClient();
    List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
    // Returning true means the client has taken the callback and must call it exactly once.
    assertTrue(chrome.onShowFileChooser(app.webView, first::add, new Picker()));
    ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    Uri photo = Uri.parse("content://media/external/images/media/7");
    app.activity.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
    // The picked Uri reaches the page as a one-element array.
    assertArrayEquals(new Uri[]{photo}, first.get(0));

    first.clear();
    assertTrue(chrome.onShowFileChooser(app.webView, first::add, new Picker()));
    assertTrue(chrome.onShowFileChooser(app.webView, second::add, new Picker()));
    assertEquals(1, first.size());
    // A second chooser opened while one is pending answers the first callback at once with null,
    // so the page is never left waiting.
    assertNull(first.get(0));
    // The same request code serves every chooser, and a cancel delivers null to the newest
    // callback.
    app.activity.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
    assertEquals(1, second.size());
    assertNull(second.get(0));
  }

  @Test public void backAsksThePageThenTheHistoryThenCloses() {
    app.activity.onBackPressed();
    // Back first asks the page; the page's reply arrives as a JSON-quoted string through the
    // callback.
    assertEquals("(window.KGMGoBack&&window.KGMGoBack())||'exit'", app.page.getLastEvaluatedJavascript());
    ValueCallback<String> answer = app.page.getLastEvaluatedJavascriptCallback();
    // "handled" means the page dealt with it, so there is no history step and no finish.
    answer.onReceiveValue("\"handled\"");
    assertEquals(0, app.page.getGoBackInvocations());
    assertFalse(app.activity.isFinishing());

    app.page.setCanGoBack(true);
    // "exit" goes back in WebView history when there is any, and finishes the activity only when
    // there is none.
    answer.onReceiveValue("\"exit\"");
    assertEquals(1, app.page.getGoBackInvocations());
    assertFalse(app.activity.isFinishing());

    app.page.setCanGoBack(false);
    answer.onReceiveValue("\"exit\"");
    assertTrue(app.activity.isFinishing());
  }
}
