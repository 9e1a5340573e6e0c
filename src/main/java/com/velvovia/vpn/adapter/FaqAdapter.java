/*
 * Feeds an expandable FAQ list in which each group is a question and its one child is the answer.
 * The constructor picks a JSON object from the remote "faq" config, matched to the device locale,
 * and falls back to the bundled asset faq.json. It then keeps the array stored under faqName,
 * whose entries are objects with "Q" and "A" strings. When no array is found, the list is empty
 * and not an error.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VpnUtils;

import com.infvpn.pro.free.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private JSONArray questions;

    public FaqAdapter(Context context, String faqName) {
        inflater = LayoutInflater.from(context);

        // The remote config wins. The asset file is read only when loadLocalizedFaq returns null,
        // and a failure to read or parse it is only logged.
        JSONObject jsonObject = loadLocalizedFaq();
        if (jsonObject == null) {
            try {
                jsonObject = new JSONObject(VpnUtils.readAssetFile(context, "faq.json"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (jsonObject != null) {
            // A missing faqName key leaves questions null, so getGroupCount and getChildrenCount
            // both return 0.
            if (jsonObject.has(faqName)) {
                questions = jsonObject.optJSONArray(faqName);
            }
        }
    }

    /**
     * Tries the full locale, then the language alone, then "default". For example, with locale
     * "pt_BR" it looks for "pt_BR", then "pt", then "default". A failing getJSONObject throws, is
     * caught, and yields null, which makes the constructor use the asset file.
     */
    private JSONObject loadLocalizedFaq() {
        JSONObject result = null;
        JSONObject serverConfig = null;
        try {
            serverConfig = StatTracker.getConfigJson("faq");
            if (serverConfig != null) {
                String locale = Locale.getDefault().toString();
                String lang = locale.split("_")[0];
                if (serverConfig.has(locale)) {
                    result = serverConfig.getJSONObject(locale);
                } else if (serverConfig.has(lang)) {
                    result = serverConfig.getJSONObject(lang);
                } else {
                    result = serverConfig.getJSONObject("default");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int getGroupCount() {
        return questions == null ? 0 : questions.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each question has exactly one answer child, or none when there is no data.
        return questions == null ? 0 : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // A group position at or past the end returns an empty string instead of throwing.
        // Negative positions are not checked.
        if (questions == null || groupPosition >= questions.length()) {
            return "";
        }

        // Questions come from the "Q" field and answers from the "A" field of the same array
        // entry.
        JSONObject qaPair = questions.optJSONObject(groupPosition);
        return qaPair.optString("Q");
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (questions == null || groupPosition >= questions.length()) {
            return "";
        }

        JSONObject qaPair = questions.optJSONObject(groupPosition);
        return qaPair.optString("A");
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // There is only one child per group, so the child id reuses the group position.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String question = getGroup(groupPosition).toString();
        QuestionViewHolder questionViewHolder;
        if (convertView == null) {
            questionViewHolder = new QuestionViewHolder();
            // Rows are inflated without a parent, and recycled rows reuse the holder kept in their
            // tag.
            convertView = inflater.inflate(R.layout.layout_faq_question_item, null);
            questionViewHolder.questionText = (TextView) convertView.findViewById(R.id.faq_question_textview);
            convertView.setTag(questionViewHolder);
        } else {
            questionViewHolder = (QuestionViewHolder) convertView.getTag();
        }
        questionViewHolder.questionText.setText(question);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String answer = getChild(groupPosition, childPosition).toString();
        AnswerViewHolder answerViewHolder;
        if (convertView == null) {
            answerViewHolder = new AnswerViewHolder();
            convertView = inflater.inflate(R.layout.layout_faq_answer_item, null);
            answerViewHolder.answerText = (TextView) convertView.findViewById(R.id.faq_answer_textview);
            convertView.setTag(answerViewHolder);
        } else {
            answerViewHolder = (AnswerViewHolder) convertView.getTag();
        }
        answerViewHolder.answerText.setText(answer);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are display-only and cannot be selected.
        return false;
    }

    private static class QuestionViewHolder {
        private TextView questionText;
    }

    private static class AnswerViewHolder {
        private TextView answerText;
    }
}
