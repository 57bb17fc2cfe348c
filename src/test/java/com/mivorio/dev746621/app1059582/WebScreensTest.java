package com.mivorio.dev746621.app1059582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    @Test
    public void guideOpensItsBundledPage() {
        Html159315 screen = Robolectric.buildActivity(Html159315.class).setup().get();
        WebView webView = screen.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html159315/index.html", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals("Guide", screen.getTitle().toString());
    }
}
