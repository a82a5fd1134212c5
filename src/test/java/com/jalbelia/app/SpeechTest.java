/*
 * Drives the "JalbeLiaSpeech" bridge down its three paths: the in-app SpeechRecognizer when a
 * recognition service is installed, the RECOGNIZE_SPEECH activity when none is, and a permission
 * request when the microphone is denied. Every outcome reaches the page as a script call that
 * carries the field name given to start, read through lastScript.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

// Speech typing into the page's fields.
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  private final App app = new App();

  private void grantMicrophone() {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /**
   * Registering a service for the recognition interface makes the in-app recognizer available.
   * Tests that skip this step get the activity fallback.
   */
  private void installRecognitionService() {
    ResolveInfo service = new ResolveInfo();
    service.serviceInfo = new ServiceInfo();
    service.serviceInfo.packageName = "com.example.speech";
    service.serviceInfo.name = "com.example.speech.Recognizer";
    shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
  }

  private static ArrayList<String> words(String text) {
    ArrayList<String> words = new ArrayList<>();
    words.add(text);
    return words;
  }

  @Test public void recognizedWordsReachTheField() throws Exception {
    grantMicrophone();
    installRecognitionService();
    app.call("JalbeLiaSpeech", "start", "name", "en-US");
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Bundle results = new Bundle();
    // The recognized text " Ruth Naomi " reaches the page trimmed, as "Ruth Naomi".
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, words(" Ruth Naomi "));
    recognizer.triggerOnResults(results);
    assertEquals("window.KGMReceiveVoiceText&&window.KGMReceiveVoiceText(\"name\",\"Ruth Naomi\")", app.lastScript());
  }

  @Test public void fallbackErrorsAndDenialReachThePage() throws Exception {
    grantMicrophone();
    app.call("JalbeLiaSpeech", "start", "name", "de-DE");
    // Without a recognition service, start launches the system speech activity, passing the
    // language on.
    ShadowActivity.IntentForResult fallback = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, fallback.intent.getAction());
    assertEquals("de-DE", fallback.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    app.activity.onActivityResult(fallback.requestCode, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words("Boaz")));
    assertEquals("window.KGMReceiveVoiceText&&window.KGMReceiveVoiceText(\"name\",\"Boaz\")", app.lastScript());
    app.call("JalbeLiaSpeech", "start", "name", "de-DE");
    // The request code from the first launch is reused, and a cancel reports the
    // cancelled-or-unclear error for the same field.
    app.activity.onActivityResult(fallback.requestCode, Activity.RESULT_CANCELED, null);
    assertEquals("window.KGMVoiceError&&window.KGMVoiceError(\"name\",\"Microphone typing was cancelled or did not hear clear words.\")", app.lastScript());

    installRecognitionService();
    // Passing an empty language still starts the recognizer.
    app.call("JalbeLiaSpeech", "start", "name", "");
    // A network error becomes a message asking the user to connect.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertEquals("window.KGMVoiceError&&window.KGMVoiceError(\"name\",\"Microphone typing needs internet on this device. Connect and try again.\")", app.lastScript());

    shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    // With the permission denied, start asks for RECORD_AUDIO first, and a refusal reports the
    // denial error for "city".
    app.call("JalbeLiaSpeech", "start", "city", "fr-FR");
    ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals("window.KGMVoiceError&&window.KGMVoiceError(\"city\",\"Microphone permission was denied. Allow microphone access to use speech typing.\")", app.lastScript());
  }
}
