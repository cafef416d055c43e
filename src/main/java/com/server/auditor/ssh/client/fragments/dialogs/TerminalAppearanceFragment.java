/*
 * Edits the terminal's color scheme, its font size and, when opened from settings, its typeface.
 * Each change shows on a preview text view, and on save the choice goes to a SettingsSaveListener.
 * The saved values are the reference point: the caller may supply them, and any earlier selection,
 * through setters before the view is created; otherwise loadFontPreferences reads them from the
 * default SharedPreferences. The spinners and seek bar keep selectedColorScheme and
 * selectedFontSize null while they equal the saved values, and they enable the matching reset
 * button otherwise. The action bar is hidden while the view exists and shown again when the view
 * is destroyed.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.SnippetExecutionCallbacks;
import com.server.auditor.ssh.client.fragments.ActionBarVisibilityEvent;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.utils.EventBus;

import java.util.Arrays;
import java.util.List;

public class TerminalAppearanceFragment extends BaseFragment implements SnippetExecutionCallbacks {

    private SharedPreferences preferences;

    private TextView previewView;
    /**
     * Starts with the default asset path as both name and path, until loadFontPreferences replaces
     * it with the stored font's name and path.
     */
    private FontChoice font = new FontChoice("fonts/OperatorMono-Medium.ttf", "fonts/OperatorMono-Medium.ttf");

    private Spinner typefaceSpinner;
    private Spinner colorSchemeSpinner;
    private SeekBar fontSizeSeekBar;

    private View defaultColorButton;
    private View defaultFontButton;

    /**
     * A null selected value means no change from the saved one, and onSettingsSaved receives null
     * in that case.
     */
    private Integer savedFontSize, selectedFontSize;
    private String savedColorScheme, selectedColorScheme;

    private SettingsSaveListener listener;
    private View fontSizeLabel;
    private View fontSizeLayout;
    /**
     * Read only in setupFontSizeSeekBar, so setHideFontSize must be called before the view is
     * created.
     */
    private boolean hideFontSize;

    /**
     * True when the fragment is opened from settings; it switches the title and shows the typeface
     * spinner.
     */
    private boolean isInSettings;

    /**
     * Stores the mode in the arguments, so it is restored with the fragment; onCreate reads it
     * back.
     */
    public static TerminalAppearanceFragment newInstance(boolean isInSettings) {
        Bundle args = new Bundle();
        args.putBoolean("is_in_settings", isInSettings);
        TerminalAppearanceFragment fragment = new TerminalAppearanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return  isInSettings ? R.string.font_settings_dialog_title : R.string.color_settings_dialog_title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            isInSettings = getArguments().getBoolean("is_in_settings", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editor_menu, menu);
        // Sets the icon alpha of the first menu item from a resource, which relies on editor_menu
        // listing save first.
        menu.getItem(0).getIcon().setAlpha(getActivity().getResources().getInteger(R.integer.save_item_alpha_100));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Needs an activity, so the preferences are fetched here and not in a field initializer.
        preferences = PreferenceManager.
                getDefaultSharedPreferences(getActivity());

        View root = inflater.inflate(R.layout.font_settings_dialog,
                container, false);

        previewView = root
                .findViewById(R.id.terminal_preview);
        previewView.setTextIsSelectable(true);

        // Outside settings, the typeface row is hidden and its spinner never set up, so font stays
        // as loaded from preferences.
        if (!isInSettings) {
            root.findViewById(R.id.typefaceLayout)
                    .setVisibility(View.GONE);
        } else {
          setupTypefaceSpinner(root);
        }

        // Order matters: the buttons must exist before loadFontPreferences hides them, and
        // savedColorScheme and savedFontSize must be loaded before the spinner and seek bar
        // read them.
        setupButtons(root);
        loadFontPreferences();
        setupColorSchemeSpinner(root);
        setupFontSizeSeekBar(root);

        // Paired with the event in onDestroyView that shows the action bar again.
        EventBus.getInstance().post(new ActionBarVisibilityEvent(false));

        return wrapView(root);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().post(new ActionBarVisibilityEvent(true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // Requires setListener to have been called. The size and scheme passed are null
                // when unchanged from the saved values, while font is always passed.
                listener.onSettingsSaved(selectedFontSize, selectedColorScheme, font);
                getFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupButtons(View root) {
        setupDefaultColorButton(root);
        setupDefaultFontButton(root);
    }

    /**
     * Reads the terminal font path from preferences and resolves its display name through the
     * parallel FontArray and FontValues resources. It applies the typeface to the preview unless
     * the path is the default one, in which case the preview keeps its current typeface.
     */
    private void loadFontPreferences() {
        List<String> fonts = Arrays.asList(getActivity().getResources().getStringArray(
                R.array.FontArray));
        String fontPath = preferences.getString("fontTerminal", "fonts/OperatorMono-Medium.ttf");
        font = new FontChoice(fonts.get(findFontIndex(fontPath)), fontPath);
        Typeface typeface = null;
        if (!this.font.path.equals("fonts/OperatorMono-Medium.ttf")) {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), this.font.path);
        }
        if (typeface != null) {
            previewView.setTypeface(typeface);
        }
        // A null savedColorScheme means no saved values were passed in, so both are read from
        // preferences and the reset buttons are hidden. A caller that sets the saved scheme must
        // also set the saved font size, since that size is loaded only here and is unboxed later.
        if (savedColorScheme == null) {
            defaultColorButton.setVisibility(View.GONE);
            defaultFontButton.setVisibility(View.GONE);

            // Get the terminal preferences
            savedColorScheme = preferences.getString("color_scheme_settings",
                    ColorSchemes.getDefaultSchemeName());

            String fontSize = preferences.getString("fontSize", "8");
            try {
                savedFontSize = Integer.parseInt(fontSize);
            } catch (NumberFormatException e) {
                // A stored size that is not a number, such as "abc", falls back to 8.
                savedFontSize = Integer.parseInt("8");
            }
        }
    }

    /**
     * FontValues holds asset paths at the same positions as FontArray's names. The method returns
     * -1 for a path that is not listed.
     */
    private int findFontIndex(String path) {
        List<String> fontValues = Arrays.asList(getResources().getStringArray(R.array.FontValues));
        return fontValues.indexOf(path);
    }

    /**
     * Only ever enables the button, and only when a caller-supplied size differs from the saved
     * size; otherwise its starting state comes from the layout.
     */
    private void setupDefaultFontButton(View root) {
        defaultFontButton = root.findViewById(R.id.buttonDefaultFont);
        defaultFontButton.setOnClickListener(this::resetFontSize);
        if (selectedFontSize != null && !selectedFontSize.equals(savedFontSize)) {
            defaultFontButton.setEnabled(true);
        }
    }

    private void setupDefaultColorButton(View root) {
        defaultColorButton = root.findViewById(R.id.buttonDefaultColor);
        defaultColorButton.setOnClickListener(this::resetColorScheme);
        if (selectedColorScheme != null && !selectedColorScheme.equals(savedColorScheme)) {
            defaultColorButton.setEnabled(true);
        }
    }

    /**
     * The spinner is filled from ColorSchemes.SCHEME_NAMES, so a spinner position maps directly
     * back to a scheme name.
     */
    private void setupColorSchemeSpinner(View root) {
        colorSchemeSpinner = root
                .findViewById(R.id.choose_color_scheme_spinner);
        ArrayAdapter<String> colorSchemeSpinnerAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.headerspiner, ColorSchemes.SCHEME_NAMES);
        colorSchemeSpinnerAdapter
                .setDropDownViewResource(R.layout.simple_list_item);
        colorSchemeSpinner.setAdapter(colorSchemeSpinnerAdapter);

        colorSchemeSpinner.setSelection(findSelectedIndex(ColorSchemes.SCHEME_NAMES));

        AdapterView.OnItemSelectedListener colorSchemeSpinnerListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {
                String selected = ColorSchemes.SCHEME_NAMES.get(position);
                ColorScheme scheme = ColorSchemes.getColorScheme(
                        selected);

                previewView.setTextColor(scheme.getTextColor(false));
                previewView.setBackgroundColor(scheme.getBackgroundColor());
                selectedColorScheme = selected;
                // Choosing the saved scheme, for instance through resetColorScheme, clears the
                // selection and disables reset, so saving then reports no scheme change.
                if (selectedColorScheme.equals(savedColorScheme)) {
                    selectedColorScheme = null;
                    defaultColorButton.setEnabled(false);
                } else {
                    defaultColorButton.setEnabled(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        colorSchemeSpinner.setOnItemSelectedListener(colorSchemeSpinnerListener);
    }

    /**
     * FontArray names fill the spinner, while FontValues supplies the asset path at the same
     * position. The initial position comes from the stored preference, not from font.
     */
    private void setupTypefaceSpinner(View root) {
        List<String> fonts = Arrays.asList(getActivity().getResources().getStringArray(
                R.array.FontArray));
        List<String> fontPaths = Arrays.asList(getActivity().getResources().getStringArray(
                R.array.FontValues));
        typefaceSpinner = root.findViewById(
                R.id.choose_typeface_spinner);
        ArrayAdapter<String> typefaceAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.headerspiner,
                getActivity().getResources().getStringArray(R.array.FontArray));
        typefaceAdapter
                .setDropDownViewResource(R.layout.simple_list_item);
        typefaceSpinner.setAdapter(typefaceAdapter);
        typefaceSpinner.setSelection(findFontIndex(
                preferences.getString("fontTerminal", "fonts/OperatorMono-Medium.ttf")));

        AdapterView.OnItemSelectedListener typefaceSpinnerListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {
                String selectedTypeface = fontPaths.get(position);
                String name = fonts.get(position);
                font = new FontChoice(name, selectedTypeface);
                // Loads the chosen asset each time an item is selected.
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), selectedTypeface);
                if (typeface != null) {
                    previewView.setTypeface(typeface);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        typefaceSpinner.setOnItemSelectedListener(typefaceSpinnerListener);
    }


    /**
     * Prefers a non-empty pending selection over the saved scheme. Example: with saved "A" and
     * selected "B" it gives B's index, and with selected null or empty it gives A's. indexOf
     * returns -1 for a name not in the list.
     */
    private int findSelectedIndex(List<String> colorSchemes) {
        int selectedIndex = colorSchemes.indexOf(savedColorScheme);
        if (!TextUtils.isEmpty(selectedColorScheme)) {
            selectedIndex = colorSchemes.indexOf(selectedColorScheme);
        }
        return selectedIndex;
    }

    private void setupFontSizeSeekBar(View root) {
        fontSizeSeekBar = root
                .findViewById(R.id.font_size_seek_bar);
        final TextView fontSizeText = root
                .findViewById(R.id.choose_font_size);
        fontSizeLabel = root.findViewById(R.id.font_size_label);
        fontSizeLayout = root.findViewById(R.id.font_size_layout);
        // Progress 0..70 maps to font sizes 2..72
        fontSizeSeekBar.setMax(70);

        // A caller-supplied size within 2..72 takes precedence; for example, 14 gives progress 12.
        // Otherwise the saved size is shown, which must be non-null at this point.
        if (selectedFontSize != null && selectedFontSize >= 2 && selectedFontSize <= 72) {
            fontSizeSeekBar.setProgress(selectedFontSize - 2);
            fontSizeText.setText(String.valueOf(selectedFontSize));
            previewView.setTextSize(selectedFontSize);
        } else {
            fontSizeSeekBar.setProgress(savedFontSize - 2);
            fontSizeText.setText(String.valueOf(savedFontSize));
            previewView.setTextSize(savedFontSize);
        }

        if (hideFontSize && fontSizeLabel != null && fontSizeLayout != null) {
            fontSizeLabel.setVisibility(View.GONE);
            fontSizeLayout.setVisibility(View.GONE);
        }

        SeekBar.OnSeekBarChangeListener fontSizeBarListener = new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                int val = progress + 2;

                // Compares the value with the saved size. With saved 8, progress 6 gives 8, so
                // selectedFontSize becomes null and reset is disabled; progress 10 stores 12 and
                // enables it.
                if (val == savedFontSize) {
                    selectedFontSize = null;
                    defaultFontButton.setEnabled(false);
                } else {
                    selectedFontSize = val;
                    defaultFontButton.setEnabled(true);
                }

                fontSizeText.setText(String.valueOf(val));

                previewView.setTextSize(val);
                previewView.invalidate();
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        fontSizeSeekBar.setOnSeekBarChangeListener(fontSizeBarListener);
    }

    /**
     * Selecting the saved scheme's position lets the spinner listener clear selectedColorScheme
     * and disable the button.
     */
    private void resetColorScheme(View button) {
        int selectedPosition = ColorSchemes.SCHEME_NAMES.indexOf(savedColorScheme);
        colorSchemeSpinner.setSelection(selectedPosition);
    }

    /**
     * Moving the seek bar back to the saved size lets its listener clear selectedFontSize.
     */
    private void resetFontSize(View button) {
        fontSizeSeekBar.setProgress(savedFontSize - 2);
    }

    public void setListener(SettingsSaveListener listener) {
        this.listener = listener;
    }

    /**
     * Seeds the seek bar's starting size and the reset button state; it is read only when the view
     * is created.
     */
    public void setSelectedFontSize(Integer selectedFontSize) {
        this.selectedFontSize = selectedFontSize;
    }

    /**
     * Seeds the spinner's starting choice through findSelectedIndex and enables reset when it
     * differs from the saved scheme; it is read only when the view is created.
     */
    public void setSelectedColorScheme(String selectedColorScheme) {
        this.selectedColorScheme = selectedColorScheme;
    }

    /**
     * Reference size for the reset button and for deciding when a seek bar value counts as
     * unchanged.
     */
    public void setSavedFontSize(Integer savedFontSize) {
        this.savedFontSize = savedFontSize;
    }

    /**
     * A non-null value keeps loadFontPreferences from reading preferences and from hiding the
     * reset buttons.
     */
    public void setSavedColorScheme(String savedColorScheme) {
        this.savedColorScheme = savedColorScheme;
    }

    public void setHideFontSize(boolean hideFontSize) {
        this.hideFontSize = hideFontSize;
    }

    /**
     * Receives null for an unchanged size or scheme.
     */
    public interface SettingsSaveListener {
        void onSettingsSaved(Integer fontSize, String colorScheme, FontChoice font);
    }

    /**
     * Display name and asset path of a typeface, both held as public mutable fields.
     */
    public static class FontChoice {
        public String name;
        public String path;

        public FontChoice(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }
}
