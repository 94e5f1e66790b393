package com.elvodor.southpark;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The About tab's language row: each choice rebuilds the launcher in that language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void languageChoiceRebuildsLauncherInThatLanguage() {
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        click(launcher.get(), launcher.get().getString(R.string.tab_about));

        // The tab row and Play show the language; the language card shows About is kept.
        choose(launcher, "Português");
        expect(launcher.get(), "Sobre", "Jogar", "Idioma");
        choose(launcher, "Español");
        expect(launcher.get(), "Acerca de", "Jugar", "Idioma");
        // System is labelled in the current language; the host's locale is English.
        choose(launcher, "Sistema");
        expect(launcher.get(), "About", "Play", "Language");
    }

    /**
     * L10n.set calls Activity.recreate, which Robolectric carries out by posting
     * ActivityController.recreate to the main looper: the controller then holds a new activity.
     */
    private static void choose(ActivityController<LauncherActivity> launcher, String label) {
        LauncherActivity before = launcher.get();
        click(before, label);
        assertNotSame(before, launcher.get());
    }

    private static void click(LauncherActivity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void expect(LauncherActivity activity, String... texts) {
        for (String text : texts) assertNotNull(text, find(activity.getWindow().getDecorView(), text));
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
