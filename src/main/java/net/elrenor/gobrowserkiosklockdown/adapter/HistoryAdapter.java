/*
 * Shows cloud-ID history entries as RecyclerView rows inflated from row_cloud_id_history, filling
 * three text views per row. The adapter holds the caller's list itself rather than a copy, so the
 * rows follow that list's current contents on each bind. Taps go to the optional
 * ColorClickListener with the row's position.
 */
package net.elrenor.gobrowserkiosklockdown.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.elrenor.gobrowserkiosklockdown.ColorClickListener;
import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.pojo.EntitiesCloudHistory;

/**
 * Cloud-ID history rows: the ID, its date and whether it was an export (status 1) or an import
 * (status 2). A row click is passed to the listener with the row's position.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private ArrayList<EntitiesCloudHistory> historyItems;
    private ColorClickListener clickListener;

    /**
     * The click listener stays null here, so the guard in onBindViewHolder turns row taps into
     * no-ops.
     */
    public HistoryAdapter(ArrayList<EntitiesCloudHistory> historyItems) {
        this.historyItems = historyItems;
    }

    /**
     * The context argument is neither stored nor used.
     */
    public HistoryAdapter(Context context, ArrayList<EntitiesCloudHistory> historyItems, ColorClickListener clickListener) {
        this.historyItems = historyItems;
        this.clickListener = clickListener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cloud_id_history, parent, false);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {
        EntitiesCloudHistory history = historyItems.get(position);
        holder.cloudIdText.setText(history.getCloudId());
        holder.dateText.setText(history.getUpdatedAt());
        // Any status other than 1 shows "Import", so 0 or 3 would also read as an import.
        holder.typeText.setText(history.getStatus() == 1 ? "Export" : "Import");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the tap happens, not captured at bind time, so it
                    // follows rows that moved since. It can be RecyclerView.NO_POSITION (-1) while
                    // a row is being removed.
                    clickListener.onColorClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never reached with it.
        return historyItems == null ? 0 : historyItems.size();
    }

    /**
     * Caches the three TextViews so findViewById runs once per inflated row rather than on every
     * bind.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView cloudIdText, dateText, typeText;

        public HistoryViewHolder(View view) {
            super(view);
            cloudIdText = view.findViewById(R.id.txtHistoryCloudId);
            dateText = view.findViewById(R.id.txtHistoryDate);
            typeText = view.findViewById(R.id.txtHistoryType);
        }
    }
}
