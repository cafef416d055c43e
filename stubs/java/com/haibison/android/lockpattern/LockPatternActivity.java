package com.haibison.android.lockpattern;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * Stand-in for haibison's android-lockpattern screen (not served), compare mode only: a 3x3 grid
 * of numbered cells (view ids 1 to 9). Touching the cells of the pattern kept in its preferences
 * ("lockpattern", key "pattern", the cell numbers in order) answers RESULT_OK; a wrong pattern of
 * that length starts over; back answers RESULT_CANCELED.
 */
public class LockPatternActivity extends Activity {
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".COMPARE_PATTERN";

    private final StringBuilder drawn = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pattern = getSharedPreferences("lockpattern", MODE_PRIVATE).getString("pattern", "");
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        for (int cell = 1; cell <= 9; cell++) {
            Button button = new Button(this);
            button.setId(cell);
            button.setText(String.valueOf(cell));
            button.setOnClickListener(v -> {
                drawn.append(v.getId());
                if (drawn.toString().equals(pattern)) {
                    setResult(RESULT_OK);
                    finish();
                } else if (drawn.length() >= pattern.length()) {
                    drawn.setLength(0);
                }
            });
            grid.addView(button, new ViewGroup.LayoutParams(160, 160));
        }
        setContentView(grid);
    }
}
