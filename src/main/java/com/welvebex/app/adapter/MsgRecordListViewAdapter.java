/*
 * Backs a ListView of message records that mixes four row kinds, each marked by the item's type
 * number: 0 loading, 1 poster, 2 message record, 3 load more. The caller replaces or trims the
 * list through setData and deleteData, and both tell the list to redraw. getItemViewType reports
 * the same number that getView switches on, so the ListView hands each builder only a recycled
 * view of its own kind. A builder inflates its layout when there is no view to reuse, keeps the
 * child views in a holder stored as the view's tag, and then binds the item's fields. Record rows
 * expect the item's data object to be a NewMsgLogData, which supplies the unread badge.
 */
package com.welvebex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.MsgRecordItemData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.util.ArrayList;

public class MsgRecordListViewAdapter extends BaseAdapter 
{
	private Context mContext;
	/**
	 * Starts empty and is replaced by reference in setData, so after that the adapter and the
	 * caller share the same list object.
	 */
	private ArrayList<MsgRecordItemData> mMsgRecordDataList;
	
    public MsgRecordListViewAdapter(Context context) 
    {
    	mContext = context;
    	mMsgRecordDataList = new ArrayList<MsgRecordItemData>();
    }
	  
    /**
     * Takes the caller's list as is and notifies observers, so the ListView reads the count and
     * the rows again.
     */
    public void setData(ArrayList<MsgRecordItemData> dataList)
    {
    	mMsgRecordDataList = dataList;
    	this.notifyDataSetChanged();
    }
    
    /**
     * Removes the first element that equals itemData, and notifies observers even when nothing
     * matched.
     */
    public void deleteData(MsgRecordItemData itemData)
    {
    	if( this.mMsgRecordDataList.contains(itemData) )
    		this.mMsgRecordDataList.remove(itemData);
    	
    	this.notifyDataSetChanged();
    }
	
	@Override
    public int getCount() 
    {
        return mMsgRecordDataList.size();
    }
	
	@Override
    public Object getItem(int position) 
	{
		// Returns null rather than throwing when position is past the end, and getView checks for
		// that before casting.
		return mMsgRecordDataList != null && mMsgRecordDataList.size() > position ? mMsgRecordDataList.get(position) : null;
    }
	
	@Override
	public long getItemId(int position) 
	{
		return 0;
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Must be greater than every item type value; types here run from 0 to 3, so four recycler
		// pools are kept.
		return 4;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Uses the same number that getView switches on, so a recycled convertView always comes
		// from a row of the same kind and the tag casts in the builders hold.
		return mMsgRecordDataList != null && mMsgRecordDataList.size() > position ? mMsgRecordDataList.get(position).getItemType() : 0;
	}
	
	@Override
	public boolean isEnabled(int position) 
	{
		int itemViewType = getItemViewType(position);
		
		// the loading item (type 0) is not selectable
		return itemViewType > 0;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View v = convertView;
    	
    	Object dataObj = getItem(position);
    	if( dataObj != null )
    	{
    		MsgRecordItemData itemData = (MsgRecordItemData)dataObj;
    		
    		// For example, an item of type 2 goes to getMsgRecordItemView; a type outside 0 to 3
    		// matches no case, and convertView is returned as it came in.
    		switch( itemData.getItemType() )
    		{
    			case 0:	// loading
    				v = getLoadingItemView(itemData, convertView);
    				break;
    			case 1:	// poster
    				v = getPosterItemView(itemData, convertView);
    				break;
    			case 2:	// message record
    				v = getMsgRecordItemView(itemData, convertView);
    				break;
    			case 3:	// load more
    				v = getLoadMoreItemView(itemData, convertView);
    				break;
    				
    		}
    	}
    	
		return v;
    }
	
	private View getLoadingItemView(final MsgRecordItemData itemData, View convertView)
	{
		View v = convertView;
		
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_view_item_loading, null);
        }
		
		return v;
	}
	
	private View getLoadMoreItemView(final MsgRecordItemData itemData, View convertView)
	{
		View v = convertView;
		
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_view_item_msg_record_loadmore, null);
        }
		
		return v;
	}
	
	private View getPosterItemView(final MsgRecordItemData itemData, View convertView)
	{
		View v = convertView;
		PosterItemViewHolder pivh;
		
        // Inflates and looks up children only when there is no view to reuse; a recycled poster
        // row already carries its PosterItemViewHolder as its tag.
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_view_item_msg_record_poster, null);
            pivh = new PosterItemViewHolder();
            
            pivh.posterImageView = (ACImageView)v.findViewById(R.id.imageViewPoster);
            
            v.setTag(pivh);
        }
        else
        {
        	pivh = (PosterItemViewHolder)v.getTag();
        }

        // Rebinds on every call, because a recycled row still shows the image of the item it last
        // displayed.
        pivh.posterImageView.setImageUrl(itemData.getIcon());
        
		return v;
	}

	private View getMsgRecordItemView(final MsgRecordItemData itemData, View convertView)
	{
	    View v = convertView;
	    RecordItemViewHolder rivh;
	    
	    if (v == null) 
	    {
	        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.list_view_item_msg_record_item, null);
	        rivh = new RecordItemViewHolder();
	        
	        rivh.iconImageView = (ACImageView) v.findViewById(R.id.imageViewIcon);
	        rivh.titleTextView = (TextView)v.findViewById(R.id.textViewTitle);
	        rivh.subTitleTextView = (TextView)v.findViewById(R.id.textViewSubTitle);
	        rivh.unreadCountTextView = (TextView)v.findViewById(R.id.textViewUnreadCount);
	        rivh.snTextView = (TextView)v.findViewById(R.id.textViewChannelSN);
	        rivh.dateTextView = (TextView)v.findViewById(R.id.textViewTime);
	        rivh.positionTagTextView = (TextView)v.findViewById(R.id.textViewPositionTag);
	        
	        v.setTag(rivh);
	    }
	    else
	        rivh = (RecordItemViewHolder)v.getTag();
	    
	    // set icon
	    rivh.iconImageView.setPlaceholderImage(itemData.getIconResID());
	    
	    // A non-empty icon string is read as a URL when isUrlIcon is true, and as a local file
	    // name otherwise.
	    if( !ACUtility.isNullOrEmptyString(itemData.getIcon()) )
	    {
	        if( itemData.isUrlIcon() )
	            rivh.iconImageView.setImageUrl(itemData.getIcon());
	        else
	            rivh.iconImageView.setImageFileName(itemData.getIcon());
	    }
	    else
	    {
	        // With no icon, both image sources are cleared, so a recycled row drops the source of
	        // its previous item.
	        rivh.iconImageView.setImageUrl(null);
            rivh.iconImageView.setImageFileName(null);
	    }
	    
	    rivh.titleTextView.setText(itemData.getTitle());
	    rivh.subTitleTextView.setText(itemData.getSubTitle());
	    rivh.snTextView.setText(itemData.getSN());
	    rivh.dateTextView.setText(itemData.getRelativeDate());
	    rivh.positionTagTextView.setText(itemData.getPositionTagString());
	    
	    // Record rows must carry a NewMsgLogData as their data object; any other type fails this
	    // cast with a ClassCastException.
	    NewMsgLogData msgData = (NewMsgLogData)itemData.getDataObject();
	    // A positive count shows the badge with its number, so 3 becomes "3". Zero or a negative
	    // count hides the badge with GONE and clears its text.
	    if( msgData.getUnreadCount() > 0 )
	    {
	        rivh.unreadCountTextView.setVisibility(View.VISIBLE);
	        rivh.unreadCountTextView.setText(String.valueOf(msgData.getUnreadCount()));
	    }
	    else
	    {
	        rivh.unreadCountTextView.setVisibility(View.GONE);
	        rivh.unreadCountTextView.setText("");
	    }
	    
	    
	    return v;
	}
	
	class PosterItemViewHolder
	{
		ACImageView posterImageView;
	}
	
	/**
	 * Caches a record row's child views as the row's tag, so rebinding skips the repeated
	 * findViewById calls.
	 */
	class RecordItemViewHolder
	{
		ACImageView iconImageView;
		TextView titleTextView;
		TextView subTitleTextView;
		TextView unreadCountTextView;
		TextView snTextView;
	    TextView dateTextView;
	    TextView positionTagTextView;
	}
}
