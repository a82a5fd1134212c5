/*
 * Starts MainActivity under Robolectric and exposes its WebView and that view's shadow. Tests use
 * call to reach the named JavaScript bridges the activity registers, and lastScript to read what
 * the activity last evaluated in the page.
 */
package com.jalbelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// MainActivity as Robolectric builds it, and the page's side of its bridges.
final class App {
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  /**
   * Assumes the WebView is the first child of the activity's content view; any other layout breaks
   * the cast.
   */
  final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  final ShadowWebView page = shadowOf(webView);

  // Calls a bridge method the way the page's script does.
  Object call(String bridge, String method, Object... args) throws Exception {
    Object target = page.getJavascriptInterface(bridge);
    for (Method candidate : target.getClass().getMethods()) {
      // Methods are matched by name and argument count only, and the first match is invoked, so
      // two overloads with the same count cannot be told apart.
      if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) continue;
      candidate.setAccessible(true);
      return candidate.invoke(target, args);
    }
    throw new NoSuchMethodException(bridge + "." + method);
  }

  // What the app last sent back to the page, once the main looper has run.
  String lastScript() {
    // Calls the activity posts to the main looper only reach the shadow once it idles, so a read
    // without this step can miss the newest script.
    ShadowLooper.idleMainLooper();
    return page.getLastEvaluatedJavascript();
  }
}
