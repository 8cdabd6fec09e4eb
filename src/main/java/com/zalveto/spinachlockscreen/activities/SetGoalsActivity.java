/*
 * Edits the user's goals as two lists of rows, active and archived. The lists are loaded from
 * stored strings when the screen is created and written back in onStop. Each row keeps its current
 * text in its view tag, so moving, saving and the blank-row check all read the tag. Toggling a
 * row's checkbox removes the row and rebuilds it in the other list, and the top field adds new
 * active goals. finish reports RESULT_OK only while the active layout has rows.
 */
package com.zalveto.spinachlockscreen.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.Goals;
import com.zalveto.spinachlockscreen.R;
import com.zalveto.spinachlockscreen.halpers.AdHelper;

public class SetGoalsActivity extends ActionBarActivity {

    /**
     * Created only when the ad-free setting is off and null otherwise, so every lifecycle call
     * checks it first.
     */
    AdView adView;

    private LinearLayout mActiveGoalsLinearLayout;
    private LinearLayout mArchiveGoalsLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goals);

        // Called before any HelperClass read in this activity.
        HelperClass.initClass(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (!HelperClass.readBooleanFromFile(R.string.FileValueAdFree)) {
            adView = AdHelper.createAd(this,R.id.LinearLayout_ad_view);
        }

        // From API 21 on, the window draws the status bar background itself and colors it.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar));
        }

        mActiveGoalsLinearLayout = (LinearLayout) findViewById(R.id.active_goals);
        mArchiveGoalsLinearLayout = (LinearLayout) findViewById(R.id.archive_goals);
        final EditText item_title = (EditText) findViewById(R.id.list_item_goal);
        final ImageButton item_add = (ImageButton) findViewById(R.id.list_item_add);
        item_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
        item_title.setTextColor(getResources().getColor(R.color.goal_item_enable));

        item_title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the Done action adds the goal. The text is trimmed, but line breaks are
                // kept here, unlike the focus and button paths. Returning false lets the default
                // Done handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String newGoal = item_title.getText().toString().trim();
                    if (newGoal.length() > 0) {
                        addActiveGoal(newGoal, false);
                        item_title.setText("");
                    }
                }
                return false;
            }
        });

        item_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus commits any pending text as a goal and disables the add button,
                // swapping in the logo icon. Regaining focus restores the add icon and enables the
                // button.
                if (!hasFocus) {
                    String newGoal = item_title.getText().toString()
                            .trim()
                            .replace("\n", " ")
                            .replace("\r", " ");

                    if (newGoal.length() > 0) {
                        addActiveGoal(newGoal, false);
                        item_title.setText("");
                    }
                    item_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_notify_logo));
                    item_add.setEnabled(false);
                } else {
                    item_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
                    item_add.setEnabled(true);
                }
            }
        });

        item_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newGoal = item_title.getText().toString()
                        .trim()
                        .replace("\n", " ")
                        .replace("\r", " ");
                if (newGoal.length() > 0) {
                    addActiveGoal(newGoal, false);
                    item_title.setText("");
                }
            }
        });

        item_title.setText("");
        Goals activeGoals = new Goals(HelperClass.readStringFromFile(R.string.FileValueActiveGoals));
        Goals archiveGoals = new Goals(HelperClass.readStringFromFile(R.string.FileValueArchiveGoals));

        // Each row is inserted at the top, so the stored order appears reversed on screen: stored
        // A, B, C shows as C, B, A.
        for (String goal : activeGoals) {
            addActiveGoal(goal, true);
        }

        for (String goal : archiveGoals) {
            addArchiveGoal(goal, true);
        }
    }

    /**
     * Builds one goal row. Its tag is set to the goal text and kept in step by a TextWatcher. The
     * add animation plays unless isStart is set, and the checkbox state and text style follow
     * state. While the title has focus, the delete button replaces the checkbox. No checkbox
     * listener is attached here, so setChecked does not trigger a move; callers attach one
     * afterwards.
     */
    public View getBaseView(String goal, boolean state, boolean isStart) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.item_goal_list, null);

        view.setTag(goal);
        final EditText item_title = (EditText) view.findViewById(R.id.list_item_goal);
        final CheckBox item_state = (CheckBox) view.findViewById(R.id.list_item_state);
        final ImageButton item_delete = (ImageButton) view.findViewById(R.id.list_item_delete);

        if (!isStart) {
            Animation an = AnimationUtils.loadAnimation(this, R.anim.item_list_added);
            an.reset();
            view.startAnimation(an);
        }

        item_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    item_delete.setVisibility(View.GONE);
                    item_state.setVisibility(View.VISIBLE);
                    // Drop the item once it has been left empty
                    if (view.getTag().toString().replace("\n", " ").trim().equals("")) {
                        ((LinearLayout) view.getParent()).removeView(view);
                    }
                } else {
                    item_state.setVisibility(View.GONE);
                    item_delete.setVisibility(View.VISIBLE);
                }
            }
        });

        item_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                view.setTag(s.toString());
            }
        });

        item_state.setChecked(state);
        item_state.setEnabled(true);
        // Setting the text fires afterTextChanged, which writes the same goal back into the tag.
        item_title.setText(goal);
        handleActiveChange(state, item_title);
        return view;
    }

    public void addActiveGoal(final String goal, boolean isStart) {

        // Active rows are built checked and archived rows unchecked, so the checkbox shows which
        // list a row is in.
        final View view = getBaseView(goal, true, isStart);
        final EditText item_title = (EditText) view.findViewById(R.id.list_item_goal);
        final CheckBox item_state = (CheckBox) view.findViewById(R.id.list_item_state);
        final ImageButton item_delete = (ImageButton) view.findViewById(R.id.list_item_delete);

        // Any toggle moves the row to the archive, rebuilt from the row's current text (its tag).
        item_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mActiveGoalsLinearLayout.removeView(view);
                addArchiveGoal(view.getTag().toString(), false);
            }
        });

        item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared while the row is still attached. This way the focus-loss
                // handler, which may remove a blank row through its parent, runs before the row
                // leaves the layout.
                item_title.clearFocus();
                mActiveGoalsLinearLayout.removeView(view);
            }
        });

        // Index 0 puts both new and loaded rows at the top of the list.
        mActiveGoalsLinearLayout.addView(view, 0);
    }


    public void addArchiveGoal(final String goal, boolean isStart) {

        final View view = getBaseView(goal, false, isStart);
        final EditText item_title = (EditText) view.findViewById(R.id.list_item_goal);
        final CheckBox item_state = (CheckBox) view.findViewById(R.id.list_item_state);
        final ImageButton item_delete = (ImageButton) view.findViewById(R.id.list_item_delete);

        // Any toggle moves the row back to the active list, rebuilt from its current text.
        item_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mArchiveGoalsLinearLayout.removeView(view);
                addActiveGoal(view.getTag().toString(), false);
            }
        });

        item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item_title.clearFocus();
                mArchiveGoalsLinearLayout.removeView(view);
            }
        });

        mArchiveGoalsLinearLayout.addView(view, 0);
    }


    /**
     * Active goals get the enabled color with strike-through cleared, and archived goals get the
     * disabled color with strike-through set. Only that one paint flag is toggled, and the others
     * are kept.
     */
    public void handleActiveChange(boolean state, EditText view) {
        if (state) {
            view.setTextColor(view.getContext().getResources().getColor(R.color.goal_item_enable));
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            view.setTextColor(view.getContext().getResources().getColor(R.color.goal_item_disable));
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen, and the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the stored list from the rows' tags. Line breaks become spaces, runs of whitespace
     * collapse to one, the ends are trimmed and blank rows are skipped, so "  read\n  more "
     * becomes "read more". Rows are read top to bottom and each is added at index 0, undoing the
     * reversal from loading: C, B, A on screen saves as A, B, C. Returns the number of goals
     * written.
     */
    public int saveList(LinearLayout linearLayout, int id) {
        Goals goals = new Goals();
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            String goal = linearLayout.getChildAt(i).getTag().toString()
                    .replace("\n", " ")
                    .replaceAll("\\s+", " ")
                    .trim();
            if (!goal.equals("")) {
                goals.add(0, goal);
            }
        }
        HelperClass.writeStringToFile(id, goals.toString());

        return goals.size();
    }

    @Override
    protected void onStop() {

        int numberOfGoals = saveList(mActiveGoalsLinearLayout, R.string.FileValueActiveGoals);
        // An empty active list is still saved, but the user is warned when the lock service
        // setting is on.
        if ((numberOfGoals == 0) && (HelperClass.readBooleanFromFile(R.string.FileValueStartService)))
            Toast.makeText(this, getString(R.string.enableWithNoGoals), Toast.LENGTH_LONG).show();

        saveList(mArchiveGoalsLinearLayout, R.string.FileValueArchiveGoals);
        super.onStop();
    }

    @Override
    protected void onResume() {
        // The ad is resumed and paused only when one was created.
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }


    @Override
    public void finish() {

        Intent returnIntent = new Intent();

        // The result depends on the rows present in the active layout, not on the count that
        // saveList returns.
        if (mActiveGoalsLinearLayout.getChildCount() > 0 ) {
            setResult(Activity.RESULT_OK, returnIntent);
        }
        else {
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Releases the ad before the activity is destroyed.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
