/*
 * Lets the owner of a channel view and edit its settings, working on one ChannelData passed in
 * through the launching intent. An eight-row list shows the channel code, name, icon, background,
 * description, subscriber count, category and a recommend action. Tapping an editable row opens an
 * edit dialog, an image picker, a category selector or a contact selector, and their results come
 * back through onActivityResult by request code. Each change runs in its own AsyncTask that calls
 * ChannelService or MessageService off the UI thread, writes the accepted value into the shared
 * mChannelData, and refreshes the screen through updateContentView on the UI thread. onCreate also
 * starts a background thread that reloads the channel from the server and copies the fresh fields
 * into the same mChannelData.
 */
package com.welvebex.app.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.ContactSelectorActivity;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.ChannelService;
import com.welvebex.app.api.MessageService;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.channel.market.data.ChannelMarketCategoryItemData;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MyChannelSettingActivity  extends WELVEBEXBaseActivity {
	/**
	 * Intent extra key under which the caller passes the ChannelData to edit; onCreate reads it
	 * with getParcelableExtra, and every row, title and server call later reads from that object.
	 */
	public static final String KEY_OF_CHANNEL_DATA = "KEY_OF_CHANNEL_DATA";
	
	/**
	 * Request codes given to startActivityForResult by the row click listener and matched again in
	 * onActivityResult; each must stay distinct so that a result reaches the right task.
	 */
	public final int REQUEST_CODE_OF_RECOMMEND_CONTACT_SELECT = 1;
	public final int REQUEST_CODE_OF_GET_ICON = 2;
	public final int REQUEST_CODE_OF_GET_BACKGROUND = 3;
	public final int REQUEST_CODE_OF_CHANNEL_CATEGORY_SELECT = 4;
	
	private ListView mListView;
	private MyChannelSettingListViewAdapter mListViewAdapter;
	/**
	 * The one model shared by the whole screen: read by the adapter and the action bar title, and
	 * written by the loader thread and by each task's doInBackground after a successful server
	 * call.
	 */
	private ChannelData mChannelData; // Main Channel Data
	private AlertDialog mNameSettingDialog;
	private EditText mNameEditView;
	private AlertDialog mDescriptionSettingDialog;
	private EditText mDescriptionEditView;
	/**
	 * File Uri that the icon picker is asked to write its cropped output to; it is saved in
	 * instance state because the activity can be recreated while the picker is open.
	 */
	private Uri mTempFileUri;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from the loader thread run
	 * on the UI thread.
	 */
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView; this one is what the later
			// setSupportProgressBarIndeterminateVisibility call acts on.
			requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        	setContentView(R.layout.fragment_list_view);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			// prepare handler
			mHandler = new Handler();
			
			// prepare list
			mListView = (ListView)findViewById(R.id.listViewData);
			mListView.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        	mListViewAdapter = new MyChannelSettingListViewAdapter();
        	mListView.setAdapter(mListViewAdapter);
        	// Clicks are dispatched by position, so the listener depends on the same fixed row
        	// order that the adapter uses.
        	mListView.setOnItemClickListener(new MyChannelSettingListViewOnItemClickListener());
        	
        	// get channel data
        	mChannelData = getIntent().getParcelableExtra(KEY_OF_CHANNEL_DATA);
			
			// init progress bar
			setSupportProgressBarIndeterminateVisibility(false);
			
			// init dialog
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both dialogs are built once and reused; their EditTexts are kept as fields so that
			// updateContentView can refill them with the stored values on every refresh.
			mNameEditView = (EditText)vi.inflate(R.layout.edit_text_search_bar, null);
			// The watcher enables the dialog's OK button only while the field is non-empty.
			mNameEditView.addTextChangedListener(mNameEditViewTextWatcher);
			mNameEditView.setHint(R.string.channel_name);
			mNameSettingDialog = new AlertDialog.Builder(this)
				  .setTitle(R.string.channel_name)
				  .setMessage(R.string.title_set_channel_name)
				  .setView(mNameEditView)
				  .setPositiveButton(R.string.ok, new NameSettingOkBtnClickListener())
				  .setNegativeButton(R.string.cancel, null)
				  .create();
			mDescriptionEditView = (EditText)vi.inflate(R.layout.edit_text_search_bar, null);
			mDescriptionEditView.setHint(R.string.channel_desc);
			// A multi-line text input with up to 20 visible lines lets the description span
			// several lines inside the single-line search-bar layout.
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
        	
			// init data
			loadChannelInfoInBackground();
			updateContentView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The action bar's home button closes the screen; every other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			// Saves the possibly edited channel and the pending icon file Uri; without the Uri, an
			// icon result arriving after recreation would fall back to the data Uri in the
			// returned intent.
			savedInstanceState.putParcelable("mChannelData", mChannelData);
			savedInstanceState.putParcelable("mTempFileUri", mTempFileUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// Runs after onCreate, so the copy restored here replaces the one onCreate read from
			// the intent, keeping edits made before recreation.
			mChannelData = (ChannelData)savedInstanceState.getParcelable("mChannelData");
			mTempFileUri = (Uri)savedInstanceState.getParcelable("mTempFileUri");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on every return to the foreground, for example after a picker or selector
		// activity closes.
		updateContentView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Cancelled results are ignored for all four request codes.
	    if (resultCode == Activity.RESULT_OK) {
	        switch (requestCode) {
	        	case REQUEST_CODE_OF_RECOMMEND_CONTACT_SELECT:
	        	{
	        		// The contact selector returns its choice under this extra; an empty selection
	        		// starts no request.
	        		if (data != null && data.hasExtra("KEY_OF_CONTACT_SELECTED_LIST")) {
	        			ArrayList<ContactData> selectedContactList = data.getParcelableArrayListExtra("KEY_OF_CONTACT_SELECTED_LIST");
	        			if (selectedContactList.size() > 0) {
		        			RecommendAsyncTask recommendAsyncTask = new RecommendAsyncTask(selectedContactList);
		        			recommendAsyncTask.execute();
	        			}
	        		}
	        	}
	        	break;
	        	case REQUEST_CODE_OF_CHANNEL_CATEGORY_SELECT:
	        	{
	        		try {
		        		// The category selector returns the chosen item under this extra, and the
		        		// task sends its category number to the server.
		        		if (data != null && data.hasExtra("KEY_OF_SELECT_DATA")) {
		        			ChannelMarketCategoryItemData categoryData = (ChannelMarketCategoryItemData) data.getParcelableExtra("KEY_OF_SELECT_DATA");
		        			CategorySettingAsyncTask categorySettingAsyncTask = new CategorySettingAsyncTask(categoryData);
		        			categorySettingAsyncTask.execute();
		        		}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        	break;
	        	case REQUEST_CODE_OF_GET_BACKGROUND:
	        	{
	        		// The background picker returns the picked image as the intent's data Uri.
	        		if (data != null) {
	        			try {
		        			BackgroundSettingAsyncTask backgroundSettingAsyncTask = new BackgroundSettingAsyncTask(data.getData());
		        			backgroundSettingAsyncTask.execute();
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        		}
	        	}
	        	break;
		        case REQUEST_CODE_OF_GET_ICON:
		        {
		        	try {
		        		// If the picker wrote the cropped image to the file given as EXTRA_OUTPUT,
		        		// that file is used; otherwise the Uri returned in the intent is read
		        		// instead.
		        		if (mTempFileUri != null && new File(mTempFileUri.getPath()).exists()) {
				        	IconSettingAsyncTask iconSettingAsyncTask = new IconSettingAsyncTask(mTempFileUri);
				   	        iconSettingAsyncTask.execute();
		        		} else {
		        			IconSettingAsyncTask iconSettingAsyncTask = new IconSettingAsyncTask(data.getData());
				   	        iconSettingAsyncTask.execute();
		        		}
		        	} catch (Exception ex) {
		        		ex.printStackTrace();
		        	}
		        }
		        break;
	        }
	    }
	}
	
	/**
	 * Re-syncs everything visible from mChannelData: redraws the rows, resets both dialog fields
	 * to the stored name and description so unsent edits are dropped, and sets the title to the
	 * name and the subtitle to the channel_code string, a space and the SN, for example "<label>
	 * 1234" when getSN returns 1234.
	 */
	private void updateContentView() {
		try {
			mListViewAdapter.notifyDataSetChanged();
			mNameEditView.setText(mChannelData.getName());
			mDescriptionEditView.setText(mChannelData.getDescription());
			
			// update title
			getSupportActionBar().setTitle(mChannelData.getName());
			getSupportActionBar().setSubtitle(new StringBuilder(String.valueOf(ACUtility.getResourceString(R.string.channel_code))).append(" ").append(mChannelData.getSN()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the channel from the server on a plain thread so the network call stays off the UI
	 * thread; the result is copied field by field into the existing mChannelData rather than
	 * replacing it, so the adapter and the tasks keep working on the same object.
	 */
	private void loadChannelInfoInBackground() {
		try {
			Thread ctThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JsonNode resultNode = ChannelService.getMyChannelInfo(mChannelData.getADNo());
						// A response is applied only when it is not NullNode, has IsSuccess true
						// and has a Data node; anything else leaves the intent's data on screen
						// with no message.
						if (resultNode != NullNode.instance && resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false) && resultNode.has("Data")) {
							ChannelData tmpChData = ChannelData.pareDataFromJsonNode(resultNode.get("Data"));
							// The fresh AD info is also pushed into the app-wide contacts
							// singleton.
							WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(tmpChData.getADInfoData());
							mChannelData.setName(tmpChData.getName());
							mChannelData.setIcon(tmpChData.getIcon());
							mChannelData.setBackground(tmpChData.getBackground());
							mChannelData.setDescription(tmpChData.getDescription());
							mChannelData.setSN(tmpChData.getSN());
							mChannelData.setSubscribed(tmpChData.isSubscribed());
							mChannelData.setSubscribersNumber(tmpChData.getSubscribersNumber());
							mChannelData.setCategoryName(tmpChData.getCategoryName());
							mChannelData.setCategoryNo(tmpChData.getCategoryNo());
							
							// View updates must happen on the UI thread, so the refresh is posted
							// through mHandler.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									updateContentView();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			ctThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adapter for a fixed eight-row list whose content comes directly from mChannelData rather
	 * than from a backing list, so getItem and getItemId carry no data and rows are known only by
	 * position.
	 */
	private class MyChannelSettingListViewAdapter extends BaseAdapter {
		/**
		 * Holder for the two text views of the read-only and editable text row layouts.
		 */
		class ViewHolder {
			TextView titleTextView;
			TextView subTitleTextView;
		}
		
		/**
		 * Holder for the image row layout: the image view and its caption.
		 */
		class IconViewHolder {
			ACImageView iconImageView;
			TextView subTitleTextView;
		}
		
		public MyChannelSettingListViewAdapter() {
			super();
		}

		@Override
		public int getCount() {
			// Row order by position: 0 code, 1 name, 2 icon, 3 background, 4 description, 5
			// subscriber count, 6 category, 7 recommend; getItemViewType, isEnabled, getView and
			// the click listener all rely on these positions.
			return 8;
		}

		@Override
		public Object getItem(int location) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Three layouts: 0 read-only text, 1 editable text, 2 image; this count must match the
			// distinct values getItemViewType returns, because ListView recycles views only within
			// one type.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions 0 and 5 match no case and keep type 0, the read-only layout.
			int result = 0;
			
			switch (position) {
				case 1:
				case 4:
				case 6:
				case 7:
				{
					result = 1;
				}
				break;
				case 2:
				case 3:
				{
					result = 2;
				}
				break;
			}
			
			return result;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows 0 and 5 stay disabled, so tapping the channel code or the subscriber count does
			// nothing; every other row is clickable.
			boolean result = false;
			
			switch (position) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				{
					result = true;
				}
				break;
			}
			
			return result;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView already carries the matching holder tag, because ListView
			// passes only views of the same type; otherwise a fresh view is inflated for this
			// position's type.
			View v = convertView;
			
			if(v == null)
			{
				int viewType = getItemViewType(position);
				
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (viewType) {
					case 0:
					{
						v = vi.inflate(R.layout.list_view_item_my_channel_setting_static, null);
	
						ViewHolder vh = new ViewHolder();
						vh.titleTextView = (TextView)v.findViewById(R.id.textViewTitle);
						vh.subTitleTextView = (TextView)v.findViewById(R.id.textViewSubTitle);
						v.setTag(vh);
					}
					break;
					case 1:
					{
						v = vi.inflate(R.layout.list_view_item_my_channel_setting_text, null);
	
						ViewHolder vh = new ViewHolder();
						vh.titleTextView = (TextView)v.findViewById(R.id.textViewTitle);
						vh.subTitleTextView = (TextView)v.findViewById(R.id.textViewSubTitle);
						v.setTag(vh);
					}
					break;
					case 2:
					{
						v = vi.inflate(R.layout.list_view_item_my_channel_setting_photo, null);
	
						IconViewHolder vh = new IconViewHolder();
						vh.iconImageView = (ACImageView)v.findViewById(R.id.imageViewIcon);
						vh.subTitleTextView = (TextView)v.findViewById(R.id.textViewSubTitle);
						v.setTag(vh);
					}
					break;
				}
			}
			
			// Fills the holder by position; each cast relies on the type chosen above, so rows 2
			// and 3 must stay type 2 and all others type 0 or 1.
			switch (position) {
				case 0:
				{
					ViewHolder vh = (ViewHolder)v.getTag();
					
					vh.titleTextView.setText(R.string.channel_code);
					vh.subTitleTextView.setText(String.valueOf(mChannelData.getSN()));
				}
				break;
				case 1:
				{
					ViewHolder vh = (ViewHolder)v.getTag();
					
					vh.titleTextView.setText(R.string.channel_name);
					vh.subTitleTextView.setText(mChannelData.getName());
				}
				break;
				case 2:
				{
					IconViewHolder vh = (IconViewHolder)v.getTag();
					
					// The icon and background fields hold file names, which ACUtility turns into
					// download URLs for ACImageView to load.
					vh.iconImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(mChannelData.getIcon()));
					vh.subTitleTextView.setText(R.string.channel_photo);
				}
				break;
				case 3:
				{
					IconViewHolder vh = (IconViewHolder)v.getTag();
					
					vh.iconImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(mChannelData.getBackground()));
					vh.subTitleTextView.setText(R.string.channel_basemap);
				}
				break;
				case 4:
				{
					ViewHolder vh = (ViewHolder)v.getTag();
					
					vh.titleTextView.setText(R.string.channel_desc);
					vh.subTitleTextView.setText(mChannelData.getDescription());
				}
				break;
				case 5:
				{
					ViewHolder vh = (ViewHolder)v.getTag();
					
					vh.titleTextView.setText(R.string.channel_member_count);
					vh.subTitleTextView.setText(String.valueOf(mChannelData.getSubscribersNumber()));
				}
				break;
				case 6:
				{
					ViewHolder vh = (ViewHolder)v.getTag();
					
					vh.titleTextView.setText(R.string.channel_category);
					vh.subTitleTextView.setText(mChannelData.getCategoryName());
				}
				break;
				case 7:
				{
					ViewHolder vh = (ViewHolder)v.getTag();
					
					vh.titleTextView.setText(R.string.channel_recommend);
					vh.subTitleTextView.setText(R.string.channel_recommend_desc);
				}
				break;
			}
			return v;
		}
	}
	
	/**
	 * Routes each clickable row to its editor: dialogs for name and description, pickers for icon
	 * and background, and selector activities for category and recommendation, the last four using
	 * the request codes matched in onActivityResult.
	 */
	private class MyChannelSettingListViewOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
				case 1:
				{
					mNameSettingDialog.show();
				}
				break;
				case 2:
				{
					// The icon is cropped into a file on shared storage, so mounted external
					// storage is required; otherwise a toast reports the missing SD card.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

						final File tmpFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tmpSetting.jpg");
						// A file left over from an earlier pick is removed first, so that the file
						// existing in onActivityResult shows this pick wrote it.
						tmpFile.delete();
						mTempFileUri = Uri.fromFile( tmpFile );
						
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);  
						intent.setType("image/*");  
						// Asks the picker for a square 92 by 92 crop, written as JPEG to
						// mTempFileUri; 92 is also the size IconSettingAsyncTask decodes and
						// resizes with.
						intent.putExtra("crop", "true");  
						intent.putExtra("aspectX", 1);  
						intent.putExtra("aspectY", 1);  
						intent.putExtra("outputX", 92);  //ICON
						intent.putExtra("outputY", 92);
						intent.putExtra("scale", true);
						intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
						intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
						
						startActivityForResult(intent, REQUEST_CODE_OF_GET_ICON);
					}
					else
					{
						Toast.makeText(MyChannelSettingActivity.this, R.string.str_err_nosd, Toast.LENGTH_SHORT).show();
					}
				}
				break;
				case 3:
				{
					// Background images are not cropped here; the picked JPEG is scaled later by
					// BackgroundSettingAsyncTask.
					Intent tempIntent1 = new Intent(Intent.ACTION_GET_CONTENT);  
					tempIntent1.setType("image/jpeg");  
					tempIntent1.putExtra(Intent.EXTRA_LOCAL_ONLY, true);  
					startActivityForResult(tempIntent1,REQUEST_CODE_OF_GET_BACKGROUND);
				}
				break;
				case 4:
				{
					mDescriptionSettingDialog.show();
				}
				break;
				case 6:
				{
					Intent chCategorySelectedIntent = new Intent(MyChannelSettingActivity.this, ChannelCategorySelectorActivity.class);
					startActivityForResult(chCategorySelectedIntent, REQUEST_CODE_OF_CHANNEL_CATEGORY_SELECT);
				}
				break;
				case 7:
				{
					Intent createCTintent = new Intent(MyChannelSettingActivity.this, ContactSelectorActivity.class);
					startActivityForResult(createCTintent, REQUEST_CODE_OF_RECOMMEND_CONTACT_SELECT);
				}
				break;
			}
		}
		
	}
	
	/**
	 * Re-checks the name dialog's OK button after every edit of the name field.
	 */
	private TextWatcher mNameEditViewTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		@Override
		public void afterTextChanged(Editable s) {
			checkNameSettingOkBtnCanClick();
		}
	};
	
	/**
	 * Re-checks the description dialog's OK button after every edit of the description field.
	 */
	private TextWatcher mDescriptionEditViewTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		@Override
		public void afterTextChanged(Editable s) {
			checkDescriptionSettingOkBtnCanClick();
		}
	};
	
    /**
     * Sends the typed name only when it is non-empty; the dialog closes either way.
     */
    private class NameSettingOkBtnClickListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mNameEditView.getText().length() > 0) {
				NameSettingAsyncTask nameSettingAsyncTask = new NameSettingAsyncTask(mNameEditView.getText().toString());
				nameSettingAsyncTask.execute();
			}
		}
    }
	
    /**
     * Sends the typed description only when it is non-empty; the dialog closes either way.
     */
    private class DescriptionSettingOkBtnClickListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mDescriptionEditView.getText().length() > 0) {
				DescriptionSettingAsyncTask descriptionSettingAsyncTask = new DescriptionSettingAsyncTask(mDescriptionEditView.getText().toString());
				descriptionSettingAsyncTask.execute();
			}
		}
    }
    
    /**
     * Enables the name dialog's OK button only while the field has text; getButton can return null
     * before the dialog has been shown, so nothing is toggled until then.
     */
    private void checkNameSettingOkBtnCanClick() {
		try {
			if (mNameSettingDialog != null && mNameSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				if (mNameEditView.getText().length() > 0) {
					mNameSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					mNameSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Enables the description dialog's OK button only while the field has text, with the same null
     * guard as the name check.
     */
    private void checkDescriptionSettingOkBtnCanClick() {
		try {
			if (mDescriptionSettingDialog != null && mDescriptionSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				if (mDescriptionEditView.getText().length() > 0) {
					mDescriptionSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					mDescriptionSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Sends a new channel name to the server and, on success, stores it in mChannelData and in the
     * contacts singleton; onPreExecute and onPostExecute run on the UI thread around
     * doInBackground.
     */
    private class NameSettingAsyncTask extends AsyncTask<Object, Object, Object> {
    	private String mName;
    	/**
    	 * Written in doInBackground and read in onPostExecute to choose which toast to show.
    	 */
    	private boolean mSuccess;
    	private String mErrorMessage;
    	
    	public NameSettingAsyncTask(String name) {
    		super();
    		mName = name;
    		mSuccess = false;
    		mErrorMessage = "";
    	}
    	
    	@Override
	    protected void onPreExecute() {
    		Toast.makeText(MyChannelSettingActivity.this, R.string.channel_name_updating, Toast.LENGTH_SHORT).show();
    		// This refresh also resets the dialog's field to the stored name, which stays the old
    		// one until the request succeeds.
    		updateContentView();
    	}

    	@Override
    	protected Object doInBackground(Object... params) {
    		try {
    			JsonNode resultNode = ChannelService.setChannelName(mChannelData.getADNo(), mName);
    			// A null result, NullNode or a missing IsSuccess counts as a connection problem;
    			// when IsSuccess is false, the server's Description text becomes the message.
    			if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess")) {
    				mSuccess = resultNode.get("IsSuccess").asBoolean(false);
    				if (mSuccess) {
    					mChannelData.setName(mName);
						WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(mChannelData.getADInfoData());
    				} else {
    					mErrorMessage = resultNode.get("Description").asText();
    				}
    			} else {
    				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    			}
    		} catch (Exception se) {
    			se.printStackTrace();
    			mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    		}
    		
			return null;
    	}
    	
    	@Override
		protected void onPostExecute(Object result) {
    		try {
    			// Redraws with the new name on success or the unchanged one on failure, then
    			// reports the outcome.
    			updateContentView();
    			if (!mSuccess) {
    				Toast.makeText(MyChannelSettingActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
    			} else {
    				Toast.makeText(MyChannelSettingActivity.this, R.string.channel_name_update_finished, Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    }
    
    /**
     * Same flow as NameSettingAsyncTask, applied to the channel description.
     */
    private class DescriptionSettingAsyncTask extends AsyncTask<Object, Object, Object> {
    	private String mDescription;
    	private boolean mSuccess;
    	private String mErrorMessage;
    	
    	public DescriptionSettingAsyncTask(String description) {
    		super();
    		mDescription = description;
    		mSuccess = false;
    		mErrorMessage = "";
    	}
    	
    	@Override
	    protected void onPreExecute() {
    		Toast.makeText(MyChannelSettingActivity.this, R.string.channel_desc_updating, Toast.LENGTH_SHORT).show();
    		updateContentView();
    	}

    	@Override
    	protected Object doInBackground(Object... params) {
    		try {
    			JsonNode resultNode = ChannelService.setChannelDescription(mChannelData.getADNo(), mDescription);
    			// Same rules as the name task: no usable response gives the connection message,
    			// while a refusal shows the server's Description.
    			if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess")) {
    				mSuccess = resultNode.get("IsSuccess").asBoolean(false);
    				if (mSuccess) {
    					mChannelData.setDescription(mDescription);
						WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(mChannelData.getADInfoData());
    				} else {
    					mErrorMessage = resultNode.get("Description").asText();
    				}
    			} else {
    				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    			}
    		} catch (Exception se) {
    			se.printStackTrace();
    			mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    		}
    		
			return null;
    	}
    	
    	@Override
		protected void onPostExecute(Object result) {
    		try {
    			updateContentView();
    			if (!mSuccess) {
    				Toast.makeText(MyChannelSettingActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
    			} else {
    				Toast.makeText(MyChannelSettingActivity.this, R.string.channel_desc_update_finished, Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    }
    
    /**
     * Sends a recommendation of the channel to the selected contacts through MessageService;
     * mChannelData is not changed, so the refreshes only redraw.
     */
    private class RecommendAsyncTask extends AsyncTask<Object, Object, Object> {
    	private boolean mSuccess = false;
    	private String mErrorMessage = "";
    	private ArrayList<ContactData> mRecommendContactList;
    	
    	public RecommendAsyncTask(ArrayList<ContactData> contactList) {
    		super();
    		mRecommendContactList = contactList;
    	}
    	
    	@Override
	    protected void onPreExecute() {
    		Toast.makeText(MyChannelSettingActivity.this, R.string.channel_recommending, Toast.LENGTH_SHORT).show();
    		updateContentView();
    	}

    	@Override
    	protected Object doInBackground(Object... params) {
    		try {
    			JsonNode resultNode = MessageService.recommendChannel(mChannelData.getADNo(), mRecommendContactList);
    			if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess")) {
    				mSuccess = resultNode.get("IsSuccess").asBoolean(false);
    				if (!mSuccess) {
    					mErrorMessage = resultNode.get("Description").asText();
    				}
    			} else {
    				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    			}
    		} catch (Exception se) {
    			se.printStackTrace();
    			mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    		}
    		
			return null;
    	}
    	
    	@Override
		protected void onPostExecute(Object result) {
    		try {
    			updateContentView();
    			if (!mSuccess) {
    				Toast.makeText(MyChannelSettingActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
    			} else {
    				Toast.makeText(MyChannelSettingActivity.this, R.string.channel_recommend_success, Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    }
    
    /**
     * Turns the picked image into a 92 by 92 JPEG icon, stores it under a new file name and
     * registers that name with the server.
     */
    private class IconSettingAsyncTask extends AsyncTask<Object, Object, Object> {
    	private Uri mDataUri;
    	private boolean mSuccess;
    	private String mErrorMessage;
    	
    	public IconSettingAsyncTask(Uri dataUri) {
    		super();
    		mDataUri = dataUri;
    		mSuccess = false;
    		mErrorMessage = "";
    	}
    	
    	@Override
	    protected void onPreExecute() {
    		Toast.makeText(MyChannelSettingActivity.this, R.string.channel_icon_updating, Toast.LENGTH_SHORT).show();
    		updateContentView();
    	}

    	@Override
    	protected Object doInBackground(Object... params) {
    		try {
    			// The source stream is first copied to a uniquely named temp file, so
    			// ACUtility.decodeFile can read it as a File.
    			String tmpFileName = new StringBuilder(String.valueOf(ACUtility.getUUIDString())).append(".jpg").toString();
				InputStream is = getContentResolver().openInputStream(mDataUri);
				File f = new File(ACUtility.getTempPath() , tmpFileName);
				ACUtility.copyToFile(is, f);
				
				if(f.exists())
				{
					// Decoded with 92 as the size argument, the same value it is resized to on the
					// next lines.
					Bitmap tmpBitmap = ACUtility.decodeFile(f, 92); 
					
					String iconFileName = new StringBuilder(String.valueOf(ACUtility.getUUIDString())).append(".jpg").toString();
					File iconFile = new File(ACUtility.getImagesPath(), iconFileName);
					Bitmap iconBitmap = ACUtility.resizeBitmap(tmpBitmap, 92, 92);
					// Re-encoded as JPEG at quality 70 into the images directory under a second
					// unique name; that name is what the server stores and what the icon row later
					// turns into a download URL.
					BufferedOutputStream bof = new BufferedOutputStream(new FileOutputStream(iconFile));
					iconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bof);
					bof.flush();
					bof.close();
					
					// The server is told only when the file was written; setChannelIcon returns a
					// plain boolean, so a refusal gets the generic connection message rather than
					// a server description.
					if (iconFile.exists()) {
						mSuccess = ChannelService.setChannelIcon(mChannelData.getADNo(), iconFileName);
						if (mSuccess) {
							mChannelData.setIcon(iconFileName);
							WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(mChannelData.getADInfoData());
						} else {
	    					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
						}
					}
					
					// Only the temp copy is deleted; the new icon file stays in the images
					// directory.
					f.delete();
					iconBitmap.recycle();
					tmpBitmap.recycle();
				}
    			
    		} catch (Exception se) {
    			se.printStackTrace();
    			mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    		}
    		
			return null;
    	}
    	
    	@Override
		protected void onPostExecute(Object result) {
    		try {
    			updateContentView();
    			if (!mSuccess) {
    				Toast.makeText(MyChannelSettingActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
    			} else {
    				Toast.makeText(MyChannelSettingActivity.this, R.string.channel_icon_update_finished, Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    }
    
    /**
     * Same pipeline as IconSettingAsyncTask, but with 1280 in place of 92 for decoding and
     * resizing, and the result is sent as the channel background.
     */
    private class BackgroundSettingAsyncTask extends AsyncTask<Object, Object, Object> {
    	private Uri mDataUri;
    	private boolean mSuccess;
    	private String mErrorMessage;
    	
    	public BackgroundSettingAsyncTask(Uri dataUri) {
    		super();
    		mDataUri = dataUri;
    		mSuccess = false;
    		mErrorMessage = "";
    	}
    	
    	@Override
	    protected void onPreExecute() {
    		Toast.makeText(MyChannelSettingActivity.this, R.string.channel_background_updating, Toast.LENGTH_SHORT).show();
    		updateContentView();
    	}

    	@Override
    	protected Object doInBackground(Object... params) {
    		try {
    			String tmpFileName = new StringBuilder(String.valueOf(ACUtility.getUUIDString())).append(".jpg").toString();
				InputStream is = getContentResolver().openInputStream(mDataUri);
				File f = new File(ACUtility.getTempPath() , tmpFileName);
				ACUtility.copyToFile(is, f);
				
				if(f.exists())
				{
					// 1280 is used for both the decode and the resize, where the icon uses 92.
					Bitmap tmpBitmap = ACUtility.decodeFile(f, 1280); 
					
					String iconFileName = new StringBuilder(String.valueOf(ACUtility.getUUIDString())).append(".jpg").toString();
					File iconFile = new File(ACUtility.getImagesPath(), iconFileName);
					Bitmap iconBitmap = ACUtility.resizeBitmap(tmpBitmap, 1280, 1280);
					BufferedOutputStream bof = new BufferedOutputStream(new FileOutputStream(iconFile));
					iconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bof);
					bof.flush();
					bof.close();
					
					if (iconFile.exists()) {
						// On success the new file name replaces the background in mChannelData, so
						// row 3 loads the new image on the next refresh.
						mSuccess = ChannelService.setChannelBackground(mChannelData.getADNo(), iconFileName);
						if (mSuccess) {
							mChannelData.setBackground(iconFileName);
							WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(mChannelData.getADInfoData());
						} else {
	    					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
						}
					}
					
					f.delete();
					iconBitmap.recycle();
					tmpBitmap.recycle();
				}
    			
    		} catch (Exception se) {
    			se.printStackTrace();
    			mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    		}
    		
			return null;
    	}
    	
    	@Override
		protected void onPostExecute(Object result) {
    		try {
    			updateContentView();
    			if (!mSuccess) {
    				Toast.makeText(MyChannelSettingActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
    			} else {
    				Toast.makeText(MyChannelSettingActivity.this, R.string.channel_background_update_finished, Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    }
    
    /**
     * Sets the channel's category to the selected item; on success both number and name are copied
     * into mChannelData so that row 6 shows the new name, but unlike the name and description
     * tasks the contacts singleton is not updated.
     */
    private class CategorySettingAsyncTask extends AsyncTask<Object, Object, Object> {
    	private ChannelMarketCategoryItemData mCategoryData;
    	private boolean mSuccess;
    	private String mErrorMessage;
    	
    	public CategorySettingAsyncTask(ChannelMarketCategoryItemData categoryData) {
    		super();
    		mCategoryData = categoryData;
    		mSuccess = false;
    		mErrorMessage = "";
    	}
    	
    	@Override
	    protected void onPreExecute() {
    		Toast.makeText(MyChannelSettingActivity.this, R.string.channel_category_updating, Toast.LENGTH_SHORT).show();
    		updateContentView();
    	}

    	@Override
    	protected Object doInBackground(Object... params) {
    		try {
    			// Only the category number is sent; the name comes from the selected item itself.
    			JsonNode resultNode = ChannelService.setChannelCategory(mChannelData.getADNo(), mCategoryData.getCategoryNo());
    			if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess")) {
    				mSuccess = resultNode.get("IsSuccess").asBoolean(false);
    				if (mSuccess) {
    					mChannelData.setCategoryNo(mCategoryData.getCategoryNo());
    					mChannelData.setCategoryName(mCategoryData.getCategoryName());
    				} else {
    					mErrorMessage = resultNode.get("Description").asText();
    				}
    				
    			} else {
    				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    			}
    		} catch (Exception se) {
    			se.printStackTrace();
    			mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
    		}
    		
			return null;
    	}
    	
    	@Override
		protected void onPostExecute(Object result) {
    		try {
    			// Redraws row 6 with the new or unchanged category name, then reports the outcome.
    			updateContentView();
    			if (!mSuccess) {
    				Toast.makeText(MyChannelSettingActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
    			} else {
    				Toast.makeText(MyChannelSettingActivity.this, R.string.channel_category_update_finished, Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    }
}
