/*
 * Tests the JSON round trip of Goals, the move of an old single password into the active goals
 * through the upgrade receiver, the settings and the lock activity, and GoalListAdapter, which
 * lists active goals then archived ones and writes row edits, ticks and deletes back into those
 * two lists.
 */
package com.zalveto.spinachlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.activities.LockPasswordActivity;
import com.zalveto.spinachlockscreen.activities.SettingsActivity;
import com.zalveto.spinachlockscreen.receiver.OnUpgradeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoalsTest {

    @Before
    public void init() {
        // Each test reads and writes stored values through HelperClass, which needs a context
        // first.
        HelperClass.initClass(RuntimeEnvironment.getApplication());
    }

    @Test
    public void roundTripKeepsSpacesQuotesAndPunctuation() {
        Goals goals = new Goals();
        // Quotes, commas, brackets, backslashes and leading or trailing spaces must come back
        // unchanged, since toString writes a JSON array and the constructor parses it back.
        goals.add("read \"War, and Peace\" ");
        goals.add("  [save] 10$ a day; \\o/ ");
        assertEquals(goals, new Goals(goals.toString()));
        // An empty string and an empty JSON array both read back as no goals.
        assertTrue(new Goals("").isEmpty());
        assertTrue(new Goals(new Goals().toString()).isEmpty());
    }

    /**
     * Clears the active goals first, so after the migration they hold only what came from this
     * password.
     */
    private static void storeOldPassword(String password) {
        HelperClass.deleteStringFromFile(R.string.FileValueActiveGoals);
        HelperClass.writeStringToFile(R.string.FileValuePassword, password);
    }

    /**
     * The migration must remove the old password and leave expected as the only active goal, or no
     * goals at all when expected is null.
     */
    private static void assertMigrated(String expected) {
        assertFalse(HelperClass.isFileContainsValue(R.string.FileValuePassword));
        Goals goals = new Goals(HelperClass.readStringFromFile(R.string.FileValueActiveGoals));
        assertEquals(expected == null ? Arrays.asList() : Arrays.asList(expected), goals);
    }

    @Test
    public void oldPasswordMovesIntoTheGoalsInAllThreePlaces() {
        storeOldPassword("stay calm");
        new OnUpgradeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertMigrated("stay calm");
        // The upgrade path also turns the toolbar setting on.
        assertTrue(HelperClass.readBooleanFromFile(R.string.FileValueShowToolbar));

        storeOldPassword("drink water");
        PlayStore.serveBilling();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertMigrated("drink water");

        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        storeOldPassword("be kind");
        Robolectric.buildActivity(LockPasswordActivity.class).setup();
        assertMigrated("be kind");

        // An empty old password is dropped, not made a goal.
        storeOldPassword(new String(""));
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertMigrated(null);
    }

    @Test
    public void adapterListsActiveThenArchivedAndMovesEditsAndDeletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Goals active = new Goals();
        active.addAll(Arrays.asList("run", "swim"));
        Goals archive = new Goals();
        archive.addAll(Arrays.asList("ski", "row"));
        ListView list = new ListView(activity);
        // Four rows: active goals at positions 0 and 1 (run, swim), then archived ones at 2 and 3
        // (ski, row).
        GoalListAdapter adapter = new GoalListAdapter(activity, R.layout.item_goal_list, active, archive);
        list.setAdapter(adapter);

        // A recycled row edits only the goal it shows now.
        View recycled = adapter.getView(1, adapter.getView(0, null, list), list);
        ((EditText) recycled.findViewById(R.id.list_item_goal)).setText("swim far");
        // The view made for row 0 was reused for row 1, and only row 1's goal changed, so the
        // listener from row 0 no longer writes.
        assertEquals(Arrays.asList("run", "swim far"), active);

        assertEquals(4, adapter.getCount());
        // Row 2 is the first archived row: its archive index is its position minus the two active
        // goals.
        assertEquals(0, adapter.getArchivePosition(2));
        View archived = adapter.getView(2, null, list);
        assertEquals("ski", ((EditText) archived.findViewById(R.id.list_item_goal)).getText().toString());
        assertFalse(((CheckBox) archived.findViewById(R.id.list_item_state)).isChecked());

        // The first archived row's edits are stored too.
        ((EditText) archived.findViewById(R.id.list_item_goal)).setText("ski twice");
        assertEquals("ski twice", archive.get(0));

        // Ticking an archived goal makes it active, at the top.
        View row = adapter.getView(3, null, list);
        ((CheckBox) row.findViewById(R.id.list_item_state)).setChecked(true);
        // Ticking row 3 (row) removes it from the archive and inserts it at index 0 of the active
        // goals.
        assertEquals(Arrays.asList("row", "run", "swim far"), active);
        assertEquals(Arrays.asList("ski twice"), archive);

        adapter.getView(0, null, list);
        adapter.updating = false;
        row = adapter.getView(1, null, list);
        // Row 1 is now run, as row moved to the top; deleting it leaves row and swim far.
        row.findViewById(R.id.list_item_delete).performClick();
        assertEquals(Arrays.asList("row", "swim far"), active);
    }

    @Test
    public void adapterTakesEditsAgainWhenAChangeLeavesTheLastRowOffScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Goals active = new Goals();
        for (int i = 0; i < 40; i++)
            active.add("goal " + i);
        ListView list = new ListView(activity);
        list.setAdapter(new GoalListAdapter(activity, R.layout.item_goal_list, active, new Goals()));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Forty goals overflow the list, so its last row stays off screen, the case this test is
        // about.
        assertTrue(list.getLastVisiblePosition() < 39);

        ((CheckBox) list.getChildAt(0).findViewById(R.id.list_item_state)).setChecked(false);
        // Unticking row 0 archives goal 0, so after the list lays out again the first child shows
        // goal 1, and an edit to it must land in active.get(0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) list.getChildAt(0).findViewById(R.id.list_item_goal)).setText("goal one");
        assertEquals("goal one", active.get(0));
    }
}
