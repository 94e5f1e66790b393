/*
 * Shows a full-screen plain-text editor for the game config returned by GameImporter.readConfig,
 * with the layout built in code rather than inflated. Pressing save checks every line against the
 * accepted forms before anything is written. The first bad line stops the save and opens a dialog
 * giving its 1-based number. Otherwise the whole text goes to GameImporter.writeConfig and the
 * activity closes. Read and write failures are both recorded through CrashLog.
 */
package com.elvodor.southpark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

public class SettingsEditorActivity extends Activity {

    // Accepted config lines: "key = value" and "[section]"
    private static final Pattern KEY_VALUE =
            Pattern.compile("^\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*=\\s*\\S.*$");
    /**
     * The section form needs at least one non-] character inside the brackets, so "[]" is
     * rejected, while whitespace around the brackets is allowed.
     */
    private static final Pattern SECTION =
            Pattern.compile("^\\s*\\[[^\\]]+\\]\\s*$");

    private EditText editor;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.75 this is 44 px, and the editor's top margin is
        // half of that.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(0x18, 0x12, 0x0E));

        TextView help = new TextView(this);
        help.setText(R.string.editor_help);
        help.setTextColor(Color.rgb(0xC8, 0xBE, 0xB4));
        root.addView(help);

        editor = new EditText(this);
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setTextColor(Color.WHITE);
        editor.setBackgroundColor(Color.rgb(0x24, 0x1E, 0x1A));
        editor.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        editor.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Long lines stay on one visual row and scroll sideways instead of wrapping.
        editor.setHorizontallyScrolling(true);
        // Zero height with weight 1 lets the editor fill all the space left between the help text
        // and the button row.
        LinearLayout.LayoutParams epar = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        epar.topMargin = pad / 2;
        root.addView(editor, epar);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(android.view.Gravity.END);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setAllCaps(false);
        cancel.setOnClickListener(v -> finish());
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setAllCaps(false);
        save.setOnClickListener(v -> save());
        buttons.addView(cancel);
        buttons.addView(save);
        root.addView(buttons);

        setContentView(root);

        // If the read fails, the error is shown and the editor closes, because saving would
        // replace the config with whatever the user has typed.
        try {
            editor.setText(GameImporter.readConfig(this));
        } catch (Exception e) {
            CrashLog.write(this, "settings-read", e);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_title)
                    .setMessage(String.valueOf(e.getMessage()))
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(dialog -> finish())
                    .show();
        }
    }

    private void save() {
        String text = editor.getText().toString();
        // The -1 limit keeps trailing empty strings, so "a\n\n" gives ["a", "", ""] and line
        // numbers match the editor. The \r? also accepts CRLF endings.
        String[] lines = text.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            // The untrimmed line is matched, and the patterns allow leading whitespace themselves.
            // "fps=60" passes; "fps =" fails because the value needs a non-space character; "1x =
            // 2" fails because a key cannot start with a digit.
            if (KEY_VALUE.matcher(line).matches()) continue;
            if (SECTION.matcher(line).matches()) continue;
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.invalid_line_title, i + 1))
                    .setMessage(getString(R.string.invalid_line_msg, trimmed))
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        // Throwable is caught so that any write failure leaves the activity open with the text
        // intact.
        try {
            GameImporter.writeConfig(this, text);
            Toast.makeText(this, R.string.settings_saved,
                    Toast.LENGTH_SHORT).show();
            finish();
        } catch (Throwable t) {
            CrashLog.write(this, "settings-write", t);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.save_failed)
                    .setMessage(String.valueOf(t.getMessage()))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
