/*
 * Makes a GridLayoutManager report a size that wraps its items by measuring each item in
 * onMeasure. measureItem stores one item's size, margins included, in itemSize. onMeasure adds the
 * main-axis size of the first item of each row or column and takes the cross-axis size from item 0
 * times the span count. A computed dimension replaces the parent's size only when that dimension's
 * mode is not EXACTLY.
 */
package com.evsavel.debugstools.views.recycleviews.wrap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 测量全部item, 使GridLayoutManager的尺寸自适应内容
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    /**
     * Scratch space that measureItem writes and onMeasure reads right after: [0] is the width and
     * [1] the height, margins included.
     */
    public int[] itemSize = new int[2];

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * 测量单个item的width和height
     */
    public final void measureItem(RecyclerView.Recycler recycler, int itemIndex, int widthSpec, int heightSpec, int[] itemSizeArray) {
        // An out-of-range index or a null view leaves itemSizeArray as it was. Exceptions are
        // swallowed without logging, so onMeasure then reads the previous item's size again.
        if (itemIndex < this.getItemCount()) {
            try {
                View view = recycler.getViewForPosition(itemIndex);
                if (view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    view.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width),
                            ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height));
                    itemSizeArray[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    itemSizeArray[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    recycler.recycleView(view);
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // 获取测量规格
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        // 实际测量结果
        int width = 0;
        int height = 0;

        int itemCount = this.getItemCount();
        // 获取有多少列
        int spanCount = this.getSpanCount();

        for (int index = 0; index < itemCount; index++) {
            measureItem(recycler, index, View.MeasureSpec.makeMeasureSpec(index, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(index, View.MeasureSpec.UNSPECIFIED), itemSize);
            if (getOrientation() == GridLayoutManager.HORIZONTAL) {
                // Only indexes 0, spanCount, 2*spanCount and so on are added, so each line counts
                // once, using its first item. With 5 items and spanCount 2, items 0, 2 and 4 are
                // summed, giving 3 lines.
                if (index % spanCount == 0) {
                    width += itemSize[0];
                }
                // The cross-axis extent is item 0's size times the span count, one cell per span.
                if (index == 0) {
                    height = itemSize[1] * spanCount;
                }
            } else {
                if (index % spanCount == 0) {
                    height += itemSize[1];
                }
                if (index == 0) {
                    width = itemSize[0] * spanCount;
                }
            }
        }

        int childWidth = widthSize;
        int childHeight = heightSize;
        // With EXACTLY the parent's size wins. AT_MOST and UNSPECIFIED both use the computed
        // value.
        if (widthMode != View.MeasureSpec.EXACTLY) {
            childWidth = width;
        }
        if (heightMode != View.MeasureSpec.EXACTLY) {
            childHeight = height;
        }
        // 完成测量
        this.setMeasuredDimension(childWidth, childHeight);
    }
}
