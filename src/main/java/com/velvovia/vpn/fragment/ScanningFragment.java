/*
 * Shows a four-row status list, a browser privacy row plus three website rows, and fills it in as
 * background probes finish. Each row starts in the scanning state. onStart launches one
 * ProbeThread for each non-empty URL. The thread waits 1 to 5 seconds, requests the page and posts
 * the outcome to the main-thread Handler. There ProbeResultRunnable writes the row's state and
 * refreshStates redraws every row. titles, urls, iconIds and states are parallel by index and must
 * keep the same length, because rows are built from titles and read back by state index.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.infvpn.pro.free.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ScanningFragment extends Fragment {
    private Handler handler;
    private static String[] titles = {
            "Browser privacy",
            "Youtube",
            "Facebook",
            "Twitter"
    };
    private static String[] urls = {
            "",
            "http://www.youtube.com",
            "http://www.facebook.com",
            "http://www.twitter.com"
    };
    private static int[] iconIds = {
            R.drawable.icon_website_browser,
            R.drawable.icon_website_youtube,
            R.drawable.icon_website_facebook,
            R.drawable.icon_website_twitter,
    };
    // 0 = blocked, 1 = scanning, 2 = not secured, 3 = secured / unblocked
    private int[] states = {1, 1, 1, 1};
    /**
     * Holds one row per title at child index i, and refreshStates relies on that to map states[i]
     * to its row.
     */
    private ViewGroup listContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        handler = new Handler();
        listContainer = (ViewGroup) inflater.inflate(R.layout.fragment_scanning, null);
        for (int i = 0; i < titles.length; i++) {
            // Inflated without a parent, so the container's default layout params apply when the
            // row is added.
            View websiteView = inflater.inflate(R.layout.layout_website_item_view, null);
            ((TextView) websiteView.findViewById(R.id.website_name)).setText(titles[i]);
            ((ImageView) websiteView.findViewById(R.id.website_icon)).setImageResource(iconIds[i]);
            listContainer.addView(websiteView, i);
        }

        return listContainer;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws before probing so the rows show the current states, which persist in this
        // instance across stop and start.
        refreshStates();

        for (int i = 0; i < urls.length; i++) {
            // The browser row has an empty URL and is skipped, so its state changes only through
            // resetStates.
            if (!TextUtils.isEmpty(urls[i])) {
                new ProbeThread(i).start();
            }
        }
    }

    private class ProbeResultRunnable implements Runnable {
        private int index;
        private boolean reachable;

        public ProbeResultRunnable(int index, boolean reachable) {
            this.index = index;
            this.reachable = reachable;
        }

        @Override
        public void run() {
            // A reachable site maps to 3 (unblocked); anything else, including errors, maps to 0
            // (blocked).
            states[index] = reachable ? 3 : 0;
            refreshStates();
        }
    }

    private class ProbeThread extends Thread {
        private int index;

        public ProbeThread(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            boolean reachable = isReachable(urls[index]);
            // The network request stays on this thread; the result is posted to the Handler so the
            // views are touched only on the thread that created them.
            handler.post(new ProbeResultRunnable(index, reachable));
        }
    }

    public void resetStates() {
        // Marks the browser row as not secured and every website as blocked, leaving states as {2,
        // 0, 0, 0}; probes still running can overwrite these values later.
        states[0] = 2;
        for (int i = 1; i < states.length; i++) {
            states[i] = 0;
        }
        refreshStates();
    }

    private void refreshStates() {
        // Skips the redraw once the fragment is detached, because getResources throws when the
        // fragment has no host.
        if (!isAdded()) return;

        for (int i = 0; i < states.length; i++) {
            ProgressBar progressBar = (ProgressBar) listContainer.getChildAt(i).findViewById(R.id.progressbar);
            TextView textView = (TextView) listContainer.getChildAt(i).findViewById(R.id.tv_status);
            switch (states[i]) {
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    break;
                case 2:
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(R.string.scanning_not_secured);
                    textView.setTextColor(getResources().getColor(R.color.scanning_orange));
                    break;
                case 3:
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    // The browser row, which has an empty URL, reads as secured; website rows read
                    // as unblocked.
                    textView.setText(TextUtils.isEmpty(urls[i]) ? R.string.scanning_secured : R.string.scanning_unblocked);
                    textView.setTextColor(getResources().getColor(R.color.scanning_green));
                    break;
                case 0:
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(R.string.scanning_blocked);
                    textView.setTextColor(getResources().getColor(R.color.scanning_red));
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private boolean isReachable(String url) {
        boolean reachable = false;
        try {
            // Waits a random 1 to 5 whole seconds: nextInt(5) gives 0 to 4, plus 1, times 1000 ms.
            SystemClock.sleep((new Random().nextInt(5) + 1) * 1000);
            URL uri = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            int code = connection.getResponseCode();
            // Only an HTTP 200 response counts as reachable; any other status code leaves the
            // result false.
            reachable = code == HttpURLConnection.HTTP_OK;
            connection.disconnect();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return reachable;
    }
}
