/*
 * Shows the replies to one wall message and lets the user post text, photo, video, audio or
 * location replies to it. On a first resume, one thread reads a JSON cache file and the local
 * database while another fetches the latest page from ChannelReplyMessageService. Both hand their
 * lists to reloadDataListViewProcess through the main-thread Handler, and a lock on the activity
 * plus mInitLoadServerData keep a late cache read from replacing server data. Older pages come
 * from tapping the load-more row, which raises mCurrentPageNumber and reuses the same server
 * loader with mOldestBatchID as the cursor. Each outgoing reply passes from the send button or a
 * media picker to a copy task, then to MessageArrangeAsyncTask, which stores it and shows it as
 * pending, then to MessageSendAsyncTask, which uploads or queues it; local broadcasts about new or
 * completed messages reload page 1.
 */
package com.welvebex.app.wall;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.adapter.MediaShareDialogAdapter;
import com.welvebex.app.api.ChannelReplyMessageService;
import com.welvebex.app.control.MediaUploadSingleton;
import com.welvebex.app.data.MediaShareItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.map.GoogleMapJSActivity;
import com.welvebex.app.map.LocateMapActivity;
import com.welvebex.app.map.LocateMapV1Activity;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.adapter.WallListViewAdapter;
import com.welvebex.app.wall.data.SubjectMessageData;
import com.welvebex.app.wall.data.WallItemData;
import com.welvebex.app.wall.data.WallMsgItemData;
import com.welvebex.app.wall.data.WallSendingItemData;
import com.welvebex.app.wall.data.reply.WallReplyLoadMoreItemData;
import com.welvebex.app.wall.data.reply.WallReplyMsgItemData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import me.maxwin.view.XListView;

/**
 * Serves as the XListView listener so pull-to-refresh calls onRefresh; the activity instance is
 * also the lock object that guards the load flags and the list swaps done by background threads.
 */
public class WallReplyActivity extends WELVEBEXBaseActivity implements XListView.IXListViewListener
{
	/**
	 * The same key carries the subject item in the launching intent and the updated item in the
	 * result set by finish.
	 */
	public static final String SUBJECT_MESSAGE_ITEM_DATA_KEY = "SUBJECT_MESSAGE_ITEM_DATA_KEY";
	
	/**
	 * Its batch ID identifies the reply channel: it names the cache file and is the filter for
	 * database queries and broadcasts.
	 */
	private SubjectMessageData mSubjectMsgData;
	
	private XListView mDataListView;
	private WallListViewAdapter mListViewAdapter;
	
	private EditText mMsgContentEditText;
	private TextWatcher mTextMsgContentTextWatcher;
	private Button mSendButton;
	private ImageButton mMediaInsertButton;
	
	private AlertDialog mMediaShareDialog;
	private MediaShareDialogAdapter mMediaShareDialogAdapter;
	
	/**
	 * Loaders replace this list as a whole instead of changing it in place, so a redraw never sees
	 * a half-built list.
	 */
	private ArrayList<WallReplyMsgItemData> mReplyMsgDataList;
	/**
	 * Holds the batch ID at index 0 after the last successful server load and is sent as the
	 * cursor to requestMoreMsgList; it is empty until the first success.
	 */
	private String mOldestBatchID;
	private boolean mHasMore;
	/**
	 * Stops a second load-more from starting while one is running; the server loader clears it in
	 * its finally block.
	 */
	private boolean mLoadMoreing;
	/**
	 * Outgoing replies not yet confirmed, drawn after the received replies.
	 */
	private ArrayList<WallSendingItemData> mSendingDataList;
	/**
	 * Set once any server load ends, even a failed one; after that, cache results are ignored and
	 * onResume only redraws.
	 */
	private boolean mInitLoadServerData;
	/**
	 * A value of 1 requests the latest page; loadMoreMsgData raises it, and onRefresh and the
	 * send-completed receiver reset it to 1.
	 */
	private int mCurrentPageNumber;
	/**
	 * A single row object reused across redraws; its loading flag drives the spinner in the
	 * load-more row.
	 */
	private WallReplyLoadMoreItemData mLoadMoreItemData;
	private WallMsgItemData mSubjectMsgItemData;
	
	private MessageTransmitFinishedBroadcastReceiver mMessageTransmitFinishedBroadcastReceiver;
	private GotNewMsgBroadcastReceiver mGotNewMsgBroadcastReceiver;
	
	/**
	 * Refreshed on every resume and read when choosing which map screen to open.
	 */
	private boolean mGooglePlayServiceAvailable;
	
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on that thread.
	 */
	private Handler mHandler;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_PHOTO_LIBRARY = 1;
	private static final int REQUEST_CODE_PHOTO_CAMERA = 2;
	private static final int REQUEST_CODE_VIDEO_LIBRARY = 3;
	private static final int REQUEST_CODE_VIDEO_CAMERA = 4;
	private static final int REQUEST_CODE_VOICE = 5;
	private static final int REQUEST_CODE_MAP = 6;
	
	/**
	 * The MediaStore row Uri created before the camera is launched; it is saved in instance state
	 * so it survives if the activity is recreated while the camera is in front.
	 */
	private Uri mTempFileUri;
	
	/**
	 * The cache file name is this prefix, the subject batch ID and the extension; batch ID b1, for
	 * example, gives TheWallReplyListCacheDic_b1.json in the temp path.
	 */
	private static final String THE_WALL_REPLY_LIST_CACHE_DIC_FILENAME_PREFIX = "TheWallReplyListCacheDic_";
	private static final String CACHE_FILENAME_EXTENSION = ".json";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wall_reply);
		try		
		{

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			mHandler = new Handler();
			
			mGotNewMsgBroadcastReceiver = new GotNewMsgBroadcastReceiver();
			mMessageTransmitFinishedBroadcastReceiver = new MessageTransmitFinishedBroadcastReceiver();
			
			// The subject item must be present in the intent; reply-count changes made on this
			// screen are returned to the caller through finish.
			mSubjectMsgItemData = getIntent().getParcelableExtra(SUBJECT_MESSAGE_ITEM_DATA_KEY);
			// The subject item becomes the first row of this list, with its reply region turned
			// off.
			mSubjectMsgItemData.setReplyRegionShow(false);
			mSubjectMsgData = mSubjectMsgItemData.getMsgData();
			
			mListViewAdapter = new WallListViewAdapter(this);
			mDataListView = (XListView)findViewById(R.id.listViewData);
			mDataListView.setAdapter(mListViewAdapter);
			mDataListView.setDivider(null);
			mDataListView.setXListViewListener(this);
			mDataListView.setPullRefreshEnable(true);
			mDataListView.setOnItemClickListener(new DataListViewOnItemClickListener());
			
			mMsgContentEditText = (EditText)findViewById(R.id.editTextMsg);
			
			// The send button is enabled only while the field holds non-empty text; mSendButton is
			// assigned a few lines below, before any typing can fire this watcher.
			mTextMsgContentTextWatcher = new TextWatcher() 
			{
				@Override
				public void afterTextChanged(Editable s) 
				{
					if (!ACUtility.isNullOrEmptyString(s.toString()))
					{
						mSendButton.setEnabled(true);
					}
					else
					{
						mSendButton.setEnabled(false);	
					}
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
	
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
	
				}
			};
			mMsgContentEditText.addTextChangedListener(mTextMsgContentTextWatcher);
			
			mSendButton = (Button)findViewById(R.id.buttonSend);
			
			// The button starts disabled because the text field starts empty.
			mSendButton.setEnabled(false);
			
			mSendButton.setOnClickListener(new SendButtonOnClickListener());
			
			mMediaInsertButton = (ImageButton)findViewById(R.id.imageButtonInsert);
			
			mMediaInsertButton.setOnClickListener(new MediaInsertButtonOnClickListener());
			
			mMediaShareDialogAdapter = new MediaShareDialogAdapter(WallReplyActivity.this, MediaShareItemData.createMediaShareItemList());
			
			// The dialog is built once and shown again on each press of the insert button.
			mMediaShareDialog = new AlertDialog.Builder(WallReplyActivity.this)
			.setTitle(R.string.send)
			.setAdapter(mMediaShareDialogAdapter, new MediaShareDialogOnClickListener())
			.setNeutralButton(R.string.cancel, null)			
			.create();
			
			mOldestBatchID = "";
			mHasMore = false;
			mLoadMoreing = false;
			mInitLoadServerData = false;
			mCurrentPageNumber = 1;
			
			mSendingDataList = new ArrayList<WallSendingItemData>();
			mLoadMoreItemData = new WallReplyLoadMoreItemData();
			// The load-more row starts in its loading state, so the first draw shows a spinner
			// while the initial loads run.
			mLoadMoreItemData.setLoadMoring(true);
			
			mReplyMsgDataList = new ArrayList<WallReplyMsgItemData>();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		// The lists and flags are saved so that a recreated activity does not reload if the server
		// data was already loaded. The load-more flag is not saved, since the load it marks belongs
		// to the old instance.
		outState.putParcelableArrayList("mReplyMsgDataList", mReplyMsgDataList);
		outState.putBoolean("mHasMore", mHasMore);
		outState.putBoolean("mInitLoadServerData", mInitLoadServerData);
		outState.putInt("mCurrentPageNumber", mCurrentPageNumber);
		outState.putString("mOldestBatchID", mOldestBatchID);
		outState.putParcelableArrayList("mSendingDataList", mSendingDataList);
		outState.putParcelable("mTempFileUri", mTempFileUri);
		outState.putParcelable("mSubjectMsgItemData", mSubjectMsgItemData);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		try 
		{
			// onRestoreInstanceState runs after onCreate and before onResume, so the restored
			// mInitLoadServerData decides whether onResume loads again or only redraws.
			mReplyMsgDataList = savedInstanceState.getParcelableArrayList("mReplyMsgDataList");
			mHasMore = savedInstanceState.getBoolean("mHasMore", false);
			mInitLoadServerData = savedInstanceState.getBoolean("mInitLoadServerData", false);
			mCurrentPageNumber = savedInstanceState.getInt("mCurrentPageNumber");
			mOldestBatchID = savedInstanceState.getString("mOldestBatchID", "");
			mSendingDataList = savedInstanceState.getParcelableArrayList("mSendingDataList");
			mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
			// mSubjectMsgData is not restored here; it keeps the value read from the intent's item
			// in onCreate.
			mSubjectMsgItemData = savedInstanceState.getParcelable("mSubjectMsgItemData");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		try 
		{
			// On a first visit the cache and server loads run at the same time on two threads;
			// after a server load has finished, the held lists are simply redrawn.
			if (!mInitLoadServerData)
			{
				loadCacheDataInBackground();
				loadDataFromServerInBackground();
			}
			else
			{
				reloadDataListViewOnMainThread();
			}
			
			mGooglePlayServiceAvailable = WELVEBEXApplication.isGooglePlayServicesAvailable(this);
			
			// The receivers are registered here and unregistered in onPause, so broadcasts are
			// handled only while the activity is in the foreground.
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(this.mGotNewMsgBroadcastReceiver, new IntentFilter("ACTION_GET_NEW_MSG"));
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(this.mMessageTransmitFinishedBroadcastReceiver, new IntentFilter("ACTION_MESSAGE_SEND_COMPLETED_NOTIFY"));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed picks are ignored.
		if (resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
			case REQUEST_CODE_PHOTO_LIBRARY:
				try 
				{
					Uri localFileUri = data.getData();

					if (localFileUri != null)
					{
						new PhotoMessageSendAsyncTask(localFileUri).execute();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_PHOTO_CAMERA:
				try 
				{
					// The camera writes into the pre-created mTempFileUri passed as EXTRA_OUTPUT;
					// the returned data Uri is used only when no such Uri exists.
					if (mTempFileUri != null)
					{
						new PhotoMessageSendAsyncTask(mTempFileUri).execute();
					}
					else
					{
						new PhotoMessageSendAsyncTask(data.getData()).execute();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_VIDEO_LIBRARY:
				try 
				{
					Uri localFileUri = data.getData();

					if (localFileUri != null)
					{
						new VideoMessageSendAsyncTask(localFileUri).execute();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_VIDEO_CAMERA:
				try 
				{
					if (mTempFileUri != null)
					{
						new VideoMessageSendAsyncTask(mTempFileUri).execute();
					}
					else
					{
						new VideoMessageSendAsyncTask(data.getData()).execute();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
				case REQUEST_CODE_VOICE:
					try 
					{
						Uri localFileUri = data.getData();

						if (localFileUri != null)
						{
							new AudioMessageSendAsyncTask(localFileUri).execute();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				case REQUEST_CODE_MAP:
				try 
				{
					String locationString = data.getStringExtra("LOCATION");

					if (!ACUtility.isNullOrEmptyString(locationString))
					{
						// Message type 5 carries the LOCATION string returned by whichever map
						// screen was opened.
						new MessageArrangeAsyncTask(5, locationString, "").execute();
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		if (this.mGotNewMsgBroadcastReceiver != null)
		{
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mGotNewMsgBroadcastReceiver);
		}
		
		if (this.mMessageTransmitFinishedBroadcastReceiver != null)
		{
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mMessageTransmitFinishedBroadcastReceiver);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes through finish so that the result intent is set.
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void finish() 
	{
		try 
		{
			// Returns the subject item, whose reply count MessageArrangeAsyncTask raises for each
			// reply queued here, so the caller can update its row.
			Intent resultIntent = new Intent();
			resultIntent.putExtra(SUBJECT_MESSAGE_ITEM_DATA_KEY, mSubjectMsgItemData);
			setResult(RESULT_OK, resultIntent);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		super.finish();
	}

	@Override
	public void onBackPressed() 
	{
		finish();
	}

	private void loadCacheDataInBackground() 
	{
		try 
		{
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						loadCacheFile();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadCacheFile() 
	{
		ArrayList<WallSendingItemData> tmpSendingItemList = new ArrayList<WallSendingItemData>();
		ArrayList<WallReplyMsgItemData> tmpItemList = new ArrayList<WallReplyMsgItemData>();
		
		try
		{
			File f = new File(ACUtility.getTempPath(), THE_WALL_REPLY_LIST_CACHE_DIC_FILENAME_PREFIX + mSubjectMsgData.getBatchID() + CACHE_FILENAME_EXTENSION);
			
			if (f.exists())
			{
				JsonNode resultNode = ACUtility.readJsonNode(new FileInputStream(f));
				
				// The cache file holds a raw page-1 server response, so it is parsed the same way
				// as a live one.
				tmpItemList.addAll(WallItemData.parseWallReplyResultNode(resultNode));
			}
			
			// Pending items come from the database, not the cache file: outgoing messages for this
			// subject that are not yet marked successful.
			ArrayList<MsgLogRecipientData> sendingMsgDataList = WELVEBEXApplication.getDBControlSingletonInstance().selectAllNotYetSuccessMessageForReplyMessage(this.mSubjectMsgData.getBatchID());
			
			for(MsgLogRecipientData msgData : sendingMsgDataList)
			{
				tmpSendingItemList.add(new WallSendingItemData(msgData));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The cache result is dropped once the server load has finished, so a slow cache read
			// never overwrites fresher server data.
			synchronized (this)
			{
				if (!mInitLoadServerData)
				{
					mReplyMsgDataList = tmpItemList;
					mSendingDataList = tmpSendingItemList;
					reloadDataListViewOnMainThread();	
				}
			}
		}
	}

	private void loadDataFromServerInBackground() 
	{
		try 
		{
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						loadDataFromServerThread();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadDataFromServerThread() 
	{
		ArrayList<WallSendingItemData> tmpSendingItemList = new ArrayList<WallSendingItemData>();
		ArrayList<WallReplyMsgItemData> tmpItemList = new ArrayList<WallReplyMsgItemData>();
		boolean tmpLoaded = false;
		
		try
		{
			JsonNode resultNode = null;
			
			// Page 1 asks for the latest replies; any later page asks for those older than
			// mOldestBatchID.
			if (this.mCurrentPageNumber == 1)
			{
				resultNode = ChannelReplyMessageService.requestLatestMsgList(mSubjectMsgData.getBatchID());
			}
			else
			{
				resultNode = ChannelReplyMessageService.requestMoreMsgList(mSubjectMsgData.getBatchID(), mOldestBatchID);	
			}
			
			// A NullNode result, a missing IsSuccess field or IsSuccess false leaves mHasMore and
			// mOldestBatchID unchanged, and the lists shown stay as they are.
			if (resultNode != NullNode.instance && resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false))
			{
				tmpLoaded = true;
				if (resultNode.has("Data"))
				{
					// A Data node without IsHasMore counts as having no more.
					mHasMore = resultNode.get("Data").path("IsHasMore").asBoolean(false);
				}
				
				tmpItemList.addAll(WallItemData.parseWallReplyResultNode(resultNode));
				// Only the page-1 response is written to the cache, exactly as received, so the
				// next visit's loadCacheFile can show it before the network answers.
				if (this.mCurrentPageNumber == 1)
				{
					try 
					{
						ACUtility.getJsonMapper().writeValue(new File(ACUtility.getTempPath(), THE_WALL_REPLY_LIST_CACHE_DIC_FILENAME_PREFIX + mSubjectMsgData.getBatchID() + CACHE_FILENAME_EXTENSION), resultNode);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// For later pages the fetched items come first and the held ones are appended;
					// held [r5, r6] plus fetched [r3, r4] gives [r3, r4, r5, r6].
					tmpItemList.addAll(mReplyMsgDataList);
				}
				if (tmpItemList.size() > 0)
				{
					// The batch ID at index 0 becomes the cursor for the next page; in the example
					// above, that is r3's.
					mOldestBatchID = tmpItemList.get(0).getMsgData().getBatchID();	
				}
			}
			
			ArrayList<MsgLogRecipientData> sendingMsgDataList = WELVEBEXApplication.getDBControlSingletonInstance().selectAllNotYetSuccessMessageForReplyMessage(this.mSubjectMsgData.getBatchID());
			
			for(MsgLogRecipientData msgData : sendingMsgDataList)
			{
				tmpSendingItemList.add(new WallSendingItemData(msgData));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// This block runs even when the request failed or threw. In that case the lists are
			// kept as they are, and the spinner and load flag are always cleared so load-more can
			// be tried again.
			synchronized (this)
			{
				mInitLoadServerData = true;
				mLoadMoreing = false;
				if (tmpLoaded)
				{
					mReplyMsgDataList = tmpItemList;
					mSendingDataList = tmpSendingItemList;
				}
			}
			// The loading flag is changed before the redraw is posted, so the redraw hides the
			// spinner.
			mLoadMoreItemData.setLoadMoring(false);
			reloadDataListViewOnMainThread();
		}
	}
	
	private void loadMoreMsgData()
	{
		// The unlocked test skips the lock in the common case; the second test inside the lock
		// stops two quick taps from both starting a load.
		if (!mLoadMoreing)
		{
			synchronized(this)
			{
				try 
				{
					if (!mLoadMoreing)
					{
						mLoadMoreing = true;
						mLoadMoreItemData.setLoadMoring(true);
						reloadDataListViewOnMainThread();
						
						// The page number is raised before the thread starts because the loader
						// reads it to choose requestMoreMsgList.
						this.mCurrentPageNumber += 1;
						loadDataFromServerInBackground();
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void reloadDataListViewOnMainThread() 
	{
		try 
		{
			// Background threads call this, so view work is posted to mHandler and runs on the
			// main thread.
			mHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					reloadDataListViewProcess();		
				}
			});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void reloadDataListViewProcess() 
	{
		try 
		{
			ArrayList<WallItemData> tmpItemList = new ArrayList<WallItemData>();
			// Rows are drawn in this order: subject, optional load-more row, replies, pending
			// sends. The load-more row appears while more pages exist, a load-more is running, or
			// the first server load has not yet finished.
			tmpItemList.add(mSubjectMsgItemData);
			if (mHasMore || mLoadMoreing || !mInitLoadServerData)
			{
				tmpItemList.add(mLoadMoreItemData);
			}
			if (mReplyMsgDataList != null && mReplyMsgDataList.size() > 0)
			{
				tmpItemList.addAll(mReplyMsgDataList);
			}
			if (mSendingDataList != null && mSendingDataList.size() > 0)
			{
				tmpItemList.addAll(mSendingDataList);
			}
			
			mListViewAdapter.setData(tmpItemList);
			// Ends the pull-to-refresh header animation after every redraw and stamps it with the
			// current time.
			mDataListView.stopRefresh();
			mDataListView.setRefreshTime(ACUtility.getHHmmDateString(ACUtility.getNowFormattedDateString()));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void showMediaInsertDialog() 
	{
		mMediaShareDialog.show();
	}

	@Override
	public void onRefresh() 
	{
		// Going back to page 1 replaces the list with the latest page only, so older pages loaded
		// earlier drop out until they are loaded again.
		mCurrentPageNumber = 1;
		loadDataFromServerInBackground();
	}

	private class GotNewMsgBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Counts matching messages on a background thread and triggers the refresh from
		 * onPostExecute on the main thread.
		 */
		private class GotNewMsgAsyncTask extends AsyncTask<Object, Object, Object>
		{
			private ArrayList<MsgLogRecipientData> mDataList;
			private int mNewMsgOfThisChatCount;
			
			public GotNewMsgAsyncTask(ArrayList<MsgLogRecipientData> dataList) 
			{
				try 
				{
					mDataList = dataList;
					mNewMsgOfThisChatCount	= 0;
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			@Override
			protected Object doInBackground(Object... params) 
			{
				for(MsgLogRecipientData msgData : mDataList)
				{
					// channel type -1 marks replies on the wall
					if (msgData.getChannelType() == -1 && mSubjectMsgData.getBatchID().equals(msgData.getChannelID()))
					{
						mNewMsgOfThisChatCount += 1;
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) 
			{
				// A single reload covers any number of matching messages in one broadcast.
				if (mNewMsgOfThisChatCount > 0)
				{
					onRefresh();
				}
			}			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try 
			{
				ArrayList<MsgLogRecipientData> dataList = intent.getParcelableArrayListExtra("GET_NEW_MESSAGE_MSG_ARRAY_KEY");
				
				if (dataList != null && dataList.size() > 0)
				{
					new GotNewMsgAsyncTask(dataList).execute();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	private class MessageTransmitFinishedBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try 
			{
				MsgLogRecipientData msgData = intent.getParcelableExtra("DATA_KEY_OF_SENDING_COMPLETED");
				
				// Only completions for a reply to this subject reload page 1; that load also
				// re-reads the pending list from the database.
				if (msgData != null && mSubjectMsgData.getBatchID().equals(msgData.getChannelID()))
				{
					mCurrentPageNumber = 1;
					loadDataFromServerInBackground();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	private class DataListViewOnItemClickListener implements android.widget.AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			try 
			{
				WallItemData itemData = (WallItemData)mDataListView.getItemAtPosition(position);

				// Item type 2 is the load-more row; taps on any other row do nothing.
				switch (itemData.getItemType()) 
				{
				case 2: // load more item
					loadMoreMsgData();
					break;
				default:
					break;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}			
	}
	
	private class SendButtonOnClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			try 
			{
				// The text is read before the field is cleared; clearing fires the watcher, which
				// disables the button again, so a second tap cannot resend the same text. Type 1
				// is a text message.
				String msgText = mMsgContentEditText.getText().toString();
				mMsgContentEditText.setText("");
				new MessageArrangeAsyncTask(1, msgText, "").execute();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	private class MediaInsertButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			try 
			{
				showMediaInsertDialog();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	private class MediaShareDialogOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			try 
			{
				dialog.dismiss();
				
				MediaShareItemData itemData = (MediaShareItemData)mMediaShareDialogAdapter.getItem(which);
				
				// Dialog item types 1 to 6 open the photo library, photo camera, video library,
				// video camera, audio picker and map screen, each with its matching request code.
				switch(itemData.getItemType())
				{
				case 1:
					Intent intentPhotoLibrary = new Intent(Intent.ACTION_GET_CONTENT);
					intentPhotoLibrary.setType("image/jpg");
					intentPhotoLibrary.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					startActivityForResult(intentPhotoLibrary, REQUEST_CODE_PHOTO_LIBRARY);
					break;
				case 2:
					// The camera and video-library options need mounted external storage;
					// otherwise a toast is shown and nothing is launched. The photo library and
					// audio options skip this check.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						Intent intentCameraPic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Inserting an empty MediaStore row gives a content Uri for the camera to
						// write into; it is kept in mTempFileUri for onActivityResult.
						mTempFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
						intentCameraPic.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
						startActivityForResult(intentCameraPic, REQUEST_CODE_PHOTO_CAMERA);    // 呼叫照相程式	
					}
					else
					{
						Toast.makeText(WallReplyActivity.this, R.string.str_err_nosd,Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						Intent intentVideoLibrary = new Intent(Intent.ACTION_GET_CONTENT);
						intentVideoLibrary.setType("video/*");
						intentVideoLibrary.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
						startActivityForResult(intentVideoLibrary, REQUEST_CODE_VIDEO_LIBRARY);
					}
					else
					{
						Toast.makeText(WallReplyActivity.this, R.string.str_err_nosd,Toast.LENGTH_SHORT).show();
					}
					break;
				case 4:
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						Intent intentCameraVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						mTempFileUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
						intentCameraVideo.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
						// EXTRA_VIDEO_QUALITY 0 requests low-quality capture.
						intentCameraVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
						startActivityForResult(intentCameraVideo, REQUEST_CODE_VIDEO_CAMERA);    // 呼叫照相程式	
					}
					else
					{
						Toast.makeText(WallReplyActivity.this, R.string.str_err_nosd,Toast.LENGTH_SHORT).show();
					}
					break;
				case 5:
					Intent intentAudioLibrary = new Intent(Intent.ACTION_GET_CONTENT);
					intentAudioLibrary.setType("audio/*");
					intentAudioLibrary.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					startActivityForResult(intentAudioLibrary, REQUEST_CODE_VOICE);
					break;
				case 6:
				{
					// LocateMapActivity is opened when Play services are available, otherwise
					// LocateMapV1Activity if isGoogleMapExist, otherwise GoogleMapJSActivity; all
					// three report back under REQUEST_CODE_MAP.
					if(mGooglePlayServiceAvailable)
					{
						Intent intentMap = new Intent(WallReplyActivity.this, LocateMapActivity.class);
						
						startActivityForResult(intentMap, REQUEST_CODE_MAP);
					}
					else if (WELVEBEXApplication.isGoogleMapExist())
					{
						Intent intentMap = new Intent(WallReplyActivity.this, LocateMapV1Activity.class);
						startActivityForResult(intentMap, REQUEST_CODE_MAP);
					}
					else
					{
						Intent intentMap = new Intent(WallReplyActivity.this, GoogleMapJSActivity.class);
						startActivityForResult(intentMap, REQUEST_CODE_MAP);
					}
				}
				break;
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Copies a picked or recorded video into the videos path under a new UUID name and queues a
	 * type 3 message naming that file; if the MIME type is not video, it reports an error instead.
	 */
	private class VideoMessageSendAsyncTask extends AsyncTask<Object, Object, Object>
	{
		private Uri mDataUri;
		private boolean mError;
		private String mErrorMessage;
		
		public VideoMessageSendAsyncTask(Uri dataUri) 
		{
			mDataUri = dataUri;
			mError = false;
			mErrorMessage = "";
		}
		
		@Override
		protected void onPreExecute() 
		{
			Toast.makeText(WallReplyActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{				
				String fileExt = "";
				String fileMimeType = "";
				String dataUriString = mDataUri.toString();

				if (dataUriString.startsWith("file://")) // dataUri is local file path (file://...)
				{
					fileExt = MimeTypeMap.getFileExtensionFromUrl(dataUriString);
					fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
				}
				else // hope dataUri is content path (content://...)
				{
					fileMimeType = getContentResolver().getType(mDataUri);
					fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType);	
				}

				// A missing extension, or the literal string null, falls back to 3gp and its MIME
				// type.
				if (ACUtility.isNullOrEmptyString(fileExt) || fileExt.equals("null"))
				{
					fileExt = "3gp";
					fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
				}

				if (fileMimeType.startsWith("video"))
				{
					// Any other video extension is replaced by 3gp in the file name only; content
					// typed video/webm, for example, is saved as a .3gp file with its bytes
					// unchanged.
					if (!"3gp".equalsIgnoreCase(fileExt))
					{
						if (!"mp4".equalsIgnoreCase(fileExt))
						{
							fileExt = "3gp";	
						}	
					}

					InputStream is = getContentResolver().openInputStream(mDataUri);

					String tmpFileName = ACUtility.getUUIDString() + "." + fileExt;

					File f = new File(ACUtility.getVideosPath(), tmpFileName);

					// The loop copies until read returns 0 or -1.
					ACUtility.copyToFile(is, f);

					if (f.exists())
					{
						// The message refers to the copy by file name alone, which lies in the
						// videos path.
						new MessageArrangeAsyncTask(3, tmpFileName, "").execute();
					}
				}
				else // wrong format
				{
					this.mError = true;
					this.mErrorMessage = ACUtility.getResourceString(R.string.file_format_not_support);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			// onPostExecute runs on the main thread, which is why the error toast is shown here
			// rather than in doInBackground.
			if (this.mError)
			{
				Toast.makeText(WallReplyActivity.this, this.mErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}		
	}
	
	private class PhotoMessageSendAsyncTask extends AsyncTask<Object, Object, Object>
	{
		private Uri mDataUri;
		
		public PhotoMessageSendAsyncTask(Uri dataUri) 
		{
			mDataUri = dataUri;
		}
		
		@Override
		protected void onPreExecute() 
		{
			Toast.makeText(WallReplyActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				String tmpFileName = ACUtility.getUUIDString() + ".jpg";

				InputStream is = getContentResolver().openInputStream(mDataUri);

				File f = new File(ACUtility.getTempPath(), tmpFileName);

				// The picked image is first copied to a temp file so it can be decoded from a
				// file.
				ACUtility.copyToFile(is, f);

				if (f.exists())
				{
					// The full-size version is decoded with a 1280 hint, scaled to fit within 1280
					// by 1280 and saved as JPEG quality 70 in the images path.
					Bitmap bigBitmap = ACUtility.decodeFile(f, 1280);
					String bigFileName = ACUtility.getUUIDString() + ".jpg";
					// The thumbnail name is small_ plus the full-size name, so small_x.jpg sits
					// beside x.jpg.
					String smallFileName = "small_" + bigFileName;
					File bigImgFile = new File(ACUtility.getImagesPath(), bigFileName);
					bigBitmap = ACUtility.resizeBitmap(bigBitmap, 1280, 1280);
					BufferedOutputStream bigImgBof = new BufferedOutputStream(new FileOutputStream(bigImgFile));
					bigBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bigImgBof);
					bigImgBof.flush();
					bigImgBof.close();

					if (bigImgFile.exists())
					{
						File smallImgFile = new File(ACUtility.getImagesPath(), smallFileName);
						// The thumbnail is decoded from the saved full-size file, not from the
						// original, and reduced to fit within 150 by 150.
						Bitmap smallBitmap = ACUtility.decodeFile(bigImgFile, 150);
						smallBitmap = ACUtility.resizeBitmap(smallBitmap, 150, 150);
						BufferedOutputStream smallImgBof = new BufferedOutputStream(new FileOutputStream(smallImgFile));
						smallBitmap.compress(Bitmap.CompressFormat.JPEG, 70, smallImgBof);
						smallImgBof.flush();
						smallImgBof.close();

						if (smallImgFile.exists())
						{
							// A type 4 message is queued only after both files exist, and it
							// carries only the full-size file name.
							new MessageArrangeAsyncTask(4, bigFileName, "").execute();
						}
					}

					// The temp copy is removed once processed, whether or not the two outputs were
					// written.
					f.delete();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			
		}		
	}
	
	/**
	 * Copies a picked audio file into the voices path under a new UUID name and queues a type 2
	 * message naming that file; if the MIME type is not audio, it reports an error instead.
	 */
	private class AudioMessageSendAsyncTask extends AsyncTask<Object, Object, Object>
	{
		private Uri mDataUri;
		private boolean mError;
		private String mErrorMessage;
		
		public AudioMessageSendAsyncTask(Uri dataUri) 
		{
			mDataUri = dataUri;
			mError = false;
			mErrorMessage = "";
		}
		
		@Override
		protected void onPreExecute() 
		{
			Toast.makeText(WallReplyActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				String fileExt = "";
				String fileMimeType = "";
				String dataUriString = mDataUri.toString();

				if (dataUriString.startsWith("file://")) // dataUri is local file path (file://...)
				{
					fileExt = MimeTypeMap.getFileExtensionFromUrl(dataUriString);
					fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
				}
				else // hope dataUri is content path (content://...)
				{
					fileMimeType = getContentResolver().getType(mDataUri);
					fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType);	
				}

				// A missing extension, or the literal string null, falls back to wav and its MIME
				// type.
				if (ACUtility.isNullOrEmptyString(fileExt) || fileExt.equals("null"))
				{
					fileExt = "wav";
					fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
				}

				if (fileMimeType.startsWith("audio"))
				{
					// Any other audio extension is renamed to mp3 in the file name only; content
					// typed audio/ogg, for example, is saved as a .mp3 file.
					if (!"wav".equalsIgnoreCase(fileExt))
					{
						if (!"mp3".equalsIgnoreCase(fileExt))
						{
							fileExt = "mp3";	
						}	
					}

					InputStream is = getContentResolver().openInputStream(mDataUri);

					String tmpFileName = ACUtility.getUUIDString() + "." + fileExt;

					File f = new File(ACUtility.getVoicesPath(), tmpFileName);

					ACUtility.copyToFile(is, f);

					if (f.exists())
					{
						new MessageArrangeAsyncTask(2, tmpFileName, "").execute();
					}
				}
				else // wrong format
				{
					this.mError = true;
					this.mErrorMessage = ACUtility.getResourceString(R.string.file_format_not_support);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			if (this.mError)
			{
				Toast.makeText(WallReplyActivity.this, this.mErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}		
	}
	
	/**
	 * Turns one reply into a stored outgoing message. Callers pass message type 1 for text, 2 for
	 * audio, 3 for video, 4 for image and 5 for location, with the content being the text, the
	 * file name or the location string.
	 */
	private class MessageArrangeAsyncTask extends AsyncTask<Object, Object, WallSendingItemData>
	{
		private int mMsgType;
		private String mContent;
		private String mContent2;
		
		public MessageArrangeAsyncTask(int msgType, String content, String content2) 
		{
			mMsgType = msgType;
			mContent = content;
			mContent2 = content2;
		}
		
		@Override
		protected WallSendingItemData doInBackground(Object... params) 
		{
			WallSendingItemData msgDataItem = null;
			
			try 
			{
				MsgLogRecipientData msgData = new MsgLogRecipientData();
				// Every outgoing message gets a fresh UUID batch ID.
				msgData.setBatchID(ACUtility.getUUIDString());
				msgData.setMsgType(this.mMsgType);
				msgData.setContent(this.mContent);
				// The channel ID and channel type -1 are the same values that the pending-message
				// query and the new-message receiver filter on, so this reply is found by both.
				msgData.setChannelID(mSubjectMsgData.getBatchID());
				msgData.setChannelType(-1);
				msgData.setMobile(WELVEBEXApplication.getUserInfoSingletonInstance().getSelfMobile());
				msgData.setChatID("");
				msgData.setChatRecipients("");
				msgData.setFileStatus(0);
				msgData.setStatus(0);
				msgData.setContent2(this.mContent2);
				msgData.setCreateTime(ACUtility.getNowFormattedDateString());
				msgData.setInOut(1);

				// voice, video and image messages carry a file that still has to be uploaded
				switch (msgData.getMsgType()) 
				{
				case 2:
				case 3:
				case 4:
					msgData.setFileStatus(1);
					break;

				default:
					break;
				}
				// The message is stored before it is shown, so later loads that re-read pending
				// messages from the database keep showing it.
				WELVEBEXApplication.getDBControlSingletonInstance().insertMessage(msgData, false);
				msgDataItem = new WallSendingItemData(msgData);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return msgDataItem;
		}
		
		@Override
		protected void onPostExecute(WallSendingItemData result) 
		{
			if (result != null)
			{
				try 
				{
					// onPostExecute runs on the main thread, so the pending list is changed there;
					// the next server load replaces that list with database contents.
					mSendingDataList.add(result);
					reloadDataListViewOnMainThread();
					
					// The reply count grows for each queued reply and reaches the caller through
					// finish.
					mSubjectMsgItemData.getMsgData().setReplyCount(mSubjectMsgItemData.getMsgData().getReplyCount() + 1);
					
					// Sending starts only after the message is stored and displayed.
					new MessageSendAsyncTask(result.getMsgData()).execute();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}	
			}
		}
	}
	
	private class MessageSendAsyncTask extends AsyncTask<Object, Object, Object>
	{
		private MsgLogRecipientData mMsgData;
		
		public MessageSendAsyncTask(MsgLogRecipientData msgData) 
		{
			mMsgData = msgData;
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				// Media types 2, 3 and 4 go to MediaUploadSingleton for file upload; text,
				// location and any other type are queued directly with the message transmit
				// singleton.
				switch(mMsgData.getMsgType())
				{
				case 2:
				case 3:
				case 4:
					MediaUploadSingleton.getInstance().uploadFile(mMsgData);
					break;
				default:
					WELVEBEXApplication.getMessageTransmitSingletonInstance().queueMessageTransmit(mMsgData);
					break;
				}					
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{

		}
	}
}
