/*
 * Runs the LAN competition host through the "JalbeLiaCompetition" bridge and plays the players'
 * side over real HTTP on 127.0.0.1. start records the port that startHost reports. join, ask and
 * answer build the JSON bodies. Every test relies on stop, which runs after each test, to shut the
 * server down.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The competition host and its LAN server, reached here on 127.0.0.1 only.
@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {
  private final App app = new App();
  private int port;

  /**
   * Runs even when a test fails, so that no server is left listening into the next test.
   */
  @After public void stop() throws Exception { app.call("JalbeLiaCompetition", "stopHost"); }

  private JSONObject host(String method, Object... args) throws Exception {
    return new JSONObject((String) app.call("JalbeLiaCompetition", method, args));
  }

  private JSONObject start() throws Exception {
    JSONObject state = host("startHost", "Hall");
    // The port comes from the host's state, because the test does not pick it.
    port = state.getInt("port");
    return state;
  }

  // One request to the host's server: the status code, then the body.
  private String[] http(String method, String path, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    connection.setRequestMethod(method);
    // The 3-second read timeout keeps a server that never responds from hanging the test.
    connection.setReadTimeout(3000);
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
    }
    int code = connection.getResponseCode();
    // At or above 400 the body is in the error stream, which may be null; that case becomes an
    // empty string.
    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
    return new String[]{String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
  }

  // The JVM closes a listening socket once its accept thread wakes: give it a moment.
  private boolean refusesConnections() throws Exception {
    // Makes up to 20 attempts, 100 ms apart, so about 2 seconds, and returns true at the first
    // refused connection.
    for (int tries = 0; tries < 20; tries++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        Thread.sleep(100);
      } catch (ConnectException refused) {
        return true;
      }
    }
    return false;
  }

  private JSONObject post(String path, String body) throws Exception {
    return new JSONObject(http("POST", path, body)[1]);
  }

  private String join(String name) throws Exception {
    // Every join uses the password "1", and the reply must report ok before its playerId is used.
    JSONObject joined = post("/join", new JSONObject().put("name", name).put("password", "1").toString());
    assertTrue(joined.toString(), joined.getBoolean("ok"));
    return joined.getString("playerId");
  }

  /**
   * Sets a three-option question with B correct. deadlineAt is an absolute time in milliseconds on
   * the server's clock, which is why callers base it on serverNow.
   */
  private void ask(String id, long deadlineAt) throws Exception {
    JSONArray options = new JSONArray();
    for (String letter : new String[]{"A", "B", "C"}) {
      options.put(new JSONObject().put("letter", letter).put("text", "Option " + letter).put("correct", letter.equals("B")));
    }
    host("setQuestion", new JSONObject().put("questionId", id).put("phase", "quiz").put("reference", "John 3:16")
        .put("question", "Who gave?").put("correctLetter", "B").put("durationSeconds", 30)
        .put("deadlineAt", deadlineAt).put("options", options).toString());
  }

  private String answer(String playerId, String questionId, String choice) throws Exception {
    return post("/answer", new JSONObject().put("playerId", playerId).put("questionId", questionId).put("choice", choice).toString()).toString();
  }

  @Test public void playersJoinAndAnswerARound() throws Exception {
    JSONObject started = start();
    assertTrue(started.getBoolean("running"));
    assertTrue(port > 0);
    String[] page = http("GET", "/", null);
    assertEquals("200", page[0]);
    assertTrue(page[1].contains("<title>Know God More Competition</title>"));

    String player = join("Ann");
    ask("q1", started.getLong("serverNow") + 60000);
    JSONObject before = new JSONObject(http("GET", "/state?playerId=" + player, null)[1]);
    assertEquals("Ann", before.getString("playerName"));
    assertEquals("Who gave?", before.getJSONObject("question").getString("question"));
    // Before the player answers, the state sent to the player withholds correctLetter.
    assertFalse(before.getJSONObject("question").has("correctLetter"));

    // A lowercase "b" is accepted and recorded as "B".
    assertEquals("{\"ok\":true,\"correct\":true}", answer(player, "q1", "b"));
    JSONObject after = new JSONObject(http("GET", "/state?playerId=" + player, null)[1]);
    // After answering, the player's state shows the choice made and now reveals the correct
    // letter.
    assertEquals("B", after.getString("answeredChoice"));
    assertEquals("B", after.getJSONObject("question").getString("correctLetter"));

    JSONObject scores = host("getState").getJSONArray("players").getJSONObject(0);
    assertEquals("Ann", scores.getString("name"));
    assertEquals(1, scores.getInt("totalCorrect"));
    assertEquals(1, scores.getInt("totalAnswered"));

    JSONObject stopped = host("stopHost");
    assertFalse(stopped.getBoolean("running"));
    // Stopping the host also empties the player list.
    assertEquals(0, stopped.getJSONArray("players").length());
    assertTrue("the port still answers", refusesConnections());
  }

  @Test public void answersFollowTheRoundRules() throws Exception {
    long now = start().getLong("serverNow");
    String player = join("José");
    assertEquals("José", host("getState").getJSONArray("players").getJSONObject(0).getString("name"));
    ask("q1", now + 60000);
    // The order of these answers matters. An unknown player, a stale question id and a letter
    // outside A to C are rejected without using up the turn. The wrong "A" is then recorded, so
    // the later correct "B" is refused as already sent.
    assertTrue(answer("P-NOBODY", "q1", "A").contains("Player not joined"));
    assertTrue(answer(player, "q0", "A").contains("Question changed"));
    assertTrue(answer(player, "q1", "D").contains("Choose A, B, or C"));
    assertTrue(answer(player, "q1", "A").contains("\"correct\":false"));
    assertTrue(answer(player, "q1", "B").contains("Answer already sent"));
    // A deadline of 1 ms is long past, so any answer to q2 is late.
    ask("q2", 1);
    assertTrue(answer(player, "q2", "B").contains("Time finished"));

    // OPTIONS is answered with 204 and no body.
    assertEquals("204", http("OPTIONS", "/join", null)[0]);
    assertEquals("404", http("GET", "/nothing", null)[0]);

    app.call("JalbeLiaCompetition", "openWifiSettings");
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
  }
}
