/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio within the space the parent
 * offers. That space can be capped further at a fraction of a chosen ancestor's size. The
 * constructor reads the styled attributes once into final fields. onMeasure then takes the spec
 * sizes minus padding as the largest allowed content box, shrinks that box by walking up to the
 * ancestor, and replaces one or both specs with EXACTLY sizes, depending on which limit flags are
 * set.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean limitWidth;
    private final boolean limitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The limits attribute is read as bit flags: bit 1 turns on limitWidth and bit 2 turns on
        // limitHeight, so a value of 3 sets both, and the default 0 sets neither.
        final int limits = a.getInt(R.styleable.AspectRatioImageView_limits, 0);
        this.limitWidth = (limits & 1) == 1;
        this.limitHeight = (limits & 2) == 2;
        // The default of -1 means no ancestor is named, and onMeasure then skips the ancestor cap.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize returns the size whatever the spec mode is, so these sizes are used as upper
        // bounds even for non-EXACTLY specs.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingH = this.getPaddingLeft()+this.getPaddingRight();
        int paddingV = this.getPaddingTop()+this.getPaddingBottom();
        double maxWidth = widthSize - paddingH;
        double maxHeight = heightSize - paddingV;
        // Cap the available size at a fraction of the ancestor with the configured id
        if ((this.parentId != -1) && ((this.widthRatio != 1) || (this.heightRatio != 1))) {
            View parent = (View)getParent();
            do {
                if (parent != null) {
                    if (parent.getId() == this.parentId) {
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        if (params != null) {
                            // A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
                            // negative, so they fall back to the ancestor's measured size, which
                            // can be 0 before its first measure pass. Example: width 1000,
                            // widthRatio 0.5 and paddingH 20 give pw = 480.
                            int w = params.width>0 ? params.width : parent.getMeasuredWidth();
                            int h = params.height>0 ? params.height : parent.getMeasuredHeight();
                            double pw = (w * this.widthRatio) - paddingH;
                            double ph = (h * this.heightRatio) - paddingV;
                            // The cap only ever lowers the bound, and a non-positive result (ratio
                            // times size not above padding) is ignored.
                            if ((pw > 0) && (maxWidth > pw)) {
                                maxWidth = pw;
                            }
                            if ((ph > 0) && (maxHeight > ph)) {
                                maxHeight = ph;
                            }
                        }
                        // The walk stops at the nearest ancestor with a matching id, even when it
                        // has no layout params.
                        break;
                    }
                    else {
                        // The window's root has a parent that is no View, which ends the walk.
                        parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
                    }
                }
                else {
                    break;
                }
            } while (true);
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (limitWidth && limitHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables that report no intrinsic size (a negative value) fall back to plain
                // ImageView measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // maxWidth or maxHeight is negative when padding exceeds the spec size; abs
                    // keeps the scale factor non-negative.
                    double ratioWidth = Math.abs(maxWidth / intrinsicWidth);
                    double ratioHeight = Math.abs(maxHeight / intrinsicHeight);
                    // The smaller factor fits both bounds. Example: a 400x300 box and a 200x100
                    // drawable give factors 2 and 3, so ratio 2 yields 400x200 plus padding;
                    // adding 0.5 before the cast rounds to the nearest pixel.
                    double ratio = ratioWidth > ratioHeight ? ratioHeight : ratioWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((intrinsicWidth*ratio)+0.5)+paddingH, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((intrinsicHeight*ratio)+0.5)+paddingV, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (limitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Only the height is forced here. Example: maxWidth 300 and a 150x100 drawable
                    // give ratio 2 and a height of 200 plus paddingV, while the width spec passes
                    // through unchanged.
                    double ratio = maxWidth / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((intrinsicHeight*ratio)+0.5)+paddingV, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (limitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width-limited case: the width comes from maxHeight and the
                    // drawable's proportions, and the height spec is kept.
                    double ratio = maxHeight / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((intrinsicWidth*ratio)+0.5)+paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With neither flag set, the bounds computed above, including any ancestor cap,
                // have no effect on the result.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
