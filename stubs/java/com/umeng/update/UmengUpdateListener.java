/* Stand-in for the update SDK's listener (the real SDK is not available): 0 = update, 1 = none. */
package com.umeng.update;

public interface UmengUpdateListener {

    void onUpdateReturned(int status, UpdateResponse response);
}
