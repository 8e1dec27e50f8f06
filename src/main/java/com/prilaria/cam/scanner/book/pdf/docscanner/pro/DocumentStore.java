package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The document store: every folder under baseDir is a document holding Original/, Edited/ and
 * Thumbnail/, each with Page_&lt;timestamp&gt;.jpg. It also holds the page being worked on.
 */
public class DocumentStore {

    public static String baseDir = "";
    public static DocumentStore instance = new DocumentStore();

    public String docName = "";
    public long pageTimestamp = 0;
    public boolean keepTimestamp = false;
    /** Set when an editor is started for a single edit: it then saves Edited itself and clears it. */
    public boolean singleEdit = false;
    public ArrayList<String> pagePaths = new ArrayList<String>();

    private Bitmap currentBitmap;
    private File storageDir;
    private Context context;

    public static DocumentStore getInstance(Context context) {
        if (context != null && instance.storageDir == null) {
            instance.context = context.getApplicationContext();
            File external = instance.context.getExternalFilesDir(null);
            instance.storageDir = external != null ? external : instance.context.getFilesDir();
            File documents = new File(instance.storageDir, "Documents");
            documents.mkdirs();
            baseDir = documents.getAbsolutePath();
        }
        return instance;
    }

    public void setCurrentBitmap(Bitmap bitmap) {
        currentBitmap = bitmap;
        if (bitmap != null && !keepTimestamp) {
            long now = System.currentTimeMillis();
            pageTimestamp = now > pageTimestamp ? now : pageTimestamp + 1;
        }
    }

    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    /** Writes the current bitmap as Page_&lt;ts&gt;.jpg into baseDir/docName/folder; Edited also gets its thumbnail. */
    public void saveToFolder(String folder) {
        if (currentBitmap == null) {
            return;
        }
        File docDir = new File(baseDir, docName);
        writeJpeg(currentBitmap, new File(new File(docDir, folder), pageName()), 90);
        if ("Edited".equals(folder)) {
            int width = 300;
            int height = Math.max(1, currentBitmap.getHeight() * width / Math.max(1, currentBitmap.getWidth()));
            Bitmap thumbnail = Bitmap.createScaledBitmap(currentBitmap, width, height, true);
            writeJpeg(thumbnail, new File(new File(docDir, "Thumbnail"), pageName()), 80);
        }
    }

    private String pageName() {
        return "Page_" + pageTimestamp + ".jpg";
    }

    private static void writeJpeg(Bitmap bitmap, File file, int quality) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Swaps the names of two pages of the current document in Original, Edited and Thumbnail. */
    public void swapPageNames(String first, String second) {
        File docDir = new File(baseDir, docName);
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            File dir = new File(docDir, folder);
            File a = new File(dir, first);
            File b = new File(dir, second);
            File temp = new File(dir, first + ".swap");
            if (a.renameTo(temp)) {
                b.renameTo(a);
                temp.renameTo(b);
            }
        }
    }

    /** Decodes an image subsampled to about screen size, for display. */
    public Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= 1024 || options.outHeight / (sample * 2) >= 1024) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Writes a PNG into the app's storage folder and returns its file. */
    public File saveBitmap(Bitmap bitmap, String name) {
        File file = new File(storageDir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /** Decodes an image and turns it upright by its EXIF orientation. */
    public static Bitmap loadOrientedBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Copies the bundled OCR language data to &lt;storage folder&gt;/tessdata where it is absent. */
    public void copyTessdataToStorage() {
        File tessdata = new File(storageDir, "tessdata");
        tessdata.mkdirs();
        try {
            for (String name : context.getAssets().list("tessdata")) {
                File target = new File(tessdata, name);
                if (target.exists()) {
                    continue;
                }
                try (InputStream in = context.getAssets().open("tessdata/" + name);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Keeps the OCR text of the current page as OCR/Page_&lt;ts&gt;.txt in its document's folder. */
    public void saveOcrResult(String text) {
        File file = new File(new File(new File(baseDir, docName), "OCR"), "Page_" + pageTimestamp + ".txt");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
