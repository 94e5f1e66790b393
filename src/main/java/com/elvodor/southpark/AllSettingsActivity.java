/*
 * Lists every sot.toml option the launcher knows, as the settings.tsv asset describes them, with
 * a search field over the keys. Each row shows the value the config holds, or the default chip
 * while the key is absent, and lets the user change the option or restore its default. Every
 * write goes through ConfigToml, and the list is rebuilt after it so the row shows the new state.
 */
package com.elvodor.southpark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AllSettingsActivity extends Activity {

    /** One line of settings.tsv. */
    private static final class Option {
        String key;
        boolean onOff;
        /** The value the code reads while the key is absent, or null when it gives none. */
        String def;
        boolean restart;
    }

    private final List<Option> options = new ArrayList<>();
    private EditText search;
    private LinearLayout list;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadOptions();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 20);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF1E1533, 0xFF07050D }));
        root.addView(UiKit.heading(this, getString(R.string.card_all_settings), 24));
        root.addView(UiKit.body(this, getString(R.string.all_settings_hint)));

        search = new EditText(this);
        search.setHint(R.string.search_hint);
        search.setSingleLine(true);
        search.setTextColor(0xFFF4EBD8);
        search.setHintTextColor(0x99F4EBD8);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refresh(); }
        });
        root.addView(search);

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 gives the list all the room below the search field.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        refresh();
    }

    /**
     * A failed read leaves the list empty, so the screen says that no option matches instead of
     * closing.
     */
    private void loadOptions() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getAssets().open("settings.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                // key, kind, default, restart; "-" marks an empty column.
                String[] cols = line.split("\t");
                Option o = new Option();
                o.key = cols[0];
                o.onOff = cols[1].equals("bool");
                o.def = cols[2].equals("-") ? null : cols[2];
                o.restart = cols[3].equals("restart");
                options.add(o);
            }
        } catch (Exception e) {
            CrashLog.write(this, "all-settings", e);
        }
    }

    /** Rebuilds the rows for the options whose key contains the search text, in any case. */
    private void refresh() {
        list.removeAllViews();
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (Option o : options) {
            if (o.key.toLowerCase(Locale.ROOT).contains(query)) list.addView(row(o));
        }
        if (list.getChildCount() == 0) {
            list.addView(UiKit.body(this, getString(R.string.no_options)));
        }
    }

    /** The value control keeps one width, so its texts don't wrap and the rows line up. */
    private LinearLayout.LayoutParams controlSize() {
        return new LinearLayout.LayoutParams(UiKit.dp(this, 240), -2);
    }

    private LinearLayout row(Option o) {
        String value = ConfigToml.get(this, o.key);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, UiKit.dp(this, 10), 0, 0);

        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(UiKit.label(this, o.key), new LinearLayout.LayoutParams(0, -2, 1));
        // An absent key runs on the default, so it wears the default chip.
        if (value == null) title.addView(chip(R.string.chip_default, 0xFF7FB8FF));
        if (o.restart) title.addView(chip(R.string.chip_restart, 0xFFF2C14E));
        row.addView(title);

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        // The shown value is the config's, else the default; an on/off option without either
        // selects neither segment, and a typed one asks to be tapped.
        String shown = value != null ? value : o.def;
        if (o.onOff) {
            int selected = shown == null ? -1 : shown.equalsIgnoreCase("true") ? 0 : 1;
            controls.addView(UiKit.segmented(this, new String[] {
                    getString(R.string.on), getString(R.string.off) }, selected,
                    choice -> write(o.key, choice == 0 ? "true" : "false")), controlSize());
        } else {
            TextView edit = UiKit.secondaryButton(this,
                    shown != null ? shown : getString(R.string.empty_tap_edit));
            edit.setOnClickListener(v -> askValue(o, value));
            controls.addView(edit, controlSize());
        }
        if (value != null) {
            TextView restore = UiKit.secondaryButton(this, getString(R.string.restore_default));
            restore.setOnClickListener(v -> write(o.key, null));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = UiKit.dp(this, 8);
            controls.addView(restore, lp);
        }
        row.addView(controls);
        return row;
    }

    private TextView chip(int text, int color) {
        TextView chip = UiKit.chip(this, getString(text), color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UiKit.dp(this, 6);
        chip.setLayoutParams(lp);
        return chip;
    }

    /** Asks for a typed value; an empty answer writes nothing. */
    private void askValue(Option o, String current) {
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setSingleLine(true);
        if (current != null) field.setText(current);
        if (o.def != null) field.setHint(o.def);
        new AlertDialog.Builder(this)
                .setTitle(o.key)
                .setView(field)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String typed = field.getText().toString().trim();
                    if (!typed.isEmpty()) write(o.key, typed);
                })
                .show();
    }

    /**
     * Sets the key, or removes it when value is null. Throwable is caught, as in
     * LauncherActivity.setConfig, so a failed write is logged and shown but never escapes a
     * listener.
     */
    private void write(String key, String value) {
        try {
            if (value != null) ConfigToml.set(this, key, value);
            else ConfigToml.remove(this, key);
        } catch (Throwable e) {
            CrashLog.write(this, value != null ? "config-set" : "config-remove", e);
            new AlertDialog.Builder(this).setTitle(R.string.error_title)
                    .setMessage(e.getMessage() != null ? e.getMessage() : e.toString())
                    .setPositiveButton(R.string.ok, null).show();
        }
        refresh();
    }
}
