/*
 * Horizontal navigation bar that inflates a layout holding a scroll container and fills it with
 * one fixed-size button per SeriesInfo. setNavItems rebuilds the buttons and two lookup maps: one
 * from button id to x offset and one from the id's decimal string to list index. getButtonX and
 * getIndexByKey read those maps, so they return data only after setNavItems has run.
 * setCurrentSelect and scrollToButton take the same decimal id string. Button clicks go to the
 * registered NavgClickListener.
 */
package com.zalvobex.launcher.views.basic;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvobex.launcher.util.ConfigParser;
import com.zalvobex.launcher.util.DeviceUtils;
import com.pep.platform.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionBarCompat extends LinearLayout implements View.OnClickListener {
    /**
     * 顶层导航栏自定义view
     * 具有水平滚动条效果
     */
    
    /**
     * 导航栏点击事件
     */
    public interface NavgClickListener {
        /**
         * Receives the clicked Button, whose view id is the series id.
         */
        void onClick(View v);
    }
    private Context context;
    private View rootView;
    private LinearLayout scrollContainer;
    private NavgClickListener navListener;

    //导航栏位置
    private Map<Integer, Integer> tabPositions;
    /**
     * Keyed by String.valueOf(series id), valued by list position.
     */
    private Map<String, Integer> tabIndexByKey;

    /**
     * Re-read from resources on every addNavButton call.
     */
    private int btnMarg = 0;
    /**
     * Total container width, recomputed per added button, so after the loop it covers the last
     * index.
     */
    private int containsLinearBarWidth = 0;
    /**
     * Last button width less 10 px. The local in addNavButton shadows this field.
     */
    private int btnWidth = 0;

    private int normalTextColor;
    private int selectedTextColor;
    private int normalTextSize;
    private int selectedTextSize;

    public ActionBarCompat(Context context) {
        super(context);
        init(context);
    }

    public ActionBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionBarCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void inflateLayout() {
        rootView = View.inflate(context, R.layout.actionbar_compat, null);
        this.addView(rootView);
        scrollContainer = (LinearLayout) rootView.findViewById(R.id.actionbar_compat_head_scroll_liners);
    }

    /**
     * Maps are created here, before setNavItems can run. Colours and sizes are read before any
     * button is styled with them.
     */
    private void init(Context context) {
        this.context = context;
        tabPositions = new HashMap<>();
        tabIndexByKey = new HashMap<>();
        //初始化颜色
        normalTextColor = this.context.getResources().getColor(R.color.home_navg_font_color);
        selectedTextColor = this.context.getResources().getColor(R.color.home_navg_press_font_color);
        //初始化字体大小
        normalTextSize = this.context.getResources().getDimensionPixelSize(R.dimen.home_navg_font_size);
        selectedTextSize = this.context.getResources().getDimensionPixelSize(R.dimen.home_navg_sel_font_size);
        inflateLayout();
    }

    /**
     * X offset is btnMarg*index + 5 + btnWidth*index. With margin 10 and width 100, index 2 gives
     * 225, and the container width becomes 325.
     */
    private void addNavButton(ConfigParser.SeriesInfo seriesInfo, int index) {
        Button button = new Button(context);
        // Zero is a fully transparent colour, so only the text shows.
        button.setBackgroundColor(0);
        button.setOnClickListener(this);

        int btnWidth = (int) getResources().getDimension(R.dimen.actionbar_button_width);
        int btnHeight = (int) getResources().getDimension(R.dimen.actionbar_button_height);
        btnMarg = (int) getResources().getDimension(R.dimen.actionbar_button_marg);

        LayoutParams params = new LayoutParams(btnWidth, btnHeight);
        params.rightMargin = btnMarg;
        button.setLayoutParams(params);
        button.setPadding(0, 0, 0, 0);

        int naturalId = seriesInfo.id;
        // The series id doubles as view id, and findViewById looks buttons up by it. A duplicate
        // id overwrites the map entries, and the lookup returns the first matching child.
        button.setId(naturalId);
        String text = DeviceUtils.isChineseLanguage() ? seriesInfo.chs: seriesInfo.eng;
        button.setText(text);
        button.setTextColor(normalTextColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        button.setMaxLines(1);

        scrollContainer.addView(button);

        containsLinearBarWidth = (btnMarg * index + 5)+btnWidth * index+btnWidth;
        this.btnWidth = btnWidth-10;
        tabPositions.put(naturalId, (btnMarg * index + 5)+btnWidth * index);
        tabIndexByKey.put(String.valueOf(seriesInfo.id), index);
    }

    public int getButtonX(int btnId) {
        if (tabPositions != null && tabPositions.containsKey(btnId)) {
            return tabPositions.get(btnId);
        }
        // Unknown ids return 0. No real button sits at 0, since the first offset is 5.
        return 0;
    }

    public int getIndexByKey(String key) {
        if (tabIndexByKey.containsKey(key)) {
            return tabIndexByKey.get(key);
        }
        return -1;
    }

    public void setNavItems(List<ConfigParser.SeriesInfo> seriesList) {
        if (seriesList == null)
            return;
        // Clears old buttons and the position and index maps, so no id from an earlier list stays.
        if (scrollContainer != null && scrollContainer.getChildCount() != 0){
            scrollContainer.removeAllViews();
        }
        tabPositions.clear();
        tabIndexByKey.clear();
        for (int i = 0; i < seriesList.size(); i++) {
            addNavButton(seriesList.get(i), i);
        }
        // Widens the container to the summed width so all buttons stay in one row and can scroll.
        if (containsLinearBarWidth > 0) {
            scrollContainer
                    .setLayoutParams(new LinearLayout.LayoutParams(containsLinearBarWidth, LayoutParams.WRAP_CONTENT));
        }
    }

    public void scrollToButton(String key) {
        if (TextUtils.isEmpty(key)){
            return;
        }
        // A key that is not a decimal integer throws NumberFormatException.
        int btnId = Integer.valueOf(key);
        Button button = (Button) scrollContainer.findViewById(btnId);
        if (button != null) {
            // Asks the scrolling ancestors to bring the button's bounds on screen at once, without
            // animation.
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
        }
    }

    public int getBtnMarg() {
        return btnMarg;
    }
    public int getBtnWidth() {
        return btnWidth;
    }
    public int getContainsLinearBarWidth() {
        return containsLinearBarWidth;
    }

    @Override
    public void onClick(View v) {

        if (navListener != null) {
            navListener.onClick(v);
        }
    }

    /**
     * Passing toString() back to setText drops the bold span set by setCurrentSelect. This returns
     * every other button to plain, normal-size text.
     */
    private void resetButtonStyles(int btnId) {
        int childCount = scrollContainer.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            Button cur = (Button) scrollContainer.getChildAt(i);
            if (cur != null && cur.getId() != btnId) {
                cur.setTextColor(normalTextColor);
                cur.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
                String text = cur.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    cur.setText(text);
                }
            }
        }
    }

    public void setCurrentSelect(String key) {
        if (TextUtils.isEmpty(key)){
            return;
        }
        int btnId = Integer.valueOf(key);
        // Reset runs first, so only one button looks selected at a time.
        resetButtonStyles(btnId);
        Button button = (Button) scrollContainer.findViewById(btnId);
        if (button != null) {
            button.setTextColor(selectedTextColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
            String text = button.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                SpannableString spText = new SpannableString(text);
                spText.setSpan(new StyleSpan(Typeface.BOLD), 0, spText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(spText);
            }
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
        }
    }

    public void setNavgListener(NavgClickListener listener) {
        navListener = listener;
    }

}
