/*
 * Sizes a StaggeredGridLayoutManager to its content by measuring every adapter item in each
 * measure pass. onMeasure calls measureItem for each index, which writes the item's size, margins
 * included, into the shared itemSizes array. It then adds the main-axis part of that size to
 * whichever span has the smallest total so far, as found by shortestSpanIndex. The largest span
 * total from maxSpan becomes the content extent, and the largest cross-axis item size times the
 * span count its cross-axis size, used only where the parent's spec is not EXACTLY.
 */
package com.evsavel.debugstools.views.recycleviews.wrap;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class ExStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    /**
     * Reused for every item: [0] is the width plus the left and right margins, [1] the height plus
     * the top and bottom margins.
     */
    public int itemSizes[] = new int[2];
    /**
     * Running per-span totals, reallocated as zeros at the start of each onMeasure with one slot
     * per span.
     */
    public int spanSizes[];

    public ExStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    private void measureItem(RecyclerView.Recycler recycler, int index, int widthSpec, int heightSpec, int[] itemSize) {
        // An index at or past getItemCount() or a null view leaves itemSize unchanged. An
        // exception is printed and also leaves it unchanged, so onMeasure then reuses the previous
        // item's size.
        if (index < this.getItemCount()) {
            try {
                View view = recycler.getViewForPosition(index);
                if (view != null) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // This manager's padding is passed to getChildMeasureSpec so it is taken off
                    // the given specs before each child spec is built.
                    view.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), layoutParams.width),
                            ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), layoutParams.height));
                    itemSize[0] = view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                    itemSize[1] = view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                    recycler.recycleView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 返回当前累计尺寸最小的列的索引
     */
    public final int shortestSpanIndex(int[] spanSizes) {
        // Starts from span 0, and only a strictly smaller value moves the index, so ties go to the
        // lowest index: for {30, 10, 10} the result is 1. An empty array throws here.
        int span = spanSizes[0];
        int index = 0;

        for (int i = 0; i < spanSizes.length; i++) {
            if (spanSizes[i] < span) {
                span = spanSizes[i];
                index = i;
            }
        }

        return index;
    }

    public final int maxSpan(int[] spanSizes) {
        // Returns the largest total: for {30, 10, 45} it gives 45. An empty array throws at
        // spanSizes[0].
        int span = spanSizes[0];
        for (int value : spanSizes) {
            if (value > span) {
                span = value;
            }
        }
        return span;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // 获取测量规格
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        int itemCount = this.getItemCount();
        spanSizes = new int[getSpanCount()];
        // Each item is measured within one span of the cross axis, and the widest (or tallest)
        // one sets the cross-axis size of every span.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int itemWidthSpec = getOrientation() == VERTICAL ? View.MeasureSpec.makeMeasureSpec(widthSize / getSpanCount(), widthMode) : unspecified;
        int itemHeightSpec = getOrientation() == VERTICAL ? unspecified : View.MeasureSpec.makeMeasureSpec(heightSize / getSpanCount(), heightMode);
        int crossSize = 0;

        for (int i = 0; i < itemCount; i++) {
            measureItem(recycler, i, itemWidthSpec, itemHeightSpec, itemSizes);
            if (getOrientation() == VERTICAL) {
                // With 2 spans and item heights 50, 20 and 40: 50 goes to span 0, 20 to span 1,
                // and 40 to span 1 (total 60), so maxSpan gives 60.
                spanSizes[shortestSpanIndex(spanSizes)] += itemSizes[1];
                crossSize = Math.max(crossSize, itemSizes[0]);
            } else {
                spanSizes[shortestSpanIndex(spanSizes)] += itemSizes[0];
                crossSize = Math.max(crossSize, itemSizes[1]);
            }
        }

        if (getOrientation() == VERTICAL) {
            height = maxSpan(spanSizes);
            width = crossSize * getSpanCount();
        } else {
            width = maxSpan(spanSizes);
            height = crossSize * getSpanCount();
        }

        int childWidth = widthSize;
        int childHeight = heightSize;
        // With EXACTLY the parent's size is kept. AT_MOST and UNSPECIFIED both take the computed
        // value, even when it is larger than an AT_MOST limit.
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
