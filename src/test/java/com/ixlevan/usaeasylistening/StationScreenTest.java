/*
 * Opens one station screen per test, parameterized over STATIONS. The @Before step finds the
 * station's title in the launcher list, has the AppHost open that row and waits until the screen's
 * RecyclerView has items. The @After step tears the activity down before the host handles the
 * services it started. The helpers resolve the station's own resources by naming convention,
 * settle or poll through the host, and drive the toolbar and context menus. Subclasses may read
 * host, screen and row only after openFromLauncher has run.
 */
package com.ixlevan.usaeasylistening;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the station screen tests: each test opens its station from the launcher, with the
 * host running the services the screen starts.
 */
abstract class StationScreenTest {

    /** the station screens in the build */
    static final int[] STATIONS = {
        112736, 112737, 112738, 112739, 112740, 112741,
        112742, 112743, 112744, 112745, 112746, 112747,
        112750, 112751, 112752, 112754, 112755, 112756,
        112757, 112758, 112759, 112760, 112761, 112762,
        112763, 112764, 112765, 112766, 112767, 112768,
        112769, 112770, 112771, 112772};

    /**
     * The MessageFormat pattern # prints the station without grouping, so 112736 names its run
     * Radio112736 rather than Radio112,736.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0,number,#}")
    public static Collection<Object[]> stations() {
        // Builds one single-argument row per station, in STATIONS order, and each row is passed to
        // the subclass constructor.
        List<Object[]> list = new ArrayList<>();
        for (int station : STATIONS) {
            list.add(new Object[] {station});
        }
        return list;
    }

    final int station;
    /** the station's row in the launcher */
    int row;
    AppHost host;
    ActivityController<? extends Activity> controller;
    Activity screen;

    StationScreenTest(int station) {
        this.station = station;
    }

    @Before
    public void openFromLauncher() throws Exception {
        host = new AppHost();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        // Resolves Radio<station>_activity_title and scans the launcher's items until one equals
        // it, so the station's title must be listed.
        String title = host.app.getString(res("string", "activity_title"));
        row = 0;
        while (!title.equals(list.getItemAtPosition(row))) {
            row++;
        }
        controller = host.openFromLauncher(launcher, row);
        screen = controller.get();
        settle();
        // The adapter can be null before the screen fills it, so it is checked before its count.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    @After
    public void close() {
        // The lifecycle calls go in the framework's order, and the screen is destroyed before the
        // host handles the services it started.
        controller.pause().stop().destroy();
        host.runStartedServices();
    }

    int res(String type, String name) {
        // For a layout the name is ignored. Station 112736 gives audio_list_row_radio112736 for a
        // layout, and ("array", "track_titles") gives Radio112736_track_titles. getIdentifier
        // returns 0 when no such resource exists.
        String full = type.equals("layout") ? "audio_list_row_radio" + station : "Radio" + station + "_" + name;
        return host.app.getResources().getIdentifier(full, type, host.app.getPackageName());
    }

    String[] array(String name) {
        return host.app.getResources().getStringArray(res("array", name));
    }

    void settle() {
        host.settle();
    }

    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", host.waitUntil(condition));
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** @return the row of a position, scrolled into view */
    View row(int position) {
        // Scrolling and settling lays the row out first; otherwise
        // findViewHolderForAdapterPosition can return null for an off-screen position.
        list().scrollToPosition(position);
        settle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    AudioService audioService() {
        return host.service(AudioService.class);
    }

    Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Selects an item of the options menu as the toolbar does. */
    void selectOption(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Long-presses a row and selects the context menu item of the group. */
    boolean selectContextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // Selects only the first item whose group matches and returns what the screen's handler
        // returned, or false when no item is in the group.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                boolean handled = screen.onContextItemSelected(item);
                settle();
                return handled;
            }
        }
        return false;
    }
}
