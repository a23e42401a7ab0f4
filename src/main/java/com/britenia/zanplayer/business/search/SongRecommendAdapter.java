/*
 * Shows recommended song titles in a RecyclerView, colours each occurrence of the current keyword
 * in a title and reports taps with the row position and its model. The adapter reads the caller's
 * list directly, and a keyword passed to setKeyword takes effect the next time rows are bound.
 */
package com.britenia.zanplayer.business.search;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.zanplayer.api.model.search.SearchSongRecommendItemModel;
import com.zms.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongRecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SearchSongRecommendItemModel> recommendItems = new ArrayList<>();
    private OnRecommendClickListener clickListener;
    private String keyword;

    /**
     * Keeps the caller's list reference instead of copying it, so later changes the caller makes
     * show up after a notify call.
     */
    public SongRecommendAdapter(List<SearchSongRecommendItemModel> recommendItems) {
        this.recommendItems = recommendItems;
    }

    /**
     * 正则转义特殊字符
     * @param keyword 关键字
     * @return keyword
     */
    private String escapeRegex(String keyword) {
        // Null or empty keywords come back unchanged.
        if (!TextUtils.isEmpty(keyword)) {
            // Backslash is escaped first so the backslashes added for later characters are not
            // doubled.
            String[] specialArr = new String[]{"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
            for (String str : specialArr) {
                if (keyword.contains(str))
                    keyword = keyword.replace(str, "\\" + str);
            }
            return keyword;
        }
        return keyword;
    }

    private SpannableString highlightKeyword(String originStr, String keyword) {
        SpannableString spannableString = new SpannableString(originStr);
        keyword = escapeRegex(keyword);
        // The title is escaped too, so the contains check compares both strings in escaped form;
        // the match itself runs on the unescaped title, so "1+1" is found as literal text in "1+1
        // song".
        String baseStr = escapeRegex(originStr);
        if (baseStr.contains(keyword)) {
            // An empty keyword would compile to a pattern that matches only empty spans, so it is
            // skipped.
            if (!TextUtils.isEmpty(keyword)) {
                try {
                    Pattern p = Pattern.compile(keyword);
                    Matcher m = p.matcher(spannableString);
                    while (m.find()) {
                        int start = m.start();
                        int end = m.end();
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF0088ff"));
                        spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (Exception e) {
                }
            }
        }
        return spannableString;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setOnItemClickListener(OnRecommendClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return recommendItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof RecommendViewHolder) {
            RecommendViewHolder viewHolder = (RecommendViewHolder) holder;
            final SearchSongRecommendItemModel model = recommendItems.get(position);
            // Clearing first drops the text and spans left by a recycled holder.
            viewHolder.songNameView.setText("");
            viewHolder.songNameView.append(highlightKeyword(model.getTitle(), keyword));
            // Rebound on every bind; the position reported is the one captured when the row was
            // bound.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(position, model);
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent to get its layout params but not attached, because RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_recommend_song, parent, false);
        return new RecommendViewHolder(view);
    }

    /**
     * Looks up the title view once for each inflated row so binding does not search the view tree
     * again.
     */
    private static final class RecommendViewHolder extends RecyclerView.ViewHolder {

        TextView songNameView;

        public RecommendViewHolder(@NonNull View itemView) {
            super(itemView);
            songNameView = itemView.findViewById(R.id.song_name);
        }
    }

    public interface OnRecommendClickListener {
        void onItemClick(int position, SearchSongRecommendItemModel model);
    }
}
