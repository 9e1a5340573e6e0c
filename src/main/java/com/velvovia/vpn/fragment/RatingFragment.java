/*
 * Shows a five-star rating panel. The stars scale in one after another, a tap fills the stars up
 * to the chosen one, and the count decides the follow-up. Counts at or below the configured
 * rate_feedback_stars (default 3) reveal a feedback button. Higher counts open this app's store
 * page and, if show_rate_hint is set, later launch RateHintActivity. Star reveals are posted on
 * the Handler made in onCreateView and run through StarRevealTask, StarAnimationRunnable and
 * ResetStarsTask. These reach back into the package-private stars array, the animator factories
 * and addStarResetListener, so those members must stay package-visible.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.RateHintActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.service.CheckP2pService;

import org.json.JSONObject;

import co.mellevel.lib.stat.StatTracker;
import com.velvovia.vpn.ad.AdManager;

public class RatingFragment extends Fragment {
    Handler handler;
    /**
     * Written by onViewCreated's loop and read by addStarResetListener to decide whether an
     * animator gets the reset listener.
     */
    private boolean isLastStar;
    /**
     * The last tapped count, from 1 to 5, or 0 before any tap; it is reported in the feedback
     * event as, for example, "star2".
     */
    private int selectedStars = 0;
    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rate button shares this listener with the stars, so its id is dispatched here as
            // well.
            switch (v.getId()) {
                case R.id.imageViewStar1:
                    onStarSelected(1);
                    break;
                case R.id.imageViewStar2:
                    onStarSelected(2);
                    break;
                case R.id.imageViewStar3:
                    onStarSelected(3);
                    break;
                case R.id.imageViewStar4:
                    onStarSelected(4);
                    break;
                case R.id.imageViewStar5:
                    onStarSelected(5);
                    break;
                case R.id.textViewRate:
                    submitFeedback();
                    break;
            }
        }
    };
    private View rateButton;
    ImageView[] stars;
    /**
     * Shared by the slide and scale animators, in milliseconds.
     */
    private long animDuration = 500L;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating, null);

        handler = new Handler();

        rateButton = view.findViewById(R.id.textViewRate);
        // Hidden until a low rating is chosen; showRateButton then fades it in.
        rateButton.setVisibility(View.GONE);

        stars = new ImageView[5];
        stars[0] = (ImageView) view.findViewById(R.id.imageViewStar1);
        stars[1] = (ImageView) view.findViewById(R.id.imageViewStar2);
        stars[2] = (ImageView) view.findViewById(R.id.imageViewStar3);
        stars[3] = (ImageView) view.findViewById(R.id.imageViewStar4);
        stars[4] = (ImageView) view.findViewById(R.id.imageViewStar5);

        rateButton.setOnClickListener(starClickListener);
        for (ImageView star : stars) {
            star.setOnClickListener(starClickListener);
        }

        // Highlight "100%" in the rating message
        String content = getString(R.string.connected_rating_message);
        // Only the first occurrence is coloured, and the span covers exactly the four characters
        // of "100%"; if the string lacks it, the layout's own text stays.
        int index = content.indexOf("100%");
        if (index >= 0) {
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_title_color)), index, index + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) view.findViewById(R.id.textViewRateMessage)).setText(spannableString);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reveals are posted 50 ms apart starting at 500 ms, so the five stars start at 500, 550,
        // 600, 650 and 700 ms.
        long delay = 500L;
        for (int i = 0; i < stars.length; i++) {
            ImageView star = stars[i];
            isLastStar = i == 4;
            handler.postDelayed(new StarRevealTask(this, star), delay);
            delay += 50L;
        }
    }

    /**
     * Called from StarAnimationRunnable with the scale animator of the star that was just
     * revealed.
     */
    void addStarResetListener(Animator animator) {
        if (isLastStar)
            animator.addListener(new ResetStarsTask(this));
    }

    private void submitFeedback() {
        AppUtils.sendFeedback(getActivity());
        StatTracker.logEvent(getActivity(), "stat_1_0_0_user_feedback", "from_connected");
        StatTracker.logEvent(getActivity(), "stat_4_7_0_rate", "feedback", "star" + selectedStars);

        // Stores the connected count at which the panel may show again: the current
        // connected_count plus show_rate_count (default 3), for example 7 + 3 = 10.
        int hideCount = AppContext.getPrefs().getInt("connected_count", 0) + AppUtils.getConfig(getActivity()).optInt("show_rate_count", 3);
        AppContext.getPrefs().edit().putInt("rating_hide", hideCount).apply();
    }

    private void showRateButton() {
        // isShown is false while the button is GONE, so the fade-in runs only on the first low
        // rating; later low ratings leave the button as it is.
        if (!rateButton.isShown()) {
            rateButton.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            rateButton.startAnimation(animation);
        }
    }

    private void onGoodRating() {
        CheckP2pService.setSkipCheck(true);
        AdManager.onLeaveApp();
        AppUtils.openMarket(getActivity(), getActivity().getPackageName());

        JSONObject config = AppUtils.getConfig(getActivity());
        if (config.optBoolean("show_rate_hint", false)) {
            // On Lollipop and below, the timer polls until the store is in front before launching
            // the hint; newer versions launch it after a fixed 2 seconds.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                new RateHintTimer().start();
            } else {
                new Handler().postDelayed(new RateHintLauncher(), 2000);
            }
        }
    }

    private void onStarSelected(int numOfStars) {
        selectedStars = numOfStars;

        for (int i = 0; i < stars.length; i++) {
            // Stars whose index is below the count get ic_start_1 and the rest get ic_start_2; 3
            // stars sets indexes 0 to 2 and clears 3 and 4.
            stars[i].setImageResource(numOfStars > i ? R.drawable.ic_start_1 : R.drawable.ic_start_2);
        }

        // A count equal to the threshold counts as low. With the default 3, counts 1 to 3 show the
        // feedback button and 4 or 5 go to the store.
        if (numOfStars <= AppUtils.getConfig(getActivity()).optInt("rate_feedback_stars", 3)) {
            showRateButton();
        } else {
            onGoodRating();
            StatTracker.logEvent(getActivity(), "stat_4_7_0_rate", "click", "star" + numOfStars);
            // Set only for high ratings; a low rating records preferences only when the feedback
            // button is tapped.
            AppContext.getPrefs().edit().putBoolean("rating_client", true).apply();
        }
    }

    class RatingAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    Animator createSlideInAnimator(View view) {
        // Moves the view from 1200 pixels to the right back to its resting position, slowing
        // toward the end.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationX", 1200F, 0.0F).setDuration(animDuration);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        return objectAnimator;
    }

    final AnimatorSet createScaleAnimator(View view) {
        // Both axes overshoot to 1.3 and settle at 1.0 together over animDuration.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "scaleX", 0.0F, 1.3F, 1.0F).setDuration(animDuration);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "scaleY", 0.0F, 1.3F, 1.0F).setDuration(animDuration);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
        return animatorSet;
    }


    private class RateHintLauncher implements Runnable {
        private Context context;

        public RateHintLauncher() {
            // Captures the activity when the launcher is built, so the delayed run does not call
            // getActivity again; if no activity was attached, run does nothing.
            context = getActivity();
        }

        @Override
        public void run() {
            if (context != null) {
                Intent hintIntent = new Intent(context, RateHintActivity.class);
                hintIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(hintIntent);
            }
        }
    }

    // Polls every second for up to 10 seconds before showing the rate hint
    private class RateHintTimer extends CountDownTimer {
        private Context context;

        private boolean started = false;

        public RateHintTimer() {
            // Runs for 10 seconds with a tick every second, which gives at most about ten store
            // checks.
            super(10000, 1000);
            context = getActivity();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!started) {
                // Once the store is seen in front, started stays true, so the hint is posted at
                // most once, one second later; if the store never appears within 10 seconds, no
                // hint is shown.
                started = AppUtils.isMarketInForeground();

                if (started && context != null) {
                    new Handler().postDelayed(new RateHintLauncher(), 1000);
                }
            }
        }

        @Override
        public void onFinish() {

        }
    }
}
