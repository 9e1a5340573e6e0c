/*
 * Shows installed apps in a list, each with a switch that chooses whether the app's TCP traffic
 * goes through the tunnel (FORWARD) or bypasses it (DIRECT). getView reads each row's state from
 * the shared ForwardStrategyManager by package name, while the switch listener writes it by uid.
 * Turning a switch off first opens a warning dialog unless the "vpn_off_warning_dialog" preference
 * has been set to false, and the dialog's buttons then write the strategy. Row views are recycled
 * through an AppViewHolder stored as the row's tag.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.openvpn.ForwardStrategyManager;
import co.mellevel.lib.openvpn.TcpForwardServer;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.model.CustomAppInfo;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {

    public static final String TAG = AppListAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<CustomAppInfo> apps;
    /**
     * getView sets the holder as the row's tag, so a tap anywhere on the row toggles its switch,
     * which in turn fires checkedChangeListener.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppViewHolder viewHolder = (AppViewHolder) v.getTag();
            viewHolder.statusSwitch.toggle();
        }
    };
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // getView stores the row's CustomAppInfo as the switch tag, which is how this shared
            // listener knows which uid to update.
            final CustomAppInfo appInfo = (CustomAppInfo) buttonView.getTag();
            // The preference defaults to true, so the warning shows until the user ticks the
            // dialog's checkbox. The early return writes no strategy here and leaves that to the
            // dialog buttons, so while the dialog is open the switch already looks off but the app
            // is still FORWARD.
            if (AppContext.getPrefs().getBoolean("vpn_off_warning_dialog", true) && !isChecked) {
                showVpnOffWarning(buttonView, appInfo);
                return;
            }

            if (isChecked) {
                ForwardStrategyManager.getInstance().setStrategy(appInfo.uid,
                        TcpForwardServer.ForwardStrategy.FORWARD);
            } else {
                ForwardStrategyManager.getInstance().setStrategy(appInfo.uid,
                        TcpForwardServer.ForwardStrategy.DIRECT);
            }
        }
    };

    public AppListAdapter(Context context) {
        this.context = context;
        apps = new ArrayList<>();
    }

    /**
     * Keeps the given list itself rather than a copy. It must not be null, because getCount calls
     * size on it.
     */
    public void setApps(ArrayList<CustomAppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across setApps calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder viewHolder;
        View view;
        if (convertView == null) {
            viewHolder = new AppViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.layout_custmized_connect_app, null);
            viewHolder.icon = (ImageView) view.findViewById(R.id.app_icon_imageview);
            viewHolder.name = (TextView) view.findViewById(R.id.app_name_textview);
            viewHolder.statusSwitch = (SwitchCompat) view.findViewById(R.id.status_switch);
            view.setTag(viewHolder);
            view.setOnClickListener(itemClickListener);
        } else {
            viewHolder = (AppViewHolder) convertView.getTag();
            view = convertView;
        }

        CustomAppInfo appInfo = apps.get(position);
        // An app counts as enabled unless its strategy is exactly DIRECT. The lookup here uses the
        // package name, while the listener and the dialog write by uid.
        boolean isEnabled = ForwardStrategyManager.getInstance().findStrategy(appInfo.packageName) !=
                TcpForwardServer.ForwardStrategy.DIRECT;
        viewHolder.icon.setImageDrawable(appInfo.icon);
        viewHolder.name.setText(appInfo.appName);

        // The row view must be a ViewGroup. The switch is detached while it is rebound and then
        // appended again as the row's last child.
        ViewGroup container = (ViewGroup) view;
        container.removeView(viewHolder.statusSwitch);
        // The listener is cleared before setChecked so that binding a recycled row cannot fire
        // checkedChangeListener. Otherwise it would write a strategy or open the warning dialog
        // for whatever app the row now shows.
        viewHolder.statusSwitch.setOnCheckedChangeListener(null);
        // The tag must be set before the listener is re-attached, since the listener reads the tag
        // on every change.
        viewHolder.statusSwitch.setTag(appInfo);
        viewHolder.statusSwitch.setChecked(isEnabled);
        viewHolder.statusSwitch.setOnCheckedChangeListener(checkedChangeListener);
        container.addView(viewHolder.statusSwitch);
        return view;
    }

    /**
     * Each button sets both the switch and the strategy. For the negative button, setChecked(true)
     * also fires checkedChangeListener, which writes FORWARD a second time. Cancelling the dialog
     * turns the switch back on, as the strategy stays FORWARD.
     */
    private void showVpnOffWarning(final CompoundButton topCompound, final CustomAppInfo appInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View alertDialogView = LayoutInflater.from(context).inflate(R.layout.layout_vpn_off_warning_dialog, null);
        final CheckBox checkBox = (CheckBox) alertDialogView.findViewById(R.id.check_box);
        builder.setView(alertDialogView);
        builder.setTitle(com.wang.avi.R.string.app_name);
        builder.setMessage(appInfo.appName + " " + context.getString(R.string.vpn_off_warning_dialog_message_text));
        builder.setPositiveButton(context.getString(R.string.vpn_off_warning_dialog_positive_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                topCompound.setChecked(false);
                ForwardStrategyManager.getInstance().setStrategy(appInfo.uid,
                        TcpForwardServer.ForwardStrategy.DIRECT);
            }
        });
        builder.setNegativeButton(context.getString(R.string.vpn_off_warning_dialog_negative_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                topCompound.setChecked(true);
                ForwardStrategyManager.getInstance().setStrategy(appInfo.uid,
                        TcpForwardServer.ForwardStrategy.FORWARD);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                topCompound.setChecked(true);
            }
        });
        AlertDialog alertDialog = builder.show();
        // Dismissal follows every way the dialog closes, whether positive, negative or cancel. So
        // a ticked checkbox turns the warning off for good, whichever choice was made.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (checkBox.isChecked()) {
                    // commit writes synchronously, so the next toggle already sees false.
                    AppContext.getPrefs().edit().putBoolean("vpn_off_warning_dialog", false).commit();
                }
            }
        });
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    private static class AppViewHolder {
        ImageView icon;
        TextView name;
        SwitchCompat statusSwitch;
    }
}
