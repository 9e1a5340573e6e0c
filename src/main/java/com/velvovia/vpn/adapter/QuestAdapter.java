/*
 * Lists quests using two row kinds chosen by QuestItem.type. Type 0 rows are inflated from a
 * layout and filled from the item's fields. Type 1 items build their own view via createView.
 * getViewTypeCount returns TYPES.length and getItemViewType returns the raw type, so ListView only
 * recycles a row into another item of the same type.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.infvpn.pro.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.model.QuestItem;

import java.util.ArrayList;
import java.util.List;

public class QuestAdapter extends BaseAdapter {
    private Context context;
    private List<QuestItem> items;

    public QuestAdapter(Context context) {
        items = new ArrayList<>();
        this.context = context;
    }

    /**
     * A null list is allowed, since getCount then returns 0.
     */
    public void setItems(List<QuestItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return QuestItem.TYPES.length;
    }

    @Override
    public int getItemViewType(int position) {
        QuestItem item = items.get(position);
        // The ListView adapter contract requires this value to lie in 0 to getViewTypeCount() - 1,
        // so every type must be below TYPES.length.
        return item.type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestItem item = items.get(position);
        switch (item.type) {
            case 0: {
                QuestViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new QuestViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_quest_listitem, null);
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.textViewName);
                    viewHolder.descView = (TextView) convertView.findViewById(R.id.textViewDesc);
                    viewHolder.trafficView = (TextView) convertView.findViewById(R.id.textViewTraffic);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (QuestViewHolder) convertView.getTag();
                }
                bindQuestItem(viewHolder, item);
                break;
            }
            case 1:
                // These items supply their own view
                if (convertView == null) {
                    // A recycled type 1 view is returned unchanged, so it keeps the content of the
                    // item that first created it.
                    convertView = item.createView();
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    private void bindQuestItem(QuestViewHolder viewHolder, QuestItem item) {
        // Only type 0 items have the four views the holder expects.
        if (item.type != 0) {
            return;
        }

        // A non-empty key takes precedence over iconUrl. Only "rate", "share" and "googleLike" set
        // an icon here. The icon is cleared to transparent first so that a recycled row does not
        // show its previous image while the new one loads, or when the item sets none.
        viewHolder.icon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!TextUtils.isEmpty(item.key)) {
            if ("rate".equals(item.key) || "share".equals(item.key)) {
                ImageLoader.getInstance().displayImage("drawable://2130837780", viewHolder.icon);
            } else if ("googleLike".equals(item.key)) {
                ImageLoader.getInstance().displayImage("drawable://2130837844", viewHolder.icon);
            }
        } else if (!TextUtils.isEmpty(item.iconUrl)) {
            ImageLoader.getInstance().displayImage(item.iconUrl, viewHolder.icon);
        }
        viewHolder.titleView.setText(item.title);
        viewHolder.descView.setText(item.description);

        // The unit and then the value are passed, in that order, as format arguments to the
        // quest_add_traffic_modified string.
        viewHolder.trafficView.setText(context.getString(R.string.quest_add_traffic_modified,
                item.trafficUnit, item.trafficValue));
    }

    private static class QuestViewHolder {
        ImageView icon;
        TextView titleView;
        TextView descView;
        TextView trafficView;
    }
}
