/*
 * Loads the image named by the "image-path" extra, shows it under a TouchImage overlay with four
 * draggable corner handles, and saves the area the user picks as a flattened rectangle. Handle
 * positions live in view coordinates on touchImage, while currbitmap holds bitmap pixels.
 * getRelativePointforx and getRelativePointfory map bitmap pixels to view coordinates, and
 * getRelativePoint maps them back. DetectCorners resets the handles to the bitmap's corners, and
 * it runs again after each rotation because the bitmap size changes. detectCropRect offers
 * contour-based corner detection that writes the same handle fields. GetWrapedImage reads the
 * handles, calls warp, overwrites the source file and finishes the activity.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.BaseActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class PerspectiveCropFOcr extends BaseActivity {
    TouchImage touchImage = null;
    /**
     * Working image. The rotate buttons replace it, and both the coordinate helpers and warp read
     * its current size.
     */
    Bitmap currbitmap = null;
    /**
     * Set by GetWrapedImage on its worker thread and shown by its onPostExecute once the
     * background work has finished.
     */
    Bitmap resultimg = null;
    ImageView actImageView = null;
    LinearLayout effectDialog = null;
    TextView effecttextView = null;
    ImageButton apply = null;
    /**
     * Display density read in onCreate. getPixels uses it to turn dp into pixels.
     */
    float density = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_crop_perspective);
        setTitle("选择文字区域");
        effectDialog = (LinearLayout) findViewById(R.id.effectsdialog);
        effectDialog.setVisibility(View.GONE);
        effecttextView = (TextView) findViewById(R.id.effecttext);
        apply = (ImageButton) findViewById(R.id.apply_crop);
        density = getResources().getDisplayMetrics().density;
        touchImage = (TouchImage)findViewById(R.id.touchImage);
        actImageView = (ImageView)findViewById(R.id.actualimage);
        // The intent extras must contain "image-path". decodeFile returns null when the file
        // cannot be decoded, and later steps read this bitmap's size.
        currbitmap = BitmapFactory.decodeFile(getIntent().getExtras().getString("image-path"));
        actImageView.setImageBitmap(currbitmap);
        Handler h = new Handler();
        // The coordinate helpers read actImageView's width and height, which stay zero until
        // layout runs. With a zero width, every handle x would compute to 0, so the first corner
        // reset is delayed rather than run directly.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                PerspectiveCropFOcr.DetectCorners dc = new PerspectiveCropFOcr.DetectCorners();
                dc.execute();
            }
        }, 1000);
        // Returning true consumes the ACTION_DOWN, so this view keeps receiving the rest of the
        // gesture. The view's own onTouchEvent does the handle dragging.
        touchImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.onTouchEvent(event)){
                }

                return true;
            }
        });
        findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap b =currbitmap;
                Matrix matrix = new Matrix();
                matrix.postRotate(90);

                // A 90-degree postRotate turns the image clockwise on screen and swaps its width
                // and height. The handles must therefore be recomputed, which the new
                // DetectCorners below does.
                currbitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                actImageView.setImageBitmap(currbitmap);
                PerspectiveCropFOcr.DetectCorners dc = new PerspectiveCropFOcr.DetectCorners();
                dc.execute();

            }
        });
        findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap b =currbitmap;
                Matrix matrix = new Matrix();
                // 270 degrees is a quarter turn counterclockwise. As with the right rotation,
                // width and height swap and the handles are reset.
                matrix.postRotate(270);

                currbitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

                actImageView.setImageBitmap(currbitmap);
                PerspectiveCropFOcr.DetectCorners dc = new PerspectiveCropFOcr.DetectCorners();
                dc.execute();
            }
        });
        findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }
        );
        // Finishing without setResult leaves the result at Android's default of RESULT_CANCELED.
        // The cancel_crop button does the same.
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });


        // Starts the warp-and-save task, which reads the current handle positions.
        findViewById(R.id.apply_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerspectiveCropFOcr.GetWrapedImage gsi= new PerspectiveCropFOcr.GetWrapedImage();
                gsi.execute();

            }
        });

        findViewById(R.id.cancel_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Adds one menu item, always shown in the action bar. onOptionsItemSelected recognises it
       // by its title text, so the two strings must stay equal.
       menu.add("提示").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matching on the title string ties this branch to the text used in onCreateOptionsMenu.
        if(item.getTitle().toString().equals("提示")){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("1.文本横向对齐.\n2.文字应该锐利且整洁,与背景现成鲜明的对比.");
            builder.setPositiveButton("确定",null);
            builder.show();
        }
        return true;
    }

    /**
     * Maps the quadrilateral p1..p4, given in bitmap pixels, onto an upright rectangle. The points
     * must be in the order top-left, bottom-left, bottom-right, top-right, because each one is
     * paired with the destination corner at the same list index.
     */
    public Bitmap warp(Bitmap image, Point p1, Point p2, Point p3, Point p4) {

        ////////////Get smallest and biggest x,y points ////////
        int x = p1.x;
        int y = p1.y;
        int[] xvalues = {p1.x,p2.x,p3.x,p4.x};
        int[] yvalues = {p1.y, p2.y, p3.y, p4.y};
        // Sorting gives the extreme coordinates. For points (100,50), (90,400), (600,420) and
        // (620,40), the x values sort to 90,100,600,620 and the y values to 40,50,400,420, so the
        // output is 530 by 380.
        Arrays.sort(xvalues);
        Arrays.sort(yvalues);

        // If all four points share an x or a y value, the size is 0, and Bitmap.createBitmap below
        // rejects a zero dimension.
        int resultWidth = xvalues[3]-xvalues[0];
        int resultHeight= yvalues[3]-yvalues[0];
        ///////////////////

        Mat inputMat = new Mat(image.getHeight(), image.getHeight(), CvType.CV_8UC4);
        Utils.bitmapToMat(image, inputMat);

        Mat outputMat = new Mat(resultWidth,resultHeight, CvType.CV_8UC4);
        org.opencv.core.Point ocvPIn1 = new org.opencv.core.Point(p1.x, p1.y);
        org.opencv.core.Point ocvPIn2 = new org.opencv.core.Point(p2.x, p2.y);
        org.opencv.core.Point ocvPIn3 = new org.opencv.core.Point(p3.x, p3.y);
        org.opencv.core.Point ocvPIn4 = new org.opencv.core.Point(p4.x, p4.y);


        List<org.opencv.core.Point> source = new ArrayList<org.opencv.core.Point>();
        source.add(ocvPIn1);
        source.add(ocvPIn2);
        source.add(ocvPIn3);
        source.add(ocvPIn4);
        Mat startM = Converters.vector_Point2f_to_Mat(source);

        // Destination corners in the same order as the source list: (0,0), (0,h), (w,h), (w,0).
        org.opencv.core.Point ocvPOut1 = new org.opencv.core.Point(0,0);
        org.opencv.core.Point ocvPOut2 = new org.opencv.core.Point(0, resultHeight);
        org.opencv.core.Point ocvPOut3 = new org.opencv.core.Point(resultWidth, resultHeight);
        org.opencv.core.Point ocvPOut4 = new org.opencv.core.Point(resultWidth, 0);
        List<org.opencv.core.Point> dest = new ArrayList<org.opencv.core.Point>();
        dest.add(ocvPOut1);
        dest.add(ocvPOut2);
        dest.add(ocvPOut3);
        dest.add(ocvPOut4);
        Mat endM = Converters.vector_Point2f_to_Mat(dest);

        // getPerspectiveTransform solves the 3x3 homography from exactly four point pairs.
        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(startM, endM);

        // Cubic interpolation over a 4x4 neighbourhood, sampled into an output of resultWidth by
        // resultHeight.
        Imgproc.warpPerspective(inputMat, outputMat, perspectiveTransform, new org.opencv.core.Size(resultWidth, resultHeight), Imgproc.INTER_CUBIC);


        // RGB_565 has no alpha channel, so the warped result is stored opaque.
        Bitmap output=Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.RGB_565);
        Utils.matToBitmap(outputMat, output);

        return output;
    }

    /**
     * Inverse of getRelativePointforx and getRelativePointfory. It turns a handle position in view
     * coordinates into bitmap pixels by scaling up by intrinsic size over fitted size. Example: a
     * 2000x1000 bitmap in a 1000x800 view fits the width at 1000x500, both ratios are 2, and a
     * touch at (250,100) becomes (500,200).
     */
    public Point getRelativePoint(float x, float y) {
        int displayHeight = actImageView.getHeight();
        int displaywidth = actImageView.getWidth();

        float intrinsicHeight = currbitmap.getHeight();
        float intrinsicWidth = currbitmap.getWidth();

        // 1) scale to fit the width
        float scaledHeight;
        float scaledWidth = displaywidth;
        scaledHeight = (scaledWidth / intrinsicWidth) * intrinsicHeight;

        // 2) if too high, scale to fit the height
        if (scaledHeight > displayHeight) {
            scaledHeight = displayHeight;
            scaledWidth = (scaledHeight / intrinsicHeight) * intrinsicWidth;
        }

        float heightRatio = intrinsicHeight / scaledHeight;
        float widthRatio = intrinsicWidth / scaledWidth;
        // The view position is rounded to whole pixels before scaling, so the result can be off by
        // up to one ratio step.
        int scaledImageOffsetX = Math.round(x);
        int scaledImageOffsetY = Math.round(y);
        int originalImageOffsetX = Math.round(scaledImageOffsetX * widthRatio);
        int originalImageOffsetY = Math.round(scaledImageOffsetY * heightRatio);
        Point point = new Point(originalImageOffsetX, originalImageOffsetY);
        return point;
    }

    /**
     * dp to pixels, rounded to the nearest pixel. At density 2.0, 16 dp gives (int)(32 + 0.5) =
     * 32.
     */
    public int getPixels(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * Keeps a bounding rectangle in r together with the polygon it came from. The overridden area,
     * tl and br read r, not the inherited coordinate fields, so any code using a RectL must go
     * through r.
     */
    class RectL extends org.opencv.core.Rect implements Comparable<PerspectiveCropFOcr.RectL> {
        org.opencv.core.Rect r = null;
        MatOfPoint matOfPoint = null;

        @Override
        public double area() {
            return r.area();
        }

        public RectL(org.opencv.core.Rect r) {
            this.r = r;
        }

        public RectL(org.opencv.core.Rect r, MatOfPoint matOfPoint) {
            this.r = r;
            this.matOfPoint = matOfPoint;
        }


        @Override
        public org.opencv.core.Point tl() {
            return r.tl();
        }

        @Override
        public org.opencv.core.Point br() {
            return r.br();
        }

        @Override
        public int compareTo(PerspectiveCropFOcr.RectL another) {
            // Sorts in descending order of area, truncated to int. With areas 300 and 500,
            // comparing the 300 box against the 500 box gives 200, which places the larger box
            // first.
            return (int) another.area() - (int) this.area();
        }

        public boolean include(PerspectiveCropFOcr.RectL rl) {
            // Builds Android Rects as left, top, right, bottom. Rect.contains accepts an equal
            // rectangle as contained and returns false when this rectangle is empty.
            Rect r1 = new Rect(this.r.x, this.r.y, this.r.x + this.r.width, this.r.y + this.r.height);
            Rect r2 = new Rect(rl.r.x, rl.r.y, rl.r.x + rl.r.width, rl.r.y + rl.r.height);
            return r1.contains(r2);
        }
    }

    /**
     * Distance from one contour vertex to one corner of the crop box. pointno is 1 for
     * (minX,minY), 2 for (minX,maxY), 3 for (maxX,maxY) and 4 for (maxX,minY).
     */
    class DistanceLess implements Comparable<DistanceLess> {
        private final Double distance;
        private final int pointno;
        public org.opencv.core.Point localpt;

        public DistanceLess(Double distance, int pointno, org.opencv.core.Point localpt) {
            this.distance = distance;
            this.pointno = pointno;
            this.localpt = localpt;
        }

        @Override
        public int compareTo(DistanceLess right) {
            // Ascending order, so after sorting, element 0 is the nearest corner or vertex.
            return this.distance < right.distance? -1: this.distance > right.distance? 1: 0;
        }


    }
    /**
     * Pairs a polygon with its area as a whole-number percentage of the image.
     */
    class MatSort implements Comparable<MatSort> {
        private final MatOfPoint mop;
        private final int percentage;

        public MatSort(MatOfPoint mop, int percentage) {
            this.mop = mop;
            this.percentage = percentage;

        }

        @Override
        public int compareTo(MatSort right) {
            // Reversed comparison, so a sort puts the largest percentage first.
            return this.percentage < right.percentage? 1: this.percentage > right.percentage? -1: 0;
        }


    }

    /**
     * Maps a bitmap x coordinate to view coordinates using the same fit-to-width, then
     * fit-to-height rule as getRelativePoint, with the ratio inverted. Example: a 500x250 bitmap
     * in a 1000x800 view fits at 1000x500, the ratio is 2, and x=100 becomes 200.
     */
    public float getRelativePointforx(double x, Bitmap lbitmap) {
        int displayHeight = actImageView.getHeight();
        int displaywidth = actImageView.getWidth();

        float intrinsicHeight = lbitmap.getHeight();
        float intrinsicWidth = lbitmap.getWidth();

        // 1) scale to fit the width
        float scaledHeight;
        float scaledWidth = displaywidth;
        scaledHeight = (scaledWidth / intrinsicWidth) * intrinsicHeight;

        // 2) if too high, scale to fit the height
        if (scaledHeight > displayHeight) {
            scaledHeight = displayHeight;
            scaledWidth = (scaledHeight / intrinsicHeight) * intrinsicWidth;
        }

        float heightRatio = scaledHeight / intrinsicHeight;
        float widthRatio = scaledWidth / intrinsicWidth;
        // x is rounded before scaling, and the scaled value is rounded again. The result is
        // therefore a whole number returned as a float.
        float scaledImageOffsetX = Math.round(x);
        int originalImageOffsetX = Math.round(scaledImageOffsetX * widthRatio);
        return originalImageOffsetX;
    }

    /**
     * Same fitting rule as getRelativePointforx, applied to the y axis with the height ratio.
     */
    public float getRelativePointfory(double y, Bitmap lbitmap) {
        int displayHeight = actImageView.getHeight();
        int displaywidth = actImageView.getWidth();

        float intrinsicHeight = lbitmap.getHeight();
        float intrinsicWidth = lbitmap.getWidth();

        // 1) scale to fit the width
        float scaledHeight;
        float scaledWidth = displaywidth;
        scaledHeight = (scaledWidth / intrinsicWidth) * intrinsicHeight;

        // 2) if too high, scale to fit the height
        if (scaledHeight > displayHeight) {
            scaledHeight = displayHeight;
            scaledWidth = (scaledHeight / intrinsicHeight) * intrinsicWidth;
        }

        float heightRatio = scaledHeight / intrinsicHeight;
        float widthRatio = scaledWidth / intrinsicWidth;
        float scaledImageOffsetY = Math.round(y);
        float originalImageOffsetY = Math.round(scaledImageOffsetY * heightRatio);
        return originalImageOffsetY;
    }

    /**
     * Direction of the vector from t to target, in degrees within [0,360). In y-down image
     * coordinates, target (0,1) from t (0,0) gives 90.
     */
    public float getAngle(org.opencv.core.Point target, org.opencv.core.Point t) {
        float angle = (float) Math.toDegrees(Math.atan2(target.y - t.y, target.x - t.x));

        // atan2 returns values in (-180,180], so negative angles are shifted up. For example, -90
        // becomes 270.
        if(angle < 0){
            angle += 360;
        }

        return angle;
    }

    /**
     * Proposes crop corners from the image content and writes them into touchImage's handles. The
     * image is reduced to simplified contour polygons, and their bounding boxes are merged from
     * largest to smallest into one union box. Each union corner can then snap to a nearby polygon
     * vertex. When nothing usable is found, the handles fall back to the full image.
     */
    private void detectCropRect() {
        // Works at a quarter of the size to make the contour search faster. Integer division drops
        // remainders, so 2001 pixels becomes 500. All the coordinates below are in this reduced
        // bitmap, and the conversions are passed mBitmap to match.
        Bitmap mBitmap = Bitmap.createScaledBitmap(currbitmap,currbitmap.getWidth()/4,currbitmap.getHeight()/4,false);

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        Rect r = new Rect(0, 0, width, height);
        Mat imgToProcess = new Mat();
        Utils.bitmapToMat(mBitmap, imgToProcess);

        Mat imgToProcessGray = new Mat((int)imgToProcess.size().height,(int)imgToProcess.size().width,CvType.CV_8UC1, new Scalar(4));
        Imgproc.cvtColor(imgToProcess,imgToProcessGray,Imgproc.COLOR_BGR2GRAY);
        Mat element =Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5), new org.opencv.core.Point(2, 2));

        // edge detection followed by closing and thresholding to get clean contours
        Imgproc.Canny(imgToProcessGray,imgToProcessGray,80,90);
        Imgproc.dilate(imgToProcessGray,imgToProcessGray,element);
        Imgproc.erode(imgToProcessGray,imgToProcessGray,element);
        Imgproc.GaussianBlur(imgToProcessGray, imgToProcessGray, new Size(5, 5), 0);
        Imgproc.adaptiveThreshold(imgToProcessGray, imgToProcessGray, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 11, 2);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        List<RectL> boundrect = new ArrayList<RectL>();
        List<RectL> Bigboundrect = new ArrayList<RectL>();
        List<RectL> SingleCroprect = new ArrayList<RectL>();
        // RETR_LIST returns every contour, including nested ones, with no hierarchy.
        Imgproc.findContours(imgToProcessGray,contours,imgToProcessGray,Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        List<MatOfPoint> polygons = new ArrayList<MatOfPoint>();

        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint2f approx = new MatOfPoint2f();
            MatOfPoint2f contour2f = new MatOfPoint2f(contours.get(i).toArray());
            // The tolerance is 2% of the contour's perimeter. A closed contour with a 400-pixel
            // perimeter is simplified to within 8 pixels.
            Imgproc.approxPolyDP(contour2f, approx, 0.02 * Imgproc.arcLength(contour2f, true), true);
            polygons.add(new MatOfPoint(approx.toArray()));


        }
        for (int i = 0; i < polygons.size(); i++) {
            boundrect.add(new RectL(Imgproc.boundingRect(polygons.get(i)),polygons.get(i)));
        }
        Log.e("","bound rect size:"+boundrect.size());
        // largest shapes first
        Collections.sort(boundrect);
        if(boundrect.size()>0) {

            int minX = boundrect.get(0).r.x;
            int minY = boundrect.get(0).r.y;
            int maxX = boundrect.get(0).r.x + boundrect.get(0).r.width;
            int maxY = boundrect.get(0).r.y + boundrect.get(0).r.height;
            // Area of the whole reduced image, used to express every box as a percentage. In a
            // 500x250 image, 125000 pixels is 100%.
            double imgarea = new org.opencv.core.Rect(0, 0, (int) imgToProcess.width(), (int) imgToProcess.height()).area();
            Log.e("","imgToProcess.width()"+imgToProcess.width()+"imgToProcess.height()"+imgToProcess.height());
            boolean intitialize = true;
            int p1 = 0;
            int p2 = boundrect.size();
            int drawloop=0;
            List<MatSort> lastpositiveshapes=new ArrayList<MatSort>();
            for (int p = 0; p < boundrect.size(); p++) {
                double cropimgarea=boundrect.get(p).r.area();
                double areaPercentage=(100*cropimgarea)/imgarea;
                // Boxes covering 95% or more of the image are skipped, so a frame around the whole
                // picture does not become the crop.
                if(areaPercentage<95) {
                    RectL r1 = boundrect.get(p);
                    int xLocal = r1.r.x;
                    int yLocal = r1.r.y;
                    int xwidthLocal = r1.r.x + r1.r.width;
                    int yheightLocal = r1.r.y + r1.r.height;
                    boolean contained = false;

                    // Containment is tested only after a box has been accepted. Until then,
                    // minX..maxY still hold the largest box's bounds and are not a union.
                    if (Bigboundrect.size() > 0) {

                        org.opencv.core.Rect unionRect = new org.opencv.core.Rect(minX, minY, maxX - minX, maxY - minY);
                        RectL union = new RectL(unionRect);
                        if(union.include(r1)) {
                            contained=true;
                        }

                    }
                    Log.e("","letit vlaue"+contained);
                    // stop once the remaining shapes are too small compared to what was already collected
                    if(!contained && (areaPercentage<=0.5 || (areaPercentage<=2 && Bigboundrect.size()>0 && (new org.opencv.core.Rect(minX, minY, maxX - minX, maxY - minY).area()*100)/imgarea>30) || (areaPercentage>2 && areaPercentage<=8 && Bigboundrect.size()>0 && (new org.opencv.core.Rect(minX, minY, maxX - minX, maxY - minY).area()*100)/imgarea>55))) {
                        break;
                    }
                    Log.e("","letit vlaue"+areaPercentage);
                    Log.e("","letit vlaue"+contained);
                    // A box inside the current union adds nothing to it and is not recorded. Only
                    // uncontained boxes widen the union and contribute vertices for corner
                    // snapping.
                    if (!contained) {
                        lastpositiveshapes.add(new MatSort(r1.matOfPoint,(int)areaPercentage));
                        drawloop = drawloop + 1;
                        // The first accepted box replaces the largest-box bounds, and later boxes
                        // only widen the union.
                        if(intitialize){
                            minX=xLocal;
                            minY=yLocal;
                            maxX=xwidthLocal;
                            maxY=yheightLocal;
                            intitialize = false;
                        }
                        else {
                            if(xLocal<minX){
                                minX=xLocal;
                            }
                            if(yLocal<minY){
                                minY=yLocal;
                            }
                            if(xwidthLocal > maxX){
                                maxX=xwidthLocal;
                            }
                            if(yheightLocal>maxY){
                                maxY=yheightLocal;
                            }
                        }
                        Bigboundrect.add(r1);
                    }
                    // At most ten accepted shapes contribute to the union and to the vertex list.
                    if (drawloop == 10) {
                        break;
                    }

                }
            }
            Log.e("","last positive shaps size"+lastpositiveshapes.size());
            // Collects every vertex of the accepted polygons. These are the candidates for
            // snapping the union's corners.
            ArrayList<org.opencv.core.Point> allpointslist=new ArrayList<org.opencv.core.Point>();
            if(lastpositiveshapes.size()>0){
                for(int y=0;y<lastpositiveshapes.size();y++){
                    org.opencv.core.Point[] pts =lastpositiveshapes.get(y).mop.toArray();
                    for(int s=0;s<pts.length;s++){
                        allpointslist.add(pts[s]);
                    }

                }
            }
            Log.e("","position values:p1:"+p1+"p2:"+p2);
            SingleCroprect.add(new RectL(new org.opencv.core.Rect(minX, minY, maxX - minX, maxY - minY)));
            double cropar=new org.opencv.core.Rect(minX, minY, maxX - minX, maxY - minY).area();
            double areper=(100*cropar)/imgarea;
            RectF finalRect = new RectF(minX,minY,maxX,maxY);
            // A union of 40% of the image or less is treated as unreliable, and the full image is
            // used instead in the else branch.
            if(areper>40) {
                // Handle order is topLeftPoint, bottomLeftPoint, bottomRightPoint, topRightPoint,
                // the same order warp expects.
                touchImage.topLeftPoint.x = getRelativePointforx(minX, mBitmap);
                touchImage.topLeftPoint.y = getRelativePointfory(minY, mBitmap);

                touchImage.topRightPoint.x = getRelativePointforx(maxX, mBitmap);
                touchImage.topRightPoint.y = getRelativePointfory(minY, mBitmap);

                touchImage.bottomRightPoint.x = getRelativePointforx(maxX, mBitmap);
                touchImage.bottomRightPoint.y = getRelativePointfory(maxY, mBitmap);

                touchImage.bottomLeftPoint.x = getRelativePointforx(minX, mBitmap);
                touchImage.bottomLeftPoint.y = getRelativePointfory(maxY, mBitmap);


                ArrayList<DistanceLess> pointonepoints = new ArrayList<DistanceLess>();
                ArrayList<DistanceLess> pointtwopoints = new ArrayList<DistanceLess>();
                ArrayList<DistanceLess> pointthreepoints = new ArrayList<DistanceLess>();
                ArrayList<DistanceLess> pointfourpoints = new ArrayList<DistanceLess>();

                // assign every contour point to the nearest corner of the bounding box
                for (int h = 0; h < allpointslist.size(); h++) {
                    org.opencv.core.Point localpt = allpointslist.get(h);
                    ArrayList<DistanceLess> ali = new ArrayList<DistanceLess>();
                    // Each vertex goes only to the corner it is nearest. Sorting the four
                    // distances puts that corner first.
                    double distance1 = Math.sqrt(((localpt.x - minX) * (localpt.x - minX)) +
                            ((localpt.y - minY) * (localpt.y - minY)));
                    ali.add(new DistanceLess(distance1, 1, localpt));
                    double distance2 = Math.sqrt(((localpt.x - minX) * (localpt.x - minX)) +
                            ((localpt.y - maxY) * (localpt.y - maxY)));
                    ali.add(new DistanceLess(distance2, 2, localpt));
                    double distance3 = Math.sqrt(((localpt.x - maxX) * (localpt.x - maxX)) +
                            ((localpt.y - maxY) * (localpt.y - maxY)));
                    ali.add(new DistanceLess(distance3, 3, localpt));
                    double distance4 = Math.sqrt(((localpt.x - maxX) * (localpt.x - maxX)) +
                            ((localpt.y - minY) * (localpt.y - minY)));
                    ali.add(new DistanceLess(distance4, 4, localpt));
                    Collections.sort(ali);
                    if (ali.get(0).pointno == 1) {
                        pointonepoints.add(ali.get(0));
                    } else if (ali.get(0).pointno == 2) {
                        pointtwopoints.add(ali.get(0));
                    } else if (ali.get(0).pointno == 3) {
                        pointthreepoints.add(ali.get(0));
                    } else if (ali.get(0).pointno == 4) {
                        pointfourpoints.add(ali.get(0));
                    }

                }
                // The crop box diagonal sets the snapping tolerance.
                int wid = (maxX - minX);
                int hig = (maxY - minY);
                //for pythogoras theoram
                double cropDiagonal = Math.sqrt((wid * wid) + (hig * hig));
                if (pointonepoints.size() > 0) {
                    Collections.sort(pointonepoints);
                    // A corner moves to its nearest vertex only when that vertex lies within 10%
                    // of the diagonal. For a 300x400 box the diagonal is 500, so a vertex 40
                    // pixels away (8%) is used and one 60 pixels away (12%) is not.
                    int percent = (int) ((pointonepoints.get(0).distance / cropDiagonal) * 100);
                    if (percent < 10) {
                        touchImage.topLeftPoint.x = getRelativePointforx(pointonepoints.get(0).localpt.x, mBitmap);
                        touchImage.topLeftPoint.y = getRelativePointfory(pointonepoints.get(0).localpt.y, mBitmap);
                    }


                }
                if (pointtwopoints.size() > 0) {
                    Collections.sort(pointtwopoints);
                    int percent = (int) ((pointtwopoints.get(0).distance / cropDiagonal) * 100);
                    if (percent < 10) {
                        touchImage.bottomLeftPoint.x = getRelativePointforx(pointtwopoints.get(0).localpt.x, mBitmap);
                        touchImage.bottomLeftPoint.y = getRelativePointfory(pointtwopoints.get(0).localpt.y, mBitmap);
                    }


                }
                if (pointthreepoints.size() > 0) {
                    Collections.sort(pointthreepoints);
                    int percent = (int) ((pointthreepoints.get(0).distance / cropDiagonal) * 100);
                    if (percent < 10) {
                        touchImage.bottomRightPoint.x = getRelativePointforx(pointthreepoints.get(0).localpt.x, mBitmap);
                        touchImage.bottomRightPoint.y = getRelativePointfory(pointthreepoints.get(0).localpt.y, mBitmap);
                    }


                }
                if (pointfourpoints.size() > 0) {
                    Collections.sort(pointfourpoints);
                    int percent = (int) ((pointfourpoints.get(0).distance / cropDiagonal) * 100);
                    if (percent < 10) {
                        touchImage.topRightPoint.x = getRelativePointforx(pointfourpoints.get(0).localpt.x, mBitmap);
                        touchImage.topRightPoint.y = getRelativePointfory(pointfourpoints.get(0).localpt.y, mBitmap);
                    }
                }

            }
            else {
                 // The fallback puts the handles at the four corners of the whole reduced image.
                 minX = 0;
                 minY = 0;
                 maxX = (int) mBitmap.getWidth();
                 maxY = (int) mBitmap.getHeight();
                touchImage.topLeftPoint.x = getRelativePointforx(minX,mBitmap);
                touchImage.topLeftPoint.y = getRelativePointfory(minY,mBitmap);

                touchImage.topRightPoint.x = getRelativePointforx(maxX,mBitmap);
                touchImage.topRightPoint.y = getRelativePointfory(minY,mBitmap);

                touchImage.bottomRightPoint.x = getRelativePointforx(maxX,mBitmap);
                touchImage.bottomRightPoint.y = getRelativePointfory(maxY,mBitmap);

                touchImage.bottomLeftPoint.x = getRelativePointforx(minX,mBitmap);
                touchImage.bottomLeftPoint.y = getRelativePointfory(maxY,mBitmap);
            }
        }
        else {
            // No contours were found, so the handles are set to the full image.
            int minX = 0;
            int minY = 0;
            int maxX = (int) mBitmap.getWidth();
            int maxY = (int) mBitmap.getHeight();
            touchImage.topLeftPoint.x = getRelativePointforx(minX,mBitmap);
            touchImage.topLeftPoint.y = getRelativePointfory(minY,mBitmap);

            touchImage.topRightPoint.x = getRelativePointforx(maxX,mBitmap);
            touchImage.topRightPoint.y = getRelativePointfory(minY,mBitmap);

            touchImage.bottomRightPoint.x = getRelativePointforx(maxX,mBitmap);
            touchImage.bottomRightPoint.y = getRelativePointfory(maxY,mBitmap);

            touchImage.bottomLeftPoint.x = getRelativePointforx(minX,mBitmap);
            touchImage.bottomLeftPoint.y = getRelativePointfory(maxY,mBitmap);
        }

    }
    /**
     * Resets the four handles to the corners of the whole current bitmap. It shows the progress
     * panel and disables apply while it runs.
     */
    public class DetectCorners extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            effectDialog.setVisibility(View.VISIBLE);
            apply.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            int minX = 0;
            int minY = 0;
            int maxX = currbitmap.getWidth();
            int maxY = currbitmap.getHeight();
            touchImage.topLeftPoint.x = getRelativePointforx(minX,currbitmap);
            touchImage.topLeftPoint.y = getRelativePointfory(minY,currbitmap);

            touchImage.topRightPoint.x = getRelativePointforx(maxX,currbitmap);
            touchImage.topRightPoint.y = getRelativePointfory(minY,currbitmap);

            touchImage.bottomRightPoint.x = getRelativePointforx(maxX,currbitmap);
            touchImage.bottomRightPoint.y = getRelativePointfory(maxY,currbitmap);

            touchImage.bottomLeftPoint.x = getRelativePointforx(minX,currbitmap);
            touchImage.bottomLeftPoint.y = getRelativePointfory(maxY,currbitmap);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            touchImage.updateMidPoints();
            touchImage.setVisibility(View.VISIBLE);
            touchImage.invalidate();
            effectDialog.setVisibility(View.GONE);
            apply.setEnabled(true);
            super.onPostExecute(result);
        }
    }
    /**
     * Warps the selected area and writes it as a JPEG at quality 100 over the file at
     * "image-path". It then finishes with RESULT_OK, or RESULT_CANCELED when the JPEG could not be
     * written.
     */
    public class GetWrapedImage extends AsyncTask<Void, Void, Void> {
        /**
         * Starts false, and the task sets it, so finishing ends in RESULT_CANCELED unless the JPEG
         * write reports success.
         */
        boolean saved;

        @Override
        protected void onPreExecute() {
            effectDialog.setVisibility(View.VISIBLE);
            effecttextView.setText("请稍候..");
            apply.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The handles are read in the order top-left, bottom-left, bottom-right, top-right,
            // which is the source order warp pairs with its destination corners.
            Point p1 = getRelativePoint(touchImage.topLeftPoint.x,touchImage.topLeftPoint.y);
            Point p2 = getRelativePoint(touchImage.bottomLeftPoint.x,touchImage.bottomLeftPoint.y);
            Point p3 = getRelativePoint(touchImage.bottomRightPoint.x,touchImage.bottomRightPoint.y);
            Point p4 = getRelativePoint(touchImage.topRightPoint.x,touchImage.topRightPoint.y);
            resultimg = warp(currbitmap,p1,p2,p3,p4);

            File file = new File(getIntent().getExtras().getString("image-path"));
            // The existing file is removed before writing, so the output replaces the original
            // image at the same path.
            if (file.exists()) {
                file.delete();
            }

            try {
                OutputStream outStream = new FileOutputStream(file);
                // compress returns false if it could not encode. Any exception from opening or
                // writing the stream also leaves saved false.
                saved = resultimg.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
            }
            catch (Exception e){
                saved = false;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            effectDialog.setVisibility(View.GONE);
            findViewById(R.id.crop_save_retake).setVisibility(View.VISIBLE);
            findViewById(R.id.crop_apply).setVisibility(View.GONE);
            apply.setEnabled(true);
            actImageView.setImageBitmap(resultimg);
            touchImage.setVisibility(View.GONE);
            setResult(saved ? RESULT_OK : RESULT_CANCELED);
            finish();
            super.onPostExecute(result);
        }
    }

}
