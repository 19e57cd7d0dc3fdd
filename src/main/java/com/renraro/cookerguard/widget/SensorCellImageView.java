package com.renraro.cookerguard.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * One cell of the alignment heat-map grid. It shows only its background colour, so it sizes
 * itself: a square as wide as its grid column.
 */
public class SensorCellImageView extends ImageView {

    public SensorCellImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
