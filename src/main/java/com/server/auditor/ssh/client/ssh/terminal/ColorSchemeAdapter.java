/*
 * Feeds a grid one cell for each name in ColorSchemes.SCHEME_NAMES, in that list's order, with the
 * position used as the item id. The only state is the marked position. setSelectedPosition only
 * stores it and does not redraw, so the caller must notify the grid before the check mark moves.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;

/**
 * The colour schemes for a grid: each cell is the scheme's name in its own colours, the selected
 * one marked with a check and bold text.
 */
public class ColorSchemeAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Compared with each position in getView; a value outside 0 to getCount()-1, such as -1, marks
     * no cell.
     */
    private int selectedPosition;

    public ColorSchemeAdapter(Context context, int selectedPosition) {
        this.context = context;
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return ColorSchemes.SCHEME_NAMES.size();
    }

    @Override
    public String getItem(int position) {
        return ColorSchemes.SCHEME_NAMES.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps the look of the scheme it last showed, so every property below is
        // set again on each bind.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ColorScheme scheme = ColorSchemes.getColorScheme(getItem(position));
        boolean selected = position == selectedPosition;
        cell.setGravity(Gravity.CENTER);
        // 48 density-independent pixels, so at density 2.0 the minimum height is 96 px.
        cell.setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
        cell.setBackgroundColor(scheme.getBackgroundColor());
        cell.setTextColor(scheme.getTextColor(selected));
        cell.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        cell.setText(selected ? "\u2713 " + getItem(position) : getItem(position));
        return cell;
    }
}
