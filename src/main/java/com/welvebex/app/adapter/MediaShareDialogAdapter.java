/*
 * Feeds a dialog list of share targets, drawing each MediaShareItemData as an icon from a resource
 * id beside a title, with the row's views cached in a holder kept in its tag.
 */
package com.welvebex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.MediaShareItemData;

import java.util.ArrayList;

public class MediaShareDialogAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<MediaShareItemData> mDataList;

    class ViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
    }

    public MediaShareDialogAdapter(Context context, ArrayList<MediaShareItemData> dataList) {
        this.mContext = context;
        // Copies the list, so the rows are fixed at construction; a null list throws here.
        this.mDataList = new ArrayList<>(dataList);
    }

    public int getCount() {
        return this.mDataList.size();
    }

    public Object getItem(int position) {
        // Returns null at or past the end; getView then catches the resulting exception, prints it
        // and returns the row without binding it.
        return (this.mDataList != null && position < this.mDataList.size()) ? this.mDataList.get(position) : null;
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        try {
            ViewHolder vh = null;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_view_item_media_dialog_item, null);

                vh = new ViewHolder();
                vh.iconImageView = (ImageView)v.findViewById(R.id.imageViewIcon);
                vh.titleTextView = (TextView)v.findViewById(R.id.textViewTitle);
                v.setTag(vh);
            } else {
                vh = (ViewHolder)v.getTag();
            }

            MediaShareItemData itemData = (MediaShareItemData)this.getItem(position);
            vh.iconImageView.setImageResource(itemData.getIconResID());
            vh.titleTextView.setText(itemData.getTitle());

        } catch(Exception e) {
            e.printStackTrace();
        }

        return v;
    }


}
