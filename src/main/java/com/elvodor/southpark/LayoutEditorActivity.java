package com.elvodor.southpark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen editor for the touch layout: the game's own overlay, at the saved positions, opacity
 * and size, where a drag moves a control. Nothing is stored until Done.
 */
public class LayoutEditorActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameActivity.hideSystemBars(getWindow());
        ControlsConfig cfg = ControlsConfig.load(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0x18, 0x12, 0x0E));
        TouchOverlay overlay = new TouchOverlay(this, cfg, true);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The hint and the buttons sit in the middle of the screen, where the default layout
        // leaves room. Only the buttons take touches; elsewhere a drag reaches the overlay.
        LinearLayout middle = new LinearLayout(this);
        middle.setOrientation(LinearLayout.VERTICAL);
        middle.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView hint = UiKit.body(this, getString(R.string.edit_hint));
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        middle.addView(hint);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView restore = UiKit.secondaryButton(this, getString(R.string.restore_default));
        restore.setOnClickListener(v -> {
            cfg.resetLayout();
            overlay.invalidate();
        });
        TextView done = UiKit.primaryButton(this, getString(R.string.done));
        done.setOnClickListener(v -> {
            cfg.save(this);
            finish();
        });
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gap.leftMargin = gap.rightMargin = gap.topMargin = UiKit.dp(this, 8);
        buttons.addView(restore, gap);
        buttons.addView(done, gap);
        middle.addView(buttons);
        root.addView(middle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }
}
