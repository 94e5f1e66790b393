package com.elvodor.southpark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Game artwork built from the imported game's nxeart package and banner. Staged images live under
 * filesDir/art.
 */
final class GameArt {
    private static final String STAMP = "stamp.txt";
    private static final int SCENE_WIDTH = 1280;

    private GameArt() {}

    /** filesDir/art */
    private static File artDir(Context context) {
        return new File(context.getFilesDir(), "art");
    }

    /** The "nxeart" package in the game directory. */
    private static File nxeart(Context context) {
        return new File(GameImporter.gameDir(context), "nxeart");
    }

    /** The "banner.png" image in the game directory. */
    private static File banner(Context context) {
        return new File(GameImporter.gameDir(context), "banner.png");
    }

    /**
     * True when the staged art matches the current source art (by stamp), or when there is no
     * source art and nothing is staged.
     */
    static boolean isReady(Context context) {
        boolean hasSource = nxeart(context).isFile() || banner(context).isFile();
        // prepare deletes the art directory when there is no source. Ready here therefore means
        // that deletion has happened.
        if (!hasSource) return !artDir(context).exists();
        return stampOf(context).equals(readStamp(context));
    }

    /**
     * Rebuilds the staged art from the source files unless the stamp shows it is already current.
     */
    static void prepare(Context context) {
        File out = artDir(context);
        boolean hasNxeart = nxeart(context).isFile();
        boolean hasBanner = banner(context).isFile();

        if (!hasNxeart && !hasBanner) {
            // No source art; drop any stale staged art.
            GameImporter.deleteRecursive(out);
            return;
        }

        String stamp = stampOf(context);
        if (stamp.equals(readStamp(context))) {
            // Already built for these exact sources.
            return;
        }

        // Fresh rebuild: wipe stale art.
        GameImporter.deleteRecursive(out);
        // The directory must exist before any extracted file or the stamp is written into it.
        out.mkdirs();

        try {
            if (hasNxeart) extractDashboard(nxeart(context), out);
            if (hasBanner) makeLogo(banner(context), new File(out, "logo.png"));

            // The stamp is written only after every step succeeds. A failed rebuild leaves no
            // stamp, so the next prepare or isReady sees a mismatch and tries again.
            write(new File(out, STAMP), stamp);

        } catch (Throwable t) {
            // Art is optional; the failure is only logged.
            CrashLog.write(context, "art", t);
        }
    }

    /** The staged logo, or null if not staged. */
    static Bitmap logo(Context context) {
        return decode(new File(artDir(context), "logo.png"), 1);
    }

    /** The staged key art ("nxeslot.jpg"), or null if not staged. */
    static Bitmap keyArt(Context context) {
        return decode(new File(artDir(context), "nxeslot.jpg"), 1);
    }

    /**
     * A 432×432 icon cropped from the key art: a square of 200/420 of the width (clamped to the
     * image) centred at 228/420 of the width and 165/320 of the height.
     */
    static Bitmap homeIcon(Context context) {
        Bitmap art = keyArt(context);
        if (art == null) return null;

        int w = art.getWidth(), h = art.getHeight();
        // The crop side is clamped to the height so the square fits vertically. For an 840×640
        // image: cropW=400, cx=456, cy=330, left=min(440,256)=256, top=min(240,130)=130.
        int cropW = Math.min(Math.round(200f * w / 420f), h);   // square, clamped to the image
        int cx = Math.round(228f * w / 420f);
        int cy = Math.round(165f * h / 320f);
        int left = Math.max(0, Math.min(w - cropW, cx - cropW / 2));
        int top = Math.max(0, Math.min(h - cropW, cy - cropW / 2));

        // The crop is taken before scaling so the icon keeps the key art's full resolution in that
        // square.
        Bitmap crop = Bitmap.createBitmap(art, left, top, cropW, cropW);
        int side = 432;
        Bitmap result = Bitmap.createScaledBitmap(crop, side, side, true);
        if (crop != art) crop.recycle();
        art.recycle();
        return result;
    }

    /**
     * The backdrop images: the staged scene, if present, decoded with the given sample size.
     */
    static List<Bitmap> backdrops(Context context, int inSampleSize) {
        List<Bitmap> out = new ArrayList<>();
        Bitmap scene = decode(new File(artDir(context), "scene.jpg"), inSampleSize);
        if (scene != null) out.add(scene);
        return out;
    }

    /**
     * Pulls nxebg.jpg (scene) and nxeslot.jpg (key art) out of the package, then transcodes the
     * scene to a capped-width "scene.jpg" and removes the raw nxebg.jpg.
     */
    private static void extractDashboard(File nxeart, File out) throws IOException {
        try (FileInputStream in = new FileInputStream(nxeart);
             FileChannel channel = in.getChannel()) {

            StfsPackage pkg = new StfsPackage(channel);
            for (StfsPackage.Entry entry : pkg.entries) {
                if (entry.isDir) continue;
                // Matching ignores case, and files are written under the lower-case name that the
                // readers look up.
                String name = entry.name.toLowerCase(Locale.ROOT);
                // Only the two art files are kept.
                if (!name.equals("nxebg.jpg") && !name.equals("nxeslot.jpg")) continue;
                try (OutputStream os = new FileOutputStream(new File(out, name))) {
                    pkg.extract(entry, os);
                }
            }
        }

        File bgRaw = new File(out, "nxebg.jpg");
        Bitmap scene = BitmapFactory.decodeFile(bgRaw.getAbsolutePath());
        if (scene != null) {
            if (scene.getWidth() > SCENE_WIDTH) {
                // Height keeps the aspect ratio. For example, 1920×1080 becomes 1280×720.
                int h = Math.round(scene.getHeight() * (SCENE_WIDTH / (float) scene.getWidth()));
                scene = Bitmap.createScaledBitmap(scene, SCENE_WIDTH, h, true);
            }
            try (OutputStream os = new FileOutputStream(new File(out, "scene.jpg"))) {
                scene.compress(Bitmap.CompressFormat.JPEG, 88, os);
            }
        }
        // The raw file is removed even when it did not decode. Only scene.jpg is read back.
        bgRaw.delete();
    }

    /** Writes the banner as a PNG whose alpha fades out over the left and right 8% of its width. */
    private static void makeLogo(File bannerPng, File logoOut) throws IOException {
        Bitmap banner = BitmapFactory.decodeFile(bannerPng.getAbsolutePath());
        if (banner == null) return;

        int w = banner.getWidth(), h = banner.getHeight();
        // The banner is copied into an ARGB_8888 bitmap so there is an alpha channel to mask, even
        // if the banner decoded without one.
        Bitmap masked = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(masked);
        canvas.drawBitmap(banner, 0, 0, null);

        Paint fade = new Paint();
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN keeps the banner's pixels scaled by the gradient's alpha. For w=500, the banner
        // is fully opaque from x=40 to x=460 and fades to transparent at both edges.
        fade.setShader(new LinearGradient(0, 0, w, 0,
                new int[]{0x00000000, 0xFF000000, 0xFF000000, 0x00000000},
                new float[]{0f, 0.08f, 0.92f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, fade);

        try (OutputStream os = new FileOutputStream(logoOut)) {
            masked.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private static Bitmap decode(File f, int sample) {
        if (!f.isFile()) return null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        } catch (Throwable t) {
            // Throwable is caught so an OutOfMemoryError during decoding also yields null.
            return null;   // decoding failed (e.g. out of memory)
        }
    }

    /**
     * Identity of the source art: the nxeart path, length and mtime, the banner length and mtime,
     * and a version suffix.
     */
    private static String stampOf(Context context) {
        File na = nxeart(context), b = banner(context);
        // A missing file contributes length 0 and mtime 0, so the stamp changes when either source
        // appears or disappears. Changing the ":v1" suffix forces every staged set to rebuild.
        return na.getAbsolutePath() + ":" + na.length() + ":" + na.lastModified()
                + "|" + b.length() + ":" + b.lastModified() + ":v1";
    }

    private static String readStamp(Context context) {
        File f = new File(artDir(context), STAMP);
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[1024];
            int n = in.read(buf);
            // A missing or unreadable stamp yields "". That never equals stampOf, which always
            // ends in ":v1".
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static void write(File f, String text) throws IOException {
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
