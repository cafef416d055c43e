package com.valmenex.terminal.emulator;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the terminal received as plain text lines, at most the scrollback size of them. It
 * is no full VT emulator: it follows CR, LF, BS and TAB, erase in line (CSI K), clear screen
 * (CSI 2J / 3J) and cursor moves along the line (CSI C, D, G); other escape sequences are dropped,
 * OSC strings go to the OSC listener and a BEL to the bell listener.
 */
public class TerminalEmulator {

    /** Gets the text of each OSC sequence (between ESC ] and BEL or ESC \). */
    public interface OscListener {
        void onOsc(String payload);
    }

    private static final int TEXT = 0;
    private static final int ESCAPE = 1;
    private static final int CSI = 2;
    private static final int OSC = 3;
    private static final int OSC_ESCAPE = 4;
    private static final int CHARSET = 5;

    private final ArrayList<StringBuilder> lines = new ArrayList<>();
    private final StringBuilder sequence = new StringBuilder();
    private int column;
    private int state = TEXT;
    private int scrollbackSize = 1000;
    private ColorScheme colorScheme = ColorSchemes.getColorScheme(ColorSchemes.getDefaultSchemeName());
    private Runnable changeListener;
    private OscListener oscListener;
    private Runnable bellListener;

    public TerminalEmulator() {
        lines.add(new StringBuilder());
    }

    public void append(CharSequence text) {
        List<String> oscs = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < text.length(); i++) {
                accept(text.charAt(i), oscs);
            }
            trim();
        }
        OscListener listener = oscListener;
        if (listener != null) {
            for (String payload : oscs) {
                listener.onOsc(payload);
            }
        }
        Runnable changed = changeListener;
        if (changed != null) {
            changed.run();
        }
    }

    private void accept(char c, List<String> oscs) {
        switch (state) {
            case ESCAPE:
                state = c == '[' ? CSI : c == ']' ? OSC : c == '(' || c == ')' ? CHARSET : TEXT;
                sequence.setLength(0);
                break;
            case CHARSET:
                state = TEXT;
                break;
            case CSI:
                if (c >= 0x40 && c <= 0x7e) {
                    state = TEXT;
                    control(c);
                } else {
                    sequence.append(c);
                }
                break;
            case OSC:
            case OSC_ESCAPE:
                if (c == 7 || (state == OSC_ESCAPE && c == '\\')) {
                    oscs.add(sequence.toString());
                    state = TEXT;
                } else if (c == 27) {
                    state = OSC_ESCAPE;
                } else if (sequence.length() < 4096) {
                    sequence.append(c);
                    state = OSC;
                }
                break;
            default:
                text(c);
        }
    }

    private void text(char c) {
        StringBuilder line = lines.get(lines.size() - 1);
        if (c == 27) {
            state = ESCAPE;
        } else if (c == '\n') {
            lines.add(new StringBuilder());
            column = 0;
        } else if (c == '\r') {
            column = 0;
        } else if (c == '\b') {
            column = Math.max(0, column - 1);
        } else if (c == '\t') {
            column = (column / 8 + 1) * 8;
        } else if (c == 7 && bellListener != null) {
            bellListener.run();
        } else if (c >= ' ') {
            put(line, c);
        }
    }

    private void put(StringBuilder line, char c) {
        while (line.length() < column) {
            line.append(' ');
        }
        if (column < line.length()) {
            line.setCharAt(column, c);
        } else {
            line.append(c);
        }
        column++;
    }

    private void control(char command) {
        if ("KJCDG".indexOf(command) < 0) {
            return;
        }
        String digits = sequence.toString().split(";")[0].replaceAll("[^0-9]", "");
        int n;
        try {
            n = digits.isEmpty() ? -1 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            n = -1;
        }
        StringBuilder line = lines.get(lines.size() - 1);
        switch (command) {
            case 'K':
                if (n == 2) {
                    line.setLength(0);
                } else if (n <= 0 && column < line.length()) {
                    line.setLength(column);
                }
                break;
            case 'J':
                if (n == 2 || n == 3) {
                    lines.clear();
                    lines.add(new StringBuilder());
                    column = 0;
                }
                break;
            case 'C':
                column += Math.max(1, n);
                break;
            case 'D':
                column = Math.max(0, column - Math.max(1, n));
                break;
            case 'G':
                column = Math.max(0, n - 1);
                break;
        }
    }

    private void trim() {
        if (lines.size() > scrollbackSize) {
            lines.subList(0, lines.size() - scrollbackSize).clear();
        }
    }

    /** Lines kept, the one being written included; at least one. */
    public synchronized void setScrollbackSize(int scrollbackSize) {
        this.scrollbackSize = Math.max(1, scrollbackSize);
        trim();
    }

    /** All lines kept, joined by "\n". */
    public synchronized String getText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            text.append(i > 0 ? "\n" : "").append(lines.get(i));
        }
        return text.toString();
    }

    /** The last count lines (fewer when fewer are kept). */
    public synchronized List<String> getLastLines(int count) {
        List<String> last = new ArrayList<>(count);
        for (int i = Math.max(0, lines.size() - count); i < lines.size(); i++) {
            last.add(lines.get(i).toString());
        }
        return last;
    }

    public synchronized ColorScheme getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(ColorScheme colorScheme) {
        synchronized (this) {
            this.colorScheme = colorScheme;
        }
        Runnable changed = changeListener;
        if (changed != null) {
            changed.run();
        }
    }

    /** Run after each change, on the thread that made it. */
    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public void setOscListener(OscListener oscListener) {
        this.oscListener = oscListener;
    }

    /** Run for each BEL, on the thread that appends it, while the emulator is locked. */
    public void setBellListener(Runnable bellListener) {
        this.bellListener = bellListener;
    }
}
