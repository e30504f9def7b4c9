/*
 * Shows one channel's settings as a fixed list of rows (name, description, icon, background,
 * members and, for non-managers, a leave row) and lets the user change them. Row taps open
 * prefilled edit dialogs, launch an image picker, open the member screen or confirm leaving. Each
 * change runs in an AsyncTask that calls PrivateChannelService on a worker thread and, on success,
 * writes the new value into the shared private channel dictionary held by WELVEBEXApplication. The
 * adapter and updateContentView both read that dictionary by mChannelID, so the edit tasks refresh
 * the views before and after their call. The icon flow needs mTempFileUri to survive activity
 * recreation between launching the picker and onActivityResult.
 */
package com.welvebex.app.wall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.PrivateChannelService;
import com.welvebex.app.data.PrivateChannelData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WallGroupsInformationActivity extends WELVEBEXBaseActivity {
	/**
	 * Intent extra key for the channel ID; onCreate reads it once and every lookup in the shared
	 * dictionary uses that value.
	 */
	public static final String KEY_OF_CHANNELID = "KEY_OF_CHANNELID";
	/**
	 * Intent extra key for the manager flag; when it is missing the flag defaults to false, which
	 * selects the six-row list where only the members and leave rows can be tapped.
	 */
	public static final String KEY_OF_IS_MANAGER = "KEY_OF_IS_MANAGER";
	/**
	 * Only written by LeaveChannelAsyncTask after a successful leave, so a caller sees it set to
	 * true only when this screen closed because the channel was left.
	 */
	public static final String KEY_OF_LEAVE_CHANNEL = "KEY_OF_LEAVE_CHANNEL";  // set in the result when the channel was left
	
	private String mChannelID;
	
	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them to choose
	 * icon or background handling, which works because these final ints are compile-time constants
	 * usable as case labels.
	 */
	public final int REQUEST_CODE_OF_GET_ICON = 2;
	public final int REQUEST_CODE_OF_GET_BACKGROUND = 3;
	
	private ListView mListView;
	private WallGroupsInformationAdapter mListViewAdapter;
	private EditText mChannelNameEditView;
	private EditText mDescriptionEditView;
	private AlertDialog mChannelNameSettingDialog;
	private AlertDialog mDescriptionSettingDialog;
	/**
	 * File URI the cropping picker is asked to write into; it is kept in instance state because
	 * onActivityResult checks for this file, possibly after the activity was recreated while the
	 * picker ran.
	 */
	private Uri mTempFileUri;
	/**
	 * Decides the row count, which rows are tappable, which layout the name and description rows
	 * use, and whether the extra image on the icon and background rows is visible.
	 */
	private boolean mIsManager;
	/**
	 * True while a leave request is in flight; set in the leave task's onPreExecute and reset when
	 * the leave fails.
	 */
	private boolean mLeaveingChannel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wall_groups_information_activity);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.club_info);
		// Both extras are read before the adapter is attached, because getCount and getView depend
		// on mIsManager and mChannelID from the first layout pass.
		mChannelID = getIntent().getStringExtra(KEY_OF_CHANNELID);
		mIsManager = getIntent().getBooleanExtra(KEY_OF_IS_MANAGER, false);
		Log.d("WallGroupsInformationActivity", "mChannelID => " + mChannelID + ", mIsManager=>" + mIsManager);
		
		mListView = (ListView) findViewById(R.id.listViewWallGroups);
		mListView.setBackgroundColor(getResources().getColor(R.color.dark_gray));
		mListViewAdapter = new WallGroupsInformationAdapter();
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnItemClickListener(new WallGroupsInformationListViewOnItemClickListener());
		mLeaveingChannel = false;
				
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Setup Channel name alert dialog
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so it can be handed to the dialog through setView; the watcher
		// re-evaluates the OK button on every text change.
		mChannelNameEditView = (EditText) vi.inflate(R.layout.edit_text_search_bar, null);
		mChannelNameEditView.addTextChangedListener(mChannelNameEditViewTextWatcher);
		mChannelNameEditView.setHint(R.string.channel_name);
		
		// Built once and reused on every tap of the name row; the OK listener starts the update,
		// and a null Cancel listener just lets the button dismiss the dialog.
		mChannelNameSettingDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.channel_name)
				.setMessage(R.string.title_set_channel_name)
				.setView(mChannelNameEditView)
				.setPositiveButton(R.string.ok, new ChannelNameSettingOkBtnClickListener())
				.setNegativeButton(R.string.cancel, null)
				.create();
		
		// Setup Description alert dialog
		mDescriptionEditView = (EditText) vi.inflate(R.layout.edit_text_search_bar, null);
		mDescriptionEditView.setHint(R.string.channel_desc);
		// The description is edited as multi-line text, growing up to 20 lines, unlike the
		// single-purpose name field that shares the same layout.
		mDescriptionEditView.setMaxLines(20);
		mDescriptionEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mDescriptionEditView.addTextChangedListener(mDescriptionEditViewTextWatcher);
		
		mDescriptionSettingDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.channel_desc)
				.setMessage(R.string.title_set_channel_desc)
				.setView(mDescriptionEditView)
				.setPositiveButton(R.string.ok, new DescriptionSettingOkBtnClickListener())
				.setNegativeButton(R.string.cancel, null)
				.create();
		
		// Runs last because it writes into both edit fields and notifies the adapter, so the
		// dialogs open prefilled with the stored name and description.
		updateContentView();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebinds every row from the shared dictionary whenever the screen returns to the
		// foreground, for example after the member screen.
		mListViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean bReturn = true;
		
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes the screen without setting a result, so a caller does not see
                // KEY_OF_LEAVE_CHANNEL.
                finish();
                break;
				
			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
        }
		
		return bReturn;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try
		{
			// The picker may run while this activity is destroyed; saving the URI lets the icon
			// result still find the crop file.
			outState.putParcelable("mTempFileUri", mTempFileUri);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		try
		{
			// Restored before onActivityResult is delivered to a recreated activity, so the
			// existence check there can see the saved URI.
			mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Positions follow the adapter's row order. Because disabled rows do not deliver clicks,
	 * managers reach only 0 to 4 and other users only 4 and 5, so case 5 fires only in the six-row
	 * non-manager list.
	 */
	private class WallGroupsInformationListViewOnItemClickListener implements ListView.OnItemClickListener {
		
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			switch (position) {
	    			case 0:
	    				// The field inside already holds the current name, set by
	    				// updateContentView.
	    				mChannelNameSettingDialog.show();
	    				break;
	    			case 1:
	    				mDescriptionSettingDialog.show();
					break;
	    			case 2:
                                if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
                                    // Fixed file name in the public downloads folder; it is
                                    // deleted first so a file left from an earlier pick cannot
                                    // pass the existence check in onActivityResult when this
                                    // picker returns only a data URI.
                                    File tmpFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tmpSetting.jpg");
                                    tmpFile.delete();
                                    mTempFileUri = Uri.fromFile(tmpFile);
                                    Intent intent=new Intent(Intent.ACTION_GET_CONTENT,null);
                                    intent.setType("image/*");
                                    // These extras ask the picker for a square 92 by 92 JPEG crop
                                    // written to mTempFileUri; if no file appears, the result
                                    // handler uses the returned data URI instead.
                                    intent.putExtra("crop", "true");
                                    intent.putExtra("aspectX", 1);
                                    intent.putExtra("aspectY", 1);
                                    intent.putExtra("outputX", 92);
                                    intent.putExtra("outputY", 92);
                                    intent.putExtra("scale", true);
                                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                                    startActivityForResult(intent, REQUEST_CODE_OF_GET_ICON);
                                }
                                else {
                                    // Without mounted external storage there is nowhere to put the
                                    // crop file, so no picker is started.
                                    Toast.makeText(WallGroupsInformationActivity.this, R.string.str_err_nosd, Toast.LENGTH_SHORT).show();
                                }
	    				break;
                            case 3:
                                // The background pick sends no crop extras; the full image comes
                                // back as a data URI and is scaled later in
                                // BackgroundSettingAsyncTask.
                                Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/jpeg");
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                startActivityForResult(intent, REQUEST_CODE_OF_GET_BACKGROUND);
	    				break;
	    			case 4:
	    				Intent tmpIntent = new Intent(WallGroupsInformationActivity.this, MemberActivity.class);
	    				// Clear-top reuses an existing MemberActivity in the task, finishing any
	    				// activities above it, instead of stacking another copy.
	    				tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				tmpIntent.putExtra("KEY_OF_CHANNEL_ID", mChannelID);
	    				tmpIntent.putExtra("KEY_OF_MANAGER", mIsManager);
	    				startActivity(tmpIntent);
					break;
	    			case 5:
	    				// Ask user did leave this channel?
	    				new AlertDialog.Builder(WallGroupsInformationActivity.this)
					.setTitle(R.string.wall_channel_leave).setMessage(R.string.wall_cancel_leave_confirm)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new LeaveChannelAsyncTask().execute();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create().show();
	    				break;
    				default:
    					break;
    			}
    		}
    	}
	
	
    	/**
    	 * Copies the stored name and description into the dialog fields and redraws the list. Any
    	 * exception, such as a missing channel entry, is caught and the fields keep their old
    	 * text. Setting the text fires the watchers, which touch the OK buttons only once the
    	 * dialogs have been shown.
    	 */
    	private void updateContentView() {
    		try
    		{
    			PrivateChannelData chData = WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().get(mChannelID);
    			mChannelNameEditView.setText(chData.getName());
    			mDescriptionEditView.setText(chData.getDescription());
    			mListViewAdapter.notifyDataSetChanged();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
    	// Channel name changed
    	private TextWatcher mChannelNameEditViewTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s) {
			checkChannelNameSettingOkBtnCanClick();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
		
	/**
	 * getButton returns null until the dialog has been shown, hence the null check. OK is enabled
	 * only for a non-empty name, so clearing the field to zero characters disables it and typing
	 * one character enables it again.
	 */
	private void checkChannelNameSettingOkBtnCanClick() {
    		try
    		{
    			if (mChannelNameSettingDialog != null && mChannelNameSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
    			{
	    			if (mChannelNameEditView.getText().length() > 0)
 	   				mChannelNameSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	    			else
	    				mChannelNameSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
    	private class ChannelNameSettingOkBtnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The length is checked again here, so an empty name never starts an update even if
			// the button was left enabled.
			if (mChannelNameEditView.getText().length() > 0)
			{
				new ChannelNameSettingAsyncTask(mChannelNameEditView.getText().toString()).execute();
			}
		}
	}
    	
    /**
     * Updates the channel name on the server. onPreExecute and onPostExecute run on the UI thread
     * and doInBackground runs on a worker thread, with mSuccess and mErrorMessage carrying the
     * outcome between them.
     */
    private class ChannelNameSettingAsyncTask extends AsyncTask<Object, Object, Object> {
    	private String mName;
    	private boolean mSuccess;
    	private String mErrorMessage;
    	
    	/**
    	 * The name is captured at click time, so later edits to the field do not change the
    	 * request. The message starts empty and the flag starts false until the server reports
    	 * success.
    	 */
    	public ChannelNameSettingAsyncTask(String name) {
    		mName = name;
    		mSuccess = false;
    		mErrorMessage = "";
    	}

		@Override
		protected void onPreExecute() {
			Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_name_updating, Toast.LENGTH_SHORT).show();
			updateContentView();
		}

		@Override
		protected Object doInBackground(Object... params) {
    		try
    		{
				// A null result, a JSON null or a reply without IsSuccess counts as a connection
				// error. A reply with IsSuccess false shows the server's Description text instead.
				JsonNode resultNode = PrivateChannelService.updatePrivateChannelName(mChannelID, mName);
				if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess"))
				{
					// asBoolean(false) yields false for any value that cannot be read as a
					// boolean, so only a clear true counts as success.
					mSuccess = resultNode.get("IsSuccess").asBoolean(false);
					if (mSuccess)
					{
						// The cache is updated here, before onPostExecute, so its
						// updateContentView call and the list redraw already show the new name.
						WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().get(mChannelID).setName(mName);
					}
					else
					{
						mErrorMessage = resultNode.get("Description").asText();
					}
				}
				else
				{
					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
				}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    		}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
    		try
    		{
				// Refreshes first so the list reflects the cache whether or not the update
				// succeeded, then reports the outcome.
				updateContentView();
				if (!mSuccess)
				{
					Toast.makeText(WallGroupsInformationActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_name_update_finished, Toast.LENGTH_SHORT).show();
				}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
		}
    }
    
    /**
     * Fixed-row adapter with no backing list: every row is derived from the position, mIsManager
     * and the current dictionary entry, which is why getItem returns null and every id is 0.
     */
    private class WallGroupsInformationAdapter extends BaseAdapter {
    	@Override
		public int getCount() {
    			// Managers get 5 rows (positions 0 to 4); other users get 6, the last being the
    			// leave row.
    			int dataCount = 0;
    			if (mIsManager)
    			{
    				dataCount = 5;
    			}
    			else
    			{
    				dataCount = 6;
    			}
			return dataCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 0 uses the static layout, 1 the text layout and 2 the photo layout. Icon and
			// background (2 and 3) always use the photo layout; name and description use the text
			// layout only for managers, while members, and leave for non-managers, use the text
			// layout.
			int viewType = 0;
			if (mIsManager)
			{
				switch(position)
				{
					case 0:
					case 1:
					case 4:
						viewType = 1;
						break;
					case 2:
					case 3:
						viewType = 2;
						break;
					default:
						viewType = 0;
						break;
				}
			}
			else
			{
				switch(position)
				{
					case 4:
					case 5:
						viewType = 1;
						break;
					case 2:
					case 3:
						viewType = 2;
						break;
					default:
						viewType = 0;
						break;
				}
			}
			return viewType;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Managers can tap every row they have; other users can only open the member list (4)
			// or leave (5), so rows 0 to 3 are read-only for them.
			boolean enabled = false;
			if (mIsManager)
			{
				switch(position)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						enabled = true;
						break;
					default:
						enabled = false;
						break;
				}
			}
			else
			{
				switch(position)
				{
					case 4:
					case 5:
						enabled = true;
						break;
					default:
						enabled = false;
						break;
				}
				
			}
			return enabled;
		}
    		
		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct values getItemViewType returns (0, 1 and 2), so
			// ListView only recycles a view into a row of the same type and the tag casts below
			// stay valid.
			return 3;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A recycled view already carries the holder matching its type, so inflation and
			// holder setup happen only for new views.
			if (v == null)
			{
				int viewType = getItemViewType(position);
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch(viewType)
				{
					case 0:
						// Static and text rows share the same holder shape; only the layout
						// differs.
						v = vi.inflate(R.layout.list_view_item_my_channel_setting_static, null);
						ViewHolder vh = new ViewHolder();
						vh.titleTextView = (TextView) v.findViewById(R.id.textViewTitle);
						vh.subTitleTextView = (TextView) v.findViewById(R.id.textViewSubTitle);
						v.setTag(vh);
						break;
						
					case 1:
						v = vi.inflate(R.layout.list_view_item_my_channel_setting_text, null);
						ViewHolder vh2 = new ViewHolder();
						vh2.titleTextView = (TextView) v.findViewById(R.id.textViewTitle);
						vh2.subTitleTextView = (TextView) v.findViewById(R.id.textViewSubTitle);
						v.setTag(vh2);
						break;
						
					case 2:
						// Photo rows keep an image view for the picture, a subtitle and a second
						// image whose visibility depends on the manager flag.
						v = vi.inflate(R.layout.list_view_item_my_channel_setting_photo, null);
						IconViewHolder vh3 = new IconViewHolder();
						vh3.iconImageView = (ACImageView) v.findViewById(R.id.imageViewIcon);
						vh3.subTitleTextView = (TextView) v.findViewById(R.id.textViewSubTitle);
						vh3.imageView = (ImageView) v.findViewById(R.id.imageView1);
						v.setTag(vh3);
						break;
				}
			}
			
			// If the channel is not in the dictionary, the view is returned without binding, so a
			// recycled view keeps whatever text it last showed.
			if (WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().containsKey(mChannelID))
			{
				PrivateChannelData chData = WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().get(mChannelID);
				switch (position) {
					case 0: {
						ViewHolder vh = (ViewHolder)v.getTag();
						vh.titleTextView.setText(R.string.wall_channel_name);
						vh.subTitleTextView.setText(chData.getName());
						break;
					}
					case 1: {
						ViewHolder vh = (ViewHolder)v.getTag();
						vh.titleTextView.setText(R.string.wall_channel_des);
						vh.subTitleTextView.setText(chData.getDescription());
						break;
					}
					case 2: {
						IconViewHolder vh = (IconViewHolder)v.getTag();
						// The stored value is the file name the icon task uploaded, turned into a
						// download URL for the image view.
						vh.iconImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(chData.getIcon()));
						vh.subTitleTextView.setText(R.string.wall_channel_icon);
						// Shown only for managers, the only users who can tap this row.
						if (mIsManager)
						{
							vh.imageView.setVisibility(View.VISIBLE);
						}
						else
						{
							vh.imageView.setVisibility(View.GONE);
						}
						break;
					}
					case 3: {
						IconViewHolder vh = (IconViewHolder)v.getTag();
						vh.iconImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(chData.getBackground()));
						vh.subTitleTextView.setText(R.string.wall_channel_background);
						if (mIsManager)
						{
							vh.imageView.setVisibility(View.VISIBLE);
						}
						else
						{
							vh.imageView.setVisibility(View.GONE);
						}
						break;
					}
					case 4: {
						ViewHolder vh = (ViewHolder)v.getTag();
						vh.titleTextView.setText(R.string.wall_channel_member);
						// Cleared because this text-layout view may be recycled from a name or
						// description row and would otherwise keep that subtitle.
						vh.subTitleTextView.setText("");
						break;
					}
					case 5: {
						ViewHolder vh = (ViewHolder)v.getTag();
						vh.titleTextView.setText(R.string.wall_channel_leave);
						vh.subTitleTextView.setText("");
						break;
					}
				}
			}
			return v;
		}
		
		/**
		 * Holders cache the child lookups so rebinding a recycled row skips findViewById.
		 */
		class ViewHolder {
			TextView titleTextView;
			TextView subTitleTextView;
		}
		
		class IconViewHolder {
			ACImageView iconImageView;
			TextView subTitleTextView;
			ImageView imageView;
		}
    }
    
    // Description changed
    	private TextWatcher mDescriptionEditViewTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s) {
			checkDescriptionSettingOkBtnCanClick();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
    	
    	/**
    	 * Same rule as the name check: OK stays disabled while the description is empty and is
    	 * skipped until the dialog has been shown.
    	 */
    	private void checkDescriptionSettingOkBtnCanClick() {
    		try
    		{
    			if (mDescriptionSettingDialog != null && mDescriptionSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
    			{
	    			if (mDescriptionEditView.getText().length() > 0)
 	   				mDescriptionSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	    			else
	    				mDescriptionSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
    	private class DescriptionSettingOkBtnClickListener implements DialogInterface.OnClickListener {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// The length check here keeps an empty description from being sent even if the
    			// button was enabled.
    			if (mDescriptionEditView.getText().length() > 0)
    			{
    				new DescriptionSettingAsyncTask(mDescriptionEditView.getText().toString()).execute();
    			}
    		}
    	}
    	
    	/**
    	 * Mirrors the name task, calling the description endpoint and updating the cached
    	 * description on success.
    	 */
    	private class DescriptionSettingAsyncTask extends AsyncTask<Object, Object, Object> {
    		private String mDescription;
    		private boolean mSuccess;
    		private String mErrorMessage;
    		
    		public DescriptionSettingAsyncTask(String description) {
    			mDescription = description;
    			mSuccess = false;
    			mErrorMessage = "";
    		}
    		
    		@Override
    		protected void onPreExecute() {
    			Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_desc_updating, Toast.LENGTH_SHORT).show();
    			updateContentView();
    		}
    		
    		@Override
    		protected Object doInBackground(Object... params) {
    			try
    			{
    				// Same reply handling as the name update: no usable reply means a connection
    				// error, IsSuccess false means the server's Description text.
    				JsonNode resultNode = PrivateChannelService.updatePrivateChannelDescription(mChannelID, mDescription);
    				if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess"))
    				{
    					mSuccess = resultNode.get("IsSuccess").asBoolean(false);
    					if (mSuccess)
    					{
    						// Written to the cache on the worker thread so the refresh in
    						// onPostExecute shows the new description.
    						WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().get(mChannelID).setDescription(mDescription);
    					}
    					else
    					{
    						mErrorMessage = resultNode.get("Description").asText();
    					}
    				}
    				else
    				{
    					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    				}
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    			}
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(Object result) {
    			try
    			{
    				updateContentView();
    				if (!mSuccess)
    				{
    					Toast.makeText(WallGroupsInformationActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
    				}
    				else
    				{
    					Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_desc_update_finished, Toast.LENGTH_SHORT).show();
    				}
    			}
    			catch (Exception e)
    			{
    	    			e.printStackTrace();
    			}
    		}
    	}

         /**
          * Results other than RESULT_OK, such as a cancelled picker, are ignored and nothing is
          * sent.
          */
         @Override
         protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_CODE_OF_GET_ICON:
                            try
                            {
                                    // An existing temp file means the icon picker wrote its crop
                                    // there; otherwise the returned data URI is used. A null data
                                    // without that file throws here and is caught.
                                    if (mTempFileUri != null && new File(mTempFileUri.getPath()).exists())
                                    {
                                            new IconSettingAsyncTask(mTempFileUri).execute();
                                    }
                                    else
                                    {
                                            new IconSettingAsyncTask(data.getData()).execute();
                                    }
                            }
                            catch (Exception e)
                            {
                                    e.printStackTrace();
                            }
                            break;
                    case REQUEST_CODE_OF_GET_BACKGROUND:
                        // The background pick has no file fallback, so a null intent is skipped
                        // rather than started.
                        if(data!=null){
                            try{
                                new BackgroundSettingAsyncTask(data.getData()).execute();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }

    	
    	/**
    	 * Takes a picked image URI, copies it to a temp file, scales it to 92 by 92, saves it as a
    	 * JPEG under the images path and sends that file name to the server. On success the new
    	 * name is stored in the cache, which getView turns into the icon's download URL.
    	 */
    	private class IconSettingAsyncTask extends AsyncTask<Object,Object,Object>
    	{
    		private boolean mSuccess;
    		private Uri mDataUri;
    		private String mErrorMessage;
    		
    		public IconSettingAsyncTask(Uri dataUri) {
    			mDataUri = dataUri;
    			mSuccess = false;
    			mErrorMessage = "";
    		}
    		
    		@Override
    		protected void onPreExecute() {
    			Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_icon_updating, Toast.LENGTH_SHORT).show();
    			updateContentView();
    		}

    		@Override
    		protected Object doInBackground(Object... params) {
    			InputStream is = null;
    			BufferedOutputStream buf = null;
    			BufferedOutputStream bof = null;
    			File f = null;
    			try
    			{
    					// Random UUID-based names keep each pick's temp copy and saved icon from
    					// colliding with earlier files.
    					String tmpFileName = new StringBuilder(String.valueOf(ACUtility.getUUIDString())).append(".jpg").toString();
	                        is = getContentResolver().openInputStream(mDataUri);
	                        f = new File(ACUtility.getTempPath(), tmpFileName);
	                        buf = new BufferedOutputStream(new FileOutputStream(f)); 
						// Copies in 1 KB chunks until read returns -1 at end of stream; a
						// 2500-byte image takes three reads of 1024, 1024 and 452 bytes.
						byte[] buff = new byte[1024];
						int len;
						
						while((len = is.read(buff)) > 0)
						{
							buf.write(buff, 0, len);
						}
						
						buf.flush();
						// Closed before decoding so the temp file is complete on disk.
						buf.close();
						
						is.close();
						
						if (f.exists())
						{
							// Decoded with 92, the same edge length requested from the cropping
							// picker and used in the resize below.
							Bitmap tmpBitmap = ACUtility.decodeFile(f,92);
							
							String iconFileName = new StringBuilder(String.valueOf(ACUtility.getUUIDString())).append(".jpg").toString();
	    					File iconFile = new File(ACUtility.getImagesPath(),iconFileName);
                                                    Bitmap iconBitmap = ACUtility.resizeBitmap(tmpBitmap, 92, 92);
	    					bof = new BufferedOutputStream(new FileOutputStream(iconFile));
	    					// Quality 70 JPEG; this file, not the temp copy, is what the server is
	    					// told about.
	    					iconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bof);
	    					bof.flush();
	    					bof.close();
	    					if (iconFile.exists())
	    					{
	    						// The service returns a plain boolean, and the server receives
	    						// only the file name from the images path.
	    						mSuccess = PrivateChannelService.updatePrivateChannelIcon(mChannelID, iconFileName);
	    						if (mSuccess)
	    						{
	    							WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().get(mChannelID).setIcon(iconFileName);
	    						}
	    						else
	    						{
	    							mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
	    						}
	    					}
							
							// Any exception before this point skips the recycle calls, while the
							// finally block still closes the streams and deletes the temp copy;
							// mSuccess then stays false and the connection error is shown.
							f.delete();
							iconBitmap.recycle();
							tmpBitmap.recycle();
						}
				}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    			}
    			finally
    			{
    				// Runs on every path, so streams opened before an exception are still closed.
    				ACUtility.closeQuietly(is);
    				ACUtility.closeQuietly(buf);
    				ACUtility.closeQuietly(bof);
    				// The temp copy is removed whenever it was created, including after a failure
    				// during copying or decoding.
    				if (f != null)
    				{
    					f.delete();
    				}
    			}
    			
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(Object result) {
    			try
    			{
					updateContentView();
					if (!mSuccess)
					{
						Toast.makeText(WallGroupsInformationActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_icon_update_finished, Toast.LENGTH_SHORT).show();
					}
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	/**
    	 * Same pipeline as the icon task, but scales to 1280 by 1280 and calls the background
    	 * endpoint, since the picked image arrives uncropped.
    	 */
    	private class BackgroundSettingAsyncTask extends AsyncTask<Object,Object,Object>{
            private boolean mSuccess;
            private Uri mDataUri;
            private String mErrorMessage;

            public BackgroundSettingAsyncTask(Uri dataUri) {
                // Always a data URI from the picker; onActivityResult only builds this task when
                // the result intent is not null.
                mDataUri = dataUri;
                mSuccess = false;
                mErrorMessage = "";
            }

            @Override
            protected void onPreExecute() {
                Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_background_updating, Toast.LENGTH_SHORT).show();
                updateContentView();
            }

            @Override
            protected Object doInBackground(Object... params) {
                InputStream is = null;
                BufferedOutputStream buf = null;
                BufferedOutputStream bof = null;
                File f = null;
                try
                {
                    String tmpFileName = new StringBuilder(String.valueOf(ACUtility.getUUIDString())).append(".jpg").toString();
                    is = getContentResolver().openInputStream(mDataUri);
                    f = new File(ACUtility.getTempPath(), tmpFileName);
                    buf = new BufferedOutputStream(new FileOutputStream(f)); 
                    byte[] buff = new byte[1024];
                    int len;

                    while((len = is.read(buff)) > 0)
                    {
                        buf.write(buff, 0, len);
                    }

                    buf.flush();
                    buf.close();

                    is.close();

                    if (f.exists())
                    {
                        // 1280 is passed both here and to the resize, bounding the saved image to
                        // that size.
                        Bitmap tmpBitmap = ACUtility.decodeFile(f,1280);

                        String iconFileName = new StringBuilder(String.valueOf(ACUtility.getUUIDString())).append(".jpg").toString();
                        File iconFile = new File(ACUtility.getImagesPath(),iconFileName);
                        Bitmap iconBitmap = ACUtility.resizeBitmap(tmpBitmap,1280,1280);
                        bof = new BufferedOutputStream(new FileOutputStream(iconFile));
                        iconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bof);
                        bof.flush();
                        bof.close();
                        if (iconFile.exists())
                        {
                            // The server gets the file name under the images path; on success the
                            // same name becomes the cached background.
                            mSuccess = PrivateChannelService.updatePrivateChannelBackground(mChannelID, iconFileName);
                            if (mSuccess)
                            {
                                WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().get(mChannelID).setBackground(iconFileName);
                            }
                            else
                            {
                                mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
                            }
                        }

                        f.delete();
                        iconBitmap.recycle();
                        tmpBitmap.recycle();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
                }
                finally
                {
                    // Closes any streams still open and deletes the temp copy on every path, as in
                    // the icon task.
                    ACUtility.closeQuietly(is);
                    ACUtility.closeQuietly(buf);
                    ACUtility.closeQuietly(bof);
                    if (f != null)
                    {
                        f.delete();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                try
                {
                    updateContentView();
                    if (!mSuccess)
                    {
                        Toast.makeText(WallGroupsInformationActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_background_update_finished, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    	
    	// Leave this channel
    	private class LeaveChannelAsyncTask extends AsyncTask<Object, Object, Object> {
    		/**
    		 * Initialised inline, so a failure without an exception still reports the connection
    		 * error message.
    		 */
    		private boolean mSuccess = false;
    		private String mErrorMessage = "";
    		
    		public LeaveChannelAsyncTask() {
    			
    		}
    		
    		@Override
    		protected void onPreExecute() {
    			Toast.makeText(WallGroupsInformationActivity.this, R.string.wall_channel_leaveing, Toast.LENGTH_SHORT).show();
    			// Marked before the request starts and cleared again only on failure; on success
    			// the screen finishes instead.
    			mLeaveingChannel = true;
    			updateContentView();
    		}

    		@Override
    		protected Object doInBackground(Object... params) {
    			try
    			{
    				// Success depends only on the boolean from the service; any exception leaves
    				// mSuccess false with the connection error.
    				if(PrivateChannelService.leavePrivateChannel(mChannelID))
    				{
    					
    					mSuccess = true;
    					Log.d("WallGroupsInformation", String.valueOf(mSuccess));
    				}
    				else
    				{
    					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    				}
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    			}

    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(Object result) {
    			try
    			{
    				// On success the local state is cleared in order: stored messages for the
    				// channel first, then the cached channel entry, then the result is set before
    				// finish so the caller receives it.
    				if (mSuccess)
    				{
    					Log.d("WallGroupsInformation", "two=> " + String.valueOf(mSuccess));
    					// Delete all messages
    					WELVEBEXApplication.getDBControlSingletonInstance().deleteAllMessageForPrivateChannel(mChannelID);
    					// After this removal getView finds no entry for the channel, which is one
    					// reason the screen closes right away.
    					WELVEBEXApplication.getContactsSingletonInstance().removePrivateChannelData(mChannelID);
                        
                        // The caller reads KEY_OF_LEAVE_CHANNEL from this intent to learn that the
                        // channel is gone.
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(KEY_OF_LEAVE_CHANNEL, true);
                        setResult(RESULT_OK, resultIntent);
    					finish();
    				}
    				else
    				{
    					// On failure the screen stays open with the error shown and the rows
    					// refreshed from the unchanged cache.
    					Toast.makeText(WallGroupsInformationActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
    					mLeaveingChannel = false;
    					updateContentView();
    				}
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	
}
