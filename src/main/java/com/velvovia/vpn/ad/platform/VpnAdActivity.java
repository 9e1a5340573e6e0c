/*
 * Full-screen promotion screen for an ad described by VpnAdManager's AdConfig. onCreate picks one
 * of two layouts by whether the device's country appears in a remotely configured list. It then
 * prepares the manager and closes at once when there is no config; otherwise it binds the views
 * and fills them from the config and the remaining data allowance. Images arrive asynchronously
 * through one shared listener that routes each bitmap by its URL. Either button closes the screen;
 * the install button first hands off to the manager when the ad's file exists.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VpnUtils;

import com.infvpn.pro.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.util.AppUtils;

import org.json.JSONArray;

public class VpnAdActivity extends BaseActivity {

    private TextView remainBytesText;// 剩余流量大小
    private ImageView iconView;// 产品图标
    private ImageView picView;// 产品图片
    private ImageView backgroundView;
    private TextView appNameText;// 产品名
    private TextView contentText;// 产品描述
    private Button installButton;// 按钮
    private AdConfig adConfig;// 广告配置数据
    private VpnAdManager adManager;// Vpn广告管理者
    private ImageLoader imageLoader;// 图片加载器

    @Override
    protected void onAdExit() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config value is read as a JSON array of country codes by isCountryListed.
        String adCountry = StatTracker.getConfig("vpn_ad_country_V_2.8.4");
        if (isCountryListed(adCountry)){
            setContentView(R.layout.activity_vpn_ad_x);
        } else {
            setContentView(R.layout.activity_vpn_ad);
        }


        imageLoader = ImageLoader.getInstance();
        adManager = VpnAdManager.getInstance(this);
        adManager.prepare();

        if (adManager == null || adManager.getAdConfig() == null) {
            finish();
        } else {
            adConfig = adManager.getAdConfig();
            bindViews();
            populateViews();
        }
    }

    /**
     * Returns true only when the device country code equals one array entry, ignoring case; for
     * example "us" matches ["US","DE"]. An empty device code, a value that is not a JSON array, or
     * no match all give false, and parse errors are printed and swallowed.
     */
    private boolean isCountryListed(String adCountry){
        String currentCountry = VpnUtils.getCountryCode(this);
        if (!TextUtils.isEmpty(currentCountry)){
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(adCountry);
                for (int i = 0;i < jsonArray.length();i++){
                    if (currentCountry.equalsIgnoreCase(jsonArray.optString(i))){
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return false;
    }

    private void bindViews() {
        Button closeBtn = (Button) findViewById(R.id.close_button);
        closeBtn.setOnClickListener(clickListener);
        remainBytesText = (TextView) findViewById(R.id.remain_bytes_textview);
        iconView = (ImageView) findViewById(R.id.icon_imageview);
        picView = (ImageView) findViewById(R.id.pic_imageview);
        backgroundView = (ImageView) findViewById(R.id.background_imageview);
        appNameText = (TextView) findViewById(R.id.app_name_textview);
        contentText = (TextView) findViewById(R.id.content_textview);
        installButton = (Button) findViewById(R.id.instanll_button);
        installButton.setOnClickListener(clickListener);
    }

    private void populateViews() {
        long remainBytes = VpnUtils.getRemainBytes();
        String remainBytesTitle = getString(R.string.remain_bytes);
        // The allowance is appended to the title string, and buildRemainText styles the part after
        // its colon.
        remainBytesText.setText(buildRemainText(remainBytesTitle + AppUtils.formatBytes(remainBytes)));

        // Each text view keeps the layout's default text when the config value is empty.
        if (!TextUtils.isEmpty(adConfig.appName)) {
            appNameText.setText(adConfig.appName);
        }
        if (!TextUtils.isEmpty(adConfig.content)) {
            contentText.setText(adConfig.content);
        }
        if (!TextUtils.isEmpty(adConfig.buttonText)) {
            installButton.setText(adConfig.buttonText);
        }

        // These loads are asynchronous; the bitmaps are applied in onLoadingComplete, not here.
        imageLoader.loadImage(adConfig.iconUrl, imageLoadListener);
        imageLoader.loadImage(adConfig.picUrl, imageLoadListener);
        // The background is requested only when the chosen layout contains that view and a URL is
        // configured.
        if (backgroundView != null && !TextUtils.isEmpty(adConfig.backgroundUrl)) {
            imageLoader.loadImage(adConfig.backgroundUrl, imageLoadListener);
        }
    }

    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // URIs are checked in the order icon, picture, background, so if the icon and picture
            // share a URL only the icon is set; a bitmap for any other URI is dropped.
            if (adConfig.iconUrl.equals(imageUri)) {
                iconView.setImageBitmap(loadedImage);
            } else if (adConfig.picUrl.equals(imageUri)) {
                picView.setImageBitmap(loadedImage);
            } else if (!TextUtils.isEmpty(adConfig.backgroundUrl) && adConfig.backgroundUrl.equals(imageUri) && backgroundView != null) {
                backgroundView.setImageBitmap(loadedImage);
            }
        }
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    // 剩余流量的颜色和字体,在剩余流量的数值部分,大小20dp,颜色为红色
    private SpannableString buildRemainText(String text) {
        // For "Remaining:1.5GB" the colon is at index 9, so the spans cover 10 to 15; without a
        // colon indexOf gives -1 and the whole text from 0 is styled.
        int start = text.indexOf(":");
        int end = text.length();
        SpannableString styledText = new SpannableString(text);
        styledText.setSpan(new ForegroundColorSpan(Color.RED), start + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The true flag makes 20 a size in density-independent pixels rather than raw pixels.
        styledText.setSpan(new AbsoluteSizeSpan(20, true), start + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.instanll_button) {
                // 安装vpn广告
                AdInfo adInfo = adConfig.getAdInfo();
                // Without the downloaded file on disk the click is ignored and the screen stays
                // open; otherwise install runs and the screen then closes.
                if (adInfo == null || adInfo.file == null || !adInfo.file.exists()) {
                    return;
                }
                if (adConfig != null) {
                    adManager.install();
                }
            }
            // Any other view using this listener, such as the close button, just closes the
            // screen.
            finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 1 deletes the ad's file; any other result leaves the
        // file on disk.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // 安装、删除vpn广告
            adConfig.getAdInfo().file.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release is tied to having a config, so a screen that closed in onCreate for lack of
        // config does not release the manager here.
        if (adConfig != null) {
            adManager.release();
        }
    }
}
