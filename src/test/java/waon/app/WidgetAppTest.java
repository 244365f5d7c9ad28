/*
 * Tests the home-screen widget with App.context cleared, so that only the widget provider and its
 * service have run in the process. A shadow of AppWidgetManager sends an update addressed to the
 * provider on to each widget id bound to it. runJobs drains the started-service queue and runs
 * each WidgetService command until the service stops itself. One test checks the widget text after
 * a tap, and the other checks the notice flag and the background colour after a center check that
 * is due.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.core.DefinitionStore;

/** The home-screen widget in a process where App's activity never ran. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetAppTest.WidgetHost.class)
public class WidgetAppTest {

    /** The home screen's part: an update by provider reaches every widget of that provider. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // This forwards to the overload that takes ids, passing every id bound to the
            // provider, so that views sent for WidgetApp reach the widget made in setUp.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    private ShadowAppWidgetManager host;
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // App.context is cleared so that nothing left by an earlier activity can stand in for the
        // context the widget path must obtain on its own.
        App.context = null;
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.heldCard(null);
        AppHarness.hostServices();
        // What an earlier run of the app left in its files.
        DefinitionStore.resetVersion(app);
        DefinitionStore.ensureFileSize(app);
        host = Shadow.extract(AppWidgetManager.getInstance(app));
        // The widget's id is kept so that widgetText and the background check can find its
        // inflated view.
        widgetId = host.createWidget(WidgetApp.class, R.layout.widget);
    }

    @After
    public void tearDown() {
        AppHarness.stopCenter();
    }

    /** Runs the widget's queued service jobs, each on the service's own worker thread. */
    private void runJobs() {
        Intent job;
        // The loop runs until the queue is empty, so jobs started while another job runs are
        // picked up on later passes.
        while ((job = shadowOf(app).getNextStartedService()) != null) {
            // Other started services are taken off the queue and skipped.
            if (!WidgetApp.WidgetService.class.getName().equals(job.getComponent().getClassName()))
                continue; // binding Felica is recorded here too
            ServiceController<WidgetApp.WidgetService> sc =
                    Robolectric.buildService(WidgetApp.WidgetService.class, job).create().startCommand(0, 1);
            // The wait is bounded at 20 seconds of wall-clock time, and fail ends the test with an
            // AssertionError. idle lets the job's posted work run between checks.
            long end = System.currentTimeMillis() + 20000;
            while (!shadowOf(sc.get()).isStoppedBySelf()) {
                if (System.currentTimeMillis() > end)
                    fail("widget job did not end: " + job);
                AppHarness.idle();
            }
            // The service is destroyed only after it has stopped itself, and idle then runs
            // whatever the destroy posted before the next job starts.
            sc.destroy();
            AppHarness.idle();
        }
    }

    private String widgetText() {
        return ((TextView) host.getViewFor(widgetId).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void textTapShowsChipBalance() {
        // The jobs queued when the widget was created are run before the tap, so the tap starts
        // from a settled widget.
        runJobs();
        host.getViewFor(widgetId).findViewById(R.id.textView1).performClick();
        AppHarness.idle();
        runJobs();
        // The expected text is the yen balance and the points, separated by a blank line.
        assertEquals("¥1,600\n\nP1,200", widgetText());
    }

    @Test
    public void dueCenterCheckSetsNoticeAndErrorLayout() {
        // Issued card: 500 downloadable points, at least DL_ENABLE_POINT_UNIT (100).
        DefinitionStore.writeWorkArea(app, "CNT_ACCSESS_SUCCESS_DATE", "20200101000000", 14);
        // The last successful access is set to a long-past date so that the center check falls
        // due. The 14 matches the 14 characters of the value.
        runJobs();
        assertEquals("1", DefinitionStore.readWorkArea(app, "CNT_WAON_NOTICE_FLG"));
        // The cast requires the widget's background to be a ColorDrawable, and the colour is
        // compared as a full ARGB int.
        assertEquals(0xFFFFD54F, ((ColorDrawable) host.getViewFor(widgetId).getBackground()).getColor());
    }
}
