package com.lorvevel.turkeyvpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FAQ entries of one section of a per-locale FAQ object, shaped
 * {"general": [{"question": "...", "answer": "..."}, ...], ...}. Each question is a group whose
 * one child is its answer.
 */
public class FaqAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final JSONArray items;

    /**
     * A missing or non-array section gives an empty list, so the adapter shows no groups instead
     * of failing on null.
     */
    public FaqAdapter(Context context, String type, JSONObject config) {
        inflater = LayoutInflater.from(context);
        JSONArray section = config.optJSONArray(type);
        items = section != null ? section : new JSONArray();
    }

    @Override
    public int getGroupCount() {
        return items.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each question has exactly one child, which is its answer.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // A missing "question" key shows as an empty string, because optString returns "" for it.
        return items.optJSONObject(groupPosition).optString("question");
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.optJSONObject(groupPosition).optString("answer");
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are positions. They stay stable because items is final and this class never
        // changes it.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are only for reading, so tapping one does nothing.
        return false;
    }
}
