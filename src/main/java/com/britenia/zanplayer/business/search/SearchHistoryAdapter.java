/*
 * Shows the saved search keywords in a RecyclerView, one row per SearchHistoryModel inflated from
 * item_search_history. onBindViewHolder sets each row's text and attaches tap and long-press
 * handlers. These handlers look up the row's position and entry only when the row is touched. Both
 * events go to the single listener set through setItemClickListener. With no listener set, taps do
 * nothing and long presses are left unconsumed.
 */
package com.britenia.zanplayer.business.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;
import com.zms.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved search keywords as chips. A tap searches the keyword again, a long press asks
 * for the entry to be deleted.
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SearchHistoryModel> historyItems = new ArrayList<>();
    private HistoryItemClickListener itemClickListener;

    /**
     * Keeps the caller's list by reference, so entries the caller adds or removes appear once the
     * adapter is notified of the change.
     */
    public SearchHistoryAdapter(List<SearchHistoryModel> historyItems) {
        this.historyItems = historyItems;
    }

    public void setItemClickListener(HistoryItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates HistoryViewHolder, so this check always passes and just
        // guards the cast.
        if (holder instanceof HistoryViewHolder) {
            final HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
            viewHolder.keywordView.setText(historyItems.get(position).getSearchKeywords());
            // The position is read when the row is touched, since a removed entry shifts the
            // rows after it without binding them again.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = viewHolder.getAdapterPosition();
                    // NO_POSITION is returned while the row is being removed or before the next
                    // layout, so such a tap is dropped instead of indexing the list with -1.
                    if (itemClickListener != null && current != RecyclerView.NO_POSITION)
                        itemClickListener.onItemClick(current, historyItems.get(current));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int current = viewHolder.getAdapterPosition();
                    if (itemClickListener != null && current != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemLongClick(current, historyItems.get(current));
                        // Returning true consumes the long press, so no click is fired after it.
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private static final class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView keywordView;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            keywordView = itemView.findViewById(R.id.history_keyword);
        }
    }

    /**
     * Both methods receive the row's current adapter position and the entry at that index in the
     * adapter's list.
     */
    public interface HistoryItemClickListener {
        void onItemClick(int position, SearchHistoryModel model);

        void onItemLongClick(int position, SearchHistoryModel model);
    }
}
