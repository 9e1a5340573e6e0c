/*
 * Called by AppTouchListener when a touch ends inside an item's view.
 */
package com.velvovia.vpn.listener;

import com.velvovia.vpn.model.AdItem;

public interface PromoClickListener {

    void onItemClick(AdItem item);
}
