/*
 * Lets the user crop a document photo to a four-cornered outline, with the outline first guessed
 * by edge detection. onCreate shows the bitmap held by DocumentStore. On the first pre-draw it may
 * upscale the bitmap, works out where the image sits inside the view, and then starts
 * DetectSquaresTask. That task runs findSquares on a background thread, which searches a
 * quarter-scale copy for a page-like contour and writes the four corner handles of the touch view
 * in view coordinates through toViewX and toViewY. Apply, or the Crop menu item, runs CropTask,
 * which maps the handles back to bitmap pixels with toImagePoint, straightens the region with
 * warpCrop and hands the result to DocumentStore. The offsets must be set before any of these
 * coordinate conversions run, so detection starts only after the first layout.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.TouchImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class PerspectiveCrop extends BaseActivity
{

    /**
     * Holds the four corner handles that the user drags. findSquares writes them in view pixels,
     * including the image offsets, and CropTask reads them back through toImagePoint.
     */
    TouchImage touchImage = null;
    /**
     * Image being cropped. onPreDraw may replace it with an enlarged copy, and both detection and
     * cropping read the replaced value.
     */
    Bitmap sourceBitmap = null;
    /**
     * Written by CropTask on its background thread and published to DocumentStore in its
     * onPostExecute.
     */
    Bitmap croppedBitmap = null;
    ImageView imageView = null;
    LinearLayout progressLayout = null;
    TextView statusText = null;
    Button applyButton = null;
    float density = 1.0f;
    String logTag = "OPENCVlOCAL";
    /**
     * Empty margin to the left of (offsetX) or above (offsetY) the fitted image inside imageView.
     * onPreDraw sets at most one of them, and the other stays 0.
     */
    int offsetX = 0;
    int offsetY = 0;
    final int pointCount = 9;
    /**
     * Set when the user leaves without cropping. The detection loops test it so the background
     * search stops early, and findSquares then leaves the handles untouched.
     */
    boolean cancelled = false;

    /**
     * Returns the cosine of the angle at pt0 between the rays to pt1 and pt2. For pt0 (0,0), pt1
     * (1,0) and pt2 (0,1) the dot product is 0, so the result is 0 (a right angle). With pt2 at
     * (1,1) the result is 1/sqrt(2) ≈ 0.707 (45 degrees).
     */
    private static double cosineAngle(org.opencv.core.Point pt1, org.opencv.core.Point pt2, org.opencv.core.Point pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        // The 1e-10 keeps the division finite when pt1 or pt2 coincides with pt0; the result is
        // then 0.
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * Finds the most page-like outline in sourceBitmap and places the four corner handles on it,
     * or on the whole image if none qualifies. It runs on the DetectSquaresTask worker thread. All
     * contour coordinates below are in quarter-scale pixels.
     */
    private void findSquares() {
        Mat imgToProcess = new Mat();

        // Integer division sets the working size, so a 1000x1333 bitmap is searched at 250x333.
        // This keeps the cost of blurring and contour finding low.
        Bitmap tempBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / 4, sourceBitmap.getHeight() / 4, false);
        Mat rgbMat = new Mat();
        // bitmapToMat yields a four-channel RGBA matrix, and that is the source for the
        // per-channel extraction below.
        Utils.bitmapToMat(tempBitmap, rgbMat);
        rgbMat.copyTo(imgToProcess);
        Log.v(logTag, "Blurred Matrix! : " + imgToProcess.total());


        // A 9-pixel median blur removes fine detail such as printed text, while strong page edges
        // survive for Canny.
        Imgproc.medianBlur(rgbMat, imgToProcess, 9);
        Log.v(logTag, "Median Blur Done!");

        org.opencv.core.Size sz = imgToProcess.size();
        int type = imgToProcess.type();
        Mat img0 = new Mat(sz, type);
        // Converting to gray leaves img0 with one channel, so it can receive a single extracted
        // colour channel in the loop.
        Imgproc.cvtColor(img0, img0, Imgproc.COLOR_RGB2GRAY);
        org.opencv.core.Size halfSize = new org.opencv.core.Size(rgbMat.cols() / 2., rgbMat.rows() / 2);
        // Halving and then restoring to rgbMat.size() leaves img0 at the working resolution.
        Imgproc.pyrDown(img0, img0, halfSize);
        Imgproc.pyrUp(img0, img0, rgbMat.size());


        Mat gray = new Mat();
        Log.v(logTag, "Gray0 Matrix! : " + img0.total());
        Log.v(logTag, "Gray Matrix! : " + gray.total());

        // Refilled by findContours on every pass and walked right after, so it only ever holds the
        // current pass's contours.
        List<org.opencv.core.MatOfPoint> contours = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> squares = new ArrayList<org.opencv.core.MatOfPoint>();

        // Four-vertex convex candidates, bucketed by the largest |cosine| of their corners: 0 to
        // 0.3, then 0.3 to 0.5, and so on up to 1.1. Lower buckets are squarer.
        List<org.opencv.core.MatOfPoint> sq0_3 = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> sq3_5 = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> sq5_7 = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> sq7_9 = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> sq9_11 = new ArrayList<org.opencv.core.MatOfPoint>();

        // The same buckets for contours with more than four vertices, scored by their bounding box
        // instead of their own corners.
        List<org.opencv.core.MatOfPoint> sq0_3Poly = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> sq3_5Poly = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> sq5_7Poly = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> sq7_9Poly = new ArrayList<org.opencv.core.MatOfPoint>();
        List<org.opencv.core.MatOfPoint> sq9_11Poly = new ArrayList<org.opencv.core.MatOfPoint>();

        // Each colour channel is searched separately, so an edge that shows in only one channel is
        // still found. cancelled stops the loop between channels.
        for (int c = 0; c < 3 && !cancelled; c++) {

            Log.v(logTag, "Mix Channels Started! : " + img0.total());

            // The pair {c, 0} copies channel c of the blurred image into channel 0 of img0. For
            // example, c = 1 makes img0 the green plane.
            int channelPair[] = {c, 0};
            org.opencv.core.MatOfInt fromTo = new org.opencv.core.MatOfInt(channelPair);
            List<Mat> src = new ArrayList<Mat>();
            List<Mat> dst = new ArrayList<Mat>();
            src.add(0, imgToProcess);
            dst.add(0, img0);
            Core.mixChannels(src, dst, fromTo);

            img0 = dst.get(0);
            Log.v(logTag, "Mix Channels Done! : " + img0.total());
            // Runs twice per channel. Both passes take the Canny branch, so each channel's
            // contours are collected twice.
            for (int l = 0; l < 2 && !cancelled; l++) {
                Log.v(logTag, "Threshold Level: " + l);

                // l is never negative, so only the Canny branch runs
                if (l >= 0) {
                    // Canny marks edges between hysteresis thresholds 20 and 50. The 3x3 dilation
                    // then thickens them so small gaps close and page borders form closed
                    // contours.
                    Imgproc.Canny(img0, gray, 20, 50);
                    Imgproc.dilate(gray, gray, Mat.ones(new org.opencv.core.Size(3, 3), org.opencv.core.CvType.CV_8U));
                } else {
                    Imgproc.threshold(img0, gray, (l + 1) * 255 / 2, 255, Imgproc.THRESH_TOZERO);
                }
                Log.v(logTag, "Canny (or Thresholding) Done!");
                Log.v(logTag, "Gray Matrix (after)! : " + gray.total());

                // find contours and store them all as a list
                Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
                Log.v(logTag, "Contours Found!");
                // These matrices are reused for every contour, each call overwriting them. Each
                // stored polygon gets its own new matrix.
                org.opencv.core.MatOfPoint2f approx = new org.opencv.core.MatOfPoint2f();
                org.opencv.core.MatOfPoint2f contour2f = new org.opencv.core.MatOfPoint2f();
                org.opencv.core.MatOfPoint approxInt = new org.opencv.core.MatOfPoint();
                for (int i = 0; i < contours.size() && !cancelled; i++) {


                    // approximate contour with accuracy proportional
                    // to the contour perimeter
                    contours.get(i).convertTo(contour2f, org.opencv.core.CvType.CV_32FC2);

                    double peri = Imgproc.arcLength(contour2f, true);
                    // The tolerance is 2% of the perimeter. A 400-pixel outline is simplified with
                    // an 8-pixel tolerance, which straightens slightly bent page sides into four
                    // vertices.
                    Imgproc.approxPolyDP(contour2f, approx, peri * 0.02, true);
                    // isContourConvex and the stored polygons need integer points, so the float
                    // approximation is converted as well.
                    approx.convertTo(approxInt, org.opencv.core.CvType.CV_32S);

                    // square contours should have 4 vertices after approximation
                    // relatively large area (to filter out noisy contours)
                    // and be convex.
                    // Note: absolute value of an area is used because
                    // area may be positive or negative - in accordance with the
                    // contour orientation
                    if (approx.rows() == 4 &&
                            Math.abs(Imgproc.contourArea(approx)) > 1000 &&
                            Imgproc.isContourConvex(approxInt)) {
                        Log.v(logTag, "Passes Conditions! " + approx.size().toString());
                        double maxCosine = 0;
                        // The loop measures the angles at vtx[1], vtx[2] and vtx[3] (j = 2, 3, 4,
                        // with j % 4 wrapping to vtx[0] as a neighbour). maxCosine keeps the worst
                        // of the three.
                        org.opencv.core.Point[] vtx = approx.toArray();


                        for (int j = 2; j < 5; j++) {

                            double cosine = Math.abs(cosineAngle(vtx[j % 4], vtx[j - 2], vtx[j - 1]));
                            maxCosine = Math.max(maxCosine, cosine);
                        }

                        // sort the quadrangle into a bucket by how far its
                        // corners are from right angles
                        if (maxCosine < 1.1) {
                            // |cosine| cannot exceed 1, so every quadrangle that reaches this
                            // point lands in exactly one bucket. For example, maxCosine 0.45 goes
                            // to sq3_5.
                            org.opencv.core.MatOfPoint polygon = new org.opencv.core.MatOfPoint();
                            approx.convertTo(polygon, org.opencv.core.CvType.CV_32S);
                            if (maxCosine < 0.3)
                                sq0_3.add(polygon);
                            else if (maxCosine < 0.5) sq3_5.add(polygon);
                            else if (maxCosine < 0.7) sq5_7.add(polygon);
                            else if (maxCosine < 0.9) sq7_9.add(polygon);
                            else if (maxCosine < 1.1) sq9_11.add(polygon);

                        }
                    } else {
                        // polygons with more corners are judged by their bounding box
                        if (approx.rows() > 4 && Math.abs(Imgproc.contourArea(approx)) > 1000) {
                            double maxCosine = 0;
                            // A polygon with more than four vertices is not scored by its own
                            // shape. It is scored by its upright bounding rectangle.
                            org.opencv.core.Rect box = Imgproc.boundingRect(approxInt);

                            // The corners are listed top-left, top-right, bottom-left,
                            // bottom-right. Each of the three measured angles is therefore between
                            // a box side and its diagonal, and maxCosine equals width /
                            // sqrt(width² + height²).
                            org.opencv.core.Point[] boxCorners = new org.opencv.core.Point[4];
                            boxCorners[0] = new org.opencv.core.Point(box.x, box.y);
                            boxCorners[1] = new org.opencv.core.Point((box.x + box.width), box.y);
                            boxCorners[2] = new org.opencv.core.Point(box.x, (box.y + box.height));
                            boxCorners[3] = new org.opencv.core.Point((box.x + box.width), (box.y + box.height));

                            for (int j = 2; j < 5; j++) {
                                double cosine = Math.abs(cosineAngle(boxCorners[j % 4], boxCorners[j - 2], boxCorners[j - 1]));
                                maxCosine = Math.max(maxCosine, cosine);
                            }
                            // By the formula above, a square box scores 0.707 (sq7_9Poly), a box
                            // twice as tall as wide scores 0.447 (sq3_5Poly), and one three times
                            // as wide as tall scores 0.949 (sq9_11Poly).
                            if (maxCosine < 1.1) {
                                org.opencv.core.MatOfPoint polygon = new org.opencv.core.MatOfPoint();
                                approx.convertTo(polygon, org.opencv.core.CvType.CV_32S);
                                if (maxCosine < 0.3)
                                    sq0_3Poly.add(polygon);
                                else if (maxCosine < 0.5) sq3_5Poly.add(polygon);
                                else if (maxCosine < 0.7) sq5_7Poly.add(polygon);
                                else if (maxCosine < 0.9) sq7_9Poly.add(polygon);
                                else if (maxCosine < 1.1) sq9_11Poly.add(polygon);

                            }

                        }
                    }
                }
                Log.v(logTag, "Squares Added to List! : " + squares.size());
            }
        }
        // Detection results are used only if the user has not left. Otherwise the handles keep
        // their prior positions.
        Log.e("", "is skipped:" + cancelled);
        if (!cancelled) {
            Log.e("", "after skipped: is skipped :" + cancelled);
            // Receives each box merged into the outline, and is used below to test whether a later
            // box is already inside the merged region.
            List<RectContour> rectangles = new ArrayList<RectContour>();
            List<RectContour> tmpList = new ArrayList<RectContour>();

            squares.clear();

            // take the best bucket whose largest contour covers more than 20% of the image
            if (squares.size() == 0 && sq0_3.size() > 0) {
                squares.addAll(sq0_3);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                // Integer arithmetic truncates the percentage before the test. A 100x80 box in a
                // 200x150 image gives 8000*100/30000 = 26, so the bucket is kept; a 60x90 box
                // gives 18, so squares is emptied and the next bucket is tried.
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();
            }
            // The buckets are tried from squarest to least square, the quadrangle bucket before
            // the polygon bucket of each range. Each step runs only while squares is still empty,
            // so the first bucket whose best contour covers more than 20% wins.
            if (squares.size() == 0 && sq0_3Poly.size() > 0) {
                squares.addAll(sq0_3Poly);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();

            }
            if (squares.size() == 0 && sq3_5.size() > 0) {
                squares.addAll(sq3_5);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();
            }
            if (squares.size() == 0 && sq3_5Poly.size() > 0) {
                squares.addAll(sq3_5Poly);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();
            }
            if (squares.size() == 0 && sq5_7.size() > 0) {
                squares.addAll(sq5_7);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();
            }
            if (squares.size() == 0 && sq5_7Poly.size() > 0) {
                squares.addAll(sq5_7Poly);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();
            }
            if (squares.size() == 0 && sq7_9.size() > 0) {
                squares.addAll(sq7_9);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();
            }
            if (squares.size() == 0 && sq7_9Poly.size() > 0) {
                squares.addAll(sq7_9Poly);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();

            }
            if (squares.size() == 0 && sq9_11.size() > 0) {
                squares.addAll(sq9_11);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();
            }
            if (squares.size() == 0 && sq9_11Poly.size() > 0) {
                squares.addAll(sq9_11Poly);
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);
                org.opencv.core.Rect boundRect = Imgproc.boundingRect(bestContour);
                int x1 = boundRect.x;
                int y1 = boundRect.y;
                int x2 = (boundRect.x + boundRect.width);
                int y2 = (boundRect.y + boundRect.height);
                double area = (x2 - x1) * (y2 - y1) * 100 / (imgToProcess.width() * imgToProcess.height());
                if (area <= 20)
                    squares.clear();
            }

            // Only the chosen bucket's best contour is carried forward. If no bucket passed, the
            // handles frame the whole image instead.
            if (squares.size() > 0) {
                org.opencv.core.MatOfPoint bestContour = largestContour(squares);

                squares.clear();
                squares.add(bestContour);
                for (int s = 0; s < squares.size(); s++) {
                    org.opencv.core.Rect r1 = Imgproc.boundingRect(squares.get(s));
                    tmpList.add(new RectContour(r1, squares.get(s)));
                }
                Log.e("", "bound rect size:" + tmpList.size());
                // RectContour sorts by descending bounding-box area, so the biggest candidate is
                // visited first.
                Collections.sort(tmpList);

                // The merged box (p1, p2)-(p3, p4) starts as the first candidate's bounds, given
                // as left, top, right and bottom.
                int p1 = tmpList.get(0).bounds.x;
                int p2 = tmpList.get(0).bounds.y;
                int p3 = tmpList.get(0).bounds.x + tmpList.get(0).bounds.width;
                int p4 = tmpList.get(0).bounds.y + tmpList.get(0).bounds.height;
                // Full working-image area, used as 100% for the per-box percentages below.
                double totalRectArea = new org.opencv.core.Rect(0, 0, imgToProcess.width(), imgToProcess.height()).area();
                Log.e("", "imgToProcess.width()" + imgToProcess.width() + "imgToProcess.height()" + imgToProcess.height());


                int boxCount = tmpList.size();
                boolean first = true;

                int count = 0;
                List<ScoredContour> mergedContours = new ArrayList<ScoredContour>();
                // Merges up to ten candidates into one enclosing box. Candidates nested inside the
                // box merged so far are skipped, and the loop stops early at tiny or relatively
                // small boxes. Here tmpList holds just the single best contour, so the loop runs
                // once.
                for (int i = 0; i < tmpList.size(); i++) {
                    double percent = tmpList.get(i).bounds.area() * 100 / totalRectArea;
                    // Boxes covering 95% or more of the image are left out of the merge, since
                    // they are likely the photo border rather than the page. p1 to p4 then keep
                    // their seeded values.
                    if (percent < 95.0) {
                        RectContour tmp = tmpList.get(i);
                        int tmpP1 = tmp.bounds.x;
                        int tmpP2 = tmp.bounds.y;
                        int tmpP3 = tmp.bounds.x + tmp.bounds.width;
                        int tmpP4 = tmp.bounds.y + tmp.bounds.height;
                        boolean enclosed = false;
                        // Containment is checked only after something has been merged. The first
                        // candidate is always taken unless one of the breaks below stops the loop.
                        if (rectangles.size() > 0) {
                            enclosed = new RectContour(new org.opencv.core.Rect(p1, p2, (p3 - p1), (p4 - p2))).encloses(tmp);
                        }
                        Log.e("", "letit vlaue" + enclosed);
                        if (!enclosed) {
                            // a tiny box, or a small one once the merged area is already large, ends the search
                            if (percent <= 0.5)
                                break;
                            if (percent <= 2) {
                                if (rectangles.size() > 0
                                        && new org.opencv.core.Rect(p1, p2, (p3 - p1), (p4 - p2)).area() * 100 / totalRectArea > 30)
                                    break;
                            } else if (percent <= 8) {
                                if (rectangles.size() > 0
                                        && new org.opencv.core.Rect(p1, p2, (p3 - p1), (p4 - p2)).area() * 100 / totalRectArea > 55)
                                    break;
                            }
                        }
                        Log.e("", "letit vlaue" + percent);
                        Log.e("", "letit vlaue" + enclosed);

                        if (!enclosed) {
                            // The score is the whole-number percentage of the image that the box
                            // covers.
                            mergedContours.add(new ScoredContour(tmp.contour, (int) percent));
                            count += 1;
                            if (first) {
                                first = false;

                                p1 = tmp.bounds.x;
                                p2 = tmp.bounds.y;
                                p3 = tmp.bounds.x + tmp.bounds.width;
                                p4 = tmp.bounds.y + tmp.bounds.height;

                            } else {
                                // Grows the merged box to the union of both rectangles. The left
                                // and top take the minimum, and the right and bottom take the
                                // maximum.
                                if (p1 > tmpP1)
                                    p1 = tmpP1;
                                if (p2 > tmpP2)
                                    p2 = tmpP2;
                                p3 = (p3 > tmpP3) ? p3 : tmpP3;
                                if (p4 < tmpP4)
                                    p4 = tmpP4;
                            }

                            rectangles.add(tmp);
                        }
                        // At most ten candidates are merged.
                        if (count == 10)
                            break;
                    }
                }
                Log.e("", "last positive shaps size" + mergedContours.size());

                // Collects every vertex of the merged contours. These are later snapped to the box
                // corners. If nothing was merged, the list stays empty and no snapping happens.
                List<org.opencv.core.Point> vertices = new ArrayList<org.opencv.core.Point>();
                List<org.opencv.core.MatOfPoint> l = new ArrayList<org.opencv.core.MatOfPoint>();

                if (mergedContours.size() > 0) {
                    for (int m = 0; m < mergedContours.size(); m++) {
                        org.opencv.core.Point contourVertices[] = mergedContours.get(m).contour.toArray();

                        for (int i = 0; i < contourVertices.length; i++)
                            vertices.add(contourVertices[i]);
                    }
                }
                Log.e("", "position values:p1:0p2:" + boxCount);
                org.opencv.core.Rect r1 = new org.opencv.core.Rect(p1, p2, (p3 - p1), (p4 - p2));
                RectContour filteredRect = new RectContour(r1);

                rectangles.add(filteredRect);

                double area = new org.opencv.core.Rect(p1, p2, (p3 - p1), (p4 - p2)).area();
                // Truncated whole-number share of the image covered by the merged box. The handles
                // are fitted to it only above 20%.
                double percentage = ((p3 - p1) * (p4 - p2)) * 100 / (imgToProcess.width() * imgToProcess.height());
                RectF rect = new RectF(p1, p2, p3, p4);

                if (percentage > 20) {

                    // p1 to p4 are quarter-scale coordinates, so they are converted with
                    // tempBitmap's size, which maps them straight onto the view.
                    touchImage.topLeftPoint.x = toViewX(p1, tempBitmap);
                    touchImage.topLeftPoint.y = toViewY(p2, tempBitmap);

                    touchImage.topRightPoint.x = toViewX(p3, tempBitmap);
                    touchImage.topRightPoint.y = toViewY(p2, tempBitmap);

                    touchImage.bottomRightPoint.x = toViewX(p3, tempBitmap);
                    touchImage.bottomRightPoint.y = toViewY(p4, tempBitmap);

                    touchImage.bottomLeftPoint.x = toViewX(p1, tempBitmap);
                    touchImage.bottomLeftPoint.y = toViewY(p4, tempBitmap);

                    // One list per box corner, holding the vertices closest to that corner: 1
                    // top-left, 2 bottom-left, 3 bottom-right, 4 top-right.
                    List<CornerDistance> allDistances1 = new ArrayList<CornerDistance>();
                    List<CornerDistance> allDistances2 = new ArrayList<CornerDistance>();
                    List<CornerDistance> allDistances3 = new ArrayList<CornerDistance>();
                    List<CornerDistance> allDistances4 = new ArrayList<CornerDistance>();

                    // assign every contour vertex to the nearest corner of the merged box
                    for (int i = 0; i < vertices.size(); i++) {
                        org.opencv.core.Point vertex = vertices.get(i);
                        List<CornerDistance> tmp = new ArrayList<CornerDistance>();

                        // Each distance is measured from the vertex to one box corner. The four
                        // corners are tagged with the same numbers as the lists.
                        Double dist1 = Math.sqrt(((vertex.x - p1) * (vertex.x - p1)) + (vertex.y - p2) * (vertex.y - p2));
                        tmp.add(new CornerDistance(dist1, 1, vertex));

                        Double dist2 = Math.sqrt(((vertex.x - p1) * (vertex.x - p1)) + ((vertex.y - p4) * (vertex.y - p4)));
                        tmp.add(new CornerDistance(dist2, 2, vertex));

                        Double dist3 = Math.sqrt(((vertex.x - p3) * (vertex.x - p3)) + ((vertex.y - p4) * (vertex.y - p4)));
                        tmp.add(new CornerDistance(dist3, 3, vertex));

                        Double dist4 = Math.sqrt(((vertex.x - p3) * (vertex.x - p3)) + (vertex.y - p2) * (vertex.y - p2));
                        tmp.add(new CornerDistance(dist4, 4, vertex));
                        // The nearest corner wins. On an exact tie the stable sort keeps the lower
                        // corner number, because the distances were added in order 1 to 4.
                        Collections.sort(tmp);
                        if (tmp.get(0).corner == 1)
                            allDistances1.add(tmp.get(0));
                        else if (tmp.get(0).corner == 2)
                            allDistances2.add(tmp.get(0));
                        else if (tmp.get(0).corner == 3)
                            allDistances3.add(tmp.get(0));
                        else if (tmp.get(0).corner == 4)
                            allDistances4.add(tmp.get(0));

                    }
                    int totalWidth = (p3 - p1);
                    int totalHeight = (p4 - p2);
                    // The box diagonal. Snapping distances are measured against it.
                    double totalDistance = Math.sqrt((totalWidth * totalWidth) + (totalHeight * totalHeight));

                    // snap a corner to the nearest vertex when it lies within 10% of the diagonal
                    if (allDistances1.size() > 0) {
                        Collections.sort(allDistances1);
                        // Integer percentage of the diagonal. For a 200x150 box the diagonal is
                        // 250: a vertex 20 px away gives 8 and the handle snaps to it, while one
                        // 25 px away gives 10 and the handle stays on the box corner.
                        int per = (int) ((allDistances1.get(0).distance / totalDistance) * 100);
                        if (per < 10) {
                            touchImage.topLeftPoint.x = toViewX(allDistances1.get(0).point.x, tempBitmap);
                            touchImage.topLeftPoint.y = toViewY(allDistances1.get(0).point.y, tempBitmap);
                        }
                    }

                    if (allDistances2.size() > 0) {
                        Collections.sort(allDistances2);
                        int per = (int) ((allDistances2.get(0).distance / totalDistance) * 100);
                        if (per < 10) {
                            touchImage.bottomLeftPoint.x = toViewX(allDistances2.get(0).point.x, tempBitmap);
                            touchImage.bottomLeftPoint.y = toViewY(allDistances2.get(0).point.y, tempBitmap);
                        }
                    }
                    if (allDistances3.size() > 0) {
                        Collections.sort(allDistances3);
                        int per = (int) ((allDistances3.get(0).distance / totalDistance) * 100);
                        if (per < 10) {
                            touchImage.bottomRightPoint.x = toViewX(allDistances3.get(0).point.x, tempBitmap);
                            touchImage.bottomRightPoint.y = toViewY(allDistances3.get(0).point.y, tempBitmap);
                        }
                    }
                    if (allDistances4.size() > 0) {
                        Collections.sort(allDistances4);
                        int per = (int) ((allDistances4.get(0).distance / totalDistance) * 100);
                        if (per < 10) {
                            touchImage.topRightPoint.x = toViewX(allDistances4.get(0).point.x, tempBitmap);
                            touchImage.topRightPoint.y = toViewY(allDistances4.get(0).point.y, tempBitmap);
                        }
                    }
                } else {
                    // The merged box is too small to trust, so the handles frame the entire image.
                    int w = tempBitmap.getWidth();
                    int h = tempBitmap.getHeight();
                    touchImage.topLeftPoint.x = toViewX(0, tempBitmap);
                    touchImage.topLeftPoint.y = toViewY(0, tempBitmap);

                    touchImage.topRightPoint.x = toViewX(w, tempBitmap);
                    touchImage.topRightPoint.y = toViewY(0, tempBitmap);

                    touchImage.bottomRightPoint.x = toViewX(w, tempBitmap);
                    touchImage.bottomRightPoint.y = toViewY(h, tempBitmap);

                    touchImage.bottomLeftPoint.x = toViewX(0, tempBitmap);
                    touchImage.bottomLeftPoint.y = toViewY(h, tempBitmap);

                }
            } else {
                // No bucket produced a contour above 20% of the image, so the handles frame the
                // entire image.
                int w = tempBitmap.getWidth();
                int h = tempBitmap.getHeight();
                touchImage.topLeftPoint.x = toViewX(0, tempBitmap);
                touchImage.topLeftPoint.y = toViewY(0, tempBitmap);

                touchImage.topRightPoint.x = toViewX(w, tempBitmap);
                touchImage.topRightPoint.y = toViewY(0, tempBitmap);

                touchImage.bottomRightPoint.x = toViewX(w, tempBitmap);
                touchImage.bottomRightPoint.y = toViewY(h, tempBitmap);

                touchImage.bottomLeftPoint.x = toViewX(0, tempBitmap);
                touchImage.bottomLeftPoint.y = toViewY(h, tempBitmap);
            }
        }
    }

    // maps a bitmap x coordinate onto the fit-centred image view
    public float toViewX(double actualX, Bitmap source) {
        // Fits the bitmap inside the view the way fit-centre scaling does, at full width unless
        // that would be too tall. Example: a 1080x1920 view and a 270x360 bitmap give a fitted
        // height of 1440, which fits, so the scale is 1080/270 = 4 and x = 100 maps to 400 +
        // offsetX.
        int height = imageView.getHeight();
        int width = imageView.getWidth();
        float scwidth = width;
        float scheight = height;
        float realheight = source.getHeight();
        float realwidth = source.getWidth();
        float resheight = (realheight / realwidth) * scwidth;
        float reswidth = scwidth;
        if (resheight > scheight) {
            resheight = scheight;
            reswidth = (realwidth / realheight) * scheight;
        }
        float rx = reswidth / realwidth;
        // The input is rounded to a whole bitmap pixel before scaling, and the scaled value is
        // rounded again before the offset is added.
        float result = Math.round(actualX);
        result *= rx;
        return Math.round(result) + offsetX;
    }

    // maps a bitmap y coordinate onto the fit-centred image view
    public float toViewY(double actualY, Bitmap source) {
        int height = imageView.getHeight();
        int width = imageView.getWidth();
        float scwidth = width;
        float scheight = height;
        float realheight = source.getHeight();
        float realwidth = source.getWidth();
        float resheight = (realheight / realwidth) * scwidth;
        float reswidth = scwidth;
        if (resheight > scheight) {
            resheight = scheight;
            reswidth = (realwidth / realheight) * scheight;
        }
        // In the example above, ry = 1440/360 = 4, so y = 50 becomes 200 + offsetY. The result is
        // rounded after the offset has been added.
        float ry = resheight / realheight;
        float result = Math.round(actualY);
        result *= ry;
        result = result + offsetY;
        return Math.round(result);
    }

    // maps a view position back to a pixel of the source bitmap
    public Point toImagePoint(float viewX, float viewY) {
        // Undoes toViewX and toViewY, but always against sourceBitmap's size rather than the
        // quarter-scale copy, so a handle position becomes a full-resolution pixel. The margin is
        // removed first, so a point at the fitted image's top-left corner becomes (0, 0).
        viewX -= offsetX;
        viewY -= offsetY;
        int height = imageView.getHeight();
        int width = imageView.getWidth();
        float scwidth = width;
        float scheight = height;
        float realheight = sourceBitmap.getHeight();
        float realwidth = sourceBitmap.getWidth();
        float resheight = (realheight / realwidth) * scwidth;
        float reswidth = scwidth;
        if (resheight > scheight) {
            resheight = scheight;
            reswidth = (realwidth / realheight) * scheight;
        }
        // The ratios are the reverse of the forward scale. With a 1080x1440 bitmap fitted at
        // 1080x1440 both ratios are 1, so view offsets equal bitmap pixels.
        float ry = (realheight / resheight);
        float rx = (realwidth / reswidth);
        viewX = Math.round(viewX);
        viewY = Math.round(viewY);
        viewX *= rx;
        viewY *= ry;
        return new Point(Math.round(viewX), Math.round(viewY));
    }

    /**
     * Warps the quadrilateral p1..p4 of bmp into an upright rectangle. The corners must arrive as
     * top-left, bottom-left, bottom-right and top-right, which is the order CropTask passes.
     */
    public Bitmap warpCrop(Bitmap bmp, Point p1, Point p2, Point p3, Point p4) {
        int minX = p1.x;
        int minY = p1.y;
        // The output size is the horizontal and vertical spread of the four corners. For (10,20),
        // (5,300), (410,310) and (400,15) that is 410-5 = 405 wide and 310-15 = 295 high.
        // Bitmap.createBitmap throws if either is 0.
        int[] xarray = new int[]{p1.x, p2.x, p3.x, p4.x};
        int[] yarray = new int[]{p1.y, p2.y, p3.y, p4.y};
        Arrays.sort(xarray);
        Arrays.sort(yarray);
        int width = xarray[3] - xarray[0];
        int height = yarray[3] - yarray[0];
        Mat input = new Mat(bmp.getHeight(), bmp.getHeight(), org.opencv.core.CvType.CV_8UC4);
        Utils.bitmapToMat(bmp, input);
        Mat warped = new Mat(width, height, org.opencv.core.CvType.CV_8UC4);
        // matToBitmap fills this RGB_565 bitmap from the four-channel result, so the alpha channel
        // is dropped.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        org.opencv.core.Point topLeft = new org.opencv.core.Point(p1.x, p1.y);
        org.opencv.core.Point bottomLeft = new org.opencv.core.Point(p2.x, p2.y);
        org.opencv.core.Point bottomRight = new org.opencv.core.Point(p3.x, p3.y);
        org.opencv.core.Point topRight = new org.opencv.core.Point(p4.x, p4.y);
        List<org.opencv.core.Point> srcCorners = new ArrayList<org.opencv.core.Point>();
        srcCorners.add(topLeft);
        srcCorners.add(bottomLeft);
        srcCorners.add(bottomRight);
        srcCorners.add(topRight);
        // getPerspectiveTransform pairs source and destination points by position. Reordering
        // either list would rotate or mirror the output.
        Mat srcMat = org.opencv.utils.Converters.vector_Point2f_to_Mat(srcCorners);

        org.opencv.core.Point outTopLeft = new org.opencv.core.Point(0, 0);
        org.opencv.core.Point outBottomLeft = new org.opencv.core.Point(0, height);
        org.opencv.core.Point outBottomRight = new org.opencv.core.Point(width, height);
        org.opencv.core.Point outTopRight = new org.opencv.core.Point(width, 0);
        List<org.opencv.core.Point> dstCorners = new ArrayList<org.opencv.core.Point>();
        dstCorners.add(outTopLeft);
        dstCorners.add(outBottomLeft);
        dstCorners.add(outBottomRight);
        dstCorners.add(outTopRight);
        Mat dstMat = org.opencv.utils.Converters.vector_Point2f_to_Mat(dstCorners);


        Mat transform = Imgproc.getPerspectiveTransform(srcMat, dstMat);

        // Cubic interpolation is used for resampling. The output size is fixed to the computed
        // width and height.
        Imgproc.warpPerspective(input, warped, transform, new org.opencv.core.Size(width, height), Imgproc.INTER_CUBIC);

        Utils.matToBitmap(warped, result);

        return result;


    }

    // picks the last contour whose bounding box is at least as wide and as tall as the best so far
    org.opencv.core.MatOfPoint largestContour(List<org.opencv.core.MatOfPoint> contours) {
        // Keeps the index of the last contour whose bounding box is at least as wide and as tall
        // as the best found so far. It is not chosen by area: boxes 100x10 then 50x50 keep the
        // 100x10. A list that is empty would make get(0) throw, but the callers only pass lists
        // with entries.
        int index = 0;
        int wt = 0;
        int ht = 0;
        for (int i = 0; i < contours.size(); i++) {
            org.opencv.core.Rect rec = Imgproc.boundingRect(contours.get(i));
            if (rec.width >= wt && rec.height >= ht) {
                wt = rec.width;
                ht = rec.height;
                index = i;
            }

        }
        return contours.get(index);

    }

    /**
     * Sets up the screen, loads the current page bitmap and wires the buttons. Detection waits for
     * the pre-draw listener, because view sizes are unknown until layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any earlier stop request so the new detection runs to completion.
        cancelled = false;


        setContentView(R.layout.crop_perspective);
        setTitle("Crop");
        progressLayout = (LinearLayout) findViewById(R.id.effectsdialog);
        progressLayout.setVisibility(View.GONE);
        statusText = (TextView) findViewById(R.id.effecttext);
        applyButton = (Button) findViewById(R.id.apply_crop);
        density = this.getResources().getDisplayMetrics().density;
        touchImage = (TouchImage) findViewById(R.id.touchImage);
        imageView = (ImageView) findViewById(R.id.actualimage);

        // The crop works on whatever page DocumentStore currently holds. The result is written
        // back there by CropTask.
        sourceBitmap = DocumentStore.instance.getCurrentBitmap();
        imageView.setImageBitmap(sourceBitmap);

        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs once, on the first draw, when the measured sizes are known. offsetX and
                // offsetY are set only here, and detection starts only once they are.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImage.getLayoutParams();

                // A bitmap smaller than the view on either side is enlarged by a whole-number
                // factor. For a 500x400 bitmap in a 1080x1920 view, the integer division gives
                // (1920+60)/400 = 4 and (1080+60)/500 = 2, so the factor 4 produces 2000x1600.
                if (sourceBitmap.getHeight() < imageView.getMeasuredHeight() ||
                        sourceBitmap.getWidth() < imageView.getMeasuredWidth()) {
                    double scaleY = (imageView.getMeasuredHeight() + 60) / sourceBitmap.getHeight();
                    double scaleX = (imageView.getMeasuredWidth() + 60) / sourceBitmap.getWidth();
                    double scaleFactor = (scaleY > scaleX) ? scaleY : scaleX;
                    scaleFactor = Math.ceil(scaleFactor);
                    int roundScaleFactor = (int) Math.round(scaleFactor);
                    if (roundScaleFactor > 1) {

                        Log.e("", "Bitmap W*H BEFORE:" + sourceBitmap.getWidth() + "*" + sourceBitmap.getHeight());
                        sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, roundScaleFactor * sourceBitmap.getWidth(),
                                roundScaleFactor * sourceBitmap.getHeight(), true);

                        Log.e("", "Bitmap W*H AFTER:" + sourceBitmap.getWidth() + "*" + sourceBitmap.getHeight());

                    }
                }

                // This is the bitmap width that would exactly match the view's aspect ratio. With
                // the 2000x1600 bitmap and the 1080x1920 view it is 1600*1080/1920 = 900. Since
                // 2000 > 900, the width fills and the image is centred vertically.
                float viewAspectWidth = (sourceBitmap.getHeight() * imageView.getMeasuredWidth()) / imageView.getMeasuredHeight();
                float bitmapWidth = sourceBitmap.getWidth();
                float fittedSize = 0;
                if (bitmapWidth > viewAspectWidth) {
                    // image fills the width; centre it vertically
                    fittedSize = (sourceBitmap.getHeight() * imageView.getMeasuredWidth()) / sourceBitmap.getWidth();

                    // Continuing the example: the fitted height is 1600*1080/2000 = 864, so
                    // offsetY = (1920-864)/2 = 528.
                    offsetY = Math.round((imageView.getMeasuredHeight() - fittedSize) / 2);
                    offsetY = Math.abs(offsetY);
                } else {
                    // image fills the height; centre it horizontally
                    fittedSize = (sourceBitmap.getWidth() * imageView.getMeasuredHeight()) / sourceBitmap.getHeight();
                    offsetX = Math.round((imageView.getMeasuredWidth() - fittedSize) / 2);
                    offsetX = Math.abs(offsetX);
                }
                Log.e("", "margin" + offsetX + ":" + offsetY);
                // Detection starts only now, after sourceBitmap and the offsets are final.
                new DetectSquaresTask().execute();
                return true;
            }
        });

        // Passes each touch to the touch view's own handling and always consumes it.
        touchImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.onTouchEvent(event)) {

                }

                return true;
            }
        });
        findViewById(R.id.crop_apply).setVisibility(View.GONE);

        // Runs the crop on a background task. The task disables the button while it works.
        findViewById(R.id.apply_crop).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new CropTask().execute();

            }
        });
        findViewById(R.id.cancel_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a normal edit, the cancel button stops detection and returns without
                // cropping. For a single-page edit it clears the flag and saves through
                // SaveEditedTask, which then closes the screen.
                if (DocumentStore.instance.singleEdit == false) {
                    cancelled = true;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    DocumentStore.instance.singleEdit = false;
                    new SaveEditedTask().execute();
                }
            }
        });
    }

    /**
     * Adds a "Crop" action, always shown. onOptionsItemSelected recognises it by its title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Crop").setIcon(R.drawable.action_done)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button returns result code 9 rather than RESULT_OK.
        if (item.getItemId() == android.R.id.home) {
            setResult(9);
            finish();
            return true;
        } else {
            String title = item.getTitle().toString();
            // The Crop item is ignored while applyButton is disabled, so it cannot start while
            // detection or a crop is running.
            if (title.equals("Crop") && applyButton.isEnabled()) {
                new CropTask().execute();
            }
            // "Next" is handled the same way as the cancel button.
            if (title.equals("Next")) {
                if (DocumentStore.instance.singleEdit == false) {
                    cancelled = true;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    DocumentStore.instance.singleEdit = false;
                    new SaveEditedTask().execute();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs findSquares off the UI thread, with the progress panel shown and Apply disabled until
     * it finishes.
     */
    public class DetectSquaresTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... k) {
            findSquares();
            return null;
        }

        @Override
        protected void onPostExecute(Void k) {
            // Called after findSquares has written all four corners. The touch view is then shown
            // and redrawn with them.
            touchImage.updateMidPoints();
            touchImage.setVisibility(View.VISIBLE);
            touchImage.invalidate();
            progressLayout.setVisibility(View.GONE);
            applyButton.setEnabled(true);
            super.onPostExecute(k);
        }

        @Override
        protected void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
            // Apply stays disabled until detection ends, and the Crop menu item follows it, so a
            // crop never reads corners still being placed.
            applyButton.setEnabled(false);
            super.onPreExecute();
        }

    }

    /**
     * Turns the handle positions into a cropped bitmap off the UI thread, then stores it and
     * closes or saves.
     */
    public class CropTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... k) {
            // The handles are read in view coordinates and converted to pixels of the current
            // sourceBitmap, including any enlargement made in onPreDraw.
            Point topLeft = toImagePoint(touchImage.topLeftPoint.x, touchImage.topLeftPoint.y);
            Point bottomLeft = toImagePoint(touchImage.bottomLeftPoint.x, touchImage.bottomLeftPoint.y);
            Point bottomRight = toImagePoint(touchImage.bottomRightPoint.x, touchImage.bottomRightPoint.y);
            Point topRight = toImagePoint(touchImage.topRightPoint.x, touchImage.topRightPoint.y);
            // The order of the four points must match warpCrop's parameter order.
            croppedBitmap = warpCrop(sourceBitmap, topLeft, bottomLeft, bottomRight, topRight);
            return null;
        }

        @Override
        protected void onPostExecute(Void k) {
            progressLayout.setVisibility(View.GONE);
            // The cropped image replaces the current page before the screen closes or the save
            // runs.
            DocumentStore.instance.setCurrentBitmap(croppedBitmap);
            if (DocumentStore.instance.singleEdit == false) {
                setResult(RESULT_OK);
                finish();
            } else {
                DocumentStore.instance.singleEdit = false;
                new SaveEditedTask().execute();
            }


            super.onPostExecute(k);
        }

        @Override
        protected void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
            statusText.setText("Please wait..");
            applyButton.setEnabled(false);
            super.onPreExecute();
        }

    }

    /**
     * Saves the DocumentStore contents to the folder "Edited" in the background, then returns
     * RESULT_OK and closes.
     */
    public class SaveEditedTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... k) {
            DocumentStore.instance.saveToFolder("Edited");
            return null;
        }

        @Override
        protected void onPostExecute(Void k) {
            progressLayout.setVisibility(View.GONE);
            setResult(RESULT_OK);
            finish();
            super.onPostExecute(k);
        }

        @Override
        protected void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
            statusText.setText("Please wait..");
            super.onPreExecute();
        }
    }

    /**
     * A candidate vertex paired with its distance to one box corner, where corner is 1 top-left, 2
     * bottom-left, 3 bottom-right or 4 top-right.
     */
    class CornerDistance implements Comparable {
        private final Double distance;
        private final int corner;
        public org.opencv.core.Point point;

        public CornerDistance(Double dist, int corner, org.opencv.core.Point pt) {
            distance = dist;
            this.corner = corner;
            this.point = pt;
        }

        /**
         * Ascending by distance, so after sorting the nearest entry is at index 0.
         */
        public int compareDistance(
                CornerDistance a) {
            if (this.distance < a.distance) return -1;
            else if (this.distance > a.distance) return 1;
            else return 0;
        }

        @Override
        public int compareTo(Object cp) {
            return this.compareDistance((CornerDistance) cp);
        }

    }

    /**
     * A merged contour paired with the whole-number percentage of the image covered by its
     * bounding box.
     */
    class ScoredContour implements Comparable {
        private final org.opencv.core.MatOfPoint contour;
        private final int score;


        public ScoredContour(org.opencv.core.MatOfPoint contour, int score) {
            this.contour = contour;
            this.score = score;

        }

        /**
         * Descending by score: a higher percentage compares as smaller.
         */
        public int compareScore(
                ScoredContour a) {
            if (this.score < a.score) return 1;
            else if (this.score > a.score) return -1;
            else return 0;
        }

        @Override
        public int compareTo(Object cp) {
            return this.compareScore((ScoredContour) cp);
        }

    }

    /**
     * A bounding box with its optional contour. Area and ordering read bounds. The inherited Rect
     * fields are not set by these constructors.
     */
    class RectContour extends org.opencv.core.Rect implements Comparable {
        org.opencv.core.Rect bounds = null;
        org.opencv.core.MatOfPoint contour = null;

        public RectContour(org.opencv.core.Rect mbounds) {
            bounds = mbounds;
        }

        public RectContour(org.opencv.core.Rect mbounds, org.opencv.core.MatOfPoint mcontour) {
            bounds = mbounds;
            contour = mcontour;
        }

        @Override
        public double area() {
            return bounds.area();
        }

        // larger areas sort first
        public int compareArea(RectContour b) {
            // Larger areas come first. Each area is truncated to an int before subtracting, so
            // areas 500.9 and 500.2 compare as equal.
            return (int) b.area() - (int) this.area();
        }

        public boolean encloses(RectContour other) {
            // android.graphics.Rect takes left, top, right and bottom, so the right and bottom
            // edges are built as x+width and y+height.
            Rect outer = new Rect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
            Rect inner = new Rect(other.bounds.x, other.bounds.y, other.bounds.x + other.bounds.width, other.bounds.y + other.bounds.height);


            // Returns true when the other box lies inside this one, including a shared edge or an
            // identical box.
            return outer.contains(inner);
        }

        @Override
        public int compareTo(Object sb) {
            return this.compareArea((RectContour) sb);
        }
    }
}
