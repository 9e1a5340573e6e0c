/* Stand-in for the ad SDK's entry (the real ad service is not available): preloading is a no-op,
 * since the local campaign source is read on each load. */
package com.mobvista.msdk;

import java.util.Map;

public class MobVistaSDK {

    public void preload(Map<String, Object> properties) {
    }
}
