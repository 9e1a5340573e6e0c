/*
 * Sets every star in the task's fragment back to the ic_start_0 drawable, walking the stars array
 * from index 0 until it reaches the array's length.
 */
package com.velvovia.vpn.fragment;

import com.infvpn.pro.free.R;

class ResetStarsRunnable implements Runnable {

    final ResetStarsTask task;

    ResetStarsRunnable(ResetStarsTask task) {
        this.task = task;
    }

    public void run() {
        int i = 0;
        do {
            if (i >= task.fragment.stars.length) {
                return;
            }
            task.fragment.stars[i].setImageResource(R.drawable.ic_start_0);
            i++;
        } while (true);
    }
}
