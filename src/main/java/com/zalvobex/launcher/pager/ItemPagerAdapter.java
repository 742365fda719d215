/*
 * Supplies a ViewPager with one PageItemView per page description. Views for live positions are
 * kept in a map, and views of destroyed pages go into a pool for reuse. instantiateItem takes a
 * pooled view or builds a new one, binds it to the page and adds it to the pager; destroyItem
 * recycles the view back into the pool. Because getItemPosition always answers POSITION_NONE,
 * notifyDataSetChanged() makes the pager destroy and rebuild every page, which is how a changed
 * list or edit mode reaches the views.
 */
package com.zalvobex.launcher.pager;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalvobex.launcher.util.ConfigParser;
import com.zalvobex.launcher.util.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemPagerAdapter extends PagerAdapter {
	private final Context context;
	private final ArrayList<ConfigParser.PageInfo> items;
	private final ArrayList<PageItemView> recycledViews;
	private final HashMap<Integer, PageItemView> activeViews;
	private final String source;
	private final Handler handler;
	private final int messageWhat;
	private boolean editMode = false;

	public ItemPagerAdapter(Context context, ArrayList<ConfigParser.PageInfo> items, String source, Handler handler, int messageWhat) {
		super();
		this.context = context;
		this.items = items;
		this.activeViews = new HashMap<Integer, PageItemView>();
		this.recycledViews = new ArrayList<PageItemView>();
		this.source = source;
		this.handler = handler;
		this.messageWhat = messageWhat;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		FileLogger.logWarn("instantiateItem", "position:" + position);
		PageItemView view = null;
		// A position already on screen keeps its view and its binding; reset() does nothing, so an
		// edit-mode change does not reach that view here.
		if (activeViews.containsKey(position)) {
			view = activeViews.get(position);
			view.reset();
		} else {
			ConfigParser.PageInfo page = items.get(position);
			String state = "";
			if (recycledViews.isEmpty()) {
				view = new PageItemView(context, handler, messageWhat);
				state = "new ViewPagerItemView";
			} else {
				// Pooled views were emptied by recycle(), so bind() rebuilds their whole layout.
				view = recycledViews.get(0);
				recycledViews.remove(0);
				state = "get from mItemViewPool  left: " + recycledViews.size();
			}
			FileLogger.logWarn("instantiateItem", state);
			view.bind(page, source, editMode);
			
			activeViews.put(position, view);
			((ViewPager) container).addView(view);

		}
		return view;
	}
	
	/**
	 * Read only when a page is bound; pages already shown change only after
	 * notifyDataSetChanged().
	 */
	public void setEditMode(boolean isEditMode) {
		this.editMode = isEditMode;
	}
	
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		PageItemView view = (PageItemView) object;
		view.recycle();
		activeViews.remove(Integer.valueOf(position));
		((ViewPager) container).removeView(view);
		recycledViews.add(view);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Nothing is saved, so after a restore the pages are rebuilt from the items list.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
	
	@Override
	public void startUpdate(View container) {
	}
	
	@Override
	public void finishUpdate(View container) {
	}
	
	/**
	 * Recycles the pooled views and forgets the active ones without removing them from the pager.
	 */
	public void clearCaches() {
		if ((recycledViews != null) && !recycledViews.isEmpty()) {
			for (PageItemView view : recycledViews) {
				if (view != null) {
					view.recycle();
				}
			}
			recycledViews.clear();
		}
		if ((activeViews != null) && !activeViews.isEmpty()) {
			activeViews.clear();
		}
	}
	
	public ArrayList<ConfigParser.PageInfo> getItems() {
		return items;
	}
	
	public boolean getEditMode() {
		return editMode;
	}
}
