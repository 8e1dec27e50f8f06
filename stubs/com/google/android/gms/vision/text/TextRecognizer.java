package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Stands in for Google Play services Vision's TextRecognizer (not served). Recognition is handed
 * on to the system's Tesseract ("tesseract" command, its own English data): its TSV output gives
 * the blocks, their lines and their bounding boxes.
 */
public class TextRecognizer {
    private final File cacheDir;

    TextRecognizer(Context context) {
        cacheDir = context.getCacheDir();
    }

    /** Operational when the tesseract command can be run. */
    public boolean isOperational() {
        try {
            return new ProcessBuilder("tesseract", "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** Blocks of text keyed by Tesseract's block number; blocks without text are left out. */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("vision", ".png", cacheDir);
            try (OutputStream out = new FileOutputStream(image)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", image.getAbsolutePath(), "stdout", "-l", "eng", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            SparseArray<Rect> bounds = new SparseArray<>();
            SparseArray<StringBuilder> texts = new SparseArray<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                reader.readLine(); // header
                String line;
                while ((line = reader.readLine()) != null) {
                    // level page block par line word left top width height conf text
                    String[] f = line.split("\t", -1);
                    if (f.length < 12) {
                        continue;
                    }
                    int level = Integer.parseInt(f[0]);
                    int block = Integer.parseInt(f[2]);
                    if (level == 2) {
                        int left = Integer.parseInt(f[6]);
                        int top = Integer.parseInt(f[7]);
                        bounds.put(block, new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9])));
                        texts.put(block, new StringBuilder());
                    } else if (level == 4 && texts.get(block).length() > 0) {
                        texts.get(block).append('\n');
                    } else if (level == 5 && !f[11].trim().isEmpty()) {
                        StringBuilder text = texts.get(block);
                        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                            text.append(' ');
                        }
                        text.append(f[11].trim());
                    }
                }
            }
            process.waitFor();
            for (int i = 0; i < texts.size(); i++) {
                String value = texts.valueAt(i).toString().trim();
                if (!value.isEmpty()) {
                    blocks.put(texts.keyAt(i), new TextBlock(value, bounds.get(texts.keyAt(i))));
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (image != null) {
                image.delete();
            }
        }
        return blocks;
    }

    /**
     * Empty here, whereas the library's release frees its detector's native resources; this stub
     * holds nothing between calls, since each detect starts its own tesseract process and deletes
     * its temporary image.
     */
    public void release() {
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer(context);
        }
    }
}
