/*
 * Feeds a dialog list of message commands, showing each MsgCommandItemData as one title picked
 * from a string resource by its item type. Rows reuse their TextView through a holder stored in
 * the view tag.
 */
package com.welvebex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.MsgCommandItemData;

import java.util.ArrayList;

public class MsgCommandDialogAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Starts empty with the one-argument constructor, so getCount is 0; the two-argument
     * constructor shares the caller's list rather than copying it.
     */
    private ArrayList<MsgCommandItemData> mDataList;

    class ViewHolder {
        TextView titleTextView;
    }

    public MsgCommandDialogAdapter(Context context) {
        this.mContext = context;
        this.mDataList = new ArrayList<MsgCommandItemData>();
    }

    public MsgCommandDialogAdapter(Context context, ArrayList<MsgCommandItemData> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    public int getCount() {
        return this.mDataList.size();
    }

    public Object getItem(int position) {
        Object item = null;
        try {
            // An out-of-range position is caught here, printed, and answered with null.
            item = this.mDataList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        try {
            ViewHolder vh = null;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_view_item_msg_command_dialog_item, null);

                vh = new ViewHolder();
                vh.titleTextView = (TextView)v.findViewById(R.id.textViewTitle);
                v.setTag(vh);
            } else {
                vh = (ViewHolder)v.getTag();
            }

            MsgCommandItemData itemData = (MsgCommandItemData)getItem(position);
            // Types 1 to 7 map to the delete, copy, share, forward_facebook, reply, block and
            // save_as strings; 0 and any other type give an empty title. A null item from getItem
            // throws here, and the row keeps whatever text it already had.
            switch(itemData.getItemType()) {
                case 0:
                    vh.titleTextView.setText("");
                    break;
                case 1:
                    vh.titleTextView.setText(R.string.delete);
                    break;
                case 2:
                    vh.titleTextView.setText(R.string.copy);
                    break;
                case 3:
                    vh.titleTextView.setText(R.string.share);
                    break;
                case 4:
                    vh.titleTextView.setText(R.string.forward_facebook);
                    break;
                case 5:
                    vh.titleTextView.setText(R.string.reply);
                    break;
                case 6:
                    vh.titleTextView.setText(R.string.block);
                    break;
                case 7:
                    vh.titleTextView.setText(R.string.save_as);
                    break;
                default:
                    vh.titleTextView.setText("");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return v;
    }


}
