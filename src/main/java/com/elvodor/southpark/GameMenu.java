/*
 * Builds an in-game pause menu in code: a dimmed full-screen overlay added to the parent view,
 * holding a centered, scrollable card of buttons. show() creates the views and fills the card
 * through showMain(). hide() detaches the overlay and clears root, so the next show() builds fresh
 * views. Button actions call into the Host: runtime settings hides the menu before opening the
 * editor, and the overlay row cycles the mode and relabels itself.
 */
package com.elvodor.southpark;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * In-game overlay menu, built in code on top of the given parent view.
 * Actions are delegated to a Host.
 */
final class GameMenu {

    /** Everything the menu needs from its owner. */
    interface Host {
        int overlayMode();
        int cycleOverlay();
        /** Opens the runtime-settings editor. */
        void openRuntimeSettings();
        void quitGame();
    }

    private final Activity activity;
    private final ViewGroup parent;
    private final Host host;

    /**
     * root is non-null only while the overlay is attached; card is set by show() and filled by
     * showMain() and item().
     */
    private FrameLayout root;
    private LinearLayout card;

    GameMenu(Activity activity, ViewGroup parent, Host host) {
        this.activity = activity;
        this.parent = parent;
        this.host = host;
    }

    boolean isShowing() {
        return root != null;
    }

    void show() {
        if (root != null) return;
        root = new FrameLayout(activity);
        root.setBackgroundColor(0xB3000000);
        root.setClickable(true);
        // A tap on the dimmed area outside the card closes the menu.
        root.setOnClickListener(v -> hide());
        ScrollView scroll = new ScrollView(activity);
        card = UiKit.cardLayout(activity);
        card.setClickable(true); // swallow clicks so they don't close the menu
        scroll.addView(card);
        // Card width: at most 560dp, and on narrow screens the display width
        // less a 16dp margin on each side.
        int cardWidth = Math.min(
                UiKit.dp(activity, 560),
                activity.getResources().getDisplayMetrics().widthPixels
                        - UiKit.dp(activity, 32));
        // Example: with a 720px-wide display at density 2, 560dp is 1120px and 720 − 64 is 656px,
        // so the card is 656px wide.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                cardWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardLp.topMargin = cardLp.bottomMargin = UiKit.dp(activity, 16);
        root.addView(scroll, cardLp);
        parent.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showMain();
    }

    void hide() {
        if (root == null) return;
        parent.removeView(root);
        root = null;
    }

    /**
     * Back has no submenu to return to, so it just closes the menu.
     */
    void back() {
        hide();
    }

    private void showMain() {
        card.removeAllViews();
        TextView title = UiKit.heading(activity, activity.getString(R.string.menu_title), 26);
        title.setGravity(Gravity.CENTER);
        card.addView(title);
        TextView resume = UiKit.primaryButton(activity, activity.getString(R.string.menu_resume));
        resume.setTextSize(20);
        resume.setOnClickListener(v -> hide());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiKit.dp(activity, 10);
        card.addView(resume, lp);
        item(R.string.menu_runtime_settings, v -> {
            hide();
            host.openRuntimeSettings();
        });
        // Text resource 0 leaves the label empty until it is set from the host's current mode;
        // each click relabels from the mode that cycleOverlay returns.
        TextView overlay = item(0, null);
        overlay.setText(overlayLabel(host.overlayMode()));
        overlay.setOnClickListener(v -> overlay.setText(overlayLabel(host.cycleOverlay())));
        item(R.string.menu_quit, v -> host.quitGame()).setTextColor(0xFFE5483D);
    }

    /**
     * mode must be 0 (off), 1 (fps) or 2 (detailed) to index the array.
     */
    private String overlayLabel(int mode) {
        return activity.getString(R.string.menu_overlay, activity.getString(new int[]{
                R.string.overlay_off, R.string.overlay_fps, R.string.overlay_detailed
        }[mode]));
    }

    /**
     * Buttons are appended in call order, so the order of item() calls sets the menu order.
     */
    private TextView item(int textRes, View.OnClickListener listener) {
        TextView button = UiKit.secondaryButton(activity, textRes != 0 ? activity.getString(textRes) : "");
        button.setTextColor(0xFFFFFFFF);
        if (listener != null) button.setOnClickListener(listener);
        card.addView(button);
        return button;
    }

}
