package com.jalbelia.app.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

// Stand-in for the phone's print service, which Robolectric lacks: a Robolectric shadow of
// PrintManager that keeps the name of each job handed to it and prints nothing.
@Implements(PrintManager.class)
public class ShadowPrintManager {
  public static final List<String> jobs = new ArrayList<>();

  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
    jobs.add(printJobName);
    // Returns null, unlike Android's PrintManager, which returns the started PrintJob; this stub
    // only records the job name.
    return null;
  }

  @Resetter public static void reset() { jobs.clear(); }
}
