/*
 * Builds a fixed settings menu once, at construction, and renders it in a ListView with six row
 * layouts picked by each item's view type. Each SettingItemData carries an item type that
 * identifies the setting and a separate view type that selects the layout. getItemViewType and
 * getView both read the view type, so a recycled row always matches its builder's holder. Row
 * titles and descriptions come from the menu items. Live values are read from the application's
 * user-info and contacts singletons each time a row is bound: the nickname, the photo URL, the
 * toggle states and whether contacts are ready. Login method 0 gives the full menu, and any other
 * value gives only the personal section.
 */
package com.welvebex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.data.SettingItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.SCImageView;

import java.util.ArrayList;

public class SettingsListViewAdapter extends BaseAdapter 
{
	public static final String KEY_OF_DATE_SETTINGS_TYPE = "KEY_OF_DATE_SETTINGS_TYPE";
	private Context mContext;
	private ArrayList<SettingItemData> mSettingsDataList;
	
    public SettingsListViewAdapter(Context context, int loginMethod) 
    {
    	mContext = context;
    	// The menu is built only here, so a different login method takes effect only with a new
    	// adapter instance.
    	mSettingsDataList = initSettinsMenuData(loginMethod);   
    }
    
    
    // view types: 0 section, 1 one text, 2 two text, 3 text with check box, 4 loading, 5 user photo
    private ArrayList<SettingItemData> initSettinsMenuData(int loginMethod)
    {
    	// Rows are added in display order; each call passes the title, description, item type and
    	// view type, and every section header uses 0 for both types.
    	ArrayList<SettingItemData> tmpSettings = new ArrayList<SettingItemData>();
    	
    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_personal), "", 0, 0));
    	// Non-section rows get item types 1 to 11, one per setting; getTwoItemView and
    	// getThreeItemView use these to pick the value a row shows.
    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_nickname), 
				WELVEBEXApplication.getUserInfoSingletonInstance().getNickname(), 
				1, 
				2));
    	
    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.user_photo), 
    										"", 
    										2, 
    										5));
    	
    	
    	// With login method 0 the list ends with 16 rows; any other value keeps only the three
    	// personal rows above.
    	if( loginMethod == 0 )
    	{
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.general), "", 0, 0));
	    	// The contacts row uses view type 4, so getLoadingItemView shows a progress bar on it
	    	// until the contacts singleton reports ready.
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.contact), 
											ACUtility.getResourceString(R.string.setting_reloadapp), 
											3, 
											4));
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.invite_friends), 
											ACUtility.getResourceString(R.string.invite_friends_desc), 
											4, 
											2));
	    	
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_notification), "", 0, 0));
	    	// Item types 5 to 10 are all view type 3 rows; getThreeItemView sets each one's
	    	// checkbox from the matching user-info flag.
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_new_msg_notify), 
												"", 
												5, 
												3));
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_new_msg_notification_sound), 
												ACUtility.getResourceString(R.string.setting_new_msg_notification_sound_desc), 
												6, 
												3));
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_new_msg_notification_vibrator), 
												ACUtility.getResourceString(R.string.setting_new_msg_notification_vibrator_desc), 
												7, 
												3));
	    	
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_chat), "", 0, 0));
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_chat_sound), 
												ACUtility.getResourceString(R.string.setting_chat_sound_desc), 
												8, 
												3));
	    	
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_chat_vibrator), 
												ACUtility.getResourceString(R.string.setting_new_msg_notification_vibrator_desc), 
												9, 
												3));
	    	
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_function), "", 0, 0));
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.setting_email), 
												ACUtility.getResourceString(R.string.setting_email_desc), 
												10, 
												3));
	    	
	    	tmpSettings.add(this.newItemData(ACUtility.getResourceString(R.string.about_welvebex), 
											   "", 
											   11, 
											   1));
    	}
    	
    	return tmpSettings;
    }
    
    /**
     * Packs the four attributes into a new SettingItemData without checking them; getView builds a
     * row only for view types 0 to 5.
     */
    private SettingItemData newItemData(String title, String Description, int itemType, int viewType )
    {
    	SettingItemData settingData = new SettingItemData();
		settingData.setTitle(title);
		settingData.setDescription(Description);
		settingData.setItemType(itemType);
		settingData.setViewType(viewType);
		
		return settingData;
    }
    
    
    @Override
    public int getCount() 
    {
        return mSettingsDataList.size();
    }
	
	@Override
    public Object getItem(int position) 
	{
		// Indexes the list directly, so a position outside 0 to size-1 throws
		// IndexOutOfBoundsException instead of returning null.
		return mSettingsDataList.get(position);
    }
	
	@Override
	public long getItemId(int position) 
	{
		// The id is the item's hashCode, so its stability depends on how SettingItemData defines
		// hashCode.
		return mSettingsDataList.get(position).hashCode();
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Six recycler pools, one for each of view types 0 to 5; every view type must stay below
		// this count.
		return 6;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Reports the layout view type, not the item type, and falls back to 0, the section header
		// type, past the end.
		return mSettingsDataList.size() > position ? mSettingsDataList.get(position).getViewType() : 0;
	}
	
	@Override
	public boolean isEnabled(int position) 
	{
		int itemViewType = getItemViewType(position);
		
		// section headers (type 0) are not selectable
		return itemViewType > 0;
	}
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
    	
    	Object dataObj = getItem(position);
    	if( dataObj != null )
    	{
    		SettingItemData itemData = (SettingItemData)dataObj;
    		
    		// Switching on the same view type that getItemViewType reports ensures convertView was
    		// built by the same method, so each builder's tag cast holds.
    		switch( itemData.getViewType() )
    		{
    			case 0:
    				v = getSectionItemView(itemData, convertView);
    				break;
    			case 1:
    				v = getOneItemView(itemData, convertView);
    				break;
    			case 2:
    				v = getTwoItemView(itemData, convertView);
    				break;
    			case 3:
    				v = getThreeItemView(itemData, convertView);
    				break;
    			case 4:
    				v = getLoadingItemView(itemData, convertView);
    				break;
    			case 5:
    				v = getUserPhotoItemView(itemData, convertView);
    				break;
    				
    		}
    	}
    	
		return v;
    }

	
	/**
	 * Get section type View
	 */
	private View getSectionItemView(final SettingItemData itemData, View convertView)
	{
		View v = convertView;
		SectionViewHolder svh;
		
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Section headers bind only a title, and isEnabled keeps them from being selected.
            v = vi.inflate(R.layout.list_view_item_main_menu_section, null);
            
            svh = new SectionViewHolder();
            svh.sectionTextView = (TextView)v.findViewById(R.id.textViewSection);
            
            v.setTag(svh);
        }
        else
        	svh = (SectionViewHolder)v.getTag();

    	svh.sectionTextView.setText(itemData.getTitle());
        
		return v;
	}
	
	
	/**
	 * Get one text view item type
	 */
	private View getOneItemView(final SettingItemData itemData, View convertView)
    {
    	View v = convertView;
    	
    	ThreeViewHolder svh;
    	
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Shares the setting layout with view types 2 and 3. Hiding the description and
            // checkbox once, at inflation, is enough because this view is reused only for other
            // view type 1 rows.
            v = vi.inflate(R.layout.list_view_item_setting, null);
            
            svh = new ThreeViewHolder();
            svh.SubjectTextView = (TextView)v.findViewById(R.id.textViewSubject);
            svh.DescriptionTextView = (TextView)v.findViewById(R.id.textViewDescription);
            svh.DescriptionTextView.setVisibility(View.GONE);
            
            svh.ItemCheckBox = (CheckBox)v.findViewById(R.id.checkBoxItem);
            svh.ItemCheckBox.setVisibility(View.GONE);
            
            v.setTag(svh);
        }
        else
        {
        	svh = (ThreeViewHolder)v.getTag();
        }
        
        
		svh.SubjectTextView.setText(itemData.getTitle());
        
        return v;
    }
    
    
    /**
	 *  Two text view item type
	 */
	private View getTwoItemView(final SettingItemData itemData, View convertView)
	{
		View v = convertView;
    	
    	ThreeViewHolder svh;
    	
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_view_item_setting, null);
            
            svh = new ThreeViewHolder();
            svh.SubjectTextView = (TextView)v.findViewById(R.id.textViewSubject);
            svh.DescriptionTextView = (TextView)v.findViewById(R.id.textViewDescription);
            
            svh.ItemCheckBox = (CheckBox)v.findViewById(R.id.checkBoxItem);
            // Only the checkbox is hidden here; the description stays visible as the row's second
            // line.
            svh.ItemCheckBox.setVisibility(View.GONE);
            
            v.setTag(svh);
        }
        else
        {
        	svh = (ThreeViewHolder)v.getTag();
        }
        
        
		svh.SubjectTextView.setText(itemData.getTitle());
		// the nickname row (item type 1) shows the current nickname, which may have changed since the menu was built
		svh.DescriptionTextView.setText(itemData.getItemType() == 1 ? WELVEBEXApplication.getUserInfoSingletonInstance().getNickname() : itemData.getDescription());
        
        return v;
	}


	/**
	 * Three text view item type
	 */
	private View getThreeItemView(final SettingItemData itemData, View convertView)
	{
		View v = convertView;
    	
    	ThreeViewHolder svh;
    	
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_view_item_setting, null);
            
            svh = new ThreeViewHolder();
            svh.SubjectTextView = (TextView)v.findViewById(R.id.textViewSubject);
            svh.DescriptionTextView = (TextView)v.findViewById(R.id.textViewDescription);
            
            svh.ItemCheckBox = (CheckBox)v.findViewById(R.id.checkBoxItem);
            
            v.setTag(svh);
        }
        else
        {
        	svh = (ThreeViewHolder)v.getTag();
        }
        
        
		svh.SubjectTextView.setText(itemData.getTitle());
		svh.DescriptionTextView.setText(itemData.getDescription());
		
		// The checkbox shows the user-info flag for this item type at bind time; for example, item
		// type 6 reads isNotificationSoundEffects.
		switch( itemData.getItemType() )
		{
			case 5:
				svh.ItemCheckBox.setChecked(WELVEBEXApplication.getUserInfoSingletonInstance().isNotification());
				break;
				
			case 6:
				svh.ItemCheckBox.setChecked(WELVEBEXApplication.getUserInfoSingletonInstance().isNotificationSoundEffects());
				break;
				
			case 7:
				svh.ItemCheckBox.setChecked(WELVEBEXApplication.getUserInfoSingletonInstance().isNotificationVibrationPrompt());
				break;
				
			case 8:
				svh.ItemCheckBox.setChecked(WELVEBEXApplication.getUserInfoSingletonInstance().isSoundEffects());
				break;
				
			case 9:
				svh.ItemCheckBox.setChecked(WELVEBEXApplication.getUserInfoSingletonInstance().isVibrationPrompt());
				break;
				
			case 10:
				svh.ItemCheckBox.setChecked(WELVEBEXApplication.getUserInfoSingletonInstance().isSendEmail());
				break;
		}

        
        return v;
	}

	/**
	 *  Loading text view item type
	 */
	private View getLoadingItemView(final SettingItemData itemData, View convertView)
	{
		View v = convertView;
    	
    	LoadingViewHolder svh;
    	
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a separate layout with a progress bar; its holder is LoadingViewHolder, not
            // ThreeViewHolder.
            v = vi.inflate(R.layout.list_view_item_setting_loading, null);
            
            svh = new LoadingViewHolder();
            svh.SubjectTextView = (TextView)v.findViewById(R.id.textViewSubject);
            svh.DescriptionTextView = (TextView)v.findViewById(R.id.textViewDescription);
            
            svh.progressBarLoad = (ProgressBar)v.findViewById(R.id.progressBarLoad);
            
            v.setTag(svh);
        }
        else
        {
        	svh = (LoadingViewHolder)v.getTag();
        }
        

		svh.SubjectTextView.setText(itemData.getTitle());
		svh.DescriptionTextView.setText(itemData.getDescription());
		
		// The bar is visible while contacts are still loading. It becomes INVISIBLE, which keeps
		// its layout space, once isContactsReady is true, and that check runs again only when
		// getView rebinds the row.
		if( WELVEBEXApplication.getContactsSingletonInstance().isContactsReady() )
			svh.progressBarLoad.setVisibility(View.INVISIBLE);
		else
			svh.progressBarLoad.setVisibility(View.VISIBLE);
        
        return v;
	}
	
	/**
	 * User Photo type
	 */
	private View getUserPhotoItemView(final SettingItemData itemData, View convertView)
	{
		View v = convertView;
    	
		UserPhotoViewHolder svh;
    	
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_view_item_setting_user_photo, null);
            
            svh = new UserPhotoViewHolder();
            svh.SubjectTextView = (TextView)v.findViewById(R.id.textViewSubject);
            svh.PhotoImageView = (SCImageView)v.findViewById(R.id.imageViewUserPhoto);
            
            v.setTag(svh);
        }
        else
        {
        	svh = (UserPhotoViewHolder)v.getTag();
        }
        
		svh.SubjectTextView.setText(itemData.getTitle());

		// The placeholder and the photo URL are set on every bind, and the URL is read from user
		// info each time, so a changed photo appears on the next redraw.
		svh.PhotoImageView.setPlaceholderImage(R.drawable.unknown);
		svh.PhotoImageView.setImageUrl(WELVEBEXApplication.getUserInfoSingletonInstance().getUserPhotoUrl());
        
        return v;
	}
	
	class SectionViewHolder
	{
		TextView sectionTextView;
	}
	
	
    class OneTextViewHolder
    {
    	TextView SubjectTextView;
    }
    
    class TwoTextViewHolder
    {
    	TextView SubjectTextView;
    	TextView DescriptionTextView;
    }
    
    /**
     * Used by view types 1, 2 and 3, which inflate the same setting layout and differ only in
     * which children they hide and fill.
     */
    class ThreeViewHolder
    {
    	TextView SubjectTextView;
    	TextView DescriptionTextView;
    	CheckBox ItemCheckBox;
    }
    
    /**
     * Holds the contacts row's views, including the progress bar whose visibility follows contacts
     * readiness.
     */
    class LoadingViewHolder
    {
    	TextView SubjectTextView;
    	TextView DescriptionTextView;
    	ProgressBar progressBarLoad;
    }
    
    class UserPhotoViewHolder
    {
    	TextView SubjectTextView;
    	SCImageView PhotoImageView;
    }
}
