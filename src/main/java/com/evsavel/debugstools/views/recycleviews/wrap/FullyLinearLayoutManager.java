/*
 * Measures every item so a LinearLayoutManager can wrap its content. onMeasure sums each item's
 * main-axis size, which is the width when HORIZONTAL and the height otherwise, and takes the
 * cross-axis size from item 0. measureItem supplies those sizes through the shared itemSize array.
 * A dimension whose mode is EXACTLY keeps the parent's size.
 */
package com.evsavel.debugstools.views.recycleviews.wrap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 为RecycleView预测量每个View的大小, 从而测量RecycleView的高度, 以支持自适应内容布局;
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {
    public static final String TAG = "FullyLinearLayoutManager";

    /**
     * Written by measureItem and read by onMeasure in the same iteration: [0] is the width plus
     * the left and right margins, [1] the height plus the top and bottom margins.
     */
    public int[] itemSize = new int[2];

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }

    public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * 测量item的width和height
     */
    private void measureItem(RecyclerView.Recycler recycler, int itemIndex, int widthSpec, int heightSpec, int[] itemSizeArray) {
            // There is no index check here. The method relies on onMeasure looping only below
            // getItemCount(). A null view or any exception leaves itemSizeArray unchanged, so the
            // previous item's size is counted again.
            try {
                View view = recycler.getViewForPosition(itemIndex);

                if (null != view) {

                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Padding is taken off the given specs before each child spec is built.
                    view.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width),
                            ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height));
                    itemSizeArray[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    itemSizeArray[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    recycler.recycleView(view);
                }
            } catch (Exception e) {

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
        // 进行测量
        for(int index = 0; index < this.getItemCount(); index ++){
            measureItem(recycler, index, View.MeasureSpec.makeMeasureSpec(index, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(index, View.MeasureSpec.UNSPECIFIED), itemSize);
            if (getOrientation() == HORIZONTAL) {
                width += itemSize[0];
                if (index == 0) {
                    height = itemSize[1];
                }
            } else {
                // In a vertical layout with heights 40, 25 and 35, height becomes 100 and width is
                // item 0's width.
                height += itemSize[1];
                if (index == 0) {
                    width = itemSize[0];
                }
            }
        }

        // With zero items both results stay 0, so any dimension that is not EXACTLY measures as 0.
        int childWidth = widthSize;
        int childHeight = heightSize;
        if (widthMode != View.MeasureSpec.EXACTLY) {
            childWidth = width;
        }
        if (heightMode != View.MeasureSpec.EXACTLY) {
            childHeight = height;
        }
        // 完成预测量
        this.setMeasuredDimension(childWidth, childHeight);
    }
}
