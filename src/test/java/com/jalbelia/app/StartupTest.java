/*
 * Builds the app once and checks that its page was loaded from the packaged www/index.html asset
 * and that each of five JavaScript bridge names resolves to an interface.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start: MainActivity as the host creates it.
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
  static final String[] BRIDGES = {"JalbeLiaShare", "JalbeLiaService", "JalbeLiaCompetition", "JalbeLiaSpeech", "JalbeLiaUpdater"};

  @Test public void opensThePageFromItsAssetsWithTheFiveBridges() throws Exception {
    App app = new App();
    assertEquals("file:///android_asset/www/index.html", app.page.getLastLoadedUrl());
    // Opening the asset confirms that the loaded URL names a file that is really packaged; open
    // throws if that file is missing.
    InputStream page = app.activity.getAssets().open("www/index.html");
    assertNotNull(page);
    page.close();
    for (String bridge : BRIDGES) assertNotNull(bridge, app.page.getJavascriptInterface(bridge));
    System.out.println("MainActivity loaded " + app.page.getLastLoadedUrl() + " with bridges " + String.join(", ", BRIDGES));
  }
}
