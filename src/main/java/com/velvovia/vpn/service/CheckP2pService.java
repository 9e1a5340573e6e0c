package com.velvovia.vpn.service;

/**
 * The check for running P2P apps, which the connect button makes before connecting (see
 * AppUtils.isP2pRunning). It can be turned off, or skipped once when the app itself opens another.
 */
public class CheckP2pService {

    /**
     * Process-wide and never stored, so a restart turns the check back on.
     */
    private static boolean enabled = true;
    private static boolean skipCheck;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void setSkipCheck(boolean value) {
        skipCheck = value;
    }

    /** Whether the next check runs; a skip is used up by asking. */
    public static boolean shouldCheck() {
        boolean check = enabled && !skipCheck;
        // The skip is cleared even while the check is off, so it never lasts past one call.
        skipCheck = false;
        return check;
    }
}
