package com.elrafen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio, optionally capped by a fraction of
 * an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int anchorViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Load attributes and set defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Flags of adjust: bit 1 lets height follow width, bit 2 lets width follow height, both set
        // scales to fit both bounds.
        this.adjustHeight      = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustWidth       = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no anchor; onMeasure skips the ancestor search in that case.
        this.anchorViewId      = a.getResourceId(R.styleable.AspectRatioImageView_maxSizeAnchor, -1);
        // Ratios default to 1.0, and with both at 1.0 the anchor is ignored even if set.
        this.widthRatio        = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio       = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int suggestedWidthMeasureSpec, int suggestedHeightMeasureSpec) {
        // Allow negotiation with parent about how to resize according to our aspect ratio settings.
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Space left for the drawable itself; padding is added back when building the final specs.
        double maxWidth = MeasureSpec.getSize(suggestedWidthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(suggestedHeightMeasureSpec) - verticalPadding;
        
        // Check for possibility of setting a new maxWidth/maxHeight based on an ancestor 
        //  whose ID is anchorViewId.
        if (this.anchorViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View candidateAncestor = this.getParent() instanceof View ? (View) this.getParent() : null;
            double newMaxWidth = 0;
            double newMaxHeight = 0;
            
            while (candidateAncestor != null) {
                if (candidateAncestor.getId() == this.anchorViewId) {
                    ViewGroup.LayoutParams lp = candidateAncestor.getLayoutParams();
                    
                    if (lp != null) {
                        // Calculate a new maxWidth and maxHeight based on our anchor view and
                        //  the widthRatio and heightRatio settings and our padding.
                        newMaxWidth = (lp.width > 0 ? 
                                (lp.width * this.widthRatio - horizontalPadding) : 
                                (candidateAncestor.getMeasuredWidth() * this.widthRatio - horizontalPadding));
                        newMaxHeight = (lp.height > 0 ?
                                (lp.height * this.heightRatio - verticalPadding) :
                                (candidateAncestor.getMeasuredHeight() * this.heightRatio - verticalPadding));
                        // Non-positive results are ignored so an unmeasured anchor never collapses
                        // the view.
                        if (newMaxWidth > 0 && maxWidth > newMaxWidth) {
                            // Only reduce maxWidth if this is a smaller value.
                            maxWidth = newMaxWidth;
                        }
                        if (newMaxHeight > 0 && maxHeight > newMaxHeight) {
                            // Only reduce maxHeight if this is a smaller value.
                            maxHeight = newMaxHeight;
                        }
                    }
                    // Stops at the first matching ancestor even if it has no layout params.
                    break;
                }
                // The top view's parent is not a View, which ends the walk.
                candidateAncestor = candidateAncestor.getParent() instanceof View
                        ? (View) candidateAncestor.getParent() : null;
            }
        }
        
        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.adjustHeight && this.adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                
                // Drawables without an intrinsic size, such as plain colours, report -1 and fall
                // through to default measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Scale both dimensions so the drawable fits within maxWidth and maxHeight.
                    double aspectRatio = Math.min(Math.abs(maxWidth / intrinsicWidth),
                        Math.abs(maxHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to nearest for non-negative values.
                    int newHeight = (int) ((intrinsicHeight * aspectRatio) + 0.5);
                    int newWidth = (int) ((intrinsicWidth * aspectRatio) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(suggestedWidthMeasureSpec, suggestedHeightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Set height adjusted determined from ratio of widthSize to intrinsicWidth.
                    int newHeight = (int) ((maxWidth * d.getIntrinsicHeight() / intrinsicWidth) 
                        + 0.5) + verticalPadding;
                    super.onMeasure(suggestedWidthMeasureSpec, 
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(suggestedWidthMeasureSpec, suggestedHeightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Set width adjusted determined from ratio of heightSize to intrinsicHeight.
                    int newWidth = (int) ((maxHeight * d.getIntrinsicWidth() / intrinsicHeight) 
                        + 0.5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), 
                            suggestedHeightMeasureSpec);
                } else {
                    super.onMeasure(suggestedWidthMeasureSpec, suggestedHeightMeasureSpec);
                }
            } else {
                super.onMeasure(suggestedWidthMeasureSpec, suggestedHeightMeasureSpec);
            }
        } else {
            super.onMeasure(suggestedWidthMeasureSpec, suggestedHeightMeasureSpec);
        }
    }
}
