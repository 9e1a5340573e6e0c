package com.velvovia.vpn.b;

import com.velvovia.vpn.model.AdItem;

/** The "rate us" cell of the promoted apps; it has no install badge. */
public class RateItem extends AdItem {

    @Override
    public boolean showUninstallIcon() {
        return false;
    }
}
