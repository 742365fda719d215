/*
 * Binds a list of AppItem to rows of the app_select_item layout, showing each item's icon, name
 * and a selected or unselected mark. The adapter keeps the caller's list itself, so a change to an
 * item's selected flag shows whenever that row is next bound.
 */
package com.zalvobex.launcher.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pep.platform.R;

import java.util.ArrayList;

public class AppSelectAdapter extends BaseAdapter {
    private final LayoutInflater inflater; 
    private final ArrayList<AppItem> apps; 
    
    public AppSelectAdapter(Context context, ArrayList<AppItem> apps) {
        this.inflater = LayoutInflater.from(context);
        this.apps = apps;
        context.getResources().getColor(R.color.device_manager_label_text_color);
    }
    
    public int getCount() {
        return apps.size();
    }

    public Object getItem(int position) {
        return apps.get(position);
    }

    /**
     * The position doubles as the row id, so ids are not stable if the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Inflates a row and caches its three child views in the tag only when no recycled view is
     * given. A recycled row reuses the cached views, which avoids repeated findViewById lookups.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_select_item, null);
            holder = new AppViewHolder();  
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_app_icon);  
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_app_name);
            holder.selectView = (ImageView) convertView.findViewById(R.id.iv_app_select);
            convertView.setTag(holder);  
        } else {        
            holder = (AppViewHolder) convertView.getTag();  
        }
        
        if (convertView != null) {
            AppItem item = apps.get(position);
            // A null entry leaves the row's views untouched, so a recycled row keeps the content
            // of the item it last showed.
            if (item != null) {
                holder.iconView.setImageDrawable(item.getIcon());
                holder.nameView.setText(item.getName());
                // The selected flag picks between two raw images.
                holder.selectView.setImageResource(item.isSelected() ? R.raw.app_selected : R.raw.app_unselect);
            }
        }
        
        return convertView;
    }
    
    private class AppViewHolder {
        ImageView iconView;  
        TextView nameView;
        ImageView selectView;
    }
}
