package se.drarira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launchLoadsHomeWithBridgeAndRestoresState() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    assertEquals("se.drarira", RuntimeEnvironment.getApplication().getPackageName());
    assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
    assertTrue(a.web.getSettings().getUserAgentString().endsWith(" DrariRaAndroid/261118.12"));
    assertNotNull(shadowOf(a.web).getJavascriptInterface("IPTVAndroid"));
    Bundle saved = new Bundle(); c.saveInstanceState(saved);
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    assertNull(shadowOf(again.web).getLastLoadedUrl());
  }
}
