package com.jalbelia.app.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the WebView engine's FileChooserParams.parseResult, which Robolectric has no
// engine to answer: a Robolectric shadow that gives the picked data's URI for RESULT_OK, else null.
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[]{data.getData()};
  }
}
