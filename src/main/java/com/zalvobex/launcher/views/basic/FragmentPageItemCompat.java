/*
 * Page tile that inflates a layout with an image, a title, a description and a delete button. Its
 * setters put a drawable in the image with different scale types and one of eight background
 * resources chosen by index. setDownImageDrawable cross-fades: a 1 s fade-out clears the image and
 * starts a 1 s fade-in. The fade-in shows currentDrawable when it begins. Edit mode shows the
 * delete button, whose tag holds the item index for a shared listener.
 */
package com.zalvobex.launcher.views.basic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pep.platform.R;

public class FragmentPageItemCompat extends LinearLayout{
    /**
     * 主页面view
     * 主页面内容view
     * 角标view
     */

    private ImageView imageView = null;
    private TextView titleView = null;
    private TextView descView = null;
    private ImageButton deleteButton = null;
    private LinearLayout textLayout;
    private View itemView = null;
    /**
     * Shared by the setters and the fade-in. The fade-in shows whatever value this holds when it
     * starts, so a setter called during the fade-out changes what appears.
     */
    private Drawable currentDrawable = null;
    private boolean editMode=false;
    private Context context;

    /**
     * Replaced in init by a resource value; used as the top margin in setSizedDrawable.
     */
    private int topMarginPx=82;

    /**
     * Every backgroundIndex argument must be 0–7; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] itemBackgrounds =
            new int[]{R.raw.item0_bg,R.raw.item1_bg,
                    R.raw.item2_bg,R.raw.item3_bg,
                    R.raw.item4_bg,R.raw.item5_bg,
                    R.raw.item6_bg,R.raw.item7_bg};

    public FragmentPageItemCompat(Context context) {
        super(context);
        init(context);
    }

    public FragmentPageItemCompat(Context context, AttributeSet attrs) {

        super(context, attrs);
        init(context);
    }

    public FragmentPageItemCompat(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context=context;
        topMarginPx = getResources().getDimensionPixelSize(R.dimen.page_item_edit_padding_top);
        getResources().getDimensionPixelSize(R.dimen.page_item_edit_padding_bottom);
        setBackgroundColor(Color.TRANSPARENT);
        itemView = View.inflate(getContext(), R.layout.activity_main_fragmentpager_item, null);
        imageView = (ImageView) itemView.findViewById(R.id.page_item_image);
        textLayout=(LinearLayout) itemView.findViewById(R.id.text_layout);
        titleView = (TextView) itemView.findViewById(R.id.page_item_text);
        descView = (TextView) itemView.findViewById(R.id.page_item_text_desc);
        deleteButton = (ImageButton) itemView.findViewById(R.id.page_item_btn_delete);
        this.addView(itemView);
    }

    /**
     * Decelerating 1 s fade from transparent to opaque. It swaps in currentDrawable at start and
     * clears itself at end.
     */
    private Animation getInAdvAnim() {
        Animation anim = new AlphaAnimation(0.0F, 1.0F);
        anim.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.decelerate_interpolator));
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView.setImageDrawable(currentDrawable);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.clearAnimation();
            }
        });
        return anim;
    }

    /**
     * Accelerating 1 s fade to transparent. Its end listener empties the image and starts the
     * fade-in, chaining the two halves.
     */
    private Animation getOutAdvAnim() {
        Animation anim = new AlphaAnimation(1.0F, 0.0F);
        anim.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator));
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageDrawable(null);
                imageView.clearAnimation();
                imageView.startAnimation(getInAdvAnim());
            }
        });
        return anim;
    }

    /**
     * Set the imageDrawable
     * @param drawable
     * @param backgroundIndex
     */
    public void setItemDrawable(Drawable drawable,int backgroundIndex) {
        // CENTER_INSIDE keeps the whole image visible and does not enlarge it; the background goes
        // on the image view.
        currentDrawable = drawable;
        imageView.setImageDrawable(currentDrawable);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundResource(itemBackgrounds[backgroundIndex]);
    }

    public void setSizedDrawable(Drawable drawable,int backgroundIndex, int size) {
        currentDrawable = drawable;
        imageView.setImageDrawable(currentDrawable);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Assumes the image's parent in the inflated layout is a RelativeLayout, or this cast
        // fails. Width and height get the same value, so the image is square.
        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)imageView.getLayoutParams();
        lp.width=size;
        lp.height=size;
        lp.topMargin=topMarginPx;
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setLayoutParams(lp);
        // Unlike the other setters, this puts the background on the whole inflated item, not on
        // the image view.
        itemView.setBackgroundResource(itemBackgrounds[backgroundIndex]);
    }

    public void setDeleteListener(OnClickListener listener,int idx) {
        if (null != deleteButton) {
            // The index is stored under a tag key so one listener shared by many tiles can read
            // which item was clicked.
            deleteButton.setTag(R.id.tag_item_idx,idx);
            deleteButton.setOnClickListener(listener);
        }
    }

    public void setFitXYDrawable(Drawable drawable,int backgroundIndex) {
        currentDrawable = drawable;
        imageView.setImageDrawable(currentDrawable);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundResource(itemBackgrounds[backgroundIndex]);
    }

    public void setDownImageDrawable(Drawable drawable) {
        currentDrawable = drawable;
        // The old image stays visible while it fades out. The new drawable appears only when the
        // fade-in starts.
        imageView.startAnimation(getOutAdvAnim());
    }

    public void setEditMode(boolean isEnable){
        editMode=isEnable;
        deleteButton.setVisibility((editMode?View.VISIBLE:View.GONE));
    }

    public void setImageBackground(int backgroundIndex) {

        // Puts the background resource in as the image content, not as the view background.
        imageView.setImageResource(itemBackgrounds[backgroundIndex]);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }


    /**
     * Set the imagebackground
     * @param resId
     */
    public void setMyImageBackground(int resId) {

        // Decoding a large resource can run out of memory. The error is printed and the image is
        // left as it was.
        try{
            imageView.setImageResource(resId);
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }
    }



    /**
     * Set the descViewVisibility
     * @param visibility
     */
    public void setMyDescViewVisibility(int visibility){
        descView.setVisibility(visibility);
        descView.setGravity(Gravity.CENTER_VERTICAL);
    }



    /**
     * Set the image drawable
     * @param image
     */
    public void setMyImageDrawable(Drawable image) {

        currentDrawable = image;
        imageView.setImageDrawable(currentDrawable);


    }

    /**
     * Set the text
     * @param text
     */
    public void setMyTextView(String text) {

        titleView.setText(text);
    }

    /**
     * Set the description text
     * @param text
     */
    public void setMyTextViewDesc(String text) {

        descView.setText(text);
    }

    /**
     * Position the text layout according to the background picture type.
     * @param type
     */
    public void setMyType(int type){
        if(textLayout!=null){
            RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)textLayout.getLayoutParams();
            switch (type) {
                case R.drawable.def_larg:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case R.drawable.def_midd:
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case R.drawable.def_small:
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;

                default:
                    return;
            }
            // Reassigning the params makes the layout apply the new rules.
            textLayout.setLayoutParams(lp);
        }



    }
}
