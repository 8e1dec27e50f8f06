// Stands in for com.theartofdev.edmodo.cropper.CropImageView of Android Image Cropper (not served): a view
// holding a bitmap, a crop rectangle in the bitmap's pixels and a rotation; getCroppedImage() cuts the
// rectangle out and turns it by the rotation, as the crop window turns with the image in the library.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private Bitmap bitmap;
    private Rect cropRect;
    private int degrees;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bitmap unturned, with the crop rectangle over all of it; null clears the view. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        degrees = 0;
        cropRect = bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        super.setImageBitmap(bitmap);
    }

    /** Sets the crop rectangle in the pixels of the unturned bitmap, kept inside it. */
    public void setCropRect(Rect rect) {
        cropRect = new Rect(rect);
        cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Turns the image clockwise by the given degrees (a multiple of 90), the crop rectangle with it. */
    public void rotateImage(int degrees) {
        this.degrees = ((this.degrees + degrees) % 360 + 360) % 360;
        Matrix matrix = new Matrix();
        matrix.postRotate(this.degrees);
        super.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), matrix, true);
    }
}
