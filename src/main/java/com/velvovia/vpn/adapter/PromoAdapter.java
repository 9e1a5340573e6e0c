/*
 * Binds promoted apps (AdItem) into item rows that show a name and an icon. A SpecialAppItem row
 * loads an ad wall into the row view and shows a fixed drawable. Any other item gets its installed
 * app icon, or else a cached or downloaded icon, plus a touch listener that passes the item to the
 * PromoClickListener. Rows are recycled through a MyAppViewHolder kept in the view tag.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.utils.VpnUtils;

import com.infvpn.pro.free.R;
import com.mobvista.msdk.out.MvWallHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.listener.AppTouchListener;
import com.velvovia.vpn.listener.PromoClickListener;
import com.velvovia.vpn.model.AdItem;
import com.velvovia.vpn.model.SpecialAppItem;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.SquareImageView;

import java.util.List;
import java.util.Map;

public class PromoAdapter extends BaseAdapter {

    private PromoClickListener listener;
    private LayoutInflater inflater;
    private Context context;
    private List<AdItem> items;
    private ImageLoader imageLoader;

    public PromoAdapter(Context context, List<AdItem> items, PromoClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * Reads the wall id from the manifest meta-data "MOB_VISTA_AD_WALL" and overrides three colors
     * with one resource id. It then loads the wall into the given layout, and this happens again
     * each time a special row is bound.
     */
    private void loadAdWall(ViewGroup layout) {
        Map<String, Object> properties = MvWallHandler.getWallProperties(VpnUtils.getMetaDataString(context, "MOB_VISTA_AD_WALL", null));
        properties.put("wall_status_color", R.color.theme_title_color);
        properties.put("wall_navigation_color", R.color.theme_title_color);
        properties.put("wall_title_background_color", R.color.theme_title_color);
        MvWallHandler mvWallHandler = new MvWallHandler(properties, context, layout);
        mvWallHandler.load();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyAppViewHolder viewHolder;
        View view;
        AdItem adItem = items.get(position);
        if (convertView == null) {
            viewHolder = new MyAppViewHolder();
            view = inflater.inflate(R.layout.layout_my_app_item, null);
            viewHolder.layout = (RelativeLayout) view.findViewById(R.id.app_icon_layout);
            viewHolder.icon = (SquareImageView) view.findViewById(R.id.app_icon_imageview);
            viewHolder.uninstallIcon = (SquareImageView) view.findViewById(R.id.icon_uninstall);
            viewHolder.name = (TextView) view.findViewById(R.id.app_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (MyAppViewHolder) convertView.getTag();
            view = convertView;
        }

        // A null item leaves the row's views exactly as they were last bound.
        if (adItem != null) {
            viewHolder.name.setText(adItem.name);
            if (adItem instanceof SpecialAppItem) {
                loadAdWall((ViewGroup) view);
                viewHolder.icon.setImageResource(R.drawable.christmas_tree_master);
                viewHolder.uninstallIcon.setVisibility(View.INVISIBLE);
                // A recycled row drops the touch handling of the app it showed before.
                viewHolder.layout.setOnTouchListener(null);
            } else {
                // If the package is installed, its own icon is shown with no uninstall badge. Any
                // exception, such as the package not being found, falls back to the icon cached
                // for iconUrl, with the badge shown only when showUninstallIcon() says so.
                Drawable drawable = null;
                try {
                    drawable = context.getPackageManager().getApplicationIcon(adItem.packageName);
                    viewHolder.uninstallIcon.setVisibility(View.INVISIBLE);
                } catch (Exception ignored) {
                    drawable = AppUtils.loadCachedIcon(context, adItem.iconUrl);
                    viewHolder.uninstallIcon.setVisibility(adItem.showUninstallIcon() ? View.VISIBLE : View.INVISIBLE);
                }

                // When nothing is cached, ImageLoader fetches iconUrl and sets it on the view once
                // it has loaded.
                if (drawable != null) {
                    viewHolder.icon.setImageDrawable(drawable);
                } else {
                    imageLoader.displayImage(adItem.iconUrl, viewHolder.icon);
                }
                // A new listener is attached on every bind, replacing the one for the item the row
                // showed before.
                viewHolder.layout.setOnTouchListener(new AppTouchListener(adItem, listener));
            }
        }
        return view;
    }

    private static class MyAppViewHolder {
        RelativeLayout layout;
        SquareImageView icon;
        SquareImageView uninstallIcon;
        TextView name;
    }
}
