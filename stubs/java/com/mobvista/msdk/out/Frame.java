/* Stand-in for the ad SDK's frame of several ads (the real ad service is not available). */
package com.mobvista.msdk.out;

public class Frame {
}
