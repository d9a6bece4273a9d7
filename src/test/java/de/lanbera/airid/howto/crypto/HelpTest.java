/*
 * Tests the help popups of MainActivity. The info button opens a four-page pager whose counter
 * follows the page, while the reader image and the API type open their own pages. The buttons on
 * the last help page start a mail or store activity, or show a toast when no mail client exists.
 * Each tap clicks a view, runs one Pump step and reads the content of the newest PopupWindow
 * recorded for the application. The activity controller is kept in a field so the After method can
 * close whichever activity the test built.
 */
package de.lanbera.airid.howto.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewOverlay;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.protocol.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private Application application;
    private ActivityController<MainActivity> main;

    @Before
    public void start() {
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        // Every test assigns main, so the single activity each test builds is closed here.
        main.close();
    }

    /**
     * The Pump step lets posted work run before the popup is read. The result is the content of
     * whichever popup was opened last.
     */
    private View tap(int id) {
        main.get().findViewById(id).performClick();
        Pump.step();
        return popup().getContentView();
    }

    private PopupWindow popup() {
        return shadowOf(application).getLatestPopupWindow();
    }

    /**
     * ViewOverlay.isEmpty is called through reflection with access forced. Anything left on the
     * content view's overlay counts as dimmed, and dismissing the popup must empty it.
     */
    private boolean dimmed() throws Exception {
        Method isEmpty = ViewOverlay.class.getDeclaredMethod("isEmpty");
        isEmpty.setAccessible(true);
        return !(boolean) isEmpty.invoke(main.get().findViewById(android.R.id.content).getOverlay());
    }

    @Test
    public void infoShowsTheHelpPagesAndADismissClearsTheDim() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View help = tap(R.id.info_button);
        TextView counter = help.findViewById(R.id.page_counter);
        assertEquals("1 / 4", counter.getText().toString());
        ((ViewPager) help.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals("2 / 4", counter.getText().toString());
        assertTrue(dimmed());
        popup().dismiss();
        assertFalse(dimmed());
    }

    @Test
    public void readerImageOpensItsStatePageAndTheApiTypeTheEdgePage() {
        ReaderStandIn.install(application, true).switchOff();
        AirIDConfig.saveSharedPreferencesInternal(application, AirIDConfig.create(ReaderStandIn.NAME));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View states = tap(R.id.air_id_image);
        // With the reader switched off, the image opens the pager at index 1. The counter is
        // one-based, so it reads 2 / 4.
        assertEquals(1, ((ViewPager) states.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("2 / 4", ((TextView) states.findViewById(R.id.page_counter)).getText().toString());
        popup().dismiss();

        View edge = tap(R.id.api_type);
        assertEquals(application.getString(R.string.edge_page), ((TextView) edge).getText().toString());
    }

    /** Opens the help's last page and taps its button with the given text. */
    private void tapOnLastHelpPage(int text) {
        View help = tap(R.id.info_button);
        ((ViewPager) help.findViewById(R.id.viewpager)).setCurrentItem(3);
        Pump.step();
        ArrayList<View> found = new ArrayList<>();
        help.findViewsWithText(found, application.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void supportMailAndStoreLinks() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clearNextStartedActivities();
        tapOnLastHelpPage(R.string.support_mail);
        // No activity handles the mail intent yet, so nothing starts and a toast appears instead.
        // The filter registered next adds a mailto SENDTO handler, so the second tap starts one.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals("Please configure mail client...", ShadowToast.getTextOfLatestToast());

        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(mail, filter);
        tapOnLastHelpPage(R.string.support_mail);
        Intent sent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:support@vendor.example?subject=" + application.getString(R.string.mail_subject), sent.getDataString());

        tapOnLastHelpPage(R.string.store_apps);
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://developer?id=Sample+Vendor", store.getDataString());
    }
}
