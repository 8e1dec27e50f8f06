package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.support.v4.content.FileProvider;

/**
 * The FileProvider under the second authority the code names ("...docscanner.fileprovider", used
 * for the page images); a provider element can hold only one authority for support 28's FileProvider.
 */
public class PageFileProvider extends FileProvider {
}
