package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for tess-two's TessBaseAPI, whose engine is Android-native and does not load on this
 * JVM. Recognition is handed on to the system's Tesseract ("tesseract" command), reading the
 * language data from the data path the app gives init (&lt;datapath&gt;/tessdata). Only the members
 * the app calls.
 */
public class TessBaseAPI {
    private String tessdata;
    private String language;
    private int engineMode;
    private int pageSegMode = 3;
    private File image;

    /** As tess-two: datapath is the folder that holds tessdata/; false when a language's data is missing. */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        if (!datapath.endsWith(File.separator)) {
            datapath += File.separator;
        }
        File dir = new File(datapath + "tessdata");
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        }
        for (String lang : language.split("\\+")) {
            if (!new File(dir, lang + ".traineddata").exists()) {
                return false;
            }
        }
        this.tessdata = dir.getAbsolutePath();
        this.language = language;
        this.engineMode = ocrEngineMode;
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public void setImage(Bitmap bitmap) {
        try {
            if (image == null) {
                image = File.createTempFile("tess", ".png");
            }
            try (OutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The recognized text, trimmed as tess-two does; null when not initialised or without an image. */
    public String getUTF8Text() {
        if (tessdata == null || image == null) {
            return null;
        }
        try {
            Process process = new ProcessBuilder("tesseract", image.getAbsolutePath(), "stdout",
                    "--tessdata-dir", tessdata, "-l", language, "--oem", String.valueOf(engineMode),
                    "--psm", String.valueOf(pageSegMode)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    text.write(buffer, 0, read);
                }
            }
            process.waitFor();
            return text.toString("UTF-8").trim();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void end() {
        if (image != null) {
            image.delete();
            image = null;
        }
        tessdata = null;
    }
}
