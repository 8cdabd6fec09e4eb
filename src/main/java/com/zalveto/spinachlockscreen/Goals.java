package com.zalveto.spinachlockscreen;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The user's goals, each a string that may hold spaces and any punctuation. Stored as the JSON
 * array that toString writes; an empty stored string is no goals.
 */
public class Goals extends ArrayList<String> {

    public Goals() {
    }

    public Goals(String stored) {
        if (stored == null || stored.isEmpty())
            return;
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++)
                add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return new JSONArray(this).toString();
    }
}
