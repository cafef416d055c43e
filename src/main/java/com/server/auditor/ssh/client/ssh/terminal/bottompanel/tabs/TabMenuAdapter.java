/*
 * Builds the menu rows as plain TextViews from four string resources. A tap is reported by row
 * index, not by resource, so the order of ITEMS is the contract with the click handler. The theme
 * is read once in the constructor, so a theme change needs a new adapter.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * The rows of a tab's menu, in the order TerminalTabsPanel handles them: duplicate, colour scheme,
 * rename, close. A tap on a row gives its index to the listener. Light rows for "Material Light",
 * dark rows for any other theme.
 */
public class TabMenuAdapter extends BaseAdapter {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int item);
    }

    /**
     * Index 0 is duplicate, 1 colour scheme, 2 rename and 3 close. Reordering these changes what
     * each index means to the listener.
     */
    private static final int[] ITEMS = {R.string.tab_menu_duplicate, R.string.chooseColorScheme,
            R.string.change_page_title_menu_item, R.string.tab_menu_close};

    private final Context context;
    private final boolean light;
    private final OnMenuItemClickListener listener;

    public TabMenuAdapter(Context context, String theme, OnMenuItemClickListener listener) {
        this.context = context;
        // Only an exact match with MATERIAL_LIGHT gives light rows. Every other theme name,
        // including other "Light" names, gets dark rows.
        this.light = TerminalTabsPanel.MATERIAL_LIGHT.equals(theme);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return ITEMS.length;
    }

    /**
     * Returns the string resource id, not the text.
     */
    @Override
    public Integer getItem(int position) {
        return ITEMS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 16 dp of padding, so at density 3.0 each side gets 48 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setText(ITEMS[position]);
        row.setTextColor(ContextCompat.getColor(context, light ? R.color.additional_keyboard_btn_text_color_light : android.R.color.white));
        row.setBackgroundColor(ContextCompat.getColor(context, light ? R.color.primary_light_b95 : R.color.additional_keyboard_background_color_dark));
        // Set again on every bind, so a recycled row reports its new position. The listener is
        // called without a null check.
        row.setOnClickListener(v -> listener.onMenuItemClick(position));
        return row;
    }
}
