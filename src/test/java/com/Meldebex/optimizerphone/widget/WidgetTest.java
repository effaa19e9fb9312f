/*
 * Tests the dark home-screen widget. Placing it and running the WidgetIntentService starts that
 * its receivers ask for fills it with the share of RAM in use. Its launch button opens
 * MainActivity, and its clear button leads to Widget1TapActivity, which kills background apps,
 * toasts the RAM freed, finishes and asks for two widget refreshes. runWidgetService drains and
 * runs the recorded service starts, and placeWidget swaps the widget manager's service for a proxy
 * so provider-wide updates reach the one placed widget.
 */
package com.Meldebex.optimizerphone.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;

import com.Meldebex.optimizerphone.MainActivity;
import com.Meldebex.optimizerphone.MainActivityTest;
import com.Meldebex.optimizerphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

    // runs the WidgetIntentService starts that the receivers asked for, and returns them
    private List<Intent> runWidgetService()
    {
        // Pending main-looper work runs first, so the receivers have made their service requests
        // before the drain.
        MainActivityTest.idle(0);
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        // The loop ends only when no start is left, so a start requested while a service runs is
        // drained too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            // Each start gets a fresh service instance, with flags 0 and startId 1.
            Robolectric.buildService(WidgetIntentService.class, intent).create().startCommand(0, 1);
        }
        return started;
    }

    private View placeWidget()
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 350 free of 1000 leaves 650 in use, which is the 65% the widget must show.
        memory.totalMem = 1000;
        memory.availMem = 350;
        activityManager.setMemoryInfo(memory);
        final AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Binds one widget of WidgetDarkProvider with the widget_layout_2 layout and returns its
        // id.
        final int id = shadowOf(manager).createWidget(WidgetDarkProvider.class, R.layout.widget_layout_2);
        // the host updates a provider's widgets by its component name, which Robolectric's does not
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // args[1] holds the RemoteViews of updateAppWidgetProvider, applied here
                        // to the placed widget; every other service call returns null.
                        if (method.getName().equals("updateAppWidgetProvider")) manager.updateAppWidget(id, (RemoteViews) args[1]);
                        return null;
                    }
                }));
        // The first fill comes from the service start that placing the widget triggers.
        runWidgetService();
        return shadowOf(manager).getViewFor(id);
    }

    @Test
    public void placedWidgetShowsRamUseAndLaunchesApp()
    {
        View widget = placeWidget();
        assertEquals(app.getString(R.string.ram_in_use) + ": 65%", ((TextView) widget.findViewById(R.id.widget_ram)).getText().toString());
        widget.findViewById(R.id.launch_app_button).performClick();
        MainActivityTest.idle(0);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearRunsOneTapBoost()
    {
        View widget = placeWidget();
        // The clear click goes through the widget service, which starts Widget1TapActivity.
        widget.findViewById(R.id.clear_button).performClick();
        runWidgetService();
        Intent boost = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Widget1TapActivity.class.getName(), boost.getComponent().getClassName());
        // pids in ascending order: a kill of the excepted ones or of this app would come last
        activityManager.setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.victim", 100, null),
                new ActivityManager.RunningAppProcessInfo("com.android.systemui", 200, null),
                new ActivityManager.RunningAppProcessInfo("com.Meldebex.optimizerphone", 300, null)));
        // The boost's AsyncTask runs inline, so it finishes within setup and the idle call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Widget1TapActivity activity = Robolectric.buildActivity(Widget1TapActivity.class, boost).setup().get();
        MainActivityTest.idle(0);
        assertEquals("com.example.victim", activityManager.getBackgroundPackage());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.ram_freed)));
        // The activity finishes itself after the boost.
        assertTrue(activity.isFinishing());
        List<Intent> refreshes = runWidgetService();
        // The boost asks for two refresh starts, each with the UPDATE_WIDGET_REFRESH action.
        assertEquals(2, refreshes.size());
        for (Intent refresh : refreshes) assertEquals("com.Meldebex.optimizerphone.UPDATE_WIDGET_REFRESH", refresh.getAction());
    }
}
