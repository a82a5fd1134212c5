/*
 * Checks the service-time bridge "JalbeLiaService" against Robolectric's shadow clock, which the
 * test moves forward by hand. State is shared across App instances, as the reopened activity
 * keeping its clientId shows.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

// The app's service time, counted by elapsed realtime.
@RunWith(RobolectricTestRunner.class)
public class ServiceTimeTest {
  static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;

  private static JSONObject service(App app, String method, Object... args) throws Exception {
    return new JSONObject((String) app.call("JalbeLiaService", method, args));
  }

  @Test public void fiveMinutesAreUsedUpThenHoursAreAdded() throws Exception {
    App app = new App();
    JSONObject fresh = service(app, "getState");
    // A fresh install gets a 5-minute allowance with nothing used yet.
    assertEquals(5 * MINUTE, fresh.getLong("allowedMs"));
    assertEquals(0, fresh.getLong("usedMs"));
    assertFalse(fresh.getBoolean("expired"));
    String clientId = fresh.getString("clientId");
    // The client id is "KGM-" followed by eight uppercase hex digits.
    assertTrue(clientId, clientId.matches("KGM-[0-9A-F]{8}"));

    ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
    assertEquals(2 * MINUTE, service(app, "getState").getLong("usedMs"));

    // With 2 minutes already used, 4 more make 6, which is past the 5-minute allowance: the state
    // is expired and remainingMs is clamped to 0.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
    JSONObject expired = service(app, "getState");
    assertTrue(expired.getBoolean("expired"));
    assertEquals(0, expired.getLong("remainingMs"));

    // Adding 2 hours to the expired state leaves exactly 2 hours; the minute of overrun is not
    // subtracted.
    assertEquals(2 * HOUR, service(app, "addHours", "2").getLong("remainingMs"));
    JSONObject renewed = service(app, "addHours", "a month");
    // "a month" counts as 30 days, added to the 2 hours already there.
    assertEquals(2 * HOUR + 30 * 24 * HOUR, renewed.getLong("remainingMs"));
    assertFalse(renewed.getBoolean("expired"));
    assertEquals(clientId, renewed.getString("clientId"));

    App reopened = new App();
    assertEquals(clientId, service(reopened, "getState").getString("clientId"));
    // The bridge returns elapsed realtime as a decimal string, matching the shadow clock.
    assertEquals(String.valueOf(SystemClock.elapsedRealtime()), reopened.call("JalbeLiaService", "elapsedRealtimeMs"));
  }
}
