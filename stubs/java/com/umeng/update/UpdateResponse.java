/* Stand-in for the update SDK's answer (the real SDK is not available): the newest version code. */
package com.umeng.update;

public class UpdateResponse {

    public final int versionCode;

    public UpdateResponse(int versionCode) {
        this.versionCode = versionCode;
    }
}
