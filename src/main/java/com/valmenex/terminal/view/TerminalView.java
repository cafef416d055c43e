/*
 * An Android View that draws the last lines of an attached session's emulator and turns hardware
 * keys and soft-keyboard input into text written to that session. Until attachSession is called,
 * onDraw draws nothing and send drops input. The volume keys can be remapped: in one mode they set
 * the ctrl and alt flags, which onKeyDown and send share, and the next send uses and then clears
 * them. The emulator's change and bell callbacks are handed back to the UI thread through
 * postInvalidate and post.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.sessions.TerminalSession;

import java.util.List;

/**
 * Shows a terminal session's text, the last lines that fit, in its colour scheme, and sends what
 * is typed (hardware keys or the soft keyboard) to the session; a BEL from it rings as set.
 */
public class TerminalView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TerminalSession session;
    /**
     * Matched against the two mapping names in isMappedVolumeKey and onKeyDown; any other value
     * leaves the volume keys to the system.
     */
    private String keyMapping = "disabled";
    private boolean bellVibration;
    private Ringtone bellSound;
    /**
     * Set by the volume keys in "volume_ctrl_alt" mode; they stay set until the next send,
     * whatever it sends.
     */
    private boolean ctrl;
    private boolean alt;

    public TerminalView(Context context) {
        this(context, null);
    }

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(Typeface.MONOSPACE);
        // 14sp becomes pixels for this display's density, since Paint sizes are in pixels.
        setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Shows this session from now on; its changes redraw the view. */
    public void attachSession(TerminalSession session) {
        this.session = session;
        // postInvalidate may be called from a thread other than the UI thread, so the emulator may
        // report changes from its own thread.
        session.getEmulator().setChangeListener(this::postInvalidate);
        // The bell is posted so that ring, with its vibration and sound, runs on the UI thread.
        session.getEmulator().setBellListener(() -> post(this::ring));
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    /** The face the text is drawn with. */
    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    /**
     * "volume_arrows": the volume keys send the up and down arrows; "volume_ctrl_alt": volume up is
     * Ctrl and volume down Alt for the next key sent; anything else leaves them to the system.
     */
    public void setKeyMapping(String keyMapping) {
        this.keyMapping = keyMapping;
    }

    /** What a BEL does: vibrate, play the notification sound, both or nothing. */
    public void setBell(boolean vibration, boolean sound) {
        bellVibration = vibration;
        // The notification ringtone is looked up once here; ring only plays it. It is null when
        // sound is off.
        bellSound = sound ? RingtoneManager.getRingtone(getContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) : null;
    }

    private void ring() {
        if (bellVibration) {
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }
        if (bellSound != null) {
            bellSound.play();
        }
    }

    public void setTextSize(float pixels) {
        paint.setTextSize(pixels);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (session == null) {
            return;
        }
        TerminalEmulator emulator = session.getEmulator();
        ColorScheme scheme = emulator.getColorScheme();
        // Fills the background first, so lines left over from an earlier, longer frame are
        // cleared.
        canvas.drawColor(scheme.getBackgroundColor());
        paint.setColor(scheme.getTextColor(false));
        float lineHeight = paint.getFontSpacing();
        // Rows that fit are the height divided by the font spacing, with at least 1: 700px at 35px
        // spacing gives 20 lines.
        List<String> lines = emulator.getLastLines(Math.max(1, (int) (getHeight() / lineHeight)));
        // ascent is negative, so its negation puts the first baseline low enough for the top line
        // to start at y 0.
        float baseline = -paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, 0, baseline, paint);
            baseline += lineHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The keyboard is only requested when the finger lifts, not on every move.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        // Consuming every touch event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // TYPE_NULL asks the input method not to act as a text editor, so it commits plain text
        // instead of composing.
        outAttrs.inputType = InputType.TYPE_NULL;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // A committed newline becomes CR, the same as the Enter key.
                send(text.toString().replace('\n', '\r'));
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Each character deleted before the cursor becomes one DEL; afterLength is not
                // used.
                for (int i = 0; i < beforeLength; i++) {
                    send("\u007f");
                }
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String text;
        // Enter sends CR and the delete key sends DEL (0x7f), matching the soft-keyboard path
        // above.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            text = "\r";
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            text = "\u007f";
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            text = "\t";
        } else if (isMappedVolumeKey(keyCode)) {
            boolean up = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
            if ("volume_ctrl_alt".equals(keyMapping)) {
                // The flags are OR-ed, so volume up then volume down arms both. The key itself
                // sends nothing.
                ctrl |= up;
                alt |= !up;
                return true;
            }
            // In "volume_arrows" mode, up sends the up-arrow sequence and down sends the
            // down-arrow sequence.
            text = up ? "\033[A" : "\033[B";
        } else {
            int c = event.getUnicodeChar();
            if (c == 0) {
                // Keys with no character, such as unmapped volume keys, go to the default
                // handling, which lets the system change the volume.
                return super.onKeyDown(keyCode, event);
            }
            text = String.valueOf((char) c);
        }
        send(text);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up of a mapped volume key is consumed as well, so the system does not act on it.
        return isMappedVolumeKey(keyCode) || super.onKeyUp(keyCode, event);
    }

    private boolean isMappedVolumeKey(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && ("volume_arrows".equals(keyMapping) || "volume_ctrl_alt".equals(keyMapping));
    }

    /** A pending Ctrl makes a single character its control code, a pending Alt puts ESC before. */
    private void send(String text) {
        // Masking to the low five bits gives the control code: 'c' (0x63) and 'C' (0x43) both
        // become 0x03. Text longer than one character is sent without Ctrl.
        if (ctrl && text.length() == 1) {
            text = String.valueOf((char) (text.charAt(0) & 0x1f));
        }
        if (alt) {
            text = "\033" + text;
        }
        // Both flags are cleared on every send, even when no session is attached.
        ctrl = false;
        alt = false;
        if (session != null) {
            session.write(text);
        }
    }
}
