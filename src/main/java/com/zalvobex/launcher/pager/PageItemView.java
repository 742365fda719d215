/*
 * Shows one launcher page: a layout of tile views chosen by the page's mode, with each tile filled
 * from one entry of the page's item list. bind() inflates the layout, then sets each tile's title,
 * description, edit state and image; recycle() discards all of it so the adapter can bind the view
 * to another page. Taps become Handler messages. A tile click sends messageWhat and a delete tap
 * sends messageWhat + 1, both with the PageItem as obj. A tap beside the tiles sends messageWhat
 * with arg1 or arg2 set to 1. Pressing a tile pads it inward until release.
 */
package com.zalvobex.launcher.pager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalvobex.launcher.util.AsyncImageLoader;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.ConfigParser;
import com.zalvobex.launcher.util.DeviceHelper;
import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.views.basic.FragmentPageItemCompat;
import com.pep.platform.R;

import java.util.ArrayList;

public class PageItemView extends FrameLayout {
	/**
	 * Shared by all instances and overwritten from dimension resources by each constructor; the
	 * values 72 and 12 apply only before the first view is built.
	 */
	private static int iconSize = 72;
	private static int clipPadding = 12;
	private PackageManager packageManager;
	private ConfigParser.PageInfo pageData;
	private ArrayList<SeatInfo> seats;
	private ArrayList<FragmentPageItemCompat> seatViews;
	private final Handler handler;
	private final int messageWhat;

	/**
	 * Pairs a tile's view id in the layout with its default background, which also serves as the
	 * tile's size class and type.
	 */
	private class SeatInfo {
		public int seatId = 0;
		public int seatImage = R.drawable.def_small;
		
		public SeatInfo(int id, int image) {
			this.seatId = id;
			this.seatImage = image;
		}
	}

	public PageItemView(Context context, Handler handler, int messageWhat) {
		super(context);
		this.packageManager = getContext().getPackageManager();
		this.handler = handler;
		this.messageWhat = messageWhat;
		
		Resources res = this.getResources();
		PageItemView.iconSize = res.getDimensionPixelSize(R.dimen.page_item_icon_w_h);
		PageItemView.clipPadding = res.getDimensionPixelSize(R.dimen.page_item_clip_padding);
		
	} 
	
	/**
	 * Returns null when the package is not installed, has no icon, or the icon resource is
	 * missing. Otherwise it asks for the xxhdpi variant, which setSizedDrawable then sizes to
	 * iconSize.
	 */
	private Drawable loadAppIcon(String packageName) {
		final PackageManager pm = packageManager;

		Resources resources = null;
		try {
			resources = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		Drawable d = null;
		if (resources != null) {
			ApplicationInfo ai = null;
			try {
				ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}
		
			int icon = 0;
			if (ai != null && ai.icon != 0) {
				icon = ai.icon;
				try {
					d = resources.getDrawableForDensity(icon, DisplayMetrics.DENSITY_XXHIGH);
				} catch (Resources.NotFoundException e) {
					d = null;
				}
			}
		}
		
		return d;
	}
	
	/**
	 * Returns the item's dispIcon unless it names the placeholder image for the tile's size; the
	 * empty string then sends bind() to a local fallback. For example, a medium tile with
	 * "images/def_midd.png" gives "", while "images/def_larg.png" is returned as is. A null
	 * dispIcon is returned as null and is also treated as empty.
	 */
	private String pickImagePath(ConfigParser.PageItem item, int seatImage) {
		String ret = "";
		
		switch (seatImage) {
		case R.drawable.def_larg:
			if (!"images/def_larg.png".equals(item.dispIcon)) {
				ret = item.dispIcon;
			}
			break;
		case R.drawable.def_midd:
			if (!"images/def_midd.png".equals(item.dispIcon)) {
				ret = item.dispIcon;
			}
			break;
		case R.drawable.def_small:
		default:
			if (!"images/def_small.png".equals(item.dispIcon)) {
				ret = item.dispIcon;
			}
			break;
		}
		return ret;
	}
	
	/**
	 * Maps the package string to a drawable resource id through CommonUtils.lookupCode. Returns
	 * null when no id is found or when decoding runs out of memory.
	 */
	private Drawable loadDrawable(String path) {
		Integer resID = CommonUtils.lookupCode(path);
		Drawable dw = null; 
		try { 
			if (resID != null) {
				dw = this.getResources().getDrawable(resID);
			}
		} catch (OutOfMemoryError e) { 
			e.printStackTrace(); 
		}
		return dw;
	}
	
	/**
	 * Modes 1 to 8 pick layouts with 2, 3, 4, 5, 4, 5, 6 and 7 tiles, and any other mode gives the
	 * eight-tile layout. The order of seats here is the order in which bind() assigns items.
	 */
	private void setupViews(int mode) {
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		seats = new ArrayList<SeatInfo>();
		seatViews = new ArrayList<FragmentPageItemCompat>();
		int res = 0;
		switch (mode) {
		case 1:
			res = R.layout.projects_view_one2one;
			seats.add(new SeatInfo(R.id.seat1_1, R.drawable.def_larg));
			seats.add(new SeatInfo(R.id.seat1_2, R.drawable.def_larg));
			break;
		case 2:
			res = R.layout.projects_view_one2two;
			seats.add(new SeatInfo(R.id.seat2_1, R.drawable.def_larg));
			seats.add(new SeatInfo(R.id.seat2_2, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat2_3, R.drawable.def_midd));
			break;
		case 3:
			res = R.layout.projects_view_one2three;
			seats.add(new SeatInfo(R.id.seat3_1, R.drawable.def_larg));
			seats.add(new SeatInfo(R.id.seat3_2, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat3_3, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat3_4, R.drawable.def_small));
			break;
		case 4:
			res = R.layout.projects_view_one2four;
			seats.add(new SeatInfo(R.id.seat4_1, R.drawable.def_larg));
			seats.add(new SeatInfo(R.id.seat4_2, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat4_3, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat4_4, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat4_5, R.drawable.def_small));
			break;
		case 5:
			res = R.layout.projects_view_two2two;
			seats.add(new SeatInfo(R.id.seat5_1, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat5_2, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat5_3, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat5_4, R.drawable.def_midd));
			break;
		case 6:
			res = R.layout.projects_view_two2three;
			seats.add(new SeatInfo(R.id.seat6_1, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat6_2, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat6_3, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat6_4, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat6_5, R.drawable.def_small));
			break;
		case 7:
			res = R.layout.projects_view_two2four;
			seats.add(new SeatInfo(R.id.seat7_1, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat7_2, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat7_3, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat7_4, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat7_5, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat7_6, R.drawable.def_small));
			break;
		case 8:
			res = R.layout.projects_view_three2four;
			seats.add(new SeatInfo(R.id.seat8_1, R.drawable.def_midd));
			seats.add(new SeatInfo(R.id.seat8_2, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat8_3, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat8_4, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat8_5, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat8_6, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat8_7, R.drawable.def_small));
			break;
		default:
			res = R.layout.projects_view_four2four;
			seats.add(new SeatInfo(R.id.seat9_1, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat9_2, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat9_3, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat9_4, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat9_5, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat9_6, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat9_7, R.drawable.def_small));
			seats.add(new SeatInfo(R.id.seat9_8, R.drawable.def_small));
			break;
		}
		// Inflated without a parent and added below as this view's only child, which the touch
		// listeners fetch with getChildAt(0).
		View layout = inflater.inflate(res, null);
		int i = 0;
		for (SeatInfo seatInfo : seats) {
			FragmentPageItemCompat seat = (FragmentPageItemCompat) layout.findViewById(seatInfo.seatId);
			seat.setMyImageBackground(seatInfo.seatImage);
			// The tile's position in seats is stored on it and passed to the delete control, so
			// clicks can map back to pageData.items by index.
			seat.setTag(R.id.tag_item_idx, i);
			seat.setOnClickListener(clickListener);
			seat.setDeleteListener(clickListener, i);
			seat.setOnTouchListener(paddingTouchListener);
			seatViews.add(seat);
			i++;
		}
		layout.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setOnTouchListener(edgeTouchListener);
		
		addView(layout);
	}
	
	/**
	 * Returns false so the tile's click listener still receives the tap after the padding change.
	 */
	private final View.OnTouchListener paddingTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			View page = PageItemView.this.getChildAt(0);
			if (page != null) {
				FragmentPageItemCompat seat = (FragmentPageItemCompat) page.findViewById(v.getId());
				if (seat != null) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						seat.setPadding(clipPadding, clipPadding, clipPadding, clipPadding);
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						seat.setPadding(0, 0, 0, 0);
						break;
					default:
						break;
					}
				}
			}
			return false;
		}
		
	};
	
	// a tap left of the first seat or right of the last one asks the handler to change page
	private final View.OnTouchListener edgeTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == PageItemView.this.getId()) {
				float x = event.getRawX();
				switch (event.getAction()) {
				// Returning true on down is what lets this view receive the matching ACTION_UP.
				case MotionEvent.ACTION_DOWN:
					return true;
				case MotionEvent.ACTION_UP:
					RelativeLayout page = (RelativeLayout) PageItemView.this.getChildAt(0);
					if (page != null) {
						int children = page.getChildCount();
						// At least two children are needed to define both edges. x is a raw screen
						// coordinate, while the bounds are the first tile's left edge and the last
						// tile's right edge within the page layout. For example, with the first
						// tile's left at 40 and the last tile at 900 with width 300, right is
						// 1200: x 20 sends arg1 1, x 1250 sends arg2 1, and x 600 sends nothing.
						if (children > 1) {
							View first = page.getChildAt(0);
							View last = page.getChildAt(children - 1);
							if ((first != null) && (last != null)) {
								int left = first.getLeft();
								int right = last.getLeft() + last.getWidth();
								Message msg = null;
								if (x < left) {
									msg = PageItemView.this.handler.obtainMessage(PageItemView.this.messageWhat, 1, 0, null);
								} else if (x > right) {
									msg = PageItemView.this.handler.obtainMessage(PageItemView.this.messageWhat, 0, 1, null);
								} else {
									return true;
								}
								PageItemView.this.handler.sendMessage(msg);
							}
						}
					}
					return true;
				default:
					return false;
				}
			}
			return false;
		}
		
	};
	
	/**
	 * Both branches look up the item by the index stored under tag_item_idx and drop the tap when
	 * the page has no items or the index is out of range; only the what value differs.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			int index = 0;
			Message msg = null;
			switch (viewId) {
			case R.id.page_item_btn_delete:
				index = (Integer)v.getTag(R.id.tag_item_idx);
				if (PageItemView.this.pageData != null && PageItemView.this.pageData.items != null && !PageItemView.this.pageData.items.isEmpty()) {
					if (index >= 0 && index < PageItemView.this.pageData.items.size()) {
						msg = PageItemView.this.handler.obtainMessage(PageItemView.this.messageWhat + 1, 0, 0, PageItemView.this.pageData.items.get(index));
					} else {
						return;
					}
				} else {
					return;
				}
				break;
			default:
				index = (Integer)v.getTag(R.id.tag_item_idx);
				if (PageItemView.this.pageData != null && PageItemView.this.pageData.items != null && !PageItemView.this.pageData.items.isEmpty()) {
					if (index >= 0 && index < PageItemView.this.pageData.items.size()) {
						msg = PageItemView.this.handler.obtainMessage(PageItemView.this.messageWhat, 0, 0, PageItemView.this.pageData.items.get(index));
					} else {
						return;
					}
				} else {
					return;
				}
				break;
			}
			PageItemView.this.handler.sendMessage(msg);
		}
		
	};

	/**
	 * Leaves the view empty and without page data, so bind() must run before the view is shown
	 * again.
	 */
	public void recycle() {
		this.removeAllViewsInLayout();
		if ((seats != null) && !seats.isEmpty()) {
			seats.clear();
			seats = null;
		}
		if ((seatViews != null) && !seatViews.isEmpty()) {
			seatViews.clear();
			seatViews = null;
		}
		pageData = null;
	}
	
	/**
	 * Has no effect; a view reused at the same position keeps showing its earlier binding.
	 */
	public void reset() {
	}
	
	/**
	 * Builds and adds a fresh layout on every call, so it must follow construction or recycle(),
	 * keeping the page layout as the only child.
	 */
	public void bind(ConfigParser.PageInfo info, String source, boolean isEditMode) {
		pageData = info;
		
		setupViews(pageData.mode);
		
		if ((seatViews != null) && !seatViews.isEmpty()) {
			if ((pageData.items != null) && !pageData.items.isEmpty()) {
				// Items and tiles are paired by index, and tiles beyond the item count get
				// setImageBackground(index). For example, mode 3 with two items fills tiles 0 and
				// 1 and leaves tiles 2 and 3 as backgrounds; items beyond the tile count are not
				// shown.
				int children = pageData.items.size();
				int index = 0;
				AsyncImageLoader imageLoader = AsyncImageLoader.getInstance();
				for (FragmentPageItemCompat seatView : seatViews) {
					if (index < children) {
						ConfigParser.PageItem item = pageData.items.get(index);
						seatView.setMyType(seats.get(index).seatImage);
						seatView.setMyTextView(DeviceUtils.isChineseLanguage() ? item.chs : item.eng);
						seatView.setMyTextViewDesc(DeviceUtils.isChineseLanguage() ? item.descChs : item.descEng);
						// The delete control is enabled only for custom items in edit mode, and
						// only when DeviceHelper allows the package.
						seatView.setEditMode((item.isCustom && isEditMode) && DeviceHelper.isPackageAllowed(item.pkg));
						
						String iconPath = pickImagePath(item, seats.get(index).seatImage);
						if (!TextUtils.isEmpty(iconPath)) {
							// A configured image path is prefixed with the source given by the
							// adapter, and the full path is stored as the tile's plain tag before
							// loading starts.
							iconPath = source + iconPath;
							if (imageLoader != null) {
								seatView.setTag(iconPath);
								CommonUtils.loadPageItemImage(seatView, iconPath);
							}
						} else {
							// With no image path, the add tile uses a bundled drawable, a custom
							// item shows its installed app's icon at iconSize, and other items use
							// a drawable resource found by package name. When no resource is
							// found, the tile keeps its default background.
							if ("PKG_ADD_ITEM".equals(item.pkg)) {
								Drawable drawable = this.getContext().getResources().getDrawable(R.raw.item_add);
								seatView.setItemDrawable(drawable, index);
							} else {
								if (item.isCustom){
									seatView.setSizedDrawable(loadAppIcon(item.pkg), index, PageItemView.iconSize);
								} else {
									Drawable drawable = loadDrawable(item.pkg);
									if (drawable != null) {
										seatView.setFitXYDrawable(drawable, index);
									}
								}
							}
						}
					} else {
						seatView.setImageBackground(index);
					}
					index++;
				}
			}
		}
	}

}
