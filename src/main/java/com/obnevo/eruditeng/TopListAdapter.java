/*
 * Feeds a list view with rows stored as string maps keyed "pos", "word", "rank" and "time".
 * `addRow` replaces the list with one row, and `setData` drops a lone row and appends a page of
 * rows. When the last item scrolls into view, `lastItemViewDetector` asks the load-more listener
 * for another page, and the `loading` flag blocks repeat requests until `setLoaded` (called from
 * `setData`) clears it. Rows whose rank is "-1" are loading placeholders, shown as a progress bar
 * and removed by `setLoaded`.
 */
package com.obnevo.eruditeng;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TopListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The first constructor stores the caller's list itself, so changes made through either
     * reference are seen by both.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater inflater = null;
    private boolean loading;
    private OnItemClickListener mOnItemClickListener;
    private OnLoadMoreListener onLoadMoreListener;

    public TopListAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public TopListAdapter( Activity activity )
    {
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void addRow(String pos, String word, String rank)
    {
        // addRow clears the list first, so it always leaves exactly one row (its time is now).
        data.clear();
        HashMap<String, String> row = new HashMap<>();
        row.put("pos", pos);
        row.put("word", word);
        row.put("rank", rank);
        row.put("time", "" + System.currentTimeMillis());
        data.add(row);
        notifyDataSetChanged();
    }

    public void setData(ArrayList<HashMap<String, String>> rows)
    {
        // A single row, such as the one `addRow` leaves, is dropped so that the incoming page
        // replaces it instead of following it.
        if(data.size() == 1){
            data.remove(0);
        }
        setLoaded();
        data.addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row; listeners get the row through `OnItemClickListener`.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Recycled views are safe to reuse because both branches below set the visibility of every
        // child view.
        if (convertView == null)
            vi = inflater.inflate(R.layout.top_list_row, null);

        TextView pos = (TextView) vi.findViewById(R.id.position);
        TextView word = (TextView) vi.findViewById(R.id.name);
        TextView rank = (TextView) vi.findViewById(R.id.rank); 

        ProgressBar progress_bar = (ProgressBar) vi.findViewById(R.id.progress_bar);
        LinearLayout lyt_parent = (LinearLayout) vi.findViewById(R.id.lyt_parent);

        final HashMap<String, String> row = data.get(position);
        lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(v, row, position);
            }
        });

        // Rows with rank "-1" are loading placeholders.
        if ("-1".equals(row.get("rank"))) {
            pos.setVisibility(View.GONE);
            word.setVisibility(View.GONE);
            rank.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        } else {
            String stringTime = row.get("time");
            // Every non-placeholder row needs a "time" of epoch milliseconds; a missing or
            // non-numeric value makes `parseLong` throw here.
            long time = Long.parseLong(stringTime);
            pos.setVisibility(View.VISIBLE);
            word.setVisibility(View.VISIBLE);
            rank.setVisibility(View.VISIBLE);
            progress_bar.setVisibility(View.GONE);
            pos.setText(row.get("pos"));
            word.setText(row.get("word"));
            rank.setText(row.get("rank"));
            // The word is coloured by age: under 30 minutes green, under a day yellow, under a
            // week amber, otherwise red. A row two hours old is yellow.
            if (System.currentTimeMillis() - time < 30 * DateUtils.MINUTE_IN_MILLIS){
                word.setTextColor(Game.r.getColor(R.color.green_A400));
            } else if (System.currentTimeMillis() - time < DateUtils.DAY_IN_MILLIS){
                word.setTextColor(Game.r.getColor(R.color.yellow_300));
            } else if (System.currentTimeMillis() - time < DateUtils.WEEK_IN_MILLIS){
                word.setTextColor(Game.r.getColor(R.color.amber_600));
            } else {
                word.setTextColor(Game.r.getColor(R.color.red_300));
            }

        }

        return vi;
    }

    public void setLoaded() {
        loading = false;
        // Placeholders are collected first and removed afterwards, so removal doesn't shift
        // indices during the scan.
        ArrayList<HashMap<String, String>> removed = new ArrayList<>();
        for(int i = 0; i < data.size(); ++i){
            if("-1".equals(data.get(i).get("rank"))){
                removed.add(data.get(i));
            }
        }

        for(int i = 0; i < removed.size(); i++){
            data.remove(removed.get(i));
        }
        notifyDataSetChanged();
    }

    public void setLoading() {
        // As in the scroll check, nothing happens with one row or fewer, so a lone `addRow` entry
        // never gets a placeholder.
        if (getCount() > 1) {
            addLoadingRow();
            notifyDataSetChanged();
            loading = true;
        }
    }

    private void addLoadingRow(){
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("word", "");
        row.put("rank", "-1");
        row.put("pos", "-1");
        data.add(row);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.onLoadMoreListener = loadMoreListener;
    }

    public void lastItemViewDetector(ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last item is visible, no load is pending and there is more than
                // one row. The `loading` flag then stays set until `setLoaded`.
                if (!loading
                        && ((firstVisibleItem + visibleItemCount) == totalItemCount)
                        && onLoadMoreListener != null
                        && data.size() > 1) {
                    loading = true;

                    // The page number is total divided by visible, truncated: 40 items with 10
                    // visible gives 4.
                    onLoadMoreListener.onLoadMore((int) ((float) totalItemCount / visibleItemCount));
                }
            }
        });
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int current_page);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, HashMap<String, String> row, int position);
    }
}
