/*
 * Builds the quest list from the quests array of quest.json and, on a tap, logs the quest's key
 * and acts on it: rate opens the store page, share sends the description with the store link, and
 * any other quest opens its url when it has one.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.mellevel.lib.stat.StatTracker;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.adapter.QuestAdapter;
import com.velvovia.vpn.model.QuestItem;
import com.velvovia.vpn.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * "More usage": the quests of the config (quest.json) that earn traffic; a tap does the quest.
 */
public class QuestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.more_usage);
        List<QuestItem> items = new ArrayList<>();
        // A config without a quests array gives null here, which the loop condition turns into an
        // empty list.
        JSONArray quests = StatTracker.getConfigJson("quest.json").optJSONArray("quests");
        for (int i = 0; quests != null && i < quests.length(); i++) {
            // An entry that is not a JSON object reaches fromJson as null.
            items.add(QuestItem.fromJson(this, quests.optJSONObject(i)));
        }
        QuestAdapter adapter = new QuestAdapter(this);
        adapter.setItems(items);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doQuest((QuestItem) parent.getItemAtPosition(position));
            }
        });
        setContentView(listView);
    }

    private void doQuest(QuestItem item) {
        StatTracker.logEvent(this, "stat_quest_click", "key", item.key);
        if ("rate".equals(item.key)) {
            AppUtils.openMarket(this, getPackageName());
        } else if ("share".equals(item.key)) {
            AppUtils.shareText(this, item.description + " https://play.google.com/store/apps/details?id=" + getPackageName());
        } else if (!TextUtils.isEmpty(item.url)) {
            AppUtils.openUrl(this, item.url);
        }
    }
}
