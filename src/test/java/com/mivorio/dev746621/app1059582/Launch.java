/*
 * Not an assertion test: it starts one of the app's activities under Robolectric and prints the
 * activity's name, its title, its options menu, its visible texts, web page URLs and list rows.
 * The steps run in a fixed order. The local content host is started, the services the audio
 * screens bind are registered, and the activity is set up. Intent services it started are then
 * run, the screen is printed, and the host is stopped only if this run started it.
 */
package com.mivorio.dev746621.app1059582;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import contenthost.ContentHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as a user would, and prints what the screen shows:
 * mvn -q test -Dtest=Launch [-Dscreen=Html159315]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // -Dscreen gives an activity's simple name within the package; when empty, the package's
        // launcher intent is used.
        String screen = System.getProperty("screen", "");
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = screen.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app)
                : new Intent().setClassName(app, app + "." + screen);
        // asSubclass makes a non-activity class fail here rather than later in buildActivity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ContentHost host = startContentHost();
        bindServices();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        runStartedIntentServices();
        System.out.println("Screen: " + type.getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        // The options menu is built into a MenuBuilder to list its items; checked items are marked
        // "(current)".
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " (current)" : ""));
        }
        print(activity.getWindow().getDecorView(), "");
        if (host != null) {
            host.stop();
        }
    }

    /** The sample content host on http://localhost:8000/, unless one is running there already. */
    private static ContentHost startContentHost() {
        try {
            return ContentHost.start(8000, new File("stubs/contenthost/www"));
        } catch (IOException alreadyServed) {
            return null;
        }
    }

    /** Runs the work that the screen hands to its intent services (its playlist manager), as the device would. */
    private static void runStartedIntentServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // onHandleIntent is protected in IntentService, so it is called through reflection.
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        // Twenty passes of 100 ms each, up to 2 s of looper time, pick up work that is posted late
        // or started by earlier work. Started services that are not IntentServices are drained but
        // not run.
        for (int pass = 0; pass < 20; pass++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    work.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), started).create().get(), started);
                }
            }
        }
    }

    /** The audio screens (and the audio service) bind these services; Robolectric hands out only what it is given. */
    private static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binders are registered per intent, so each intent the screens bind with must be listed.
        // The audio service is registered for both its START and PLAY actions.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app.getPackageName() + ".audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
    }

    private static void print(View view, String rowPrefix) {
        // Views that are not visible are skipped, and so are all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Every adapter item is bound into a fresh view holder and printed with a 1-based row
            // prefix, whatever the list has laid out.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
                list.getAdapter().bindViewHolder(row, i);
                print(row.itemView, "Row " + (i + 1) + ": ");
            }
        } else if (view instanceof WebView) {
            System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(rowPrefix + "Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), rowPrefix);
            }
        }
    }
}
