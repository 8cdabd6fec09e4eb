/*
 * Shows two goal lists in one editable list: active goals first, then archived ones. A position p
 * maps to active[p] when p is below the active size, and to archive[p - active size] otherwise.
 * Each row is an EditText with a checkbox and a delete button. Typing writes into the matching
 * list through a TextWatcher, and losing focus stores the cleaned text or deletes an emptied goal.
 * Ticking moves a goal between the lists, and delete removes it. Every structural change goes
 * through notifyDataSetChanged, which sets updating and records whether either list grew. The
 * updating and toChange flags are shared by all rows' listeners and keep the rebind after a change
 * from writing stale text back.
 */
package com.zalveto.spinachlockscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;

public class GoalListAdapter extends ArrayAdapter<String> implements Filterable {
    private Goals active;
    private int resourceId;
    private Goals archive;
    /**
     * Sizes seen at the last notifyDataSetChanged; comparing them with the current sizes shows
     * whether a list grew since then.
     */
    private int lastActiveCount;
    private int lastArchiveCount;
    /**
     * Set when the matching list grew. The next row of that group to be bound plays the added
     * animation and clears the flag, so one row animates per growth.
     */
    private boolean isAddedActive = false;
    private boolean isAddedArchive = false;

    /**
     * Cleared just before a move or delete rebinds the list, so the focus loss that follows skips
     * storing the text, since the row's captured position may now point at another goal. The next
     * focus event sets it back to true.
     */
    public boolean toChange = true;
    /**
     * True from notifyDataSetChanged until the rows are bound again. While it is set, listeners
     * ignore the events that rebinding triggers, such as setText.
     */
    public boolean updating = false;

    /**
     * Views of one row plus the watcher currently attached to its EditText. They are kept on the
     * row through setTag, so recycled rows skip findViewById and can detach the old watcher.
     */
    public static class ViewHolder{
        public EditText item_title;
        public CheckBox item_state;
        public ImageButton item_delete;
        public TextWatcher item_watcher;
    }

    public GoalListAdapter(Activity activity, int resourceId,
                           Goals goals, Goals archive){
        super(activity, resourceId, goals);

        this.active = goals;
        this.resourceId = resourceId;
        this.archive = archive;
        lastActiveCount = goals.size();
        lastArchiveCount = archive.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder;

        // active goals come first, archived goals follow
        final boolean isActiveItem = position < active.size();
        final String goalText;
        if(isActiveItem)
            goalText = active.get(position);
        else
            goalText = archive.get(getArchivePosition(position));

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resourceId, null);

            holder = new ViewHolder();
            holder.item_title = (EditText) row.findViewById(R.id.list_item_goal);
            holder.item_state = (CheckBox) row.findViewById(R.id.list_item_state);
            holder.item_delete = (ImageButton) row.findViewById(R.id.list_item_delete);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        if (isAddedActive && isActiveItem) {
            Animation animation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.item_list_added);
            animation.reset();
            row.startAnimation(animation);

            isAddedActive = false;
        } else if (isAddedArchive && !isActiveItem) {
            Animation animation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.item_list_added);
            animation.reset();
            row.startAnimation(animation);

            isAddedArchive = false;
        }

        final ViewHolder finalHolder = holder;
        //On focus edit
        holder.item_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Skips focus events during a rebind, and those from a row bound as active whose
                // position now lies past the end of the active list.
                if(    position <= getCount()
                   && !(isActiveItem && position >= active.size())
                   && !updating) {
                    if (!hasFocus) {
                        //finished editing => store the new text
                        if (toChange) {
                            // Trimming and turning line breaks into spaces keeps each goal on one
                            // line.
                            String newGoalText = finalHolder.item_title.getText().toString().trim()
                                    .replace("\n", " ").replace("\r", " ");
                            // Showing the cleaned text keeps the field in step with what
                            // handleDoneEditing stores.
                            finalHolder.item_title.setText(newGoalText);
                            handleDoneEditing(newGoalText, position, isActiveItem);
                        }
                        // Gaining focus shows the delete button in place of the checkbox; losing
                        // focus swaps them back.
                        finalHolder.item_delete.setVisibility(View.GONE);
                        finalHolder.item_state.setVisibility(View.VISIBLE);
                    } else {
                        finalHolder.item_delete.setVisibility(View.VISIBLE);
                        finalHolder.item_state.setVisibility(View.GONE);
                    }
                    // Reset after each handled focus event, so only the one event that follows a
                    // move or delete is skipped.
                    toChange = true;
                }
            }
        });

        //when clicking on checkbox: move the goal between active and archive
        holder.item_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // Reacts only when the box disagrees with the row's group. The setChecked during
                // binding below always agrees, so binding never moves a goal.
                if(isActiveItem != isChecked) {
                    if (isChecked) {
                        //state: active
                        active.add(0, goalText);
                        archive.remove(goalText);
                    } else {
                        //state: not active
                        archive.add(0, goalText);
                        active.remove(goalText);
                    }
                    // The rebind takes focus from the edited field; with toChange false, that
                    // focus loss does not write the row's text into a shifted position.
                    toChange = false;
                    notifyDataSetChanged();
                }
            }
        });

        holder.item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current active size rather than isActiveItem, so the row is resolved
                // against the lists as they are now.
                if(position < active.size())
                    active.remove(position);
                else
                    archive.remove(getArchivePosition(position));
                toChange = false;
                notifyDataSetChanged();
            }
        });

        // A recycled row drops the watcher of the position it showed before.
        holder.item_title.removeTextChangedListener(holder.item_watcher);
        if (goalText!=null)
        {
            holder.item_state.setEnabled(true);
            //which state?
            holder.item_state.setChecked(position < active.size());
            // The text is set while no watcher is attached, so binding itself writes nothing back.
            holder.item_title.setText(goalText);

            holder.item_watcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence sequence, int start, int before,
                                              int after) {}

                public void onTextChanged(CharSequence sequence, int start, int before, int after) {
                                          }

                public void afterTextChanged(Editable editable){
                    // Same guard as the focus listener: edits during a rebind and from stale rows
                    // are dropped, and the size checks below keep each set within bounds.
                    if(!updating &&
                            position <= getCount() &&
                             !(isActiveItem && position >= active.size())) {
                        if (isActiveItem) {
                            if (active.size() > position)
                                active.set(position, editable.toString());
                        } else if(archive.size() > getArchivePosition(position) &&
                                    getArchivePosition(position) >= 0)
                            archive.set(getArchivePosition(position), editable.toString()
                                    .trim().replace("\n", " ").replace("\r", " "));
                    }
                }
            };
            holder.item_title.addTextChangedListener(holder.item_watcher);

            handleActiveChange(position < active.size(), holder.item_title);
        }

        // The rebind that notifyDataSetChanged started is finished once the last row is bound, or,
        // when the last row is off screen and not bound, once this layout pass ends.
        if (position == getCount()-1)
            updating = false;
        else if (updating)
            parent.post(new Runnable() {
                @Override
                public void run() {
                    updating = false;
                }
            });

        return row;
    }

    /**
     * Example: with 3 active goals, position 3 gives archive index 0, and position 1 gives -2,
     * which the watcher rejects with its >= 0 check.
     */
    public int getArchivePosition(int position){
        return position-active.size();
    }

    /**
     * Only the strike-through bit is set or cleared; the AND with its complement and the OR leave
     * the other paint flags as they were.
     */
    public void handleActiveChange(boolean state, EditText text){
        if(state) {
            //active: normal color, no strike-through
            text.setTextColor(text.getContext().getResources().getColor(R.color.goal_item_enable));
            text.setPaintFlags(text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            //archived: dimmed color, struck through
            text.setTextColor(text.getContext().getResources().getColor(R.color.goal_item_disable));
            text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Stores non-empty text at the row's index in its own list, or removes the goal when the text
     * is empty. The size checks skip positions that a change has left past the end. Only the
     * removal notifies, because it shifts the positions of the rows after it.
     */
    public void handleDoneEditing(String newGoalText, int position,
                                  boolean activeItem){
        //something typed in
        if(newGoalText.length() > 0) {
            if(activeItem) {
                if (active.size() > position)
                    active.set(position, newGoalText);
            } else {
                if(archive.size() > getArchivePosition(position))
                    archive.set(getArchivePosition(position), newGoalText);
            }
        } else {
            //remove
            if(activeItem) {
                if (active.size() > position)
                    active.remove(position);
            } else {
                if(archive.size() > getArchivePosition(position))
                    archive.remove(getArchivePosition(position));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Example: active grows from 2 to 3 while archive shrinks from 2 to 1, as when a goal is
     * ticked active, so only isAddedActive is set and only an active row animates.
     */
    @Override
    public void notifyDataSetChanged(){
        // Set before super starts the rebind, so the listeners that setText and setChecked fire
        // during it are ignored.
        updating = true;

        isAddedActive = lastActiveCount < active.size();
        isAddedArchive = lastArchiveCount < archive.size();
        lastActiveCount = active.size();
        lastArchiveCount = archive.size();

        super.notifyDataSetChanged();
    }

    /**
     * The active list is the one given to the superclass, whose own count would leave out the
     * archived goals.
     */
    @Override
    public int getCount(){
        return active.size() + archive.size();
    }
}
