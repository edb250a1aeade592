/*
 * Reads and writes bitmaps as files named by key inside one directory. get decodes a file only if
 * one exists, and put compresses a bitmap over any file of the same name.
 */
package jp.gartador.seedhair2018.common.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images kept as PNG files in one folder, one file a name.
 */
public class DiskImageCache {

    private final File directory;

    public DiskImageCache(File directory) {
        this.directory = directory;
        // The result of mkdirs is ignored. If the folder cannot be made, get sees no files, and
        // put fails when it opens the file.
        directory.mkdirs();
    }

    /** Null when no image is kept under the name. */
    public Bitmap get(String name) throws IOException {
        File file = new File(directory, name);
        // A directory that has the same name counts as absent.
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = new FileInputStream(file);
        try {
            // decodeStream returns null for bytes it cannot decode, so a corrupt file also gives
            // null.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /** A null bitmap keeps nothing. */
    public void put(String name, Bitmap bitmap) throws FileNotFoundException {
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = new FileOutputStream(new File(directory, name));
        try {
            // PNG is lossless, so the quality of 100 has no effect. An existing file under the
            // name is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            try {
                // A failure on close is swallowed, so put throws only when the file cannot be
                // opened.
                out.close();
            } catch (IOException e) {
            }
        }
    }
}
