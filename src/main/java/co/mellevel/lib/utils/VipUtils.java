package co.mellevel.lib.utils;

/**
 * The one rule for VIP: the signed-in user has VIP time left.
 */
public class VipUtils {

    public static boolean isVip() {
        // Nobody signed in means not VIP; a remaining time of zero or less counts as expired.
        return VpnData.user != null && VpnData.user.getRemainTime() > 0;
    }

    public static boolean canBuyVip() {
        // Buying is offered exactly when isVip is false, including when no user is signed in.
        return !isVip();
    }
}
