/*
 * Lays several image files out as tiles on white pages and writes each page to the cache directory
 * as a JPEG, returning the new paths in order. convert decides whether to combine at all.
 * combineImages computes the page's inner area and cell size once, gets the cell origins in fill
 * order from createPoints, then takes elements from one shared iterator, one per cell, until it
 * runs out. drawElement scales and centres each decoded image in its cell. createPoints and
 * addOneColumnOrRowPoints derive that fill order from the row, column and direction flags of
 * CombineType.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class Combiner implements MultiExtendedConverter {
    private final CombineType mCombineType;
    private final float mElementPadding;
    private final float mOutsidePadding;

    /**
     * Each constant fixes the grid size and the fill order: horizontal fills a row before moving
     * to the next, and the start flags choose which corner the order begins from.
     */
    public enum  CombineType {
        NONE(1, 1, true, true, true), // column, row
        _2_IN_1_HORIZONTAL_LEFT(2, 1, true, true, true),
        _2_IN_1_HORIZONTAL_RIGHT(2, 1, true, false, true),
        _2_IN_1_VERTICAL_TOP(1, 2, false, true, true),
        _4_IN_1_HORIZONTAL_LEFT_TOP(2, 2, true, true, true),
        _4_IN_1_HORIZONTAL_RIGHT_TOP(2,2, true, false, true),
        _4_IN_1_VERTICAL_LEFT_TOP(2,2, false, true, true),
        _4_IN_1_VERTICAL_RIGHT_TOP(2, 2, false, false, true);

        private final int mColumn;
        private final int mRow;
        private final boolean mIsHorizontal;
        private final boolean mIsStartLeft;
        private final boolean mIsStartTop;
        CombineType(int column, int row, boolean isHorizontal, boolean isStartLeft, boolean isStartTop) {
            this.mColumn = column;
            this.mRow = row;
            this.mIsHorizontal = isHorizontal;
            this.mIsStartLeft = isStartLeft;
            this.mIsStartTop = isStartTop;
        }

        int getColumn() {
            return mColumn;
        }

        int getRow() {
            return mRow;
        }

        boolean isHorizontal() {
            return mIsHorizontal;
        }

        boolean isStartLeft() {
            return mIsStartLeft;
        }


        public boolean isStartTop() {
            return mIsStartTop;
        }

        /**
         * Number of cells on one page, so number of elements one output image holds, for example 4
         * for a 2 by 2 grid.
         */
        public int getItemsPerPage() {
            return mRow * mColumn;
        }
    }

    private Context mContext;

    public Combiner(Context context, CombineType combineType, float elementPadding, float outsidePadding) {
        mContext = context;
        mCombineType = combineType;
        // With NONE the single cell fills the inner area, so element padding is ignored.
        mElementPadding = mCombineType == CombineType.NONE
                        ? 0
                        : elementPadding;
        mOutsidePadding = outsidePadding;
    }

    // elementsのpath部分が結合した画像のパスをセットする
    @Override
    public ArrayList<String> convert(ArrayList<String> elements, int width, int height) {
        ArrayList<String> convertedElements = new ArrayList<>();
        // With no grid and no outer padding the input paths are returned unchanged and no file is
        // written.
        if (mCombineType != CombineType.NONE || mOutsidePadding != 0) {
            try {
                convertedElements = combineImages(elements, width, height);
            } catch (OutOfMemoryError oome) {
                RMLogger.w("convert", "catch OutOfMemoryError", oome);
            }
        } else {
            convertedElements = elements;
        }
        return convertedElements;
    }

    private ArrayList<String> combineImages(ArrayList<String> elements, int width, int height) {
        ArrayList<String> combinedElements = new ArrayList<>();

        // Worked example: width 1000, height 800, outer padding 50, 2 by 2 grid, element padding
        // 10 gives a 900 by 700 inner area, 450 by 350 cells and at most 430 by 330 for each
        // image.
        int blankWidth = (int)(width - mOutsidePadding * 2);
        int blankHeight = (int)(height - mOutsidePadding * 2);
        float eleImageMaxWidth = blankWidth / (float) mCombineType.getColumn() - mElementPadding * 2;
        float eleImageMaxHeight = blankHeight / (float) mCombineType.getRow() - mElementPadding * 2;

        // The points only depend on the grid and the inner size, so they are computed once and
        // reused on every page.
        List<Point> points = createPoints(blankWidth, blankHeight);

        Iterator<String> ite = elements.iterator();
        // Each pass builds one page; the last page may hold fewer elements and its remaining cells
        // stay white.
        while (ite.hasNext()) {
            Bitmap base = Bitmap.createBitmap(blankWidth, blankHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(base);
            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.WHITE);
            bgPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0f, 0f, blankWidth, blankHeight, bgPaint);

            for (Point point: points) {
                // The iterator is shared with the outer loop, so this stops filling as soon as the
                // elements run out.
                if (!ite.hasNext()) {
                    break;
                }
                drawElement(
                        canvas,
                        ite.next(),
                        point,
                        eleImageMaxWidth,
                        eleImageMaxHeight
                );
            }

            Bitmap out;
            // The inner page is copied onto a full-size white page, offset by the outer padding on
            // both axes.
            if (mOutsidePadding > 0) {
                out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas_out = new Canvas(out);
                canvas_out.drawRect(0f, 0f, width, height, bgPaint);

                Matrix matrix = new Matrix();
                matrix.postTranslate(mOutsidePadding, mOutsidePadding);
                Paint paint = new Paint();
                canvas_out.drawBitmap(base, matrix, paint);
            } else {
                out = base;
            }

            combinedElements.add(
                    DCUtil.saveFile(out, Bitmap.CompressFormat.JPEG, FileUtil.getCacheDirPath(mContext)).getPath());
        }

        return combinedElements;
    }

    /*
    // elementPathsのCanvas描画処理
     */
    private void drawElement(
            Canvas canvas,
            String elementPath,
            Point point,
            float maxWidth,
            float maxHeight
    ) {
        // A file that cannot be decoded still uses up its cell, which is left white.
        Bitmap bitmap = BitmapFactory.decodeFile(elementPath);
        if (bitmap == null) {
            return;
        }
        float eleImageWidth = bitmap.getWidth();
        float eleImageHeight = bitmap.getHeight();

        // Bitmapの変換
        Matrix matrix = new Matrix();
        // Fits the image inside the cell keeping its aspect ratio; small images are scaled up too.
        // Example: 860 by 330 into 430 by 330 gives min(0.5, 1.0) = 0.5, so 430 by 165.
        float scale = Math.min(
                (maxWidth / eleImageWidth),
                (maxHeight / eleImageHeight)
        );
        matrix.postScale(scale, scale);

        // 枠内で中央に配置する
        float posX = point.x + (maxWidth - eleImageWidth * scale) / 2f + mElementPadding;
        float posY = point.y + (maxHeight - eleImageHeight * scale) / 2f + mElementPadding;
        matrix.postTranslate(posX, posY);

        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    private List<Point> createPoints(int blankWidth, int blankHeight) {
        List<Point> points = new ArrayList<>();

        int iA = 0;
        int iB = mCombineType.getRow();

        // Starting from the bottom or right swaps the bounds so the loops below run in descending
        // order.
        if (!mCombineType.isStartTop()) {
            iA = mCombineType.getRow();
            iB = 0;
        }

        int jA = 0;
        int jB = mCombineType.getColumn();

        if (!mCombineType.isStartLeft()) {
            jA = mCombineType.getColumn();
            jB = 0;
        }

        int ai;
        int bi;
        int aj;
        int bj;

        // The outer loop runs over rows for horizontal types and over columns for vertical types;
        // the inner loop covers the other axis.
        if (mCombineType.isHorizontal()) {
            ai = iA;
            bi = iB;
            aj = jA;
            bj = jB;
        } else {
            ai = jA;
            bi = jB;
            aj = iA;
            bj = iB;
        }

        // Example for _4_IN_1_HORIZONTAL_RIGHT_TOP: rows 0 then 1, each visiting column 1 then 0,
        // giving top right, top left, bottom right, bottom left.
        if (ai < bi) {
            for (int i = ai; i < bi; i++) {
                addOneColumnOrRowPoints(points, blankWidth, blankHeight, i, aj, bj);
            }
        } else {
            for (int i = ai - 1; i >= bi; i--) {
                addOneColumnOrRowPoints(points, blankWidth, blankHeight, i, aj, bj);
            }
        }

        return points;
    }


    /**
     * i is the fixed row for horizontal types or the fixed column for vertical types; j walks the
     * other axis up or down depending on the bound order.
     */
    private void addOneColumnOrRowPoints(List<Point> points, int blankWidth, int blankHeight, int i, int aj, int bj) {
        if (aj < bj) {
            for (int j = aj; j < bj; j++) {
                // Cell origin uses integer division after the multiply, for example column 1 of 2
                // in a 900 wide area gives x = 1 * 900 / 2 = 450.
                points.add(new Point(
                        (mCombineType.isHorizontal() ? j : i) * blankWidth / mCombineType.getColumn(),
                        (mCombineType.isHorizontal() ? i : j) * blankHeight / mCombineType.getRow()
                ));
            }
        } else {
            for (int j = aj - 1; j >= bj; j--) {
                points.add(new Point(
                        (mCombineType.isHorizontal() ? j : i) * blankWidth / mCombineType.getColumn(),
                        (mCombineType.isHorizontal() ? i : j) * blankHeight / mCombineType.getRow()
                ));
            }
        }
    }
}
