package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** Importing the game through the folder picker (job 2), the art it brings (1) and the pin (5). */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private static final File GAME = new File("stubs/game");
    private LauncherActivity activity;

    @Before
    public void start() {
        // Robolectric's StatFs reports no space until told otherwise: the host offers 4 GiB.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Frames wait for the clock, which only the waits below move on: otherwise each vsync
        // moves it, and the launcher's endless backdrop loop would keep idle() running forever.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void importVerifiesEveryFileAndShowsTheArt() throws Exception {
        importFolder(GAME);
        assertNotNull(find(activity.getString(R.string.import_result, 5, 0, 0)));
        assertNotNull(find(activity.getString(R.string.chip_verified)));
        // Views in tree order: the two backdrop layers, then the key art and the logo.
        List<ImageView> images = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ImageView.class, images);
        assertNotNull(images.get(0).getDrawable());
        assertNotNull(images.get(2).getDrawable());
        assertNotNull(images.get(3).getDrawable());
    }

    @Test
    public void homeIconIsPinnedOnceTheArtIsReady() throws Exception {
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        assertNull(find(activity.getString(R.string.btn_home_icon)));
        importFolder(GAME);
        find(activity.getString(R.string.btn_home_icon)).performClick();
        assertEquals("game_icon", shortcuts.getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void wrongDamagedOrIncompleteGamesAreRefused() throws Exception {
        Path xex = copy().resolve("default.xex");
        Files.write(xex, "another game".getBytes());
        String sha = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(xex))));
        String notGame = activity.getString(R.string.err_not_game,
                "default.xex SHA-256 " + sha.substring(0, 16) + "…");
        assertRefused(xex.getParent(), notGame);

        // The core archive cut short, then the same size with one byte changed.
        String mismatch = activity.getString(R.string.err_core_mismatch, "game.oaf") + "\n";
        byte[] bytes = Files.readAllBytes(GAME.toPath().resolve("game.oaf"));
        Path oaf = copy().resolve("game.oaf");
        Files.write(oaf, Arrays.copyOf(bytes, bytes.length - 10));
        assertRefused(oaf.getParent(), mismatch + activity.getString(R.string.err_core_size,
                Formatter.formatFileSize(activity, bytes.length - 10),
                Formatter.formatFileSize(activity, bytes.length)));
        bytes[3] ^= 1;
        oaf = copy().resolve("game.oaf");
        Files.write(oaf, bytes);
        assertRefused(oaf.getParent(), mismatch + activity.getString(R.string.err_core_damaged));

        oaf = copy().resolve("game.oaf");
        Files.delete(oaf);
        assertRefused(oaf.getParent(), activity.getString(R.string.err_core_missing, "game.oaf")
                + "\n" + activity.getString(R.string.err_core_missing_hint));

        // Less free space than the game plus the importer's slack: the installed game is kept when
        // the picked folder holds another game, and only the right one is refused for the space.
        importFolder(GAME);
        File root = GameImporter.gameDir(activity).getParentFile();
        ShadowStatFs.registerStats(root, 100, 100, 100);
        assertRefused(xex.getParent(), notGame, R.string.chip_verified);
        long total;
        try (Stream<Path> files = Files.walk(GAME.toPath())) {
            total = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        assertRefused(GAME.toPath(), activity.getString(R.string.err_no_space,
                Formatter.formatFileSize(activity, total), Formatter.formatFileSize(activity, 409600)));
        ShadowStatFs.unregisterStats(root);

        // A file the manifest does not know counts as mismatched, a non-core one it lists but the
        // folder lacks as missing; neither stops the import.
        Path game = copy();
        Files.write(game.resolve("notes.txt"), "extra".getBytes());
        Files.delete(game.resolve("banner.png"));
        importFolder(game.toFile());
        assertNotNull(find(activity.getString(R.string.import_result, 4, 1, 1)));
    }

    private void assertRefused(Path folder, String message) throws Exception {
        assertRefused(folder, message, R.string.chip_not_imported);
    }

    /** The import ends in an error dialog with this message, and the launcher shows this chip. */
    private void assertRefused(Path folder, String message, int chip) throws Exception {
        importFolder(folder.toFile());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        assertNotNull(find(activity.getString(chip)));
    }

    /** A copy of the stand-in game in a fresh temporary folder. */
    private static Path copy() throws Exception {
        Path to = Files.createTempDirectory("game");
        try (Stream<Path> files = Files.walk(GAME.toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(GAME.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(target);
                else Files.copy(from, target);
            }
        }
        return to;
    }

    /**
     * Home's import button, the folder picked as the system picker would hand it back, then a
     * bounded wait for the worker: the button comes back enabled once the import has ended.
     */
    private void importFolder(File folder) throws Exception {
        TextView button = importButton();
        button.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(HostDocumentsProvider.pick(folder)));
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (importButton().isEnabled()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("import did not end");
    }

    private TextView importButton() {
        TextView button = find(activity.getString(R.string.btn_reimport));
        return button != null ? button : find(activity.getString(R.string.btn_import));
    }

    private TextView find(String text) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
    }
}
