/*
 * Backs a list view with a list of PushData, drawing each entry as an item_pushdata row that shows
 * its date and its content. The constructor keeps a reference to the caller's list rather than a
 * copy, so the row count and the rows follow that list. Positions double as item ids, and the
 * click handler does nothing.
 */
package tw.com.ralvavel.its.android.eventlite.view.pushdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.PushData;

public class PushDataAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    Context context;
    ArrayList<PushData> pushDatas;

    public PushDataAdapter(Context context, ArrayList<PushData> pushDatas) {
        this.context = context;
        this.pushDatas = pushDatas;
    }

    @Override
    public int getCount() {
        return pushDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return pushDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows handed back by the list are reused and only rebound below; a new row is inflated
        // only when none is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pushdata, null);
        }
        PushData pushData = pushDatas.get(position);

        TextView tv_date = convertView.findViewById(R.id.tv_date);
        TextView tv_title = convertView.findViewById(R.id.tv_title);
        tv_date.setText(pushData.getDate());
        tv_title.setText(pushData.getContent());
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
