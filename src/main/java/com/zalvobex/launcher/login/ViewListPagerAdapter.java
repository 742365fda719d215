/*
 * Pages through a fixed list of ready-made Views: each page's key object is the View itself, added
 * to and removed from the ViewPager by position.
 */
package com.zalvobex.launcher.login;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewListPagerAdapter(List<View> views) {
        // The caller's list is kept by reference, so its size at call time drives getCount.
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        ((ViewPager) container).addView(views.get(i));
        return views.get(i);
    }
    @Override
    public void destroyItem(ViewGroup container, int i, Object object) {
        ((ViewPager) container).removeView(views.get(i));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
