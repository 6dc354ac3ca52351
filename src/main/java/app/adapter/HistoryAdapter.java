/*
 * Binds a list of HistoryItem to rows inflated from item_history and reports row clicks by adapter
 * position. onCreateViewHolder inflates a row, lets ViewInjector fill the ViewHolder's TextView
 * fields from their ViewId annotations, and attaches one click listener for that row.
 * onBindViewHolder then fills those fields for each position, and isGenerate decides whether the
 * stored content is shown as it is or first run through ZXing's ResultParser. The items list is
 * held by reference and not copied, so a caller that changes it must notify the adapter itself.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import view.inject.ViewInjector;

/**
 * One row per HistoryItem: content, type, format and time. Generated items are stored raw with no
 * type, so their rows show the parsed display text and type, as GenerateHistoryDetailActivity does.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    /**
     * Receives the clicked row view and its current adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public List<HistoryItem> items;
    public boolean isGenerate;
    /**
     * Called on every row click with no null check, so it must be set before rows can be clicked.
     */
    public ItemClickListener listener;

    public HistoryAdapter(List<HistoryItem> items, boolean isGenerate, ItemClickListener listener) {
        this.items = items;
        this.isGenerate = isGenerate;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than captured at bind time,
                // so a row that has moved since binding reports where it is now; NO_POSITION, as
                // for a row being removed, is dropped instead of being passed on.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryItem item = items.get(position);
        if (isGenerate) {
            // ResultParser needs a Result, so one is built from the stored text alone, with no raw
            // bytes, result points or format.
            ParsedResult parsed = ResultParser.parseResult(new Result(item.getContent(), null, null, null));
            holder.contentText.setText(parsed.getDisplayResult());
            // The type shown is the ParsedResultType name that the parser chose, not a stored
            // value.
            holder.typeText.setText(parsed.getType().toString());
        } else {
            holder.contentText.setText(item.getContent());
            holder.typeText.setText(item.getType());
        }
        holder.formatText.setText(item.getFormat());
        // The time is taken as epoch milliseconds and shown to the minute in the device's default
        // zone and locale, so seconds are never shown.
        holder.timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(item.getTime())));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The four fields are filled once in the constructor and then reused on every rebind of this
     * holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @ViewId(R.id.tv_content)
        public TextView contentText;
        @ViewId(R.id.tv_type_content)
        public TextView typeText;
        @ViewId(R.id.tv_format_content)
        public TextView formatText;
        @ViewId(R.id.tv_time_content)
        public TextView timeText;

        public ViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }
    }
}
