/*
 * Part of the uCrop stand-in (see UCropActivity): the image fitted into the view with a crop
 * frame over it. The frame is kept in image pixels; dragging inside it moves it, dragging a
 * corner resizes it when resizing is allowed, keeping the aspect ratio when one is set.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

class CropView extends View {
    private static final float PADDING_DP = 16;
    private static final float HANDLE_DP = 24;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix imageToView = new Matrix();
    private final Matrix viewToImage = new Matrix();

    private Bitmap bitmap;
    private RectF crop;
    private float aspect;
    private boolean resizable;

    private int dragCorner = -1;
    private boolean dragging;
    private float lastX, lastY;

    CropView(Context context) {
        super(context);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x99000000);
    }

    /**
     * aspect is width / height, 0 for a free frame.
     */
    void setImage(Bitmap bitmap, float aspect, boolean resizable) {
        this.bitmap = bitmap;
        this.aspect = aspect;
        this.resizable = resizable;
        resetCrop();
    }

    /**
     * Turns the image a quarter clockwise and starts a new frame on it.
     */
    void rotate() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        resetCrop();
        invalidate();
    }

    Bitmap getCroppedBitmap() {
        int left = Math.round(crop.left);
        int top = Math.round(crop.top);
        int width = Math.max(1, Math.min(Math.round(crop.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(crop.height()), bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /**
     * The whole image, or the largest centred frame of the aspect ratio.
     */
    private void resetCrop() {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (aspect > 0) {
            if (width / height > aspect) {
                width = height * aspect;
            } else {
                height = width / aspect;
            }
        }
        float left = (bitmap.getWidth() - width) / 2;
        float top = (bitmap.getHeight() - height) / 2;
        crop = new RectF(left, top, left + width, top + height);
    }

    private void updateMatrix() {
        float padding = PADDING_DP * getResources().getDisplayMetrics().density;
        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = new RectF(padding, padding, Math.max(padding + 1, getWidth() - padding), Math.max(padding + 1, getHeight() - padding));
        imageToView.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        imageToView.invert(viewToImage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, imageToView, null);

        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageToView.mapRect(image);
        RectF frame = new RectF(crop);
        imageToView.mapRect(frame);

        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(image, Path.Direction.CW);
        shade.addRect(frame, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        viewToImage.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragCorner = resizable ? cornerAt(event.getX(), event.getY()) : -1;
                dragging = dragCorner != -1 || crop.contains(point[0], point[1]);
                lastX = point[0];
                lastY = point[1];
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner != -1) {
                    resize(point[0], point[1]);
                } else if (dragging) {
                    move(point[0] - lastX, point[1] - lastY);
                }
                lastX = point[0];
                lastY = point[1];
                invalidate();
                return true;
            default:
                dragCorner = -1;
                dragging = false;
                return true;
        }
    }

    /**
     * 0 top left, 1 top right, 2 bottom right, 3 bottom left, or -1 when no corner is in reach.
     */
    private int cornerAt(float x, float y) {
        float reach = HANDLE_DP * getResources().getDisplayMetrics().density;
        float[] corners = {crop.left, crop.top, crop.right, crop.top, crop.right, crop.bottom, crop.left, crop.bottom};
        imageToView.mapPoints(corners);
        for (int i = 0; i < 4; i++) {
            if (Math.abs(corners[2 * i] - x) < reach && Math.abs(corners[2 * i + 1] - y) < reach) {
                return i;
            }
        }
        return -1;
    }

    private void move(float dx, float dy) {
        dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
        dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
        crop.offset(dx, dy);
    }

    /**
     * The dragged corner follows the finger, the opposite corner stays put.
     */
    private void resize(float x, float y) {
        float minSide = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f;
        boolean left = dragCorner == 0 || dragCorner == 3;
        boolean top = dragCorner == 0 || dragCorner == 1;
        float anchorX = left ? crop.right : crop.left;
        float anchorY = top ? crop.bottom : crop.top;
        float maxWidth = left ? anchorX : bitmap.getWidth() - anchorX;
        float maxHeight = top ? anchorY : bitmap.getHeight() - anchorY;

        float width = Math.max(minSide, Math.min(Math.abs(x - anchorX), maxWidth));
        float height = Math.max(minSide, Math.min(Math.abs(y - anchorY), maxHeight));
        if (aspect > 0) {
            height = width / aspect;
            if (height > maxHeight) {
                height = maxHeight;
                width = height * aspect;
            }
        }
        crop.set(left ? anchorX - width : anchorX, top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width, top ? anchorY : anchorY + height);
    }
}
