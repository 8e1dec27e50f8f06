package fileinfo;

import java.io.File;

/**
 * File times of a document folder.
 */
public class FileInfo {

    /** When the folder or anything below it last changed. */
    public static long lastModified(File file) {
        long modified = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                modified = Math.max(modified, lastModified(child));
            }
        }
        return modified;
    }
}
