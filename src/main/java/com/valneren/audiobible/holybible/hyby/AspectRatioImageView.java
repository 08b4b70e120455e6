/*
 * An ImageView that sizes itself from its drawable's proportions. The constructor reads match
 * flags, an ancestor id and two ratios from styled attributes once. onMeasure starts from the spec
 * sizes minus padding and can lower them to a fraction of a chosen ancestor's size. It then turns
 * the drawable's intrinsic proportions into EXACTLY specs for the matched dimensions before
 * handing off to ImageView.onMeasure.
 */
package com.valneren.audiobible.holybible.hyby;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values are read by position in R.styleable.AspectRatioImageView, so indexes 0 to 3 must
        // follow that array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0 of the match flags requests width matching, bit 1 height matching.
        matchWidth = (a.getInt(0, 0) & 0x01) == 0x01;
        // A flag value of 3 sets both; the default 0 sets neither, and onMeasure then measures as
        // a plain ImageView.
        matchHeight = (a.getInt(0, 0) & 0x02) == 0x02;
        // NO_ID by default, which turns off the ancestor cap in onMeasure.
        ratioViewId = a.getResourceId(1, View.NO_ID);
        // Both ratios default to 1, and when both are 1 the cap is skipped even if an id is set.
        widthRatio = a.getFloat(2, 1);
        heightRatio = a.getFloat(3, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Kept as doubles so that ratio math keeps its fractions until the final rounding.
        double widthToUse = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double heightToUse = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (ratioViewId != View.NO_ID) {
            if (widthRatio != 1 || heightRatio != 1) {
                // Climbs the ancestors until one has ratioViewId, and stops when a parent is not a
                // View.
                View parent = getParent() instanceof View ? (View) getParent() : null;
                while (parent != null) {
                    if (parent.getId() == ratioViewId) {
                        ViewGroup.LayoutParams layout = parent.getLayoutParams();
                        if (layout != null) {
                            double newWidth;
                            // MATCH_PARENT and WRAP_CONTENT are negative, so they and 0 fall back
                            // to the ancestor's last measured width. For example, a width of 400
                            // with widthRatio 0.5 and 20 padding gives newWidth 180.
                            if (layout.width > 0) {
                                newWidth = (layout.width * widthRatio) - paddingWidth;
                            } else {
                                newWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                            }

                            double newHeight;
                            if (layout.height > 0) {
                                newHeight = (layout.height * heightRatio) - paddingHeight;
                            } else {
                                newHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                            }

                            // The cap can only lower the available space, never raise it, and a
                            // non-positive result is ignored.
                            if((newHeight > 0) && (heightToUse > newHeight)) {
                                heightToUse = newHeight;
                            }

                            if((newWidth > 0) && (widthToUse > newWidth)) {
                                widthToUse = newWidth;
                            }
                        }
                        // Only the nearest matching ancestor counts, and one without LayoutParams
                        // leaves the space unchanged.
                        break;
                    }
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }



        // With no drawable, or with a non-positive intrinsic size (Drawable reports -1 when it has
        // none), ImageView measures normally.
        Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if(intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller factor keeps both sides within bounds: a 300x200 space and a
                    // 100x100 drawable give scale 2, so 200x200 plus padding. Adding 0.5 before
                    // the int cast rounds to nearest.
                    double scale = Math.min(Math.abs(widthToUse / intrinsicWidth), Math.abs(heightToUse / intrinsicHeight));
                    int scaledWidth = paddingWidth + (int) ((scale * intrinsicWidth) + 0.5);
                    int scaledHeight = paddingHeight + (int) ((scale * intrinsicHeight) + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if(intrinsicWidth > 0) {
                    // The width spec passes through unchanged: a width of 300 and a 200x100
                    // drawable give a height of 150 plus vertical padding.
                    int height = (int) ((widthToUse * d.getIntrinsicHeight() / intrinsicWidth) + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if(intrinsicHeight > 0) {
                    // Mirror of the width case: the width comes from the available height, and the
                    // height spec is kept.
                    int width = (int) ((heightToUse * d.getIntrinsicWidth() / intrinsicHeight) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
