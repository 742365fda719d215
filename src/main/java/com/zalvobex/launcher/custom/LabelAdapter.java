/*
 * Binds a list of LabelItem to rows of label_item_layout, each with an icon and a text. At most
 * one row, chosen by selectedIndex, is drawn as selected, with the highlight background, the
 * selected icon and the selected text color. The index starts at -1, so at first no row matches.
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

public class LabelAdapter extends BaseAdapter {
    /**
     * Describes one label: its text and two drawable resource ids for the normal and selected
     * states. The id is stored but not used by this adapter, since getItemId returns the position.
     */
    public static class LabelItem {
        public String label;
        public int id;
        public int normalIcon;
        public int selectedIcon;
        
        public LabelItem(int id, String label, int normalIcon, int selectedIcon) {
            this.id = id;
            this.label = label;
            this.normalIcon = normalIcon;
            this.selectedIcon = selectedIcon;
        }
    }
    
    private final LayoutInflater inflater; 
    private final ArrayList<LabelItem> items; 
    private int selectedIndex;
    private int normalTextColor;
    private int selectedTextColor;
    
    public LabelAdapter(Context context, ArrayList<LabelItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        selectedIndex = -1;
        // As an ARGB color int, -1 is 0xFFFFFFFF, which is opaque white, so selected text is drawn
        // white.
        selectedTextColor = -1;
        normalTextColor = context.getResources().getColor(R.color.device_manager_label_text_color);
    }
    
    /**
     * Only stores the index, with no range check; an index outside 0 to count-1 highlights no row.
     * Rows show the change only when they are bound again.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
    
    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.label_item_layout, null);
            holder = new LabelViewHolder();  
            holder.imageView = (ImageView)convertView.findViewById(R.id.labelImageView);  
            holder.textView = (TextView)convertView.findViewById(R.id.labelTextView);  
            convertView.setTag(holder);  
        } else {        
            holder = (LabelViewHolder)convertView.getTag();  
        }
        
        if (convertView != null) {
            LabelItem item = items.get(position);
            if (item != null) {
                //can change item bg.
                convertView.setBackgroundResource(selectedIndex == position ? R.color.device_manager_list_item_sel : R.color.transparent);
                holder.imageView.setImageResource(selectedIndex == position ? item.selectedIcon : item.normalIcon);
                holder.textView.setTextColor(selectedIndex == position ? selectedTextColor : normalTextColor);
                holder.textView.setText(item.label);
            }
        }
        
        return convertView;
    }
    
    private class LabelViewHolder {
        ImageView imageView;  
        TextView textView;
    }
}
