/*
 * Shows a face photo fitted into the widget, overlays four dotted part rectangles and five
 * draggable face points taken from a detected-points array, and lets the user edit them.
 * initialize() must run after measurement: it decodes the bitmap, computes a fit scale and offset,
 * converts the points from bitmap to screen coordinates and then zooms toward the face through
 * ScaleAndTranslateInitView. onTouch feeds the double-tap and pinch detectors and then picks a
 * mode (resize handle, move rect, move point, pan), and every change to scaleFactor or the offsets
 * is followed by AdjustAllPointsForScale so the screen-space rects and points follow the image.
 * getFaceDetectPoints maps the edited positions back into bitmap coordinates, while onDraw can
 * render through an offscreen bitmap so a cropped copy of the area around the dragged item is
 * drawn as a preview.
 */
package net.torlelix.fittingmodenative;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import net.torlelix.res.ResourceIds;

import java.util.ArrayList;

/**
 * Until initialize() runs, rectPaint and faceBitmap are null, so onDraw paints only a black
 * background and onTouch ignores the gesture detectors.
 */
public class DetectingFaceView extends View implements View.OnTouchListener
{
    private final String logTag = DetectingFaceView.class.getSimpleName();

    private final int unsetFocus = -1;
    /**
     * Holds the partId of the focused item or unsetFocus; rect ids are 0..3 and face point ids are
     * 4..8, so any value below partRectCount means a rectangle has focus.
     */
    private int focusedPart = unsetFocus;

    // parts
    private final int defaultMode = 0;
    /**
     * partIndex2 is used both as the partId of the rect drawn as a T shape and as the +2 offset to
     * a rect's right and bottom entries; partIndex4..partIndex8 are the face point ids.
     */
    private final int partIndex1 = 1;
    private final int partIndex2 = 2;
    private final int partIndex3 = 3;
    private final int partIndex4 = 4;
    private final int partIndex5 = 5;
    private final int partIndex6 = 6;
    private final int partIndex7 = 7;
    private final int partIndex8 = 8;
    /**
     * Four rects are read from the input array; because their ids are 0..3, comparing focusedPart
     * with this count tells rects from points.
     */
    private final int partRectCount = 4;

    /**
     * ScaleAndTranslateInitView only zooms when its list holds exactly this many points, and
     * DrawFaceLine reads exactly five sorted positions.
     */
    private final int facePointCount = 5;

    /**
     * Copy of the input array; getFaceDetectPoints uses its length for the output and derives four
     * entries per rect from its values.
     */
    private int[] originalPoints = null;
    /**
     * Each rect takes eight consecutive ints of the input array, so rect i starts at i * 8; with
     * four rects the face points begin at index 32, which is the same slot as pair 16 (16 * 2).
     */
    private final int rectStride = partIndex8;
    /**
     * Offset from the start of a rect block to its top value; for rect 1 the block starts at 8,
     * left is [8], right [10], top [13] and bottom [15].
     */
    private final int pointsPerFace = 5;

    /**
     * Its bounds are set in onDraw at the focused rect's bottom-right corner, and ACTION_DOWN
     * tests against those bounds, so the hit area is wherever the handle was last drawn.
     */
    private Drawable sizeControlDrawable = null;
    // offset of the size control handle from the bottom right corner of a rect
    private final int handleOffsetX = 0;
    private final int handleOffsetY = 0;
    // vertical offset of the shadow drawn under points and lines
    private int touchHandleId = 2;
    /**
     * Intrinsic size of the handle drawable; it also sizes each face point's touch box and is the
     * smallest touch area given to a narrow or short rect.
     */
    private int handleWidth;
    private int handleHeight;

    // paint
    private final float lineWidth = getResources().getDimension(
            ResourceIds.DimenRes.face_setting_rect_small_point_width);
    /**
     * Radius of the circle stamped by both dash path effects, which is half the small point width.
     */
    private final float pointRadius = getResources().getDimension(
            ResourceIds.DimenRes.face_setting_rect_small_point_width) / 2.0f;
    /**
     * Used as both advance and phase of the dash effects: stamps one point width across, separated
     * by the interval dimension.
     */
    private final float dashInterval = getResources().getDimension(
            ResourceIds.DimenRes.face_setting_rect_small_point_interval)
            + getResources().getDimension(ResourceIds.DimenRes.face_setting_rect_small_point_width);
    /**
     * Radius of the solid handle dots and of the circular hit area around each face point.
     */
    private final float largePointRadius = getResources().getDimension(
            ResourceIds.DimenRes.face_setting_rect_large_point_width) / 2.0f;
    /**
     * Shared paint whose colour, style, width and path effect are reset by each drawing helper
     * before use; onDraw draws no overlays while it is null, which holds until initialize()
     * receives non-null points.
     */
    private Paint rectPaint;
    /**
     * White at 40% opacity; it draws the shadow layer, with either the translate dash effect or
     * plain circles offset by touchHandleId.
     */
    private Paint pointPaint;
    /**
     * ROTATE stamps circles turned along the path direction; the TRANSLATE effect stamps a circle
     * centred at y = 2, so its dots stay shifted downward whatever the line direction.
     */
    private PathDashPathEffect rotatePathEffect;
    private PathDashPathEffect translatePathEffect;

    // infos for touched app and rect
    private ArrayList<PartRect> partRects = null;
    /**
     * Index into partRects of the rect in the current gesture, or -1; the list is reordered on
     * release and sorted in getFaceDetectPoints, so the index is only valid during one gesture.
     */
    private int touchedRectIndex = -1;
    private final int minPointCount = facePointCount;
    private final int maxPointCount = facePointCount;
    /**
     * Face points in screen coordinates; list order is both drawing order and reverse hit-test
     * order, so partId, not position in the list, identifies a point.
     */
    private ArrayList<FacePoint> facePoints = null;
    /**
     * Index into facePoints of the point being dragged, or -1 outside a move gesture.
     */
    private int touchedFacePointIndex = -1;
    
    // mode related value
    private final int modeNone = 0;
    /**
     * modeResizeHandle scales the focused rect about its centre, modeResizeRect moves a rect
     * without changing its size, and modeMovePoint drags one face point.
     */
    private final int modeResizeHandle = 1;
    private final int modeResizeRect = 2;
    private final int modeMovePoint = 3;
    private final int modeScaleGesture = 4;
    private final int modePanImage = 5;
    /**
     * Set on ACTION_DOWN or when a pinch begins, and reset to modeNone on release, cancel or pinch
     * end.
     */
    private int currentMode = modeNone;
    
    /**
     * Set only when the decode succeeds, so it keeps its previous value (null on first use) after
     * a failed decode.
     */
    private String faceFilePath = null;
    private Bitmap faceBitmap = null;
    private int faceBitmapWidth = 0;
    private int faceBitmapHeight = 0;
    /**
     * Taken from the measured size inside initialize(); later layout changes do not update these
     * or the offscreen bitmap.
     */
    private int widgetWidth;
    private int widgetHeight;
    
    // offset value for view to adopt image size
    private int initFaceBitmapOffsetX = 0;
    /**
     * The fit-to-widget placement; pinch zoom never goes below initFaceBitmapScale and a double
     * tap returns to these values.
     */
    private int initFaceBitmapOffsetY = 0;
    private float initFaceBitmapScale = 1.0f;
    /**
     * Current mapping from bitmap to screen: screenX = bitmapX * scaleFactor + faceBitmapOffsetX,
     * and the same for Y; every rect and point is stored in these screen coordinates.
     */
    private int faceBitmapOffsetX = 0;
    private int faceBitmapOffsetY = 0;
    private float scaleFactor = 1.0f;
    /**
     * Rebuilt with reset, postScale, then postTranslate whenever the mapping changes; scaling
     * first keeps the translation in screen pixels so the matrix matches the mapping formula.
     */
    private Matrix matrix;
    /**
     * Caps zoom at three times the fit scale, e.g. fit scale 0.54 allows at most 1.62.
     */
    private final int maxZoomRatio = 3;
    /**
     * The initial zoom aims to make the face points' bounding box fill 75% of the widget.
     */
    private final float fitRatio = 0.75f;
    /**
     * Last touch position; ACTION_MOVE overwrites it after each step, so distances computed from
     * it are per-event deltas rather than totals since the press.
     */
    private int touchDownX;
    private int touchDownY;
    
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    // preview sizes in dp
    private final int previewGapDp = 40;
    /**
     * Preview box size in dp; init() converts it to pixels once, and the box shows a same-scale
     * crop, not an enlargement.
     */
    private final int previewWidthDp = 128;
    private final int previewHeightDp = 77;

    /**
     * Vertical pixel gap between the touched position and the preview box placed above it.
     */
    private int gap = 0;
    private int previewWidth;
    private int previewHeight;
    /**
     * Set while a rect other than partId 2 is moved or while a point is dragged; cleared on
     * release, cancel and pinch start.
     */
    private boolean showPreview = false;

    /**
     * Widget-sized frame buffer; when a preview is due, the whole frame is drawn here first so the
     * preview can be cut from the finished image including overlays.
     */
    private Bitmap offscreenBitmap;
    private Canvas offscreenCanvas;

    public DetectingFaceView(Context context)
    {
        super(context);
        init(context);
    }

    public DetectingFaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Only converts the preview dimensions from dp to pixels with FittingModeUtils.dpToPx; the
     * image and points need a later initialize() call.
     */
    private void init(Context context)
    {
        Log.i(logTag, "DetectingFaceView()+");

        gap = (int)FittingModeUtils.dpToPx(
                context, previewGapDp);
        previewWidth = (int)FittingModeUtils.dpToPx(
                context, previewWidthDp);
        previewHeight = (int)FittingModeUtils.dpToPx(
                context, previewHeightDp);
    }

    /**
     * Method for initialization with detected information
     * @param faceFilePath : bitmap file path
     * @param faceDetectingPoints : the detected face points in bitmap coordinates
     */
    public void initialize(String faceFilePath, int[] faceDetectingPoints)
    {
        Log.i(logTag, "Initialize()+, faceFilePath: " + faceFilePath
                        + ", faceDetectingPoints: " + faceDetectingPoints);
        
        // Must be called after measurement: with a zero width or height Bitmap.createBitmap
        // throws.
        widgetWidth = getMeasuredWidth();
        widgetHeight = getMeasuredHeight();

        // A fresh matrix each call keeps a repeated initialize() from stacking onto an earlier
        // transform.
        matrix = new Matrix();

        offscreenBitmap = Bitmap.createBitmap(widgetWidth, 
                widgetHeight, Bitmap.Config.ARGB_8888);
        offscreenCanvas = new Canvas(offscreenBitmap);
        
        // decodeFile returns null when the file cannot be decoded; the else branch then only logs,
        // and points are still converted with the previous scale and offsets (1 and 0 on first
        // use).
        faceBitmap = BitmapFactory.decodeFile(faceFilePath);
        ArrayList<Point> points = null;
        if (faceBitmap != null) {
            this.faceFilePath = faceFilePath;

            faceBitmapWidth = faceBitmap.getWidth();
            faceBitmapHeight = faceBitmap.getHeight();

            // Fits the whole image inside the widget. Example: bitmap 2000x1500 (ratio 1.33) in a
            // 1080x1920 widget (0.56) takes the first branch, giving 1080x810 centred with offsetY
            // (1920 - 810) / 2 = 555.
            float intrinsicRatio = (float) faceBitmapWidth / faceBitmapHeight;
            float widgetRatio = (float) widgetWidth / widgetHeight;

            int scaledWidth;
            int scaledHeight;
            if (widgetRatio < intrinsicRatio) {
                scaledWidth = widgetWidth;
                scaledHeight = (int) (widgetWidth / intrinsicRatio);
                initFaceBitmapOffsetX = 0;
                initFaceBitmapOffsetY = (widgetHeight - scaledHeight) / 2;
            }
            else {
                scaledWidth = (int) (widgetHeight * intrinsicRatio);
                scaledHeight = widgetHeight;
                initFaceBitmapOffsetX = (widgetWidth - scaledWidth) / 2;
                initFaceBitmapOffsetY = 0;
            }
            
            // Derived from the width in both branches; in the example 1080 / 2000 gives 0.54.
            initFaceBitmapScale = (float) scaledWidth / faceBitmapWidth;
            Log.i(logTag, "[JE] mInitFaceBitmapOffsetX: " + initFaceBitmapOffsetX 
                    + ",  mInitFaceBitmapOffsetY: " + initFaceBitmapOffsetY
                    + ", mInitFaceBitmapScale: " + initFaceBitmapScale);
            
            faceBitmapOffsetX = initFaceBitmapOffsetX;
            faceBitmapOffsetY = initFaceBitmapOffsetY;
            scaleFactor = initFaceBitmapScale;
            // On the new matrix this yields scale then translate, matching the offset fields.
            matrix.postScale(scaleFactor, scaleFactor);
            matrix.postTranslate(faceBitmapOffsetX, faceBitmapOffsetY);
        }
        else {
            Log.e(logTag, "[ERROR] :: bitmap is null");
        }
        
        if (faceDetectingPoints != null) {
            // it is just referred for using original detected information
            originalPoints = faceDetectingPoints.clone();
            
            // Creating rectPaint here is what enables overlay drawing in onDraw.
            rectPaint = new Paint();
            Path rotatePathNormal = new Path();
            // Each dash is a circle of pointRadius centred on the path; with phase equal to the
            // advance the stamps start one interval along the path.
            rotatePathNormal.addCircle(0, 0, pointRadius, Direction.CW);
            rotatePathEffect = new PathDashPathEffect(rotatePathNormal,
                    dashInterval, dashInterval, PathDashPathEffect.Style.ROTATE);

            pointPaint = new Paint();
            pointPaint.setColor(getResources().getColor(
                    ResourceIds.ColorRes.color_white_opacity_40));
            pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            pointPaint.setStrokeWidth(lineWidth);

            Path transPathNormal = new Path();
            // Centre at y = 2 shifts these translate-style dots two pixels down, so they sit under
            // the rotate-style dots drawn on the same path.
            transPathNormal.addCircle(0, 2, pointRadius, Direction.CW);
            translatePathEffect = new PathDashPathEffect(transPathNormal,
                    dashInterval, dashInterval, PathDashPathEffect.Style.TRANSLATE);

            // The handle's intrinsic size must be read before the face point touch boxes below are
            // built.
            sizeControlDrawable = getResources().getDrawable(
                    ResourceIds.DrawableRes.btn_size_control);
            handleWidth = sizeControlDrawable.getIntrinsicWidth();
            handleHeight = sizeControlDrawable.getIntrinsicHeight();

            // Converts each rect from bitmap to screen coordinates. For i = 1: left [8], top [13],
            // right [10], bottom [15], each multiplied by scaleFactor and shifted by the offset;
            // the input needs at least 42 ints because the points use up to index 41.
            partRects = new ArrayList<PartRect>();
            for (int i = 0; i < partRectCount; i++) {
                int facePointIndex = i * rectStride;
                int yIndex = i * rectStride + pointsPerFace;

                int l = Math.round(faceDetectingPoints[facePointIndex] 
                        * scaleFactor + faceBitmapOffsetX);
                int t = Math.round(faceDetectingPoints[yIndex] 
                        * scaleFactor + faceBitmapOffsetY);
                int r = Math.round(faceDetectingPoints[facePointIndex + partIndex2] 
                        * scaleFactor + faceBitmapOffsetX);
                int b = Math.round(faceDetectingPoints[yIndex + partIndex2] 
                        * scaleFactor + faceBitmapOffsetY);
                PartRect partRect = new PartRect();
                partRect.bounds = new Rect(l, t, r, b);
                // The rect's partId equals its block index, which getFaceDetectPoints relies on
                // after sorting by id.
                partRect.partId = i;
                partRects.add(partRect);
            }

            // point for line
            points = new ArrayList<Point>();
            // points keeps raw bitmap coordinates for the initial zoom, while facePoints holds the
            // same positions converted to screen coordinates.
            facePoints = new ArrayList<FacePoint>();

            // The points are read as pairs 16, 18, 20, 19, 17 and get partIds 4, 5, 6, 7, 8 in
            // that order, so sorting by partId gives the curve order 16-18-20-19-17.
            Point nosePoint = new Point(faceDetectingPoints[16 * 2],
                    faceDetectingPoints[16 * 2 + 1]);
            points.add(nosePoint);

            int l = Math.round(faceDetectingPoints[16 * 2] 
                    * scaleFactor + faceBitmapOffsetX);
            int t = Math.round(faceDetectingPoints[16 * 2 + 1] 
                    * scaleFactor + faceBitmapOffsetY);
            FacePoint facePoint = new FacePoint();
            facePoint.partId = partIndex4;
            facePoint.position = new Point(l, t);
            facePoints.add(facePoint);

            Point rightEye = new Point(faceDetectingPoints[18 * 2],
                    faceDetectingPoints[18 * 2 + 1]);

            points.add(rightEye);
            l = Math.round(faceDetectingPoints[18 * 2] 
                    * scaleFactor + faceBitmapOffsetX);
            t = Math.round(faceDetectingPoints[18 * 2 + 1] 
                    * scaleFactor + faceBitmapOffsetY);
            facePoint = new FacePoint();
            facePoint.partId = partIndex5;
            facePoint.position = new Point(l, t);
            facePoints.add(facePoint);

            Point leftEye = new Point(faceDetectingPoints[20 * 2],
                    faceDetectingPoints[20 * 2 + 1]);
            points.add(leftEye);
            l = Math.round(faceDetectingPoints[20 * 2] 
                    * scaleFactor + faceBitmapOffsetX);
            t = Math.round(faceDetectingPoints[20 * 2 + 1] 
                    * scaleFactor + faceBitmapOffsetY);
            facePoint = new FacePoint();
            facePoint.partId = partIndex6;
            facePoint.position = new Point(l, t);
            facePoints.add(facePoint);

            Point bigLipLeft = new Point(faceDetectingPoints[19 * 2],
                    faceDetectingPoints[19 * 2 + 1]);
            points.add(bigLipLeft);
            l = Math.round(faceDetectingPoints[19 * 2] 
                    * scaleFactor + faceBitmapOffsetX);
            t = Math.round(faceDetectingPoints[19 * 2 + 1] 
                    * scaleFactor + faceBitmapOffsetY);
            facePoint = new FacePoint();
            facePoint.partId = partIndex7;
            facePoint.position = new Point(l, t);
            facePoints.add(facePoint);

            Point bigLipRight = new Point(faceDetectingPoints[17 * 2],
                    faceDetectingPoints[17 * 2 + 1]);
            points.add(bigLipRight);
            l = Math.round(faceDetectingPoints[17 * 2] 
                    * scaleFactor + faceBitmapOffsetX);
            t = Math.round(faceDetectingPoints[17 * 2 + 1] 
                    * scaleFactor + faceBitmapOffsetY);
            facePoint = new FacePoint();
            facePoint.partId = partIndex8;
            facePoint.position = new Point(l, t);
            facePoints.add(facePoint);

            // Each point gets a handle-sized touch box centred on it, e.g. a 60x60 handle gives
            // position plus or minus 30 on each axis.
            for (int index = 0; index < facePoints.size(); index++) {
                FacePoint pt = facePoints.get(index);
                int left = pt.position.x - handleWidth / 2;
                int top = pt.position.y - handleHeight / 2;
                int right = pt.position.x + handleWidth / 2;
                int bottom = pt.position.y + handleHeight / 2;
                pt.bounds = new Rect(left, top, right, bottom);
            }
        }
        else {
            Log.e(logTag, "[ERROR] :: faceDetectingPoints is null");
        }

        // Runs even when points is null; it then skips the zoom and just invalidates. The current
        // mapping is passed as the previous mapping for the adjustment.
        ScaleAndTranslateInitView(points, faceBitmapOffsetX, faceBitmapOffsetY, scaleFactor);

        // Detectors are created last; onTouch checks them for null, so gestures before
        // initialize() are not passed to them.
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureDetector = new GestureDetector(getContext(), new DoubleTapListener());
        setOnTouchListener(this);

        Log.d(logTag, "[JE] Initialize()-, mScaleFactor: " + scaleFactor
                + ", mFaceBitmapOffsetX: " + faceBitmapOffsetX
                + ", mFaceBitmapOffsetY: " + faceBitmapOffsetY);
    }

    /**
     * Method for scale and translate to proper view visible
     * @param points : face points in bitmap coordinates
     * @param preOffsetX
     * @param preOffsetY
     * @param preScaleFactor
     */
    private void ScaleAndTranslateInitView(ArrayList<Point> points, 
                int preOffsetX, int preOffsetY, float preScaleFactor)
    {
        Log.e(logTag, "[JE] ScaleAndTranslateInitView()+, "
                + "preOffsetX: " + preOffsetX
                + ", preOffsetY: " + preOffsetY
                + ", preScaleFactor: " + preScaleFactor);
        
        // scale size & zoom image by ratio common
        if (points != null && points.size() == facePointCount) {
            // Bounding box of the five points in bitmap coordinates; the first point seeds all
            // four edges.
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (int index = 0; index < facePointCount; index++) {
                Point face = points.get(index);
                if (index == 0) {
                    left = face.x;
                    top = face.y;
                    right = face.x;
                    bottom = face.y;
                }
                else {
                    left = (left > face.x) ? face.x : left;
                    top = (top > face.y) ? face.y : top;
                    right = (right < face.x) ? face.x : right;
                    bottom = (bottom < face.y) ? face.y : bottom;
                }
            }

            Rect faceRect = new Rect(left, top, right, bottom);

            int initFaceWidth = faceRect.width();
            int initFaceHeight = faceRect.height();

            // Zooms only when the box, measured in bitmap pixels, is below 75% of the widget in
            // either dimension.
            if (initFaceWidth < widgetWidth * fitRatio
                    || initFaceHeight < widgetHeight * fitRatio) {
                float faceRatio = (float) initFaceWidth / widgetWidth;
                float viewRatio = (float) initFaceHeight / widgetHeight;

                // Scales by the axis where the box is relatively larger so the whole box fits.
                // Example: widget 1080x1920, box 200x300 gives ratios 0.185 and 0.156, so scale =
                // 810 / 200 = 4.05, later capped.
                if (faceRatio < viewRatio) {
                    scaleFactor = (widgetHeight * fitRatio) / initFaceHeight;
                }
                else {
                    scaleFactor = (widgetWidth * fitRatio) / initFaceWidth;
                }
                // In the example the cap of 0.54 * 3 = 1.62 wins over 4.05.
                scaleFactor = Math.min(scaleFactor, initFaceBitmapScale * maxZoomRatio);

                int widgetCenterX = widgetWidth / 2;
                int widgetCenterY = widgetHeight / 2;

                // distance from the face center on screen to the widget center
                float diffFaceCenterX = widgetCenterX - (faceRect.centerX() * preScaleFactor + preOffsetX);
                // Screen distance from the face centre under the previous mapping to the widget
                // centre.
                float diffFaceCenterY = widgetCenterY - (faceRect.centerY() * preScaleFactor + preOffsetY);

                // Expanding the terms gives widgetCenterX - faceCenterX * scaleFactor, which puts
                // the face centre at the widget centre at the new scale.
                faceBitmapOffsetX = Math.round(widgetCenterX
                        - ((widgetCenterX - (diffFaceCenterX + preOffsetX)) * scaleFactor) / preScaleFactor);
                
                // If the scaled image is narrower than the widget it is centred; otherwise the
                // offset is clamped to keep the image covering the widget, i.e. offset <= 0 and
                // offset + scaled width >= widget width.
                if (faceBitmapWidth * scaleFactor < widgetWidth) {
                    faceBitmapOffsetX = (int) ((widgetWidth - (faceBitmapWidth * scaleFactor)) / 2);
                }
                else {
                    if (faceBitmapOffsetX > 0) {
                        faceBitmapOffsetX = 0;
                    }
                    else if (faceBitmapOffsetX + faceBitmapWidth * scaleFactor < widgetWidth) {
                        faceBitmapOffsetX = (int) (widgetWidth - faceBitmapWidth * scaleFactor);
                    }
                }
                
                // Same centring and clamping for Y as for X above.
                faceBitmapOffsetY = Math.round(widgetCenterY
                        - ((widgetCenterY - (preOffsetY + diffFaceCenterY)) * scaleFactor) / preScaleFactor);
                if (faceBitmapHeight * scaleFactor < widgetHeight) {
                    faceBitmapOffsetY = (int) ((widgetHeight - (faceBitmapHeight * scaleFactor)) / 2);
                }
                else {
                    if (faceBitmapOffsetY > 0) {
                        faceBitmapOffsetY = 0;
                    }
                    else if (faceBitmapOffsetY + faceBitmapHeight * scaleFactor < widgetHeight) {
                        faceBitmapOffsetY = (int) (widgetHeight - faceBitmapHeight * scaleFactor);
                    }
                }

                if (matrix != null) {
                    matrix.reset();
                    matrix.postScale(scaleFactor, scaleFactor);
                    matrix.postTranslate(faceBitmapOffsetX, faceBitmapOffsetY);
                }

                // Moves every rect and point from the previous mapping to the new one so they stay
                // on the same image pixels.
                AdjustAllPointsForScale(preOffsetX, preOffsetY, preScaleFactor);
            }            
        }
        
        invalidate();
    }

    public String getFaceFilePath() {
        return faceFilePath;
    }

    /**
     * Method for converting the edited rects and points back to bitmap coordinates
     * @return : changed information in bitmap coordinates, or null
     */
    public int[] getFaceDetectPoints()
    {
        int[] detectPoints = null;
        // Needs initialize() with points and no later release(); otherwise null is returned.
        if (originalPoints != null && partRects != null && facePoints != null) {
            int partCount = partRects.size();
            // In-place exchange sort by partId, which undoes the reordering done on release so
            // list index equals the rect's block index; it also changes the drawing order.
            for (int i = 0; i < partCount; i++) {
                for (int j = i + 1; j < partCount; j++) {
                    if (partRects.get(i).partId > partRects.get(j).partId) {
                        PartRect temp = partRects.get(i);
                        partRects.set(i, partRects.get(j));
                        partRects.set(j, temp);
                    }
                }
            }

            // Same length as the input; the loops write indices 0..41, so any entries past 41 stay
            // 0.
            detectPoints = new int[originalPoints.length];
            for (int index = 0; index < partCount; index++) {
                PartRect partRect = partRects.get(index);

                // Inverse of the screen mapping: bitmap = (screen - offset) / scaleFactor.
                // Example: left 600 with offset -540 and scale 1.08 gives (600 + 540) / 1.08 ≈
                // 1056.
                int l = Math.round((partRect.bounds.left - faceBitmapOffsetX) / scaleFactor);
                int r = Math.round((partRect.bounds.right - faceBitmapOffsetX) / scaleFactor);
                int t = Math.round((partRect.bounds.top - faceBitmapOffsetY) / scaleFactor);
                int b = Math.round((partRect.bounds.bottom - faceBitmapOffsetY) / scaleFactor);

                final int facePointIndex = index * rectStride;
                final int yIndex = facePointIndex + pointsPerFace;
                final int facePointIndex2 = facePointIndex + partIndex2;
                final int yIndex2 = yIndex + partIndex2;
                
                // Block layout: [0] left, [2] right, [5] top, [7] bottom. Entries [1] and [3] are
                // scaled from the original by new bottom / original [7], and [4] and [6] by new
                // right / original [2]; e.g. original [1] = 100, original [7] = 200, new b = 240
                // gives 120.
                detectPoints[facePointIndex] = l;
                detectPoints[facePointIndex + 1] = Math.round((originalPoints[facePointIndex + 1]
                        / (float) originalPoints[yIndex2]) * b);
                detectPoints[facePointIndex2] = r;
                detectPoints[facePointIndex2 + 1] = Math.round((originalPoints[facePointIndex2 + 1]
                        / (float) originalPoints[yIndex2]) * b);
                detectPoints[yIndex - 1] = Math.round((originalPoints[yIndex - 1]
                        / (float) originalPoints[facePointIndex2]) * r);
                detectPoints[yIndex] = t;
                detectPoints[yIndex2 - 1] = Math.round((originalPoints[yIndex2 - 1]
                        / (float) originalPoints[facePointIndex2]) * r);
                detectPoints[yIndex2] = b;
            }

            // Sorting by partId makes get(0)..get(4) hold ids 4..8 respectively.
            int facePointSize = facePoints.size();
            for (int i = 0; i < facePointSize; i++) {
                for (int j = i + 1; j < facePointSize; j++) {
                    if (facePoints.get(i).partId > facePoints.get(j).partId) {
                        FacePoint temp = facePoints.get(i);
                        facePoints.set(i, facePoints.get(j));
                        facePoints.set(j, temp);
                    }
                }
            }

            // Index 32; ids 4, 8, 5, 7, 6 are written as pairs 16..20, the reverse of the reading
            // order in initialize(), so unedited points come back to their own slots.
            int index = partCount * rectStride;
            detectPoints[index] = Math.round((facePoints.get(0).position.x 
                    - faceBitmapOffsetX) / scaleFactor);
            detectPoints[index + 1] = Math.round((facePoints.get(0).position.y
                    - faceBitmapOffsetY) / scaleFactor);
            detectPoints[index + 2] = Math.round((facePoints.get(4).position.x
                    - faceBitmapOffsetX) / scaleFactor);
            detectPoints[index + 3] = Math.round((facePoints.get(4).position.y 
                    - faceBitmapOffsetY) / scaleFactor);
            detectPoints[index + 4] = Math.round((facePoints.get(1).position.x 
                    - faceBitmapOffsetX) / scaleFactor);
            detectPoints[index + 5] = Math.round((facePoints.get(1).position.y
                    - faceBitmapOffsetY) / scaleFactor);
            detectPoints[index + 6] = Math.round((facePoints.get(3).position.x 
                    - faceBitmapOffsetX) / scaleFactor);
            detectPoints[index + 7] = Math.round((facePoints.get(3).position.y 
                    - faceBitmapOffsetY) / scaleFactor);
            detectPoints[index + 8] = Math.round((facePoints.get(2).position.x 
                    - faceBitmapOffsetX) / scaleFactor);
            detectPoints[index + 9] = Math.round((facePoints.get(2).position.y 
                    - faceBitmapOffsetY) / scaleFactor);

            Log.e(logTag, "[JE] GetFaceDetectPoints()-");
            // Logs every output value at error level.
            for (int i = 0; i < detectPoints.length; i++) {
                Log.e(logTag, "[JE] detectPoints[" + i + "]: " + detectPoints[i]);
            }
        }
        else {
            Log.e(logTag, "[JE] GetFaceDetectPoints()-, detectPoints is null");
        }

        return detectPoints;
    }

    // onDraw for OffscreenBitmap to draw
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The offscreen path is used only when a preview is due and something is focused;
        // otherwise everything is drawn straight onto the view's canvas.
        final boolean offscreenRender = showPreview && focusedPart != unsetFocus;
        Canvas drawCanvas = offscreenRender ? offscreenCanvas : canvas;

        // original background
        drawCanvas.drawColor(Color.BLACK);

        // background bitmap(face)
        if (faceBitmap != null) {
            // The matrix applies scaleFactor and the offsets, so the bitmap lines up with the
            // screen-space overlays.
            drawCanvas.drawBitmap(faceBitmap, matrix, null);
        }

        // draw Point and Line for FaceLine on background bitmap
        if (rectPaint != null) {
            // The face line is drawn before the rects, so rects appear above it.
            DrawFaceLine(drawCanvas, rectPaint);

            if (partRects != null) {
                // List order is paint order, and rects moved to the end on release are drawn last,
                // on top.
                for (int index = 0; index < partRects.size(); index++) {
                    PartRect partRect = partRects.get(index);
                    DrawPartRect(partRect, drawCanvas, rectPaint);

                    // Only a rect can match, since focusedPart holds 4..8 when a point is focused;
                    // the bounds set here are the ones ACTION_DOWN tests.
                    if (sizeControlDrawable != null
                            && partRect.partId == focusedPart) {
                        int left = partRect.bounds.right + handleOffsetX;
                        int top = partRect.bounds.bottom + handleOffsetY;
                        int right = left + handleWidth;
                        int bottom = top + handleHeight;
                        sizeControlDrawable.setBounds(left, top, right, bottom);
                        sizeControlDrawable.draw(drawCanvas);
                    }
                }
            }
        }

        if (offscreenRender) {
            // Copies the finished frame to the screen before the preview is drawn over it.
            canvas.drawBitmap(offscreenBitmap, 0, 0, null);
            int x = 0;
            int y = 0;

            // Centres the preview on the dragged rect's centre or on the dragged point's position,
            // falling back to 0,0 when no index is set.
            if (focusedPart < partRectCount) {
                if (partRects != null && touchedRectIndex != -1) {
                    PartRect partRect = partRects.get(touchedRectIndex);
                    if (partRect != null) {
                        x = partRect.bounds.centerX();
                        y = partRect.bounds.centerY();
                    }
                }
            }
            else {
                if (facePoints != null && touchedFacePointIndex != -1) {
                    FacePoint focusedPoint = facePoints.get(touchedFacePointIndex);
                    if (focusedPoint != null) {
                        x = focusedPoint.position.x;
                        y = focusedPoint.position.y;
                    }
                }
            }

            drawPreview(x, y, canvas);
        }

        super.onDraw(canvas);
    }

    private Bitmap cropBitmap(Bitmap image, int x, int y, int w, int h)
    {
        Bitmap result = null;

        // Clamps the origin so the region lies inside the image; w and h must not exceed the image
        // size, or the clamped origin turns negative and getPixels throws.
        if (image != null && w >= 0 && h >= 0) {
            x = (x < 0) ? 0 : ((x + w) > image.getWidth()) ? image.getWidth() - w : x;
            y = (y < 0) ? 0 : ((y + h) > image.getHeight()) ? image.getHeight() - h : y;

            // Copies the region through an int array into a new bitmap that the caller owns and
            // must recycle.
            int[] pixels = new int[w * h];
            image.getPixels(pixels, 0, w, x, y, w, h);

            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0 /* offset */, w /* stride */, 0, 0, w, h);
        }

        return result;
    }

    private void drawPreview(int x, int y, Canvas canvas) {
        // Source region centred on x, kept within the image's on-screen span. Example: offset 0,
        // scaled width 1080, preview 300 and x = 1000 gives cropX 850 rather than 850 + 300 going
        // past 1080.
        int cropX = x - previewWidth / 2;
        if (cropX < faceBitmapOffsetX) {
            cropX = faceBitmapOffsetX;
        }
        else if (cropX + previewWidth > faceBitmapOffsetX + faceBitmapWidth * scaleFactor) {
            cropX = (int) (faceBitmapOffsetX + faceBitmapWidth * scaleFactor - previewWidth);
        }

        // Same clamping vertically, against the image's top offset and scaled height.
        int cropY = y - previewHeight / 2;
        if (cropY < faceBitmapOffsetY) {
            cropY = faceBitmapOffsetY;
        }
        else if (cropY + previewHeight > faceBitmapOffsetY + faceBitmapHeight * scaleFactor) {
            cropY = (int) (faceBitmapOffsetY + faceBitmapHeight * scaleFactor - previewHeight);
        }

        Bitmap croppedBitmap = cropBitmap(offscreenBitmap, cropX, cropY,
                previewWidth, previewHeight);

        if (croppedBitmap != null) {
            // Destination X is also centred on x, with the left limit at the smaller of the image
            // offset and 0 and the right limit at the image's right edge.
            float offsetX = x - previewWidth / 2;
            if (offsetX < Math.min(faceBitmapOffsetX, 0)) {
                offsetX = Math.min(faceBitmapOffsetX, 0);
            }
            else if (offsetX + previewWidth > faceBitmapOffsetX + faceBitmapWidth * scaleFactor) {
                offsetX = faceBitmapOffsetX + faceBitmapWidth * scaleFactor - previewWidth;
            }

            // The box goes gap pixels above the touch point; if its top would pass the upper
            // limit, its top moves to y + gap + previewHeight, below the point.
            float offsetY = y - gap - previewHeight;
            if (offsetY < Math.min(faceBitmapOffsetY, 0)) {
                offsetY = y + gap + previewHeight;
            }
            else if (offsetY > faceBitmapOffsetY + faceBitmapHeight * scaleFactor
                    - (gap + previewHeight)) {
                offsetY = faceBitmapOffsetY + faceBitmapHeight * scaleFactor
                            - (gap + previewHeight);
            }

            canvas.drawBitmap(croppedBitmap, offsetX, offsetY, null);

            // rectPaint is reset to a plain white stroke for the border; each drawing helper sets
            // its own options again on the next frame.
            rectPaint.setColor(Color.WHITE);
            rectPaint.setStyle(Style.STROKE);
            rectPaint.setStrokeWidth(lineWidth);
            rectPaint.setPathEffect(null);
            canvas.drawRect(offsetX, offsetY, offsetX + previewWidth, offsetY + previewHeight,
                    rectPaint);

            // The crop is made fresh each frame, so it is recycled right after drawing.
            if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
            }
        }
    }

    /**
     * Half of pt1 minus pt2, used as a Catmull-Rom tangent; integer division truncates toward
     * zero, e.g. (7 - 0) / 2 = 3.
     */
    private Point halfDifference(Point pt1, Point pt2)
    {
        Point ptResult = new Point();
        ptResult.x = (pt1.x - pt2.x) / 2;
        ptResult.y = (pt1.y - pt2.y) / 2;

        return ptResult;
    }

    /**
     * Method for Catmull-Rom Curvature
     * @param canvas : current canvas of widget
     * @param points : array for points in order to be connected
     * @param stepValue : step of the curve parameter between two points
     * @param paint : Paint Object
     */
    private void drawCatmullCurve(Canvas canvas, Point[] points, float stepValue, Paint paint)
    {
        if (canvas != null && points != null && paint != null) {
            Path path = new Path();
            // The path starts at the first point; each sampled position is appended with lineTo.
            path.moveTo(points[0].x, points[0].y);

            final int count = points.length;

            // Hermite form: h00..h11 weight start point, start tangent, end point and end tangent
            // for t in [0, 1) in steps of stepValue; tangents are half the difference of
            // neighbouring points.
            for (int i = 0; i < count; i++) {
                for (float t = 0.0f; t < 1; t += stepValue) {
                    float pow2t = t * t;
                    float h00 = (1 + 2 * t) * (1 - t) * (1 - t);
                    float h10 = t * (1 - t) * (1 - t);
                    float h01 = (3 - 2 * t) * pow2t;
                    float h11 = pow2t * (t - 1);

                    // p1 : start point, p2 : start tangent, p3 : end point, p4 : end tangent
                    Point p1;
                    Point p2;
                    Point p3;
                    Point p4;
                    // Needs at least three points because i = 0 reads points[2]. With five points,
                    // i = 0 draws 0 to 1, i = 1 and 2 draw 1 to 2 and 2 to 3, i = 3 hits continue,
                    // and i = 4 draws 3 to 4.
                    if (i == 0) {
                        p1 = points[i];
                        p2 = halfDifference(points[i + 1], points[i]);
                        p3 = points[i + 1];
                        p4 = halfDifference(points[i + 2], points[i]);
                    } else if (i < count - 2) {
                        p1 = points[i];
                        p2 = halfDifference(points[i + 1], points[i - 1]);
                        p3 = points[i + 1];
                        p4 = halfDifference(points[i + 2], points[i]);
                    } else if (i == count - 1) {
                        p1 = points[i - 1];
                        p2 = halfDifference(points[i], points[i - 2]);
                        p3 = points[i];
                        p4 = halfDifference(points[i], points[i - 1]);
                    } else {
                        continue;
                    }

                    float x = (h00 * p1.x) + (h10 * p2.x)
                            + (h01 * p3.x) + (h11 * p4.x);
                    float y = (h00 * p1.y) + (h10 * p2.y)
                            + (h01 * p3.y) + (h11 * p4.y);

                    path.lineTo(x, y);
                }
            }

            // t stays below 1, so the last point is appended explicitly to end the curve on it.
            path.lineTo(points[count - 1].x, points[count-1].y);

            // fill
            canvas.drawPath(path, pointPaint);
            // stroke
            canvas.drawPath(path, paint);
        }
        else {
            Log.e(logTag, "DrawCatmullCurve()+, wrong param");
        }
    }

    /**
     * Method for drawing Catmull Rom Curve and Simple Point
     * @param canvas : current canvas of widget
     * @param paint : Paint object to set drawing option
     */
    private void DrawFaceLine(Canvas canvas, Paint paint)
    {
        if (canvas != null && paint != null) {
            if (facePoints != null) {
                // The stroke layer uses the rotating dot effect; the shadow layer uses the
                // translated, downward-shifted dots.
                paint.setColor(Color.WHITE);
                paint.setStyle(Style.STROKE);

                if (rotatePathEffect != null) {
                    paint.setPathEffect(rotatePathEffect);
                    paint.setStrokeWidth(lineWidth);
                }

                if (pointPaint != null) {
                    pointPaint.setPathEffect(translatePathEffect);
                    pointPaint.setStrokeWidth(lineWidth);
                }

                // sorting by partId is for drawing catmullcurve
                ArrayList<FacePoint> sortedPoints = (ArrayList<FacePoint>) facePoints.clone();
                // A shallow clone sorts a copy of the list, so the hit-test and drawing order of
                // facePoints is kept while the same point objects are shared.
                int sortedPointsSize = sortedPoints.size();
                for (int i = 0; i < sortedPointsSize; i++) {
                    for (int j = i + 1; j < sortedPointsSize; j++) {
                        if (sortedPoints.get(i).partId > sortedPoints.get(j).partId) {
                            FacePoint temp = sortedPoints.get(i);
                            sortedPoints.set(i, sortedPoints.get(j));
                            sortedPoints.set(j, temp);
                        }
                    }
                }

                // Five points in partId order 4..8; fewer than five in facePoints makes get()
                // throw.
                Point[] curvePoints = new Point[]{
                    sortedPoints.get(0).position,
                    sortedPoints.get(1).position,
                    sortedPoints.get(2).position,
                    sortedPoints.get(3).position,
                    sortedPoints.get(4).position
                };
                // A step of 0.1 gives about ten samples per segment.
                drawCatmullCurve(canvas, curvePoints, 0.1f, paint);

                if (pointPaint != null) {
                    // Plain circles shifted down by touchHandleId form a shadow under each solid
                    // dot drawn next.
                    pointPaint.setPathEffect(null);
                    pointPaint.setStrokeWidth(0.0f);

                    int index = 0;
                    while (index < facePoints.size()) {
                        FacePoint pt = facePoints.get(index);
                        canvas.drawCircle(pt.position.x, pt.position.y + touchHandleId,
                                largePointRadius, pointPaint);
                        index++;
                    }
                }

                // Solid dots drawn over the shadows; the focused point takes the selected colour.
                paint.setPathEffect(null);
                paint.setStyle(Style.FILL_AND_STROKE);
                paint.setStrokeWidth(0.0f);

                Resources resource = getResources();
                for (int index = 0; index < facePoints.size(); index++) {
                    FacePoint point = facePoints.get(index);
                    paint.setColor(point.partId == focusedPart 
                            ? resource.getColor(ResourceIds.ColorRes.color_selected_text) 
                                    : Color.WHITE);
                    canvas.drawCircle(point.position.x, point.position.y,
                            largePointRadius, paint);
                }
            }
            else {
                Log.e(logTag, "mPointForFaceLine is null");
            }
        }
        else {
            Log.e(logTag, "DrawFaceLine()+ wrong param");
        }
    }

    /**
     * Method for drawing the dotted rectangle of a part and its points
     * @param partRect : part information that includes bounds and type
     * @param canvas : current canvas of widget
     * @param paint : Paint object to set drawing option
     */
    private void DrawPartRect(PartRect partRect, Canvas canvas, Paint paint)
    {
        if (partRect != null && canvas != null && paint != null) {
            Resources resource = getResources();
            // The focused rect's lines and dots take the selected colour; all others are white.
            paint.setColor(partRect.partId == focusedPart ?
                    resource.getColor(ResourceIds.ColorRes.color_selected_text) : Color.WHITE);
            paint.setStrokeWidth(lineWidth);

            // halfWidth and halfHeight hold the centre X and Y coordinates, not half sizes.
            final int halfWidth = partRect.bounds.centerX();
            final int halfHeight = partRect.bounds.centerY();

            // partId 2 is drawn as an inverted T, a vertical centre line plus the bottom edge,
            // with dots at bottom-left, top-centre, bottom-right and bottom-centre; other rects
            // get a full outline with dots at the edge midpoints.
            if (partRect.partId == partIndex2) {
                // The path is never reset, so each drawPath also redraws the contours added before
                // it.
                Path rectPath = new Path();
                // fill for Dots and translate Lines
                if (pointPaint != null) {
                    if (translatePathEffect != null) {
                        pointPaint.setPathEffect(translatePathEffect);
                        pointPaint.setStrokeWidth(lineWidth);
                    }

                    rectPath.moveTo(halfWidth, partRect.bounds.top);
                    rectPath.lineTo(halfWidth, partRect.bounds.bottom);
                    canvas.drawPath(rectPath, pointPaint);

                    rectPath.moveTo(partRect.bounds.left, partRect.bounds.bottom);
                    rectPath.lineTo(partRect.bounds.right, partRect.bounds.bottom);
                    canvas.drawPath(rectPath, pointPaint);
                }

                // stroke for Rotate Dots and Lines
                paint.setStyle(Style.STROKE);
                if (rotatePathEffect != null) {
                    paint.setPathEffect(rotatePathEffect);
                    paint.setStrokeWidth(lineWidth);
                }

                rectPath.moveTo(halfWidth, partRect.bounds.top);
                rectPath.lineTo(halfWidth, partRect.bounds.bottom);
                canvas.drawPath(rectPath, paint);

                rectPath.moveTo(partRect.bounds.left, partRect.bounds.bottom);
                rectPath.lineTo(partRect.bounds.right, partRect.bounds.bottom);
                canvas.drawPath(rectPath, paint);

                // Shadow circles are shifted down by touchHandleId under the solid dots drawn
                // after them.
                if (pointPaint != null) {
                    pointPaint.setPathEffect(null);
                    pointPaint.setStrokeWidth(0.0f);
                    canvas.drawCircle(partRect.bounds.left,
                            partRect.bounds.bottom + touchHandleId, largePointRadius,
                            pointPaint);
                    canvas.drawCircle(halfWidth,
                            partRect.bounds.top + touchHandleId, largePointRadius,
                            pointPaint);
                    canvas.drawCircle(partRect.bounds.right,
                            partRect.bounds.bottom + touchHandleId, largePointRadius,
                            pointPaint);
                    canvas.drawCircle(halfWidth,
                            partRect.bounds.bottom + touchHandleId, largePointRadius,
                            pointPaint);
                }

                paint.setStyle(Style.FILL_AND_STROKE);
                paint.setPathEffect(null);
                paint.setStrokeWidth(0.0f);
                canvas.drawCircle(partRect.bounds.left, partRect.bounds.bottom,
                        largePointRadius, paint);
                canvas.drawCircle(halfWidth, partRect.bounds.top, largePointRadius,
                        paint);
                canvas.drawCircle(partRect.bounds.right, partRect.bounds.bottom,
                        largePointRadius, paint);
                canvas.drawCircle(halfWidth, partRect.bounds.bottom,
                        largePointRadius, paint);
            }
            else {
                if (pointPaint != null) {
                    if (translatePathEffect != null) {
                        pointPaint.setPathEffect(translatePathEffect);
                        pointPaint.setStrokeWidth(lineWidth);
                    }
                    // The shadow rectangle uses the translated dots, which sit two pixels lower
                    // than the stroke dots.
                    canvas.drawRect(partRect.bounds, pointPaint);
                }

                paint.setStyle(Style.STROKE);
                if (rotatePathEffect != null) {
                    paint.setPathEffect(rotatePathEffect);
                    paint.setStrokeWidth(lineWidth);
                }
                canvas.drawRect(partRect.bounds, paint);

                if (pointPaint != null) {
                    pointPaint.setPathEffect(null);
                    pointPaint.setStrokeWidth(0.0f);
                    canvas.drawCircle(partRect.bounds.left,
                            halfHeight + touchHandleId, largePointRadius,
                            pointPaint);
                    canvas.drawCircle(halfWidth,
                            partRect.bounds.top + touchHandleId, largePointRadius,
                            pointPaint);
                    canvas.drawCircle(partRect.bounds.right,
                            halfHeight + touchHandleId, largePointRadius,
                            pointPaint);
                    canvas.drawCircle(halfWidth,
                            partRect.bounds.bottom + touchHandleId, largePointRadius,
                            pointPaint);
                }

                paint.setStyle(Style.FILL_AND_STROKE);
                paint.setPathEffect(null);
                paint.setStrokeWidth(0.0f);
                canvas.drawCircle(partRect.bounds.left, halfHeight,
                        largePointRadius, paint);
                canvas.drawCircle(halfWidth, partRect.bounds.top, largePointRadius,
                        paint);
                canvas.drawCircle(partRect.bounds.right, halfHeight,
                        largePointRadius, paint);
                canvas.drawCircle(halfWidth, partRect.bounds.bottom,
                        largePointRadius, paint);
            }
        }
        else {
            Log.e(logTag, "DrawFaceLine()+ wrong param");
        }
    }

    public void release()
    {
        // Frees the decoded image and drops the rects and original points; after this
        // getFaceDetectPoints returns null, while facePoints, the paints and the offscreen bitmap
        // are left as they are.
        if (faceBitmap != null) {
            if (!faceBitmap.isRecycled()) {
                faceBitmap.recycle();
            }
            faceBitmap = null;
        }

        if (partRects != null) {
            partRects.clear();
            partRects = null;
        }

        originalPoints = null;
    }

    private ScaleGestureDetector.OnScaleGestureListener scaleListener = 
            new ScaleGestureDetector.OnScaleGestureListener()
    {
        @Override
        public void onScaleEnd(ScaleGestureDetector arg0)
        {
            currentMode = modeNone;

            Log.d(logTag, "[JE] onScaleEnd(), mScaleFactor: " + scaleFactor);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector arg0)
        {
            // Hides any preview as a pinch starts so the preview does not float over a changing
            // zoom.
            currentMode = modeScaleGesture;

            if (showPreview) {
                showPreview = false;
                invalidate();
            }

            // Returning true is what makes the detector deliver onScale events.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Previous mapping saved for AdjustAllPointsForScale.
            float preScaleFactor = scaleFactor;
            int preOffsetX = faceBitmapOffsetX;
            int preOffsetY = faceBitmapOffsetY;

            // The detector factor is incremental, so it multiplies the current scale; the result
            // is clamped to [fit scale, fit scale * 3], e.g. 0.54 to 1.62.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(initFaceBitmapScale, Math.min(scaleFactor,
                    initFaceBitmapScale * maxZoomRatio));

            int widgetCenterX = widgetWidth / 2;

            // zoom around the widget center
            faceBitmapOffsetX =
                    Math.round(widgetCenterX - ((widgetCenterX - faceBitmapOffsetX) * scaleFactor) / preScaleFactor);
            // Keeps the bitmap pixel under the widget centre fixed, e.g. centre 540, offset 0,
            // scale 0.54 to 1.08 gives 540 - 540 * 2 = -540.
            if (faceBitmapWidth * scaleFactor < widgetWidth) {
                // While still narrower than the widget, the image is kept inside the fit
                // placement: left edge not right of the fit left and right edge not left of the
                // fit right.
                if (faceBitmapOffsetX > initFaceBitmapOffsetX) {
                    faceBitmapOffsetX = initFaceBitmapOffsetX;
                }
                else if (faceBitmapOffsetX + faceBitmapWidth * scaleFactor
                        < initFaceBitmapOffsetX + faceBitmapWidth * initFaceBitmapScale) {
                    faceBitmapOffsetX = (int) (initFaceBitmapOffsetX
                            + faceBitmapWidth * initFaceBitmapScale - faceBitmapWidth * scaleFactor);
                }
            }
            else {
                // Once wider than the widget, the offset is clamped so no gap shows on either
                // side.
                if (faceBitmapOffsetX > 0) {
                    faceBitmapOffsetX = 0;
                }
                else if (faceBitmapOffsetX + faceBitmapWidth * scaleFactor < widgetWidth) {
                    faceBitmapOffsetX = (int) (widgetWidth - faceBitmapWidth * scaleFactor);
                }
            }

            // Same zoom-about-centre and clamping for the vertical axis.
            int widgetCenterY = widgetHeight / 2;
            faceBitmapOffsetY =
                    Math.round(widgetCenterY - ((widgetCenterY - faceBitmapOffsetY) * scaleFactor) / preScaleFactor);
            if (faceBitmapHeight * scaleFactor < widgetHeight) {
                if (faceBitmapOffsetY > initFaceBitmapOffsetY) {
                    faceBitmapOffsetY = initFaceBitmapOffsetY;
                }
                else if (faceBitmapOffsetY + faceBitmapHeight * scaleFactor
                        < initFaceBitmapOffsetY + faceBitmapHeight * initFaceBitmapScale) {
                    faceBitmapOffsetY =
                            (int) (initFaceBitmapOffsetY + faceBitmapHeight
                                    * initFaceBitmapScale - faceBitmapHeight * scaleFactor);
                }
            }
            else {
                if (faceBitmapOffsetY > 0) {
                    faceBitmapOffsetY = 0;
                }
                else if (faceBitmapOffsetY + faceBitmapHeight * scaleFactor < widgetHeight) {
                    faceBitmapOffsetY = (int) (widgetHeight - faceBitmapHeight * scaleFactor);
                }
            }

            if (matrix != null) {
                matrix.reset();
                matrix.postScale(scaleFactor, scaleFactor);
                matrix.postTranslate(faceBitmapOffsetX, faceBitmapOffsetY);
            }

            // Rects and points follow the image to the new scale and offsets.
            AdjustAllPointsForScale(preOffsetX, preOffsetY, preScaleFactor);

            invalidate();
            return true;
        }
    };

    /**
     * Resets the zoom and pan to the fit placement on a double tap.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Notified when a double-tap occurs.
         * @param e The down motion event of the first tap of the double-tap.
         * @return true if the event is consumed,
         * else false
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            Log.d(logTag, "[JE] onDoubleTap");

            // Previous mapping saved so the overlays can be moved back with the image.
            int preOffsetX = faceBitmapOffsetX;
            int preOffsetY = faceBitmapOffsetY;
            float preScaleFactor = scaleFactor;

            faceBitmapOffsetX = initFaceBitmapOffsetX;
            faceBitmapOffsetY = initFaceBitmapOffsetY;
            scaleFactor = initFaceBitmapScale;
            if (matrix != null) {
                matrix.reset();
                matrix.postScale(scaleFactor, scaleFactor);
                matrix.postTranslate(faceBitmapOffsetX, faceBitmapOffsetY);
            }

            AdjustAllPointsForScale(preOffsetX, preOffsetY, preScaleFactor);
            invalidate();

            // onTouch ignores this value and consumes every event regardless.
            return false;
        }
    }

    /**
     * Touch Event
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Both detectors see every event before the mode logic runs; their results are not used to
        // skip that logic.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.i(logTag, "onTouch - ACTION_DOWN");

                touchDownX = x;
                touchDownY = y;

                // The handle is tested first, and only while a rect is focused; its bounds come
                // from the last onDraw. The focused rect's index is then found from the end of the
                // list.
                if (focusedPart != -1
                        && focusedPart < partRectCount
                        && sizeControlDrawable != null
                        && sizeControlDrawable.getBounds().contains(x, y)) {
                    currentMode = modeResizeHandle;
                    Log.e(logTag, "[JE] mCurrentMode: " + currentMode + ", mFocusedPart: " + focusedPart);
                    if (partRects != null) {
                        for (int index = partRects.size() - 1; index >= 0; index--) {
                            PartRect r = partRects.get(index);
                            if (r.partId == focusedPart) {
                                touchedRectIndex = index;
                                break;
                            }
                        }
                    }
                    return true;
                } else if (partRects != null) {
                    // Searched from the end so the rect drawn on top wins. Narrow or short rects
                    // get a touch area of at least the handle size, e.g. width 20 with a 60-wide
                    // handle gives centreX plus or minus 30.
                    for (int index = partRects.size() - 1; index >= 0; index--) {
                        PartRect partRect = partRects.get(index);
                        int left;
                        int top;
                        int right;
                        int bottom;

                        // small rects get a touch area of at least the handle size
                        if (partRect.bounds.width() < handleWidth) {
                            left = partRect.bounds.centerX() - handleWidth / 2;
                            right = partRect.bounds.centerX() + handleWidth / 2;
                        }
                        else {
                            left = partRect.bounds.left;
                            right = partRect.bounds.right;
                        }

                        if (partRect.bounds.height() < handleHeight) {
                            top = partRect.bounds.centerY() - handleHeight / 2;
                            bottom = partRect.bounds.centerY() + handleHeight / 2;
                        }
                        else {
                            top = partRect.bounds.top;
                            bottom = partRect.bounds.bottom;
                        }

                        Rect touchRect = new Rect(left, top, right, bottom);
                        if (touchRect != null && touchRect.contains(x, y)) {
                            // Despite its name, this mode moves the rect in ACTION_MOVE without
                            // changing its size.
                            currentMode = modeResizeRect;
                            touchedRectIndex = index;

                            focusedPart = partRect.partId;
                            Log.e(logTag, "[JE] mCurrentMode: " + currentMode + ", mFocusedPart: " + focusedPart);
                            invalidate();
                            return true;
                        } else if (focusedPart != -1) {
                            focusedPart = -1;
                            invalidate();
                        }
                    }
                }

                // Points are tested only after no rect was hit, so a rect's touch area takes
                // priority over a point inside it; a point is hit within largePointRadius or its
                // handle-sized box.
                if (facePoints != null) {
                    for (int index = facePoints.size() - 1; index >= 0; index--) {
                        FacePoint point = facePoints.get(index);
                        double pow2Diff = Math.pow(x - point.position.x, 2)
                                        + Math.pow(y - point.position.y, 2);
                        double radiusSquared = Math.pow(largePointRadius, 2);

                        if (pow2Diff <= radiusSquared || point.bounds.contains(x, y)) {
                            currentMode = modeMovePoint;
                            touchedFacePointIndex = index;
                            focusedPart = point.partId;
                            Log.e(logTag, "[JE] mCurrentMode: " + currentMode + ", mFocusedPart: " + focusedPart);
                            invalidate();
                            return true;
                        } else if (focusedPart != -1) {
                            focusedPart = -1;
                            invalidate();
                        }
                    }
                }

                // A touch on nothing becomes a pan, which only has an effect while zoomed beyond
                // the fit scale.
                currentMode = modePanImage;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Move events during a pinch are left to the scale detector.
                if (scaleDetector != null && scaleDetector.isInProgress()) {
                    return false;
                }

                int distanceX = x - touchDownX;
                int distanceY = y - touchDownY;

                // Panning is allowed only while zoomed in, and each axis moves only if the image
                // is larger than the widget along it.
                if (currentMode == modePanImage && scaleFactor > initFaceBitmapScale) {
                    Log.i(logTag, "onTouch - ACTION_MOVE, "
                            + "mFaceBitmapOffsetX: " + faceBitmapOffsetX
                            + ", mFaceBitmapOffsetY: " + faceBitmapOffsetY);

                    int preOffsetX = faceBitmapOffsetX;
                    int preOffsetY = faceBitmapOffsetY;

                    // pan only along an axis where the image is larger than the widget
                    if (faceBitmapWidth * scaleFactor > widgetWidth) {
                        // Clamped so the image keeps covering the widget: offset <= 0 and offset +
                        // scaled width >= widget width.
                        faceBitmapOffsetX += distanceX;
                        if (faceBitmapOffsetX > 0) {
                            faceBitmapOffsetX = 0;
                        } else if (faceBitmapOffsetX + faceBitmapWidth * scaleFactor
                                < widgetWidth) {
                            faceBitmapOffsetX = (int) (widgetWidth - faceBitmapWidth
                                    * scaleFactor);
                        }
                    }

                    if (faceBitmapHeight * scaleFactor > widgetHeight) {
                        faceBitmapOffsetY += distanceY;

                        if (faceBitmapOffsetY > 0) {
                            faceBitmapOffsetY = 0;
                        } else if (faceBitmapOffsetY + faceBitmapHeight * scaleFactor
                                < widgetHeight) {
                            faceBitmapOffsetY = (int) (widgetHeight - faceBitmapHeight
                                    * scaleFactor);
                        }
                    }

                    // With the current scale passed as the previous scale, the ratio is 1 and each
                    // overlay shifts by exactly the change in offset.
                    if (faceBitmapWidth * scaleFactor > widgetWidth
                            || faceBitmapHeight * scaleFactor > widgetHeight) {
                        if (matrix != null) {
                            matrix.reset();
                            matrix.postScale(scaleFactor, scaleFactor);
                            matrix.postTranslate(faceBitmapOffsetX, faceBitmapOffsetY);
                        }

                        AdjustAllPointsForScale(preOffsetX, preOffsetY, scaleFactor);
                    }
                } else if (focusedPart != -1) {
                    if (currentMode == modeResizeHandle) {
                        // The handle delta resizes the rect symmetrically about its centre.
                        ResizePartRect(distanceX, distanceY);
                    } else if (currentMode == modeResizeRect) {
                        if (partRects != null && touchedRectIndex != -1) {
                            // No preview is shown while the partId 2 rect is moved.
                            if (focusedPart != partIndex2) {
                                showPreview = true;
                            }

                            // Moves the rect by the delta, keeping its size, clamped so the rect
                            // plus the handle to its lower right stays inside the image's
                            // on-screen area.
                            PartRect partRect = partRects.get(touchedRectIndex);
                            int width = partRect.bounds.width();
                            int height = partRect.bounds.height();
                            int left = partRect.bounds.left + distanceX;
                            int top = partRect.bounds.top + distanceY;

                            if (left < faceBitmapOffsetX) {
                                left = faceBitmapOffsetX;
                            } else if (left + width + handleOffsetX + handleWidth
                                    > faceBitmapOffsetX + faceBitmapWidth * scaleFactor) {
                                left = (int) (faceBitmapOffsetX + faceBitmapWidth * scaleFactor
                                        - (handleWidth + handleOffsetX + width));
                            }

                            if (top < faceBitmapOffsetY) {
                                top = faceBitmapOffsetY;
                            } else if (top + height + handleOffsetY + handleHeight
                                    > faceBitmapOffsetY + faceBitmapHeight * scaleFactor) {
                                top = (int) (faceBitmapOffsetY + faceBitmapHeight * scaleFactor
                                        - (handleHeight + handleOffsetY + height));
                            }

                            partRect.bounds.left = left;
                            partRect.bounds.top = top;
                            partRect.bounds.right = partRect.bounds.left + width;
                            partRect.bounds.bottom = partRect.bounds.top + height;
                        }
                    } else if (currentMode == modeMovePoint) {
                        // The point moves by the delta, clamped so its dot circle stays inside the
                        // image's on-screen area.
                        if (facePoints != null && touchedFacePointIndex != -1) {
                            showPreview = true;
                            FacePoint point = facePoints.get(touchedFacePointIndex);

                            int newX = point.position.x + distanceX;
                            if (newX - largePointRadius < faceBitmapOffsetX) {
                                point.position.x = (int) (faceBitmapOffsetX + largePointRadius);
                            } else if (newX + largePointRadius > faceBitmapOffsetX
                                    + faceBitmapWidth * scaleFactor) {
                                point.position.x = (int) (faceBitmapOffsetX + faceBitmapWidth
                                        * scaleFactor - largePointRadius);
                            } else {
                                point.position.x = newX;
                            }

                            int newY = point.position.y + distanceY;
                            if (newY - largePointRadius < faceBitmapOffsetY) {
                                point.position.y = (int) (faceBitmapOffsetY + largePointRadius);
                            } else if (newY + largePointRadius > faceBitmapOffsetY
                                    + faceBitmapHeight * scaleFactor) {
                                point.position.y = (int) (faceBitmapOffsetY + faceBitmapHeight
                                        * scaleFactor - largePointRadius);
                            } else {
                                point.position.y = newY;
                            }

                            // below is for touch handle
                            point.bounds.left = point.position.x - handleWidth / 2;
                            point.bounds.top = point.position.y - handleHeight / 2;
                            point.bounds.right = point.position.x + handleWidth / 2;
                            point.bounds.bottom = point.position.y + handleHeight / 2;
                        }
                    }
                }

                // Stored so the next move event yields a fresh delta.
                touchDownX = x;
                touchDownY = y;

                invalidate();
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Log.i(logTag, "onTouch - ACTION_UP or ACTION_CANCEL");

                // The touched item is moved to the end of its list, so it is drawn on top and
                // hit-tested first next time; the index is then cleared.
                if (currentMode == modeResizeRect || currentMode == modeResizeHandle) {
                    if (partRects != null && touchedRectIndex != -1) {
                        PartRect tempRect = partRects.get(touchedRectIndex);
                        partRects.remove(touchedRectIndex);
                        partRects.add(tempRect);
                        touchedRectIndex = -1;
                    }
                } else if (currentMode == modeMovePoint) {
                    if (facePoints != null && touchedFacePointIndex != -1) {
                        FacePoint point = facePoints.get(touchedFacePointIndex);
                        facePoints.remove(touchedFacePointIndex);
                        facePoints.add(point);
                        touchedFacePointIndex = -1;
                    }
                }

                currentMode = modeNone;
                if (showPreview) {
                    showPreview = false;
                    invalidate();
                }

                // Reset so a later move without a new down does not use stale coordinates.
                touchDownX = 0;
                touchDownY = 0;
                break;
            }
        }

        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /** Method for moving all points and rects from the previous offset and scale
     * to the current ones
     * @param preOffsetX : previous offset value of X
     * @param preOffsetY : previous offset value of Y
     * @param preScaleFactor : previous scale value
     */
    private void AdjustAllPointsForScale(int preOffsetX, int preOffsetY, float preScaleFactor)
    {
        // (old - preOffset) / preScaleFactor recovers the bitmap coordinate, then * scaleFactor +
        // offset gives the new screen one. Example: x 300, preOffset 0, scale 0.54 to 1.08, new
        // offset -540 gives 300 * 2 - 540 = 60.
        if (facePoints != null) {
            for (int index = 0; index < facePoints.size(); index++) {
                FacePoint point = facePoints.get(index);
                point.position.x = Math.round((point.position.x - preOffsetX)
                        * scaleFactor / preScaleFactor + faceBitmapOffsetX);
                point.position.y = Math.round((point.position.y - preOffsetY)
                        * scaleFactor / preScaleFactor + faceBitmapOffsetY);

                // touch handle
                int left = point.position.x - handleWidth / 2;
                int top = point.position.y - handleHeight / 2;
                int right = point.position.x + handleWidth / 2;
                int bottom = point.position.y + handleHeight / 2;
                // The touch box is centred again on the moved point.
                point.bounds.set(left, top, right, bottom);
            }
        }

        if (partRects != null) {
            for (int index = 0; index < partRects.size(); index++) {
                PartRect partRect = partRects.get(index);

                // Each edge is mapped the same way as the points, so the rect stays on the same
                // image area.
                int l = Math.round((partRect.bounds.left - preOffsetX)
                        * scaleFactor / preScaleFactor + faceBitmapOffsetX);
                int t = Math.round((partRect.bounds.top - preOffsetY)
                        * scaleFactor / preScaleFactor + faceBitmapOffsetY);
                int r = Math.round((partRect.bounds.right - preOffsetX)
                        * scaleFactor / preScaleFactor + faceBitmapOffsetX);
                int b = Math.round((partRect.bounds.bottom - preOffsetY)
                        * scaleFactor / preScaleFactor + faceBitmapOffsetY);
                partRect.bounds.set(l, t, r, b);
            }
        }
    }

    /**
     * Method for resizing RECT of Part
     * @param x : distance of x between previous point and new point
     * @param y : distance of y between previous point and new point
     */
    private void ResizePartRect(int x, int y)
    {
        if (partRects != null && touchedRectIndex != -1) {
            PartRect partRect = partRects.get(touchedRectIndex);

            // Resizes symmetrically about the centre: a drag of x widens each side by x, e.g.
            // width 100 with x = 10 becomes 120.
            final int halfWidth = partRect.bounds.centerX();
            final int halfHeight = partRect.bounds.centerY();
            final int width = partRect.bounds.width();
            final int height = partRect.bounds.height();

            int left = (halfWidth - width / 2) - x;
            int right = (halfWidth + width / 2) + x;
            // Below 5 pixels the rect collapses to 4 pixels around its centre, centre - 2 to
            // centre + 2.
            if (right - left < 5) {
                // keep a minimum width
                left = halfWidth - 2;
                right = halfWidth + 2;
            }
            else {
                // Keeps the right edge plus the handle inside the image and mirrors the left edge
                // about the centre; a left edge past the image start is clamped and the right edge
                // mirrored.
                if (right + handleOffsetX + handleWidth > faceBitmapOffsetX + faceBitmapWidth * scaleFactor) {
                    right = (int) (faceBitmapOffsetX + faceBitmapWidth 
                                    * scaleFactor - (handleWidth + handleOffsetX));
                    left = halfWidth - (right - halfWidth);
                }
                else if (left < faceBitmapOffsetX) {
                    left = faceBitmapOffsetX;
                    right = halfWidth - left + halfWidth;
                }
            }

            // Same minimum size and mirrored clamping for the vertical axis.
            int top = (halfHeight - height / 2) - y;
            int bottom = (halfHeight + height / 2) + y;
            if (bottom - top < 5) {
                // keep a minimum height
                top = halfHeight - 2;
                bottom = halfHeight + 2;
            }
            else {
                if (bottom + handleOffsetY + handleHeight > faceBitmapOffsetY + faceBitmapHeight * scaleFactor) {
                    bottom = (int) (faceBitmapOffsetY + faceBitmapHeight * scaleFactor 
                            - (handleHeight + handleOffsetY));
                    top = halfHeight - (bottom - halfHeight);
                } 
                else if (top < faceBitmapOffsetY) {
                    top = faceBitmapOffsetY;
                    bottom = halfHeight - top + halfHeight;
                }
            }

            partRect.bounds.left = left;
            partRect.bounds.top = top;
            partRect.bounds.right = right;
            partRect.bounds.bottom = bottom;
        }
        else {
            Log.e(logTag, "ResizeAppearanceRect, mRectsForAppearance "
                        + "is null or mTouchedAppearanceIndex is NONE_VALUE");
        }
    }

    /* Rect of a face part on screen */
    private class PartRect
    {
        /**
         * 0..3 for rects, matching their block in the points array; 4..8 for face points.
         */
        public int partId = -1;
        public Rect bounds = null;
    }

    /* Single face point on screen; bounds is its touch area */
    private class FacePoint extends PartRect
    {
        /**
         * Centre of the dot in screen coordinates; the inherited bounds hold its handle-sized
         * touch box.
         */
        public Point position = null;
    }
}
