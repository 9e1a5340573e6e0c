/*
 * Feeds the server picker list. refresh rebuilds the nodes, with a country-less "fastest server"
 * placeholder first, followed by the VIP or free nodes from VpnManager depending on vipMode. It
 * also reloads which node counts as selected. bindView renders each node's country or the
 * fastest-server label, a yellow "VIP" prefix, the area, the flag and a signal icon, and it
 * highlights the selected row. The constructor calls refresh, so the list is filled from the
 * start.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.VipUtils;
import co.mellevel.lib.utils.VpnUtils;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends BaseAdapter {

    public static final String TAG = ServerListAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    private List<VpnNode> nodes;
    /**
     * Indexed by signal level, so only levels 0 to 4 are valid. For example, level 2 picks
     * server_signal_2.
     */
    private Drawable[] signalIcons;
    private VpnNode selectedNode;
    private boolean vipMode;

    public ServerListAdapter(Context context, boolean vipMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.vipMode = vipMode;
        this.signalIcons = new Drawable[5];
        this.signalIcons[0] = context.getResources().getDrawable(R.drawable.server_signal_full);
        this.signalIcons[1] = context.getResources().getDrawable(R.drawable.server_signal_1);
        this.signalIcons[2] = context.getResources().getDrawable(R.drawable.server_signal_2);
        this.signalIcons[3] = context.getResources().getDrawable(R.drawable.server_signal_3);
        this.signalIcons[4] = context.getResources().getDrawable(R.drawable.server_signal_4);
        refresh();
    }

    /**
     * Call this after the node lists or the saved selection change, because both are only read
     * here.
     */
    public void refresh() {
        this.nodes = buildNodeList();
        loadSelectedNode();
        notifyDataSetChanged();
    }

    /**
     * An empty "checked_country" means no explicit choice, which makes bindView highlight the
     * placeholder row. Otherwise the node currently in use wins over the one saved by AppUtils.
     */
    private void loadSelectedNode() {
        String country = AppContext.getPrefs().getString("checked_country", null);
        if (TextUtils.isEmpty(country)) {
            this.selectedNode = null;
        } else if (AppState.currentNode != null) {
            this.selectedNode = AppState.currentNode;
        } else {
            this.selectedNode = AppUtils.getSavedNode();
        }
    }

    private List<VpnNode> buildNodeList() {
        List<VpnNode> list = new ArrayList<>();
        // Placeholder entry shown as the fastest server
        VpnNode node = new VpnNode();
        node.setVip(vipMode);
        node.setDelay(3001);
        node.setSignalLevel(4);
        list.add(node);

        if (vipMode) {
            list.addAll(VpnManager.getInstance().getVipNodes(true));
        } else {
            list.addAll(VpnManager.getInstance().getFreeNodes(true));
        }
        return list;
    }

    @Override
    public int getCount() {
        return nodes == null ? 0 : nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnNode curNode = nodes.get(position);
        return curNode == null ? null : bindView(curNode, convertView);
    }

    private View bindView(VpnNode curNode, View convertView) {
        ServerViewHolder viewHolder;
        View view;
        if (convertView == null) {
            viewHolder = new ServerViewHolder();
            view = inflater.inflate(R.layout.activity_network_listitem, null);
            viewHolder.serverText = (TextView) view.findViewById(R.id.textViewServer);
            viewHolder.areaText = (TextView) view.findViewById(R.id.textViewArea);
            viewHolder.signalImage = (ImageView) view.findViewById(R.id.imageViewSignal);
            viewHolder.flagImage = (ImageView) view.findViewById(R.id.imageViewFlag);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ServerViewHolder) convertView.getTag();
            view = convertView;
        }

        String countryName;
        // An empty country is what marks the placeholder row.
        if (TextUtils.isEmpty(curNode.getCountry())) {
            countryName = context.getString(R.string.fastest_server);
        } else {
            countryName = VpnUtils.getCountryName(curNode.getCountry());
        }

        if (curNode.isVip()) {
            viewHolder.serverText.setText(buildVipLabel("VIP " + countryName));
        } else {
            viewHolder.serverText.setText(countryName);
        }

        // The area line is hidden when the area is empty, and it is made visible again explicitly
        // because rows are recycled.
        if (TextUtils.isEmpty(curNode.getArea())) {
            viewHolder.areaText.setVisibility(View.GONE);
        } else {
            viewHolder.areaText.setText(curNode.getArea());
            viewHolder.areaText.setVisibility(View.VISIBLE);
        }
        viewHolder.flagImage.setImageResource(AppUtils.getFlagResId(curNode.getCountry()));
        viewHolder.signalImage.setImageDrawable(signalIcons[curNode.getSignalLevel()]);

        // For a VIP node, the turbo icon shows when its level is above 0 or the user is not VIP.
        // For example, a level-2 node shows turbo, while a level-0 node shows the full icon only
        // for a VIP user. Non-VIP nodes use the icon for their level.
        if (curNode.isVip()) {
            if (curNode.getSignalLevel() > 0 || !VipUtils.isVip()) {
                viewHolder.signalImage.setImageResource(R.drawable.server_signal_turbo);
            } else {
                viewHolder.signalImage.setImageResource(R.drawable.server_signal_full);
            }
        } else {
            viewHolder.signalImage.setImageDrawable(signalIcons[curNode.getSignalLevel()]);
        }

        // A row is highlighted when it matches the selected node by isSameNode, or when there is
        // no selection and the row is the placeholder. Every other row gets the normal selector
        // background reset, because rows are recycled.
        if ((selectedNode != null && selectedNode.isSameNode(curNode)) ||
                (selectedNode == null && TextUtils.isEmpty(curNode.getCountry()))) {
            view.setBackgroundResource(R.color.color_gray_light);
        } else {
            view.setBackgroundResource(R.drawable.selector_network_item_background);
        }
        return view;
    }

    /**
     * Colors the first three characters, so callers must pass a label starting with "VIP". For
     * example, "VIP Japan" shows "VIP" in yellow and "Japan" unchanged.
     */
    private SpannableString buildVipLabel(String label) {
        SpannableString spannableString = new SpannableString(label);
        spannableString.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.color_vip_yellow)),
                0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private static class ServerViewHolder {
        TextView serverText;
        TextView areaText;
        ImageView signalImage;
        ImageView flagImage;
    }
}
