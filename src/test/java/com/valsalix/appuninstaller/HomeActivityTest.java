/*
 * Drives the app through Start as a user would and checks the text that Start.screen prints,
 * covering the home list, sorting, batch and single uninstall, the row menu, the options menu and
 * the batch-uninstall setting. Each test gets its own Start, which installs three user apps
 * (Weather without a launcher activity) and one system app and reports 8 GB free of 32 GB. List
 * rows are read back from the screen text. The intents of other apps' screens are read from
 * Start.screens, whose last element is the top screen.
 */
package com.valsalix.appuninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.valsalix.appuninstaller.ui.HomeActivity;
import com.valsalix.appuninstaller.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job as a user does it, on the app that Start opens from the manifest's launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * JUnit makes a new test-class instance per test method, so each test starts from an empty
     * screen stack.
     */
    private final Start device = new Start();

    /**
     * Keeps only list rows, which Start.screen prefixes with two spaces and a bar, and strips
     * those four characters, e.g. "  | Notes [ ]" becomes "Notes [ ]".
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (String line : device.screen().split("\n"))
            if (line.startsWith("  | "))
                rows.add(line.substring(4));
        return rows;
    }

    /**
     * Callers use this only when the top screen is another app's, which Start stores as its
     * Intent.
     */
    private Intent otherScreen() {
        return (Intent) device.screens.peekLast();
    }

    private void steps(String... steps) {
        for (String step : steps)
            device.step(step);
    }

    @Test
    public void homeListShowsThirdPartyAppsAscendingWithStorageAndCount() {
        device.launch();
        assertTrue(device.activity() instanceof HomeActivity);
        // The system app and this app are left out.
        assertEquals(List.of("Chess Clock [ ]", "Notes [ ]", "Weather [ ]"), rows());
        String screen = device.screen();
        // Total is 8<<20 blocks of 4096 bytes, which is 34359738368 bytes and shows as 32.0 GB in
        // steps of 1024. Free is 2<<20 blocks, which is 8589934592 bytes and shows as 8.0 GB. The
        // bar shows 8 of 32 as 25%.
        assertTrue(screen, screen.contains("Storage: 8.0 GB/32.0 GB\n[bar 25%]\nApps: 3\n"));
        assertFalse(screen, screen.contains("(loading)"));
    }

    @Test
    public void sortDialogChecksStoredOrderAndChoiceIsKept() throws ReflectiveOperationException {
        // Holding Robolectric's package lock keeps the load thread from reading the packages.
        Field lock = ShadowPackageManager.class.getDeclaredField("lock");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            // startLoading rather than launch, because launch would sit through awaitList's whole
            // polling loop while the load thread is blocked.
            device.startLoading();
            device.step("tap Sort");
            assertTrue(device.screen().contains("(loading)"));
        }
        // Leaving the synchronized block lets the load thread run; awaitList then polls until the
        // spinner hides.
        device.awaitList();
        device.step("tap Sort");
        assertTrue(device.screen().startsWith("[x] Ascending\n[ ] Descending\n"));
        device.step("tap Descending");
        assertEquals(List.of("Weather [ ]", "Notes [ ]", "Chess Clock [ ]"), rows());

        // A second HomeActivity opens on top and still shows descending, so the choice outlives
        // the activity that made it.
        device.launch();
        assertEquals(List.of("Weather [ ]", "Notes [ ]", "Chess Clock [ ]"), rows());
        device.step("tap Sort");
        assertTrue(device.screen().startsWith("[ ] Ascending\n[x] Descending\n"));
    }

    @Test
    public void batchUninstallRemovesConfirmedAppsAndKeepsCancelledOnes() {
        device.launch();
        // Tapping Notes twice unchecks it again, leaving only Chess Clock checked.
        steps("tap Notes", "tap Chess Clock", "tap Notes");
        assertEquals(List.of("Chess Clock [x]", "Notes [ ]", "Weather [ ]"), rows());
        // Select all toggles: the first tap checks every row, the second clears them all.
        device.step("tap Select all");
        assertEquals(List.of("Chess Clock [x]", "Notes [x]", "Weather [x]"), rows());
        device.step("tap Select all");
        assertEquals(List.of("Chess Clock [ ]", "Notes [ ]", "Weather [ ]"), rows());

        steps("tap Chess Clock", "tap Weather", "tap Uninstall");
        // The stack holds the home activity and two delete screens, one per checked app, with
        // Chess Clock's on top.
        assertEquals(3, device.screens.size());
        assertEquals(Intent.ACTION_DELETE, otherScreen().getAction());
        assertEquals("package:com.example.chessclock", otherScreen().getDataString());
        device.step("ok");
        assertEquals("package:com.example.weather", otherScreen().getDataString());
        // back on a delete screen cancels it, so Weather stays listed while the confirmed Chess
        // Clock goes from the list and the count.
        device.step("back");
        assertEquals(List.of("Notes [ ]", "Weather [ ]"), rows());
        assertTrue(device.screen().contains("Apps: 2\n"));
    }

    @Test
    public void batchUninstallWithNothingCheckedStartsNothing() {
        device.launch();
        device.step("tap Uninstall");
        // Only the home activity is on the stack, so no delete screen opened.
        assertEquals(1, device.screens.size());
        assertEquals(3, rows().size());
    }

    @Test
    public void singleUninstallStartsOnTapAndRemovesOnlyWhenGone() {
        // With BATCH_UNINSTALL off before launch, rows show no checkbox and the bottom bar is
        // gone.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("BATCH_UNINSTALL", false).commit();
        device.launch();
        assertEquals(View.GONE, device.activity().findViewById(R.id.layout_bottombar).getVisibility());
        assertEquals(List.of("Chess Clock", "Notes", "Weather"), rows());

        // Cancelling the delete screen leaves Notes listed; a row goes only after its package is
        // really removed, as ok does in Start.
        steps("tap Notes", "back");
        assertEquals(List.of("Chess Clock", "Notes", "Weather"), rows());
        device.step("tap Notes");
        assertEquals("package:com.example.notes", otherScreen().getDataString());
        device.step("ok");
        assertEquals(List.of("Chess Clock", "Weather"), rows());
        assertTrue(device.screen().contains("Apps: 2\n"));

        // A long press opens only the row menu.
        device.step("hold Weather");
        assertEquals(1, device.screens.size());
        assertTrue(device.screen().startsWith("Weather\nLaunch\n"));
    }

    @Test
    public void rowMenuLaunchesUninstallsAndShowsDetails() {
        device.launch();
        device.step("hold Notes");
        assertTrue(device.screen().startsWith("Notes\nLaunch\nUninstall\nView details\nCancel\n"));
        device.step("tap Launch");
        // Notes was installed with a launcher activity named .Main, which Launch starts.
        assertEquals("com.example.notes/.Main", otherScreen().getComponent().flattenToShortString());
        steps("back", "hold Notes", "tap View details");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, otherScreen().getAction());
        assertEquals("package:com.example.notes", otherScreen().getDataString());
        // Cancel closes the menu and leaves every row unchecked.
        steps("back", "hold Notes", "tap Cancel");
        assertEquals(List.of("Chess Clock [ ]", "Notes [ ]", "Weather [ ]"), rows());
        steps("hold Notes", "tap Uninstall", "ok");
        assertEquals(List.of("Chess Clock [ ]", "Weather [ ]"), rows());
    }

    @Test
    public void rowMenuLaunchOfAppWithoutInterfaceToasts() {
        device.launch();
        // Weather has no launcher activity, so Launch opens no screen and shows a toast instead.
        steps("hold Weather", "tap Launch");
        assertEquals(1, device.screens.size());
        assertTrue(device.screen().endsWith("(toast) This app has no interface to launch\n"));
    }

    @Test
    public void optionsMenuAboutRateUsAndExit() {
        device.launch();
        device.step("tap About");
        assertTrue(device.screen().startsWith("About\nApp Uninstaller lists"));
        device.step("tap OK");
        assertEquals(3, rows().size());
        device.step("tap Rate us");
        assertEquals(Intent.ACTION_VIEW, otherScreen().getAction());
        assertEquals("market://details?id=com.valsalix.appuninstaller", otherScreen().getDataString());
        steps("back", "tap Exit");
        // Exit finishes the home activity, and Start.idle closes finished activities, which
        // empties the stack.
        assertTrue(device.screens.isEmpty());
    }

    @Test
    public void settingsBatchUninstallOffHidesBottomBarAndCheckboxes() {
        device.launch();
        device.step("tap Settings");
        assertTrue(device.activity() instanceof SettingsActivity);
        device.step("tap Batch uninstall");
        // The fallback passed to getBoolean is true, so this passes only if false was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("BATCH_UNINSTALL", true));
        device.step("back");
        // back closes SettingsActivity; the resumed home activity applies the new setting, hiding
        // the bar and the checkboxes.
        assertEquals(View.GONE, device.activity().findViewById(R.id.layout_bottombar).getVisibility());
        assertEquals(List.of("Chess Clock", "Notes", "Weather"), rows());
    }
}
