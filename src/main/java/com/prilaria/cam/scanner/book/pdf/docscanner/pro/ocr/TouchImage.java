/*
 * An ImageView that lets the user drag a four-cornered selection over the image: it draws a
 * translucent filled quadrilateral with handles at the four corners and the four edge midpoints,
 * and onTouchEvent moves them. During a gesture the handle nearest the finger is chosen once; each
 * move then shifts that corner, or for a midpoint handle both corners of that edge along one axis
 * only, undoing any axis step that would leave the view. Midpoints are derived from the corners,
 * so code that sets the public corner fields directly must call updateMidPoints before the next
 * draw.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;

public class TouchImage extends ImageView{

	Paint paint=new Paint();

	/**
	 * Corners are in view pixels and start as a square from 10 to 240 dp; the order topLeft,
	 * bottomLeft, bottomRight, topRight is both the drawing order and the ids 1 to 4 used with
	 * ClosestPoint.
	 */
	public ControlPoint topLeftPoint=new ControlPoint(dpToPx(10),dpToPx(10));
	public ControlPoint topRightPoint=new ControlPoint(dpToPx(240),dpToPx(10));
	public ControlPoint bottomRightPoint=new ControlPoint(dpToPx(240),dpToPx(240));
	public ControlPoint bottomLeftPoint=new ControlPoint(dpToPx(10),dpToPx(240));

	/**
	 * Each midpoint truncates the coordinate sum to int before halving, e.g. an x sum of 251.6
	 * gives 251 and then 125.
	 */
	public ControlPoint leftMidPoint=new ControlPoint((int)(topLeftPoint.x+bottomLeftPoint.x)/2,(int)(topLeftPoint.y+bottomLeftPoint.y)/2);
	public ControlPoint bottomMidPoint=new ControlPoint((int)(bottomLeftPoint.x+bottomRightPoint.x)/2,(int)(bottomLeftPoint.y+bottomRightPoint.y)/2);
	public ControlPoint rightMidPoint=new ControlPoint((int)(bottomRightPoint.x+topRightPoint.x)/2,(int)(bottomRightPoint.y+topRightPoint.y)/2);
	public ControlPoint topMidPoint=new ControlPoint((int)(topRightPoint.x+topLeftPoint.x)/2,(int)(topRightPoint.y+topLeftPoint.y)/2);

	/**
	 * Half of the finger displacement, applied to the moved corners on each step.
	 */
	int deltaX, deltaY;

	int handleRadius = 40;

	Rect bounds =null;
	/**
	 * prevX/prevY trail the touch by two events and lastX/lastY by one, so each move is measured
	 * from the position two events back.
	 */
	float prevX =0;
	float prevY =0;
	float lastX=0;
	float lastY=0;

	ClosestPoint selectedPoint=null;

	public TouchImage(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setColor(Color.CYAN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dpToPx(2));
	}

	/**
	 * Scales by the horizontal physical dpi rather than the display density, then rounds; at xdpi
	 * 320, 10 dp gives 20 px.
	 */
	public int dpToPx(int dp)	{
		float xdpi = getContext().getResources().getDisplayMetrics().xdpi;
		return Math.round(xdpi / 160.0F * dp);
	}

	public void updateMidPoints()	{

		leftMidPoint=new ControlPoint((int)(topLeftPoint.x+bottomLeftPoint.x)/2,(int)(topLeftPoint.y+bottomLeftPoint.y)/2);
		bottomMidPoint=new ControlPoint((int)(bottomLeftPoint.x+bottomRightPoint.x)/2,(int)(bottomLeftPoint.y+bottomRightPoint.y)/2);
		rightMidPoint=new ControlPoint((int)(bottomRightPoint.x+topRightPoint.x)/2,(int)(bottomRightPoint.y+topRightPoint.y)/2);
		topMidPoint=new ControlPoint((int)(topRightPoint.x+topLeftPoint.x)/2,(int)(topRightPoint.y+topLeftPoint.y)/2);
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);

		// Paint arrives cyan from the end of the previous draw; the quadrilateral is filled at
		// alpha 80, then the edges and handle outlines are stroked at full alpha.
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(80);
		Path path = new Path();

		path.reset();
		path.moveTo(topLeftPoint.x,topLeftPoint.y);
		path.lineTo(bottomLeftPoint.x,bottomLeftPoint.y);
		path.lineTo(bottomRightPoint.x,bottomRightPoint.y);
		path.lineTo(topRightPoint.x,topRightPoint.y);
		path.close();
		canvas.drawPath(path,paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(255);

		canvas.drawLine(topLeftPoint.x,topLeftPoint.y,bottomLeftPoint.x,bottomLeftPoint.y,paint);
		canvas.drawLine(bottomLeftPoint.x,bottomLeftPoint.y,bottomRightPoint.x,bottomRightPoint.y,paint);
		canvas.drawLine(bottomRightPoint.x,bottomRightPoint.y,topRightPoint.x,topRightPoint.y,paint);
		canvas.drawLine(topRightPoint.x,topRightPoint.y,topLeftPoint.x,topLeftPoint.y,paint);

		canvas.drawCircle(topLeftPoint.x,topLeftPoint.y,dpToPx(12),paint);
		canvas.drawCircle(bottomLeftPoint.x,bottomLeftPoint.y,dpToPx(12),paint);
		canvas.drawCircle(bottomRightPoint.x,bottomRightPoint.y,dpToPx(12),paint);
		canvas.drawCircle(topRightPoint.x,topRightPoint.y,dpToPx(12),paint);
		
		canvas.drawCircle(leftMidPoint.x,leftMidPoint.y,dpToPx(12),paint);
		canvas.drawCircle(bottomMidPoint.x,bottomMidPoint.y,dpToPx(12),paint);
		canvas.drawCircle(rightMidPoint.x,rightMidPoint.y,dpToPx(12),paint);
		canvas.drawCircle(topMidPoint.x,topMidPoint.y,dpToPx(12),paint);
		

		// setColor resets alpha to the color's own, so alpha 125 must be set after it to get the
		// translucent white handle fill.
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(125);

		canvas.drawCircle(topLeftPoint.x,topLeftPoint.y,dpToPx(12),paint);
		canvas.drawCircle(bottomLeftPoint.x,bottomLeftPoint.y,dpToPx(12),paint);
		canvas.drawCircle(bottomRightPoint.x,bottomRightPoint.y,dpToPx(12),paint);
		canvas.drawCircle(topRightPoint.x,topRightPoint.y,dpToPx(12),paint);
		
		canvas.drawCircle(leftMidPoint.x,leftMidPoint.y,dpToPx(12),paint);
		canvas.drawCircle(bottomMidPoint.x,bottomMidPoint.y,dpToPx(12),paint);
		canvas.drawCircle(rightMidPoint.x,rightMidPoint.y,dpToPx(12),paint);
		canvas.drawCircle(topMidPoint.x,topMidPoint.y,dpToPx(12),paint);

		// Restores cyan so the next onDraw fills and strokes in it.
		paint.setColor(Color.CYAN);

	}

	@Override
	 public boolean onTouchEvent(MotionEvent event) {

		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				prevX=event.getX();
				prevY=event.getY();

				lastX=event.getX();
				lastY=event.getY();
				selectedPoint=null;

			// falls through so the touched point is picked right away
			case MotionEvent.ACTION_MOVE:

				final int x = (int) (event.getX() - (prevX));
				final int y = (int) (event.getY() - (prevY));

				// Steps with both components 0 are skipped; that includes the pass that falls
				// through from DOWN, where prev equals the touch point, so a handle is chosen on
				// the first MOVE with a nonzero step.
				if (  x != 0 || y != 0)
				{
					// Worked trace: DOWN at x 100, then a MOVE to 110 gives x 10 and deltaX 5; a
					// MOVE to 130 is measured from 100, giving x 30 and deltaX 15, so each step
					// averages the last two finger moves.
					prevX=lastX;
					prevY=lastY;
					lastX=event.getX();
					lastY=event.getY();

					// Integer division truncates toward zero, so a step of 7 moves 3 and a step of
					// -1 moves nothing.
					deltaX = x/2;
					deltaY = y/2;

					// The handle is chosen once per gesture and kept until the next DOWN, even if
					// the finger passes nearer another handle.
					if(selectedPoint==null)	{

						ArrayList<ClosestPoint> list =new ArrayList<>();

						float eventX=event.getX();
						float eventY=event.getY();

						double topLeftDist= Math.sqrt((topLeftPoint.x-eventX)*(topLeftPoint.x-eventX)
								+(topLeftPoint.y-eventY)*(topLeftPoint.y-eventY)) ;
						// Ids 1 to 4 are corners; a two-digit id names the midpoint between the
						// corners with those ids, e.g. 12 lies between topLeft and bottomLeft.
						list.add(new ClosestPoint(topLeftDist,1,topLeftPoint));

						double bottomLeftDist= Math.sqrt((bottomLeftPoint.x-eventX)*(bottomLeftPoint.x-eventX)
								+(bottomLeftPoint.y-eventY)*(bottomLeftPoint.y-eventY)) ;
						list.add(new ClosestPoint(bottomLeftDist,2,bottomLeftPoint));

						double bottomRightDist= Math.sqrt((bottomRightPoint.x-eventX)*(bottomRightPoint.x-eventX)
								+(bottomRightPoint.y-eventY)*(bottomRightPoint.y-eventY)) ;
						list.add(new ClosestPoint(bottomRightDist,3,bottomRightPoint));

						double topRightDist= Math.sqrt((topRightPoint.x-eventX)*(topRightPoint.x-eventX)
								+(topRightPoint.y-eventY)*(topRightPoint.y-eventY)) ;
						list.add(new ClosestPoint(topRightDist,4,topRightPoint));

						double leftMidDist= Math.sqrt((leftMidPoint.x-eventX)*(leftMidPoint.x-eventX)
								+(leftMidPoint.y-eventY)*(leftMidPoint.y-eventY)) ;
						list.add(new ClosestPoint(leftMidDist,12,leftMidPoint));

						double bottomMidDist= Math.sqrt((bottomMidPoint.x-eventX)*(bottomMidPoint.x-eventX)
								+(bottomMidPoint.y-eventY)*(bottomMidPoint.y-eventY)) ;
						list.add(new ClosestPoint(bottomMidDist,23,bottomMidPoint));

						double rightMidDist= Math.sqrt((rightMidPoint.x-eventX)*(rightMidPoint.x-eventX)
								+(rightMidPoint.y-eventY)*(rightMidPoint.y-eventY)) ;
						list.add(new ClosestPoint(rightMidDist,34,rightMidPoint));

						double topMidDist= Math.sqrt((topMidPoint.x-eventX)*(topMidPoint.x-eventX)
								+(topMidPoint.y-eventY)*(topMidPoint.y-eventY)) ;
						list.add(new ClosestPoint(topMidDist,41,topMidPoint));

						// The sort is ascending by distance and stable, so on a tie the handle
						// added earlier wins, and any corner comes before any midpoint.
						Collections.sort(list);

						selectedPoint=list.get(0);
					}

					// Rect.contains excludes the right and bottom edges, so the +1 lets a corner
					// reach x equal to getWidth() or y equal to getHeight().
					bounds =new Rect(0, 0, getWidth()+1, getHeight()+1) ;

					// Each axis is applied and checked separately, so a step that leaves the view
					// on one axis still keeps its step on the other; for the top-middle handle
					// (41) the x step is undone, so the top edge moves only up or down.
					if(selectedPoint.corner==1 || selectedPoint.corner==12 || selectedPoint.corner==41)
					{
						topLeftPoint.x = topLeftPoint.x + deltaX;
						if(!bounds.contains((int)topLeftPoint.x, (int)topLeftPoint.y) || selectedPoint.corner==41)
							topLeftPoint.x = topLeftPoint.x - deltaX;

						topLeftPoint.y = topLeftPoint.y + deltaY;
						if(!bounds.contains((int)topLeftPoint.x, (int)topLeftPoint.y) ||selectedPoint.corner==12)
							topLeftPoint.y = topLeftPoint.y - deltaY;

					}

					// For the left-middle handle (12), bottomLeft keeps only its x step, as
					// topLeft does, so the left edge moves only sideways.
					if(selectedPoint.corner==2 || selectedPoint.corner==23 || selectedPoint.corner==12)
					{

						bottomLeftPoint.x = bottomLeftPoint.x + deltaX;
						if(!bounds.contains((int)bottomLeftPoint.x, (int)bottomLeftPoint.y) || selectedPoint.corner==23)
							bottomLeftPoint.x = bottomLeftPoint.x - deltaX;

						bottomLeftPoint.y = bottomLeftPoint.y + deltaY;
						if(!bounds.contains((int)bottomLeftPoint.x, (int)bottomLeftPoint.y) || selectedPoint.corner==12)
							bottomLeftPoint.y = bottomLeftPoint.y - deltaY;

					}

					// Handle 23 moves both bottom corners vertically only, and handle 34 moves
					// both right corners horizontally only.
					if(selectedPoint.corner==3 || selectedPoint.corner==23 || selectedPoint.corner==34)
					{

						bottomRightPoint.x = bottomRightPoint.x + deltaX;
						if(!bounds.contains((int)bottomRightPoint.x, (int)bottomRightPoint.y) || selectedPoint.corner==23)
							bottomRightPoint.x = bottomRightPoint.x - deltaX;

						bottomRightPoint.y = bottomRightPoint.y + deltaY;
						if(!bounds.contains((int)bottomRightPoint.x, (int)bottomRightPoint.y)|| selectedPoint.corner==34)
							bottomRightPoint.y = bottomRightPoint.y - deltaY;

					}

					if(selectedPoint.corner==4 || selectedPoint.corner==41 || selectedPoint.corner==34)
					{
						topRightPoint.x = topRightPoint.x + deltaX;
						if(!bounds.contains((int)topRightPoint.x, (int) topRightPoint.y)|| selectedPoint.corner==41)
							topRightPoint.x = topRightPoint.x - deltaX;

						topRightPoint.y = topRightPoint.y + deltaY;
						if(!bounds.contains((int)topRightPoint.x, (int)topRightPoint.y) || selectedPoint.corner==34)
							topRightPoint.y = topRightPoint.y - deltaY;
					}

					 // Midpoints are rebuilt as new objects; selectedPoint keeps its old point
					 // reference, but the code above reads only its corner id, so the selection
					 // survives.
					 leftMidPoint=new ControlPoint((int)(topLeftPoint.x+bottomLeftPoint.x)/2,(int)(topLeftPoint.y+bottomLeftPoint.y)/2);
					 bottomMidPoint=new ControlPoint((int)(bottomLeftPoint.x+bottomRightPoint.x)/2,(int)(bottomLeftPoint.y+bottomRightPoint.y)/2);
					 rightMidPoint=new ControlPoint((int)(bottomRightPoint.x+topRightPoint.x)/2,(int)(bottomRightPoint.y+topRightPoint.y)/2);
				     topMidPoint=new ControlPoint((int)(topRightPoint.x+topLeftPoint.x)/2,(int)(topRightPoint.y+topLeftPoint.y)/2);

					 invalidate();

				}

		}

		// Consuming every event, DOWN included, keeps the gesture's MOVE events coming to this
		// view.
		return true;
	}

	/**
	 * Takes int coordinates but stores floats, to which the drag adds its integer steps.
	 */
	public class ControlPoint
	{
		public float x,y;

		ControlPoint(int x,int y)
		{
			this.x=x;
			this.y=y;
		}

	}

	/**
	 * Pairs a handle's distance from the touch with its id so the handles can be sorted nearest
	 * first; equal distances compare as 0.
	 */
	class ClosestPoint implements Comparable {

		private final Double distance;

		private final int corner;
		public ControlPoint point;

		public ClosestPoint(Double distance,int corner,ControlPoint point) {
			this.distance = distance;
			this.corner = corner;
			this.point = point;
		}

		public int compareDistance(ClosestPoint comparePair )
		{
			return this.distance < comparePair.distance ? -1: this.distance > comparePair.distance ? 1:0;
		}

		@Override
		public int compareTo(Object cP) {
			return compareDistance((ClosestPoint) cP);
		}
	}

}
