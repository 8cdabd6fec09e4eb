/*
 * Robolectric tests for the goal editor, which shows active and archived goals as rows of an
 * editable text, a state checkbox and a delete button. Tests seed both lists through HelperClass,
 * edit them by clicking and typing in the rows, then stop the activity, which writes both lists
 * back. Rows are looked up by their tag, which follows the goal's current text. The stored strings
 * are parsed back with Goals(String) and compared as lists.
 */
package com.zalveto.spinachlockscreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.support.v7.widget.Toolbar;

import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.Goals;
import com.zalveto.spinachlockscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetGoalsActivityTest {

    /**
     * Returns the child of the list layout whose tag equals the goal text. Throws AssertionError
     * when no row carries that tag.
     */
    private static View row(Activity activity, int list, String goal) {
        ViewGroup rows = (ViewGroup) activity.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (goal.equals(rows.getChildAt(i).getTag()))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + goal);
    }

    private static Goals stored(int key) {
        return new Goals(HelperClass.readStringFromFile(key));
    }

    /**
     * Adding text trims it and collapses inner runs of spaces, so "  save, then   spend! " is
     * stored as "save, then spend!". The done action on the keyboard adds a goal just as the add
     * button does.
     */
    @Test
    public void editsAreStoredOnStop() {
        HelperClass.initClass(RuntimeEnvironment.getApplication());
        Goals active = new Goals();
        active.addAll(Arrays.asList("walk the dog", "read \"Dune\""));
        Goals archive = new Goals();
        archive.add("learn piano");
        HelperClass.writeStringToFile(R.string.FileValueActiveGoals, active.toString());
        HelperClass.writeStringToFile(R.string.FileValueArchiveGoals, archive.toString());

        ActivityController<SetGoalsActivity> controller = Robolectric.buildActivity(SetGoalsActivity.class).setup();
        SetGoalsActivity activity = controller.get();
        EditText input = (EditText) activity.findViewById(R.id.list_item_goal);
        input.setText("  save, then   spend! ");
        activity.findViewById(R.id.list_item_add).performClick();
        input.setText("call mum");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        ((EditText) row(activity, R.id.active_goals, "walk the dog").findViewById(R.id.list_item_goal)).setText("walk the cat");
        // an edited row moves with its new text
        View dune = row(activity, R.id.active_goals, "read \"Dune\"");
        ((EditText) dune.findViewById(R.id.list_item_goal)).setText("read \"Dune\" & \"Emma\"");
        ((CheckBox) dune.findViewById(R.id.list_item_state)).performClick();
        row(activity, R.id.archive_goals, "read \"Dune\" & \"Emma\"");
        View piano = row(activity, R.id.archive_goals, "learn piano");
        ((EditText) piano.findViewById(R.id.list_item_goal)).setText("learn piano: $40 (Tue)");
        ((CheckBox) piano.findViewById(R.id.list_item_state)).performClick();
        // The goal added with the done action is deleted before stopping, so it appears in neither
        // stored list.
        row(activity, R.id.active_goals, "call mum").findViewById(R.id.list_item_delete).performClick();

        // The lists are written on stop. Goals moved in are appended, so the active list ends with
        // the un-archived goal. Quotes, '&', ':', '$' and parentheses survive the write and read.
        controller.pause().stop();
        assertEquals(Arrays.asList("walk the cat", "save, then spend!", "learn piano: $40 (Tue)"), stored(R.string.FileValueActiveGoals));
        assertEquals(Arrays.asList("read \"Dune\" & \"Emma\""), stored(R.string.FileValueArchiveGoals));
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * With the lock on and no active goal, stopping shows the no-goals toast. The toolbar's up
     * button then finishes with RESULT_CANCELED, and the stored active list is empty.
     */
    @Test
    public void noActiveGoalWarnsWhenTheLockIsOnAndUpCancels() {
        HelperClass.initClass(RuntimeEnvironment.getApplication());
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        ActivityController<SetGoalsActivity> controller = Robolectric.buildActivity(SetGoalsActivity.class).setup();
        controller.pause().stop();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enableWithNoGoals), ShadowToast.getTextOfLatestToast());
        // The toolbar's up button closes the editor.
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, which includes its up button.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(stored(R.string.FileValueActiveGoals).isEmpty());
    }
}
