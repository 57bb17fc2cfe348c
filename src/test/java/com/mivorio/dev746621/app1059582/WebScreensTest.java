/*
 * Tests the WebView screens under Robolectric by building an activity and calling its
 * WebViewClient callbacks directly, then checking the URLs loaded, the activities started, the
 * toasts, the dialogs and the menu state. webViewOf and clientOf fetch a screen's WebView and the
 * client installed on it through its shadow, so a test can simulate a link tap, a page start,
 * finish or error, or a dead renderer without a real browser engine. Key events are sent as
 * explicit down and up pairs to exercise the back handling, and the options menu is built on a
 * plain MenuBuilder.
 */
package com.mivorio.dev746621.app1059582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private static WebView webViewOf(MivorioActivity screen) {
        return screen.findViewById(R.id.webView1);
    }

    private static WebViewClient clientOf(MivorioActivity screen) {
        return shadowOf(webViewOf(screen)).getWebViewClient();
    }

    @Test
    public void internalLinkOpensTheNamedScreenAtThatPage() {
        Html159315 guide = Robolectric.buildActivity(Html159315.class).setup().get();
        // On creation a screen loads index.html from its own asset folder.
        assertEquals("file:///android_asset/Html159315/index.html", shadowOf(webViewOf(guide)).getLastLoadedUrl());

        // With the custom scheme, the host names the screen class to open and the path names the
        // page; true means the WebView itself does not load the link.
        assertTrue(clientOf(guide).shouldOverrideUrlLoading(webViewOf(guide), "mivorio://Html159316/more.html"));
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals(Html159316.class.getName(), started.getComponent().getClassName());

        // The started intent alone tells the new screen which page to open, here more.html rather
        // than its usual index.html.
        Html159316 handbook = Robolectric.buildActivity(Html159316.class, started).setup().get();
        assertEquals("file:///android_asset/Html159316/more.html", shadowOf(webViewOf(handbook)).getLastLoadedUrl());

        // A screen the app doesn't have is not opened; the user is told.
        clientOf(guide).shouldOverrideUrlLoading(webViewOf(guide), "mivorio://Nowhere/index.html");
        // A host that names no screen class starts nothing and shows failed_to_open_url with the
        // link filled in.
        assertEquals(guide.getString(R.string.failed_to_open_url, "mivorio://Nowhere/index.html"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherAppLinksGoToThatAppOrToastWhenNoneTakesThem() {
        Html159316 handbook = Robolectric.buildActivity(Html159316.class).setup().get();
        // Each row holds the link, the action the started intent must carry, and the name of the
        // string toasted when no app takes it.
        String[][] links = {
                {"tel:+15555550123", Intent.ACTION_DIAL, "dialer_not_available"},
                {"mailto:hello@example.com", Intent.ACTION_VIEW, "no_email_clients_configured"},
                {"sms:+15555550123", Intent.ACTION_SENDTO, "no_app_found_to_open_url"},
                {"geo:48.8584,2.2945", Intent.ACTION_VIEW, "no_app_found_to_open_map_location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "no_app_found_to_open_market_link"}};
        for (String[] link : links) {
            assertTrue(clientOf(handbook).shouldOverrideUrlLoading(webViewOf(handbook), link[0]));
            Intent sent = shadowOf(handbook).getNextStartedActivity();
            assertEquals(link[1], sent.getAction());
            // Only the scheme-specific part of the data is compared, so the link's target must
            // survive while the scheme itself may differ.
            assertEquals(android.net.Uri.parse(link[0]).getSchemeSpecificPart(), sent.getData().getSchemeSpecificPart());
        }
        // From here on, startActivity fails when no activity resolves the intent, which drives
        // every link into its toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            clientOf(handbook).shouldOverrideUrlLoading(webViewOf(handbook), link[0]);
            // Looked up by name, because the table holds string names rather than resource ids.
            int message = handbook.getResources().getIdentifier(link[2], "string", handbook.getPackageName());
            assertEquals(handbook.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // A plain web link stays in the WebView.
        assertFalse(clientOf(handbook).shouldOverrideUrlLoading(webViewOf(handbook), "http://localhost:8000/site/index.html"));
    }

    @Test
    public void refreshReloadsTheCurrentPageWithTheSpinnerWhileLoading() {
        Html159315 guide = Robolectric.buildActivity(Html159315.class).setup().get();
        // After the main looper is idled, the screen must already hold its refresh item.
        ShadowLooper.idleMainLooper();
        assertNotNull(guide.refreshItem);
        WebView webView = webViewOf(guide);
        // The refresh item is expanded while a page loads and collapsed once it finishes.
        clientOf(guide).onPageStarted(webView, "file:///android_asset/Html159315/more.html", null);
        assertTrue(MenuItemCompat.isActionViewExpanded(guide.refreshItem));
        clientOf(guide).onPageFinished(webView, "file:///android_asset/Html159315/more.html");
        assertFalse(MenuItemCompat.isActionViewExpanded(guide.refreshItem));

        // The WebView's last URL is now about:blank, yet refresh must reload more.html, the page
        // the client last saw start and finish.
        webView.loadUrl("about:blank");
        assertTrue(guide.onOptionsItemSelected(guide.refreshItem));
        assertEquals("file:///android_asset/Html159315/more.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheWebHistoryBeforeLeaving() {
        Html159316 handbook = Robolectric.buildActivity(Html159316.class).setup().get();
        WebView webView = webViewOf(handbook);
        // Two history entries, so the first back press has a page to return to.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Html159316/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Html159316/more.html");
        assertTrue(webView.canGoBack());
        // The first back press goes back in history and the screen stays open; afterwards no
        // history is left.
        handbook.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(handbook.isFinishing());
        assertFalse(webView.canGoBack());
        handbook.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Marked as tracking so the key-up completes a back press; with no history left the screen
        // finishes without another goBack call.
        handbook.onKeyUp(KeyEvent.KEYCODE_BACK,
                new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(handbook.isFinishing());
    }

    @Test
    public void backAfterTheRendererDiedLeavesTheScreen() {
        // Each of the three screen types must behave the same way.
        for (Class<? extends MivorioActivity> type : java.util.Arrays.asList(Html159315.class, Html159316.class, Website796829.class)) {
            MivorioActivity screen = Robolectric.buildActivity(type).setup().get();
            // The client must report the dead renderer as handled; a back press after that
            // finishes the screen.
            assertTrue(clientOf(screen).onRenderProcessGone(webViewOf(screen), null));
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.onKeyUp(KeyEvent.KEYCODE_BACK,
                    new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void websiteShowsNoConnectionDialogWhoseRetryLoadsThePageAgain() {
        Website796829 site = Robolectric.buildActivity(Website796829.class).setup().get();
        WebView webView = webViewOf(site);
        String page = "http://localhost:8000/site/index.html";
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        clientOf(site).onPageStarted(webView, page, null);
        // A connection error while the page loads makes the site replace the page with about:blank
        // and show a dialog.
        clientOf(site).onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void optionsMenuListsTheScreensAndOpensTheChosenOne() {
        Html159316 handbook = Robolectric.buildActivity(Html159316.class).setup().get();
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(handbook);
        handbook.onCreateOptionsMenu(menu);
        String[] screens = handbook.getActivityClasses();
        // One item for each screen class plus one more item.
        assertEquals(screens.length + 1, menu.size());
        android.view.MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            // Only the item titled with this screen's own title is checked.
            assertEquals(item.getTitle().equals(handbook.getString(R.string.Html159316_activity_title)), item.isChecked());
            if (item.getTitle().equals(handbook.getString(R.string.Website796829_activity_title))) {
                chosen = item;
            }
        }
        // Choosing the website item must be handled and must start Website796829.
        assertTrue(handbook.onOptionsItemSelected(chosen));
        assertEquals(Website796829.class.getName(), shadowOf(handbook).getNextStartedActivity().getComponent().getClassName());
    }
}
