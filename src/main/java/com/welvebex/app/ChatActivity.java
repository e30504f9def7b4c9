/*
 * Drives one chat screen: it shows a single conversation from the local database as a list of date
 * headers and message items, and pages in older history as the user scrolls to the top, first from
 * the database and then from the server. It turns typed text, picked or captured photos, audio,
 * video and map locations into stored outgoing messages, which are then uploaded or queued for
 * sending. Worker threads and AsyncTasks rebuild or edit the shared list, BatchID map and date
 * list, then send a local list-changed broadcast. That broadcast's receiver hands the list to the
 * adapter and picks the scroll position on the main thread. Other local broadcasts bring in new
 * messages, send completion, read receipts and title icon downloads, and the four message
 * receivers live only between onResume and onPause.
 */
package com.welvebex.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.adapter.ChatListViewAdapter;
import com.welvebex.app.adapter.MediaShareDialogAdapter;
import com.welvebex.app.adapter.MsgCommandDialogAdapter;
import com.welvebex.app.api.MessageService;
import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.channel.ChannelInformationActivity;
import com.welvebex.app.channel.MyChannelSettingActivity;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.control.MediaUploadSingleton;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MediaShareItemData;
import com.welvebex.app.data.MsgCommandItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.PrivateChannelData;
import com.welvebex.app.data.chat.ChatDateItemData;
import com.welvebex.app.data.chat.ChatItemData;
import com.welvebex.app.data.chat.ChatLoadingItemData;
import com.welvebex.app.data.chat.ChatMsgItemData;
import com.welvebex.app.db.DBControlSingleton;
import com.welvebex.app.map.GoogleMapJSActivity;
import com.welvebex.app.map.LocateMapActivity;
import com.welvebex.app.map.LocateMapV1Activity;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACTopCropImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Paging state lives in plain fields. mCurrentMaxRow is the row limit handed to
 * selectMsgLogRecipient and only grows: by PAGE_SIZE per page, by one per sent message, and by the
 * count of new incoming rows for this chat. mLoadMoreScrollPosition tells the list-change receiver
 * where to jump: a positive value means that index, -1 the bottom and 0 no jump. While
 * mScrollToEnd is false, the next list-change notice scrolls to the last row.
 */
public class ChatActivity extends WELVEBEXBaseActivity {
	
	/**
	 * Action for the list-changed notice this activity sends to itself through the local broadcast
	 * manager. Code that changes mChatItemDataArray, or an item in it, sends this notice, and
	 * ChatMsgListChangeBroadcastReceiver then hands the array to the adapter on the main thread.
	 */
	private static final String ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY = "ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY";
	
	/**
	 * Rows added to the database window per page: the first load reads up to 25 rows, one
	 * load-more raises the limit to 50 and a second to 75.
	 */
	private static final int PAGE_SIZE = 25;
	
	/**
	 * Intent extra holding the NewMsgLogData of the chat to open; nearly every method in this
	 * class reads the object stored from it.
	 */
	public static final String NEW_MSG_LOG_DATA_KEY = "NEW_MSG_LOG_DATA_KEY";
	
	/**
	 * Request codes 1 to 7 are passed to startActivityForResult by MediaShareDialogOnClickListener
	 * and matched in onActivityResult, where codes 1 to 6 each start the task that creates the
	 * matching message.
	 */
	public static final int REQUEST_CODE_PHOTO_LIBRARY = 1;
	
	public static final int REQUEST_CODE_PHOTO_CAMERA = 2;
	
	public static final int REQUEST_CODE_VIDEO_LIBRARY = 3;
	
	public static final int REQUEST_CODE_VIDEO_CAMERA = 4;
	
	public static final int REQUEST_CODE_VOICE = 5;
	
	public static final int REQUEST_CODE_MAP = 6;
	
	public static final int REQUEST_CODE_CALENDAR = 7;
	
	//新訊息廣播接收者
	private GotNewMsgBroadcastReceiver mGotNewMsgBroadcastReceiver;
	
	//聊天室聊天訊息陣列
	private ArrayList<ChatItemData> mChatItemDataArray;
	
	//聊天室聊天訊息變更廣播接收者
	private ChatMsgListChangeBroadcastReceiver mChatMsgListChangeBroadcastReceiver;
	
	//是否有更多資料可以取
	private boolean mHasMore;
	
	//目前資料庫最大一次可取幾筆
	private int mCurrentMaxRow;
	
	//從server取資料過一次，該數變為true，表示無後續資料
	private boolean mServerNoMoreMsg;
	
	//所有日期字串，每一次存在代表該日期已顯示
	private ArrayList<String> mDateStringList;
	
	//當前聊天
	private NewMsgLogData mCurrentNewMsgLog;
	
	//讀取更多資料項目，使用一個來源就可以
	private ChatLoadingItemData mLoadingItemData;
	
	//多媒體插入按鈕
	private ImageButton mMediaInsertButton;
	
	//多媒體分享對話框
	private AlertDialog mMediaShareDialog;
	
	//多媒體分享對話框適配器
	private MediaShareDialogAdapter mMediaShareDialogAdapter;
	
	//訊息內容編輯盒
	private EditText mMsgContentEditText;
	
	//文字變更事件
	private TextWatcher mTextMsgContentTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the box in SendButtonOnClickListener fires this watcher too, so the send
			// button turns off again right after a send.
			if (!ACUtility.isNullOrEmptyString(s.toString())) {
				mSendButton.setEnabled(true);
			} else {
				mSendButton.setEnabled(false);
			}
		}
	};
	
	//發送按鈕
	private Button mSendButton;
	
	//聊天式ListView
	private ListView mMsgListView;
	
	//聊天室apapter
	private ChatListViewAdapter mChatListViewAdapter;
	
	//聊天式所有訊息資料緩存，較快
	private HashMap<String, ChatMsgItemData> mMsgDataDic;
	
	//是否已經捲到底
	private boolean mScrollToEnd;
	
	//訊息傳送完成廣播器
	private MessageTransmitFinishedBroadcastReceiver mMessageTransmitFinishedBroadcastReceiver;
	
	//目前正在讀取更多
	private boolean mLoadMoreing;
	
	//讀取更多動作發生前的最頂端幾個
	private String mLoadMoreFirstBatchID;
	
	//讀取更多完成後ListView要捲到的位置
	private int mLoadMoreScrollPosition;
	
	//初始化即讀取伺服器資料
	private boolean mInitLoadServerData;
	
	//是否可以使用google地圖類別(若沒有安裝google地圖或google play服務，切換使用其他方式)
	private boolean mGooglePlayServiceAvailable;
	
	//訊息已讀廣播接收者
	private MessageReadedBraodcastReceiver mMessageReadedBraodcastReceiver;
	
	//臨時檔案Uri
	private Uri mTempFileUri;
	
	//頭像檔名下載完成廣播
	private TitleIconDownloadBroadcastReceiver mTitleIconDownloadBroadcastReceiver;
	
	//聊天室背景圖片
	private ACTopCropImageView mBackgroundImageView;
	
	//是否為自己企業號
	private boolean mMyChannel;
	
	//自已企業號回傳特定對象
	private boolean mSpecificallyTarget;
	
	//特定回話對象，Json格式，符合此頻道的Mobile欄位格式
	private String mSpecificallyTargetJsonString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		// Setup runs inside one try; if a step throws, the steps after it are skipped and the
		// fields they would set stay null.
		try {
			
			// Show the Up button in the action bar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			// A single placeholder instance is reused everywhere, so contains and remove later
			// find the very object that was inserted.
			mLoadingItemData = new ChatLoadingItemData();
			
			//聊天室聊天訊息變更廣播接收者
			mChatMsgListChangeBroadcastReceiver = new ChatMsgListChangeBroadcastReceiver();
			//新訊息廣播接收者
			mGotNewMsgBroadcastReceiver = new GotNewMsgBroadcastReceiver();
			//訊息傳送完成廣播器
			mMessageTransmitFinishedBroadcastReceiver = new MessageTransmitFinishedBroadcastReceiver();
			//訊息已讀廣播接收者
			mMessageReadedBraodcastReceiver = new MessageReadedBraodcastReceiver();
			
			//初始化聊天項目陣列
			mChatItemDataArray = new ArrayList<ChatItemData>();
			
			// Maps BatchID to the displayed message item, so the send-completed and read receivers
			// can change a row's data without searching the list.
			mMsgDataDic = new HashMap<String, ChatMsgItemData>();
			
			// Holds each date string that already has a header in the list, so a header is added
			// only before the first message of its date.
			mDateStringList = new ArrayList<String>();
			
			// The list starts as just the placeholder, so the first display shows loading until
			// loadChatMsgData replaces the array with one built without it.
			mChatItemDataArray.add(mLoadingItemData);
			
			// The channel type check a few lines down and the media dialog items both read this
			// object, so it must be in the intent before the rest of setup can run.
			mCurrentNewMsgLog = getIntent().getParcelableExtra(NEW_MSG_LOG_DATA_KEY);
			
			// The adapter starts empty; onResume and the list-change receiver give it
			// mChatItemDataArray.
			mChatListViewAdapter = new ChatListViewAdapter(ChatActivity.this);
			
			mMsgListView = (ListView) findViewById(R.id.listViewMsg);
			
			mMsgListView.setAdapter(mChatListViewAdapter);
			
			mMsgListView.setDivider(null);
			
			// Scrolling up to the first row and coming to rest there starts loadMoreMsgData.
			mMsgListView.setOnScrollListener(new ChatListViewOnScrollListener());
			
			// A long press on a message row opens its command dialog.
			mMsgListView.setOnItemLongClickListener(new ChatListViewOnItemLongClickListener());
			
			mMsgContentEditText = (EditText) findViewById(R.id.editTextMsg);
			
			mMsgContentEditText.addTextChangedListener(mTextMsgContentTextWatcher);
			
			mSendButton = (Button) findViewById(R.id.buttonSend);
			
			// Starts disabled because the box starts empty and the watcher only reacts to edits.
			mSendButton.setEnabled(false);
			
			mSendButton.setOnClickListener(new SendButtonOnClickListener());
			
			mMediaInsertButton = (ImageButton) findViewById(R.id.imageButtonInsert);
			
			mMediaInsertButton.setOnClickListener(new MediaInsertButtonOnClickListener());
			
			mBackgroundImageView = (ACTopCropImageView) findViewById(R.id.imageViewBackground);
			
			// The background shows this drawable until setupTitle hands a channel background URL
			// to the view.
			mBackgroundImageView.setPlaceholderImage(R.drawable.bg);
			
			// Paging starts at one page; onRestoreInstanceState can replace this with the saved
			// window before the first reload.
			mCurrentMaxRow = PAGE_SIZE;
			
			// mMyChannel is true only for channel type 3 whose mobile is a key in the user's own
			// channel dictionary. It picks the menu, the server history call and whether a
			// targeted reply can replace the recipients.
			if (mCurrentNewMsgLog.getChannelType() == 3 && WELVEBEXApplication.getUserInfoSingletonInstance().getMyChannelDic().containsKey(mCurrentNewMsgLog.getMobile())) {
				mMyChannel = true;
			} else {
				mMyChannel = false;
			}
			
			// Server history has not been asked for yet; loadMoreDataFromServer sets this once a
			// fetch stores nothing.
			mServerNoMoreMsg = false;
			
			mLoadMoreing = false;
			
			mScrollToEnd = false;
			
			// Empty means no load-more is waiting for its scroll position, and loadChatMsgData
			// skips the position search while it is empty.
			mLoadMoreFirstBatchID = "";
			
			mLoadMoreScrollPosition = 0;
			
			mInitLoadServerData = false;
			
			mSpecificallyTarget = false;
			
			mSpecificallyTargetJsonString = "";
			
			// Tapping the box moves the list to its last row; the jump is posted to the list with
			// a 100 ms delay instead of being done inside the click.
			mMsgContentEditText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mMsgListView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// setSelection jumps at once, and smoothScrollToPosition then animates
							// toward the same end.
							mMsgListView.setSelection(mMsgListView.getCount());
							mMsgListView.smoothScrollToPosition(mMsgListView.getCount());
						}
					}, 100);
				}
			});
			
			//多媒體分享適配器
			mMediaShareDialogAdapter = new MediaShareDialogAdapter(ChatActivity.this, MediaShareItemData.createMediaShareItemList(mCurrentNewMsgLog));
			
			// Built once here with items from createMediaShareItemList for this chat;
			// showMediaInsertDialog only shows it again, and the neutral button just closes it.
			mMediaShareDialog = new AlertDialog.Builder(ChatActivity.this)
                .setTitle(R.string.send)
                .setAdapter(mMediaShareDialogAdapter, new MediaShareDialogOnClickListener())
                .setNeutralButton(R.string.cancel, null)
                .create();
			
			// No camera capture is pending; MediaShareDialogOnClickListener sets this just before
			// starting the camera.
			mTempFileUri = null;
			
			// Refreshed in onResume before the user can open the dialog, and read only by the map
			// entry of that dialog.
			mGooglePlayServiceAvailable = false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the list and paging state. The chat itself comes back from the intent, and the
		// BatchID map is rebuilt by the reload that onResume starts.
		outState.putParcelableArrayList("mChatItemDataArray", mChatItemDataArray);
		
		outState.putBoolean("mHasMore", mHasMore);
		
		// The saved window matters most: the reload in onResume reads this many rows, so history
		// already paged in is read again after recreation.
		outState.putInt("mCurrentMaxRow", mCurrentMaxRow);
		
		outState.putBoolean("mServerNoMoreMsg", mServerNoMoreMsg);
		
		outState.putStringArrayList("mDateStringList", mDateStringList);
		
		// The camera output Uri is kept so onActivityResult can still send the captured file when
		// the activity was recreated while the camera was open.
		outState.putParcelable("mTempFileUri", mTempFileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		try {
			
			// Runs after onCreate and before onResume, so these values replace the fresh ones from
			// onCreate before the first reload uses mCurrentMaxRow.
			mChatItemDataArray = savedInstanceState.getParcelableArrayList("mChatItemDataArray");
			
			mHasMore = savedInstanceState.getBoolean("mHasMore", false);
			
			mCurrentMaxRow = savedInstanceState.getInt("mCurrentMaxRow");
			
			mServerNoMoreMsg = savedInstanceState.getBoolean("mServerNoMoreMsg", false);
			
			mDateStringList = savedInstanceState.getStringArrayList("mDateStringList");
			
			mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			
			// The title is rebuilt on every resume, so changes to the contact or channel data made
			// elsewhere show up when the user returns.
			setupTitle();
			
			mGooglePlayServiceAvailable = WELVEBEXApplication.isGooglePlayServicesAvailable(ChatActivity.this);
			
			mMsgListView.setSelection(mMsgListView.getCount() - 1);
			
			// The adapter gets the array held now before the receivers are registered, so the
			// screen shows it while the reload runs.
			mChatListViewAdapter.setData(mChatItemDataArray);
			
			// The four receivers are registered here and removed in onPause, so list, new-message,
			// send-completed and read updates reach this screen only while it is resumed.
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mChatMsgListChangeBroadcastReceiver, new IntentFilter(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mGotNewMsgBroadcastReceiver, new IntentFilter("ACTION_GET_NEW_MSG"));
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mMessageTransmitFinishedBroadcastReceiver, new IntentFilter("ACTION_MESSAGE_SEND_COMPLETED_NOTIFY"));
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mMessageReadedBraodcastReceiver, new IntentFilter("ACTION_MSG_HAS_BEEN_READ"));
			
			// Each resume rereads the chat from the database on a worker thread; a second reload
			// and a list-changed notice follow 1.5 s later.
			loadChatMsgDataInBackground();
			
			//1.5秒後再次更新訊息
			mMsgListView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					loadChatMsgDataInBackground();
					//更新列表
					WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
				}
			}, 1500);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every case acts only on RESULT_OK and prints any exception, so a cancelled picker or
		// camera sends nothing.
		switch (requestCode) {
		case REQUEST_CODE_PHOTO_LIBRARY:	//圖庫圖片回傳結果
			if (resultCode == RESULT_OK) {
				try {
					
					// The picked content Uri goes to PhotoMessageSendAsyncTask, which copies and
					// rescales it before creating a type 4 message.
					Uri uri = data.getData();
					
					if (uri != null) {
						//圖片存回
						new PhotoMessageSendAsyncTask(uri).execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CODE_PHOTO_CAMERA:	//相機圖片回傳結果
			if (resultCode == RESULT_OK) {
				try {
					// mTempFileUri is the MediaStore row that was passed to the camera as
					// EXTRA_OUTPUT; only when it is null does the code fall back to the Uri in the
					// result intent.
					if (mTempFileUri != null) {
						new PhotoMessageSendAsyncTask(mTempFileUri).execute();
					} else {
						new PhotoMessageSendAsyncTask(data.getData()).execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CODE_VIDEO_LIBRARY:	//檔案影片回傳結果
			if (resultCode == RESULT_OK) {
				try {
					
					// A picked video becomes a type 3 message through VideoMessageSendAsyncTask.
					Uri uri = data.getData();
					
					if (uri != null) {
						//影片存回
						new VideoMessageSendAsyncTask(uri).execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CODE_VIDEO_CAMERA:	//相機影片回傳結果
			if (resultCode == RESULT_OK) {
				try {
					// Same choice as the photo camera case: the pre-created MediaStore row first,
					// the returned Uri otherwise.
					if (mTempFileUri != null) {
						new VideoMessageSendAsyncTask(mTempFileUri).execute();
					} else {
						new VideoMessageSendAsyncTask(data.getData()).execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CODE_VOICE:	//檔案語音回傳結果
			if (resultCode == RESULT_OK) {
				try {
					
					// A picked audio file becomes a type 2 message through
					// AudioMessageSendAsyncTask.
					Uri uri = data.getData();
					
					if (uri != null) {
						//語音訊息存回
						new AudioMessageSendAsyncTask(uri).execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CODE_MAP:	//上傳地圖
			if (resultCode == RESULT_OK) {
				try {
					// The map screen returns its location as a string under LOCATION; it becomes
					// the content of a type 5 message, with no file to copy.
					String locationString = data.getStringExtra("LOCATION");
					
					if (!ACUtility.isNullOrEmptyString(locationString)) {
						//新增本機訊息並上傳本機檔案
						new MessageArrangeAsyncTask(5, locationString, "").execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Each receiver registered in onResume is removed here; the null checks cover an onCreate
		// that threw before creating them.
		if (mChatMsgListChangeBroadcastReceiver != null) {
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mChatMsgListChangeBroadcastReceiver);
		}
		
		if (mGotNewMsgBroadcastReceiver != null) {
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mGotNewMsgBroadcastReceiver);
		}
		
		if (mMessageTransmitFinishedBroadcastReceiver != null) {
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mMessageTransmitFinishedBroadcastReceiver);
		}
		
		if (mMessageReadedBraodcastReceiver != null) {
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mMessageReadedBraodcastReceiver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The title icon receiver is removed on stop rather than on pause, so a download queued
		// while paused can still update the icon.
		unregisterTitleIconDownloadBroadcastReceiver();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// Only channel type 3 gets a menu, chosen by mMyChannel; other types inflate nothing
			// but still return true.
			switch (mCurrentNewMsgLog.getChannelType()) {
			case 3:
				if (mMyChannel) {
					// Inflate the menu; this adds items to the action bar if it is present.
					getSupportMenuInflater().inflate(R.menu.activity_chat_my_channel, menu);
				} else {
					// Inflate the menu; this adds items to the action bar if it is present.
					getSupportMenuInflater().inflate(R.menu.activity_chat_channel, menu);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retVal = true;
		
		// Home closes this screen. The two channel items turn mCurrentNewMsgLog into ChannelData
		// and open the information or settings screen, doing nothing when that conversion returns
		// null.
		switch (item.getItemId()) {
	        /*
	         * The action bar home/up action should open the parent activity
	         */
		case android.R.id.home:
			finish();
			break;
		case R.id.itemChannel:
			//企業號設定
			ChannelData chData = ChannelData.channelDataFromNewMsgLogData(mCurrentNewMsgLog);
			
			if (chData != null) {
				Intent tmpIntent = new Intent(ChatActivity.this, ChannelInformationActivity.class);
				tmpIntent.putExtra("KEY_OF_CHANNEL_DATA", chData);
				startActivity(tmpIntent);
			}
			break;
		// Selecting this item does nothing, but it still consumes the event because retVal stays
		// true.
		case R.id.itemGroup:
			//群組、個人名片設定
			break;
		case R.id.itemMyChannel:
			//企業號設定
			ChannelData myChData = ChannelData.channelDataFromNewMsgLogData(mCurrentNewMsgLog);
			
			if (myChData != null) {
				Intent tmpIntent = new Intent(ChatActivity.this, MyChannelSettingActivity.class);
				tmpIntent.putExtra("KEY_OF_CHANNEL_DATA", myChData);
				startActivity(tmpIntent);
			}
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		
		return retVal;
	}
	
	/**
	 * Sets title, icon and subtitle by channel type. Type 0 uses the saved contact or the local
	 * form of the number, type 1 joins member names, type 2 uses the private channel name, and
	 * type 3 adds a downloaded icon, background and channel code. Any other type leaves the bar as
	 * it is.
	 */
	private void setupTitle() {
		try {
			if (mCurrentNewMsgLog != null) {
				ContactsSingleton contactsSingleton = WELVEBEXApplication.getContactsSingletonInstance();
				
				HashMap<String, ContactData> contactHash = contactsSingleton.getContactDic();
				
				switch (mCurrentNewMsgLog.getChannelType()) {
				case 0:
					// Contacts are keyed by mobile, so the chat's mobile finds the saved contact
					// directly.
					ContactData contactData = contactHash.get(mCurrentNewMsgLog.getMobile());
					if (contactData != null) {
						//有存雙方號碼
						setTitle(contactData.getName());
						if (!ACUtility.isNullOrEmptyString(contactData.getPhotoFileName())) {
							// A saved photo name is read as a local file name, not as a URL, which
							// is why the second argument is false.
							new TitleIconReadAsyncTask(contactData.getPhotoFileName(), false).execute();
						} else {
							getSupportActionBar().setIcon(R.drawable.unknown);
						}
					} else {
						//未存號碼，只能從msg上推
						String mobile = mCurrentNewMsgLog.getMobile();
						//是否為臺灣號碼
						if (mobile.startsWith("+8869")) {
							// Puts a number with the +8869 prefix in local form by dropping the
							// first four characters and adding 0, e.g. +886912345678 becomes
							// 0912345678; any other unsaved number leaves the title unchanged.
							setTitle("0" + mobile.substring(4));
						}
						getSupportActionBar().setIcon(R.drawable.unknown);
					}
					break;
				case 1:
					StringBuilder titleSB = new StringBuilder();
					// Recipients are ';'-separated mobiles, each shown as its saved name or local
					// form and joined with ', ', e.g. '+886911111111;+886922222222' with only the
					// first saved as X gives 'X, 0922222222'.
					for (String mobile : mCurrentNewMsgLog.getChatRecipients().split(";")) {
						if (titleSB.length() > 0) {
							titleSB.append(", ");
						}
						contactData = contactHash.get(mobile);
						if (contactData != null) {
							titleSB.append(contactData.getName());
						} else {
							//是否為臺灣號碼
							if (mobile.startsWith("+8869")) {
								titleSB.append("0" + mobile.substring(4));
							}
						}
					}
					setTitle(titleSB.toString());
					getSupportActionBar().setIcon(R.drawable.group);
					break;
				case 2:
					// Private channels are keyed by channel ID, not by mobile, and the icon is
					// left unchanged for this type.
					PrivateChannelData priCHData = contactsSingleton.getPrivateChannelDic().get(mCurrentNewMsgLog.getChannelID());
					if (priCHData != null) {
						setTitle(priCHData.getName());
					}
					break;
				case 3:
					contactData = contactHash.get(mCurrentNewMsgLog.getMobile());
					if (contactData != null) {
						//有存雙方號碼
						setTitle(contactData.getName());
						// Channel contacts go through the URL path: the photo name is turned into
						// a download URL, so TitleIconReadAsyncTask may queue a download and
						// register a receiver for it.
						new TitleIconReadAsyncTask(ACUtility.getADDownloadUrlPathString(contactData.getPhotoFileName()), true).execute();
						if (!ACUtility.isNullOrEmptyString(contactData.getBackgroundFileName())) {
							// The background URL is handed to the image view, which shows its
							// placeholder until then.
							mBackgroundImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(contactData.getBackgroundFileName()));
						}
					} else {
						//未存號碼，只能從msg上推
						String mobile = mCurrentNewMsgLog.getMobile();
						//是否為臺灣號碼
						if (mobile.startsWith("+8869")) {
							setTitle("0" + mobile.substring(4));
							getSupportActionBar().setIcon(R.drawable.unknown);
						}
					}
					
					//企業號代碼
					String sn = contactsSingleton.getADSNDic().get(mCurrentNewMsgLog.getMobile());
					
					// The channel code comes from the ADSN dictionary keyed by mobile; the
					// subtitle is cleared when there is none, so a value set on an earlier resume
					// does not stay.
					if (sn != null) {
						getSupportActionBar().setSubtitle(ACUtility.getResourceString(R.string.channel_code) + " " + sn);
					} else {
						getSupportActionBar().setSubtitle(null);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showMediaInsertDialog() {
		mMediaShareDialog.show();
	}
	
	/**
	 * Each call starts its own thread for loadChatMsgData. onResume, GotNewMsgAsyncTask and the
	 * delete task use it, while the paging paths call loadChatMsgData directly on their own worker
	 * threads.
	 */
	private void loadChatMsgDataInBackground() {
		try {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						loadChatMsgData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the whole list from the database into fresh local structures: a date header before
	 * the first message of each date, then the message item, with each message also mapped by
	 * BatchID. It clears the chat's unread count first, works out mHasMore and finds the scroll
	 * position for a pending load-more. It then starts read receipts, may start a server fetch,
	 * and finally publishes the new structures.
	 */
	private void loadChatMsgData() {
		//取得聊天室訊息
		ArrayList<ChatItemData> tmpChatItemDataArray = new ArrayList<ChatItemData>();
		HashMap<String, ChatMsgItemData> tmpMsgDataDic = new HashMap<String, ChatMsgItemData>();
		ArrayList<String> tmpDateStringList = new ArrayList<String>();
		
		try {
			DBControlSingleton dbCtrl = WELVEBEXApplication.getDBControlSingletonInstance();
			
			//取訊息後消除未讀
			dbCtrl.clearNewMsgLogUnreadCount(mCurrentNewMsgLog);
			
			// The total row count is compared with the rows returned under the mCurrentMaxRow
			// limit: 25 rows back out of 60 sets mHasMore, while 60 out of 60 clears it.
			int totalMsgCount = dbCtrl.selectMsgLogRecipientCount(mCurrentNewMsgLog);
			
			ArrayList<MsgLogRecipientData> msgDataList = dbCtrl.selectMsgLogRecipient(mCurrentNewMsgLog, mCurrentMaxRow);
			
			if (msgDataList.size() < totalMsgCount) {
				mHasMore = true;
			} else {
				mHasMore = false;
			}
			
			for (MsgLogRecipientData msgData : msgDataList) {
				//再塞入一個時間項目
				String dateString = ACUtility.getYYYYMMDDDateString(msgData.getCreateTime());
				
				// Dates are checked against the list being built, so each date gets one header
				// however many messages share it.
				if (!tmpDateStringList.contains(dateString)) {
					tmpDateStringList.add(dateString);
					ChatDateItemData chatDateItemData = new ChatDateItemData();
					chatDateItemData.setDateString(dateString);
					tmpChatItemDataArray.add(chatDateItemData);
				}
				
				ChatMsgItemData itemData = (ChatMsgItemData) ChatMsgItemData.createFromMsgLogRecipient(msgData);
				// A duplicate BatchID would keep both rows in the list but only the later one in
				// the map.
				tmpMsgDataDic.put(msgData.getBatchID(), itemData);
				tmpChatItemDataArray.add(itemData);
				
				// When a load-more is pending, this looks up by BatchID the row that was the
				// oldest shown message before the page grew.
				if (!ACUtility.isNullOrEmptyString(mLoadMoreFirstBatchID)) {
					if (msgData.getBatchID().equals(mLoadMoreFirstBatchID)) {
						// The position is the index of the item just above that row, e.g. if the
						// old top message lands at index 27 the list is set to 26. The receiver
						// ignores 0, and clearing the ID below keeps later reloads from jumping
						// again.
						mLoadMoreScrollPosition = tmpChatItemDataArray.size() - 2;
						
						if (mLoadMoreScrollPosition < 0) {
							// With a single item the subtraction would give -1, which the receiver
							// reads as "scroll to bottom", so the fallback uses index 0 instead.
							mLoadMoreScrollPosition = tmpChatItemDataArray.size() - 1;
						}
						
						//reset前端最後一幾個項目
						mLoadMoreFirstBatchID = "";
					}
				}
			}
			
			// Read receipts are sent on a separate thread because sendStatusNotifyMessage makes a
			// network call for each sender. It walks a copy of the list just built, which the main
			// thread does not change.
			final ArrayList<ChatItemData> statusItemDataArray = new ArrayList<ChatItemData>(tmpChatItemDataArray);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						sendStatusNotifyMessage(statusItemDataArray);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			//若資料庫已無更多訊息且取回筆數小於PAGE_SIZE，從伺服器取更多
			if (!mHasMore && !mServerNoMoreMsg && (msgDataList.size() < PAGE_SIZE)) {
				//第一次讀一頁，起始從伺服器取資料
				mInitLoadServerData = true;
				// Automatic server fetch: the database has nothing older, the server has not been
				// found empty, and fewer than PAGE_SIZE rows came back, e.g. a chat with 3 local
				// rows. mInitLoadServerData, set just above, makes the fetch end at the bottom,
				// and loadMoreMsgData runs the fetch on another worker thread.
				loadMoreMsgData();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception, so the shared fields get the newly built structures,
			// complete or partial, and the notice makes the receiver show them. The placeholder is
			// never in these structures, so this also removes the spinner.
			mChatItemDataArray = tmpChatItemDataArray;
			mMsgDataDic = tmpMsgDataDic;
			mDateStringList = tmpDateStringList;
	        WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
		}
	}
	
	/**
	 * 傳送狀態已讀訊息
	 */
	private void sendStatusNotifyMessage(ArrayList<ChatItemData> chatItemDataArray) {
		// Works on a copy of the list made by loadChatMsgData, but that copy holds the same item
		// objects. It groups unread received messages by sender and sends one receipt message per
		// sender listing their BatchIDs. When the server reports success, it marks those messages
		// read in the database.
		try {
			//進入聊天室，更新其餘訊息狀態為已讀
			if (chatItemDataArray.size() > 0 && !(mCurrentNewMsgLog.getChannelType() == 0 && mCurrentNewMsgLog.getMobile().equals(WELVEBEXApplication.getContactsSingletonInstance().getFacebookSystemContact().getMobile()))) {
				HashMap<String, ArrayList<String>> mobileBatchIDDic = new HashMap<String, ArrayList<String>>();
				for (ChatItemData itemData : chatItemDataArray) {
					// Item types 0 and 1 are skipped, and any other type is cast to
					// ChatMsgItemData.
					if (itemData.getItemType() != 1 && itemData.getItemType() != 0) {
						ChatMsgItemData msgItemData = (ChatMsgItemData) itemData;
						MsgLogRecipientData msgData = msgItemData.getMsgData();
						//只取信息是收件者，且狀態為未讀
						if (msgData.getInOut() == 0 && msgData.getStatus() != 2) {
							// Unread received rows (InOut 0, status not 2) are grouped by sender
							// mobile, e.g. two rows from one sender and one from another give two
							// map entries.
							if (!mobileBatchIDDic.containsKey(msgData.getMobile())) {
								mobileBatchIDDic.put(msgData.getMobile(), new ArrayList<String>());
							}
							mobileBatchIDDic.get(msgData.getMobile()).add(msgData.getBatchID());
							// The status changes on the shared item object at once, so the list
							// shows these rows as read before the receipt is sent; the database
							// changes only after a successful send.
							msgData.setStatus(2);
						}
					}
				}
				
				if (mobileBatchIDDic.size() > 0) {
					for (Map.Entry<String, ArrayList<String>> mobileBatchIDArrayItem : mobileBatchIDDic.entrySet()) {
						// Each receipt is an outgoing type 0 message whose content is the JSON
						// array of the BatchIDs it confirms, e.g. ["id1","id2"].
						MsgLogRecipientData msgData = new MsgLogRecipientData();
						msgData.setBatchID(ACUtility.getUUIDString());
						msgData.setMsgType(0);
						msgData.setChannelID(mCurrentNewMsgLog.getChannelID());
						msgData.setChannelType(mCurrentNewMsgLog.getChannelType());
						//若為群組型顯示對方ID，則為對所有群組人員廣播
						if (mCurrentNewMsgLog.getChannelType() == 1) {
							// In a group chat (type 1) the receipt carries the user's own mobile
							// and the group's recipients; otherwise it goes to the chat's mobile.
							msgData.setMobile(WELVEBEXApplication.getUserInfoSingletonInstance().getSelfMobile());
							msgData.setChatRecipients(mCurrentNewMsgLog.getChatRecipients());
						} else {
							msgData.setMobile(mCurrentNewMsgLog.getMobile());
						}
						msgData.setStatus(0);
						msgData.setInOut(1);
						msgData.setCreateTime(ACUtility.getNowFormattedDateString());
						msgData.setFileStatus(0);
						msgData.setContent(ACUtility.getJsonMapper().writeValueAsString(mobileBatchIDArrayItem.getValue()));
						
						// sendMessage runs on this worker thread, one call per sender.
						JsonNode resultNode = MessageService.sendMessage(msgData);
						//若有成功，將狀態改為已讀
						if (resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false)) {
							// Only a response with IsSuccess true updates the database; after a
							// failed send the rows stay unread there, though their items already
							// show read.
							WELVEBEXApplication.getDBControlSingletonInstance().updateMessageStatus(mobileBatchIDArrayItem.getValue(), 2);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 讀取更多訊息
	 */
	private void loadMoreMsgData() {
		//若正在讀取更多，不進行讀取更多
		if (!mLoadMoreing) {
			// The flag is checked and set together inside the lock, so only one caller starts a
			// page. Each branch that starts a worker clears mLoadMoreing in that worker's finally,
			// or at once if starting the thread throws.
			synchronized (ChatActivity.this) {
				if (!mLoadMoreing) {
					mLoadMoreing = true;
					
					if (mChatItemDataArray.size() > 1) {
						try {
							// Index 0 is normally the oldest date header, so index 1 is the oldest
							// shown message, and its BatchID lets loadChatMsgData find where the
							// old top ended up. If index 1 is not a message, the cast fails and
							// the ID is cleared.
							mLoadMoreFirstBatchID = ((ChatMsgItemData) mChatItemDataArray.get(1)).getMsgData().getBatchID();
						} catch (Exception e) {
							e.printStackTrace();
							mLoadMoreFirstBatchID = "";
						}
					}
					
					// While the database still holds older rows, the window grows by PAGE_SIZE
					// before the worker starts, so the reload reads the larger page.
					if (mHasMore) {
						//若還有更多
						
						mCurrentMaxRow += PAGE_SIZE;
						
						try {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										// The placeholder is put at index 0 and shown before the
										// reload. The reload replaces the array with one that
										// lacks it, and the catch block removes it only when the
										// reload threw before doing so.
										mChatItemDataArray.add(0, mLoadingItemData);
										WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
										loadChatMsgData();
									} catch (Exception e) {
										e.printStackTrace();
										//取消Loading轉圈
										
										if (mChatItemDataArray.contains(mLoadingItemData)) {
											mChatItemDataArray.remove(mLoadingItemData);
											WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
										}
									} finally {
										mLoadMoreing = false;
									}
								}
							}).start();
						} catch (Exception e) {
							mLoadMoreing = false;
							e.printStackTrace();
						}
					} else if (!mServerNoMoreMsg){
						//若不是從伺服器取更多，就從伺服器取更多
						//取更多後，mServerNoMoreMsg取值
						try {
							// The database is exhausted, so the worker asks the server instead;
							// loadMoreDataFromServer sets mServerNoMoreMsg when the server gives
							// nothing more.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										mChatItemDataArray.add(0, mLoadingItemData);
										WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
										loadMoreDataFromServer();
									} catch (Exception e) {
										e.printStackTrace();
										//取消Loading轉圈
										
										if (mChatItemDataArray.contains(mLoadingItemData)) {
											mChatItemDataArray.remove(mLoadingItemData);
											WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
										}
									} finally {
										mLoadMoreing = false;
									}
								}
							}).start();
						} catch (Exception e) {
							mLoadMoreing = false;
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 從伺服器取更多歷史資料
	 */
	private void loadMoreDataFromServer() {
		try {
			// NullNode.instance marks that no request was made; a channel type without a case
			// keeps it and skips the processing below.
			JsonNode resultNode = NullNode.instance;
			DBControlSingleton dbCtrl = WELVEBEXApplication.getDBControlSingletonInstance();
			
			// The oldest local row decides the request. If it belongs to this chat, the server is
			// asked for messages older than its BatchID and CreateTime; otherwise, for everything
			// up to now with an empty BatchID.
			MsgLogRecipientData earliestMsgData = dbCtrl.selectTheEarliestMsgLogRecipient(mCurrentNewMsgLog);
			switch (mCurrentNewMsgLog.getChannelType()) {
			case 1:
				//若有取到資料，該和該聊天室相同
				if (earliestMsgData.getChatID().equals(mCurrentNewMsgLog.getChatID())) {
					// Group chats match the oldest row by ChatID, and the other types match it by
					// mobile.
					resultNode = MessageService.getOrderMsgForGroup(mCurrentNewMsgLog.getChatID(), earliestMsgData.getBatchID(), earliestMsgData.getCreateTime());
				} else {
					//沒有取到將去伺服器取所有跟該好友的對話
					resultNode = MessageService.getOrderMsgForGroup(mCurrentNewMsgLog.getChatID(), "", ACUtility.getNowFormattedDateString());
				}
				break;
			case 3:
				if (mMyChannel) {
					//若有取到資料，該和該聊天室相同
					if (earliestMsgData.getMobile().equals(mCurrentNewMsgLog.getMobile())) {
						// Own channels and other channels use different server calls but follow
						// the same older-than rule.
						resultNode = MessageService.getOrderMsgForMyChannel(mCurrentNewMsgLog.getMobile(), earliestMsgData.getBatchID(), earliestMsgData.getCreateTime());
					} else {
						//沒有取到將去伺服器取所有跟該好友的對話
						resultNode = MessageService.getOrderMsgForMyChannel(mCurrentNewMsgLog.getMobile(), "", ACUtility.getNowFormattedDateString());
					}
				} else {
					//若有取到資料，該和該聊天室相同
					if (earliestMsgData.getMobile().equals(mCurrentNewMsgLog.getMobile())) {
						resultNode = MessageService.getOrderMsgForChannel(mCurrentNewMsgLog.getMobile(), earliestMsgData.getBatchID(), earliestMsgData.getCreateTime());
					} else {
						//沒有取到將去伺服器取所有跟該好友的對話
						resultNode = MessageService.getOrderMsgForChannel(mCurrentNewMsgLog.getMobile(), "", ACUtility.getNowFormattedDateString());
					}
				}
				break;
			case 0:
				//若有取到資料，該和該聊天室相同
				if (earliestMsgData.getMobile().equals(mCurrentNewMsgLog.getMobile())) {
					resultNode = MessageService.getOrderMsgForNormal(mCurrentNewMsgLog.getMobile(), earliestMsgData.getBatchID(), earliestMsgData.getCreateTime());
				} else {
					//沒有取到將去伺服器取所有跟該好友的對話
					resultNode = MessageService.getOrderMsgForNormal(mCurrentNewMsgLog.getMobile(), "", ACUtility.getNowFormattedDateString());
				}
				break;
			default:
				break;
			}
			
			//若成功讀取訊息
			if (resultNode != NullNode.instance) {
				// When rows were stored, the window grows by a page and the list is rebuilt from
				// the database; rows from the server are shown only through that reread, not taken
				// from the response.
				if (processLoadedMoreData(resultNode)) {
					//若有取到資料，增加可以取的資料筆數並重新塞資料進ListView
					mCurrentMaxRow += PAGE_SIZE;
					// An automatic first fetch asks for the bottom (-1) instead of the old top
					// position.
					if (mInitLoadServerData) {
						mLoadMoreScrollPosition = -1;
					}
					loadChatMsgData();
				} else {
					//若沒有取到資料，證明伺服器已無更多，在不可重新向伺服器取資料
					mServerNoMoreMsg = true;
					
					//移除讀取訊息
					if (mChatItemDataArray.contains(mLoadingItemData)) {
						// Nothing was stored, so the server is marked exhausted for this activity
						// and later load-mores stop here. The placeholder is removed by hand
						// because no reload will replace the array.
						mChatItemDataArray.remove(mLoadingItemData);
						//移除讀取訊息，自動捲至底部
						if (mInitLoadServerData) {
							mLoadMoreScrollPosition = -1;
						}
						WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
					}
				}
			}
			// Reset once the response is handled, so only the fetch started by loadChatMsgData
			// counts as the automatic one.
			mInitLoadServerData = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 存入取得的更多資料
	 */
	private boolean processLoadedMoreData(JsonNode resultNode) {
		// Validates each element of the Data array and stores the valid ones with
		// insertMessageOnly, returning true once at least one insert reports true. A response that
		// is null, not a success, or without an array under Data returns false.
		boolean isGetData = false;
		
		try {
			if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false)) {
				if (resultNode.has("Data") && resultNode.get("Data").isArray()) {
					DBControlSingleton dbCtrl = WELVEBEXApplication.getDBControlSingletonInstance();
					JsonNode dataArrayNode = resultNode.get("Data");
					Iterator<JsonNode> iterator = dataArrayNode.elements();
					JsonNode dataNode;
					while (iterator.hasNext()) {
						dataNode = iterator.next();
						try {
							// A row needs an int MsgType other than 0, text Mobile, BatchID,
							// Content, Content2 and CreateTime, and an int InOut; a missing or
							// mistyped field leaves canInsert false and the row is skipped. For
							// example, a page of only type 0 rows stores nothing and returns
							// false.
							boolean canInsert = true;
							MsgLogRecipientData msgData = new MsgLogRecipientData();
							
							if (dataNode.has("MsgType") && dataNode.get("MsgType").isInt()) {
								msgData.setMsgType(dataNode.get("MsgType").asInt(0));
								//若是通知型訊息，則不進行儲存
								if (msgData.getMsgType() == 0) {
									canInsert = false;
								}
							} else {
								canInsert = false;
							}
							
							if (dataNode.has("Mobile") && dataNode.get("Mobile").isTextual()) {
								msgData.setMobile(dataNode.get("Mobile").asText());
							} else {
								canInsert = false;
							}
							
							if (dataNode.has("BatchID") && dataNode.get("BatchID").isTextual()) {
								msgData.setBatchID(dataNode.get("BatchID").asText());
							} else {
								canInsert = false;
							}
							
							if (dataNode.has("Content") && dataNode.get("Content").isTextual()) {
								msgData.setContent(dataNode.get("Content").asText());
							} else {
								canInsert = false;
							}
							
							if (dataNode.has("Content2") && dataNode.get("Content2").isTextual()) {
								msgData.setContent2(dataNode.get("Content2").asText());
							} else {
								canInsert = false;
							}
							
							if (dataNode.has("CreateTime") && dataNode.get("CreateTime").isTextual()) {
								msgData.setCreateTime(dataNode.get("CreateTime").asText());
							} else {
								canInsert = false;
							}
							
							if (dataNode.has("InOut") && dataNode.get("InOut").isInt()) {
								msgData.setInOut(dataNode.get("InOut").asInt(0));
							} else {
								canInsert = false;
							}
							
							// The chat identity fields come from the open chat, not from the
							// response, so every stored row belongs to this conversation.
							msgData.setChannelID(mCurrentNewMsgLog.getChannelID());
							msgData.setChannelType(mCurrentNewMsgLog.getChannelType());
							msgData.setChatID(mCurrentNewMsgLog.getChatID());
							msgData.setChatRecipients(mCurrentNewMsgLog.getChatRecipients());
							
							if (canInsert) {
								//從伺服器取回的訊息皆設為已讀
								msgData.setStatus(2);
								// Server rows are stored as read (status 2). Types 2, 3, 4 and 11
								// get file status 4 when InOut is 1 and 0 otherwise, and every
								// other type gets 3.
								switch (msgData.getMsgType()) {
								case 2:
								case 3:
								case 4:
								case 11:
									if (msgData.getInOut() == 1) {
										msgData.setFileStatus(4);
									} else {
										msgData.setFileStatus(0);
									}
									break;
								default:
									msgData.setFileStatus(3);
									break;
								}
								
								// isGetData is true once any row is stored. Rows that fail
								// validation leave it unchanged.
								isGetData = dbCtrl.insertMessageOnly(msgData) || isGetData;
							}
						} catch (Exception e) {
							// A bad element is logged and skipped, and the loop goes on with the
							// next one.
							e.printStackTrace();
						}
					}
					//若有取到資料，則返回true
					return isGetData;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached when the response fails the checks above or the outer block throws.
		return isGetData;
	}
	
	/**
	 * ListView滑動監聽
	 */
	private class ChatListViewOnScrollListener implements AbsListView.OnScrollListener {
		
		//判斷是否位於最頂端
		private boolean mInFirst;
		
		/**
		 * Only tracks whether the first row is visible; the actual paging waits for
		 * onScrollStateChanged.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			//若有訊息，且位於第一個項目，即標記位於最頂端
			if (totalItemCount > 0 && firstVisibleItem == 0) {
				// An empty list never counts as being at the top.
				mInFirst = true;
			} else {
				mInFirst = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			//停止滑動時，若位於最頂端即讀取更多訊息
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Fling and touch-scroll states do nothing; only coming to rest at the top calls
				// loadMoreMsgData, which ignores the call while a page is loading.
				if (mInFirst) {
					loadMoreMsgData();
				}
				break;
			//用戶開始滑動(手指離開螢幕，ListView繼續移動)
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			//用戶按住螢幕滑動
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			}
		}
		
	}
	
	/**
	 * 發送按鈕事件監聽
	 */
	private class SendButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// The text is read before the box is cleared, then it becomes a type 1 message.
				String msgText = mMsgContentEditText.getText().toString();
				mMsgContentEditText.setText("");
				new MessageArrangeAsyncTask(1, msgText, "").execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 新增訊息背景執行緒
	 */
	private class MessageArrangeAsyncTask extends AsyncTask<Object, Object, ChatMsgItemData> {

		//資料類型
		private int mMsgType;
		
		//本機檔名/內容/地點等
		private String mContent;
		
		//其他
		private String mContent2;
		
		//日期
		private String mDateString;
		
		/**
		 * 建構子
		 */
		public MessageArrangeAsyncTask(int msgType, String content, String content2) {
			// mContent is the text, a file name in one of the app's media folders, or the location
			// string, depending on the type; every caller in this class passes an empty mContent2.
			mMsgType = msgType;
			mContent = content;
			mContent2 = content2;
			mDateString = "";
		}

		@Override
		protected ChatMsgItemData doInBackground(Object... params) {
			
			ChatMsgItemData msgDataItem = null;
			
			try {
				
				// Builds an outgoing row with a new UUID BatchID, status 0, InOut 1, file status 0
				// and the chat's identity fields, timestamped now.
				MsgLogRecipientData msgData = new MsgLogRecipientData();
				msgData.setBatchID(ACUtility.getUUIDString());
				msgData.setMsgType(mMsgType);
				msgData.setContent(mContent);
				msgData.setChannelID(mCurrentNewMsgLog.getChannelID());
				msgData.setChannelType(mCurrentNewMsgLog.getChannelType());
				msgData.setMobile(mCurrentNewMsgLog.getMobile());
				msgData.setChatID(mCurrentNewMsgLog.getChatID());
				msgData.setChatRecipients(mCurrentNewMsgLog.getChatRecipients());
				msgData.setFileStatus(0);
				msgData.setStatus(0);
				msgData.setContent2(mContent2);
				msgData.setCreateTime(ACUtility.getNowFormattedDateString());
				msgData.setInOut(1);
				
				//若是群組，覆蓋號碼欄位，要送出給群組內全部
				switch (msgData.getChannelType()) {
				case 1:
					// In a group, the mobile is replaced by the user's own number.
					msgData.setMobile(WELVEBEXApplication.getUserInfoSingletonInstance().getSelfMobile());
					break;
				case 3:
					//若為對特定對象回覆訊息
					if (mMyChannel && mSpecificallyTarget) {
						// An owner's targeted reply replaces the recipients with
						// mSpecificallyTargetJsonString; onCreate sets mSpecificallyTarget to
						// false.
						msgData.setChatRecipients(mSpecificallyTargetJsonString);
					}
					break;
				default:
					break;
				}
				
				switch (msgData.getMsgType()) {
				case 2:
				case 3:
				case 4:
					// File messages (types 2, 3, 4) start with file status 1; other types keep 0.
					msgData.setFileStatus(1);
					break;
				default:
					break;
				}
				
				// The date string is kept for onPostExecute, which decides whether a header is
				// needed.
				mDateString = ACUtility.getYYYYMMDDDateString(msgData.getCreateTime());
				
				//新增該訊息至DB
				WELVEBEXApplication.getDBControlSingletonInstance().insertMessage(msgData, false);
				
				//重新加入ListView
				msgDataItem = (ChatMsgItemData) ChatMsgItemData.createFromMsgLogRecipient(msgData);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Null after any failure; onPostExecute then adds nothing, so nothing is sent.
			return msgDataItem;
		}
		
		@Override
		protected void onPostExecute(ChatMsgItemData result) {
			
			if (result != null) {
				try {
					
					//再塞入一個時間項目
					if (!ACUtility.isNullOrEmptyString(mDateString)) {
						// Runs on the main thread and appends to the live array, first adding a
						// date header when this message's date has none yet.
						if (!mDateStringList.contains(mDateString)) {
							mDateStringList.add(mDateString);
							ChatDateItemData chatDateItemData = new ChatDateItemData();
							chatDateItemData.setDateString(mDateString);
							mChatItemDataArray.add(chatDateItemData);
						}
					}
					
					// Mapped by BatchID so MessageTransmitFinishedBroadcastReceiver can update
					// this row when sending completes.
					mMsgDataDic.put(result.getMsgData().getBatchID(), result);
					mChatItemDataArray.add(result);
					
					// The window grows by one, so a later reload reads one more row than before.
					mCurrentMaxRow += 1;
					
					//重新捲到底部
					mScrollToEnd = false;
					
					// mScrollToEnd was just cleared, so this notice moves the list to the new
					// bottom row; sending starts only after the row is stored and shown.
					WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
					
					//開始傳送訊息
					new MessageSendAsyncTask(result.getMsgData()).execute();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * 開始傳送訊息背景執行緒
	 */
	private class MessageSendAsyncTask extends AsyncTask<Object, Object, Object> {

		//訊息資料
		private MsgLogRecipientData mMsgData;
		
		/**
		 * 建構子
		 */
		public MessageSendAsyncTask(MsgLogRecipientData msgData) {
			mMsgData = msgData;
		}

		/**
		 * File messages (types 2, 3, 4) go to MediaUploadSingleton.uploadFile. Other types go to
		 * the message transmit queue, except in a type 0 chat with the system contact, where they
		 * are stored but never queued.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			
			try {
				//若有檔案，先上傳檔案；若沒有檔案，直接將訊息丟到背景隊列執行緒
				switch (mMsgData.getMsgType()) {
				case 2:
				case 3:
				case 4:
					//若為檔案型訊息，先上傳檔案
					MediaUploadSingleton.getInstance().uploadFile(mMsgData);
					break;
				default:
					if (!(mMsgData.getChannelType() == 0 && mMsgData.getMobile().equals(WELVEBEXApplication.getContactsSingletonInstance().getFacebookSystemContact().getMobile()))) {
						//其他型態，則直接發送訊息
						WELVEBEXApplication.getMessageTransmitSingletonInstance().queueMessageTransmit(mMsgData);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
		}
		
	}
	
	
	
	/**
	 * 聊天室聊天訊息變更廣播接收者
	 */
	private class ChatMsgListChangeBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Runs on the main thread, where local broadcasts are delivered, so this is where the
		 * adapter data and scroll position change. While mScrollToEnd is false every notice jumps
		 * to the last row, and mScrollToEnd turns true only once the list holds more than one
		 * item.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			mChatListViewAdapter.setData(mChatItemDataArray);
			
			if (!mScrollToEnd) {
				if (mChatItemDataArray.size() > 1) {
					mScrollToEnd = true;
				}
				// getCount() - 1 is the index of the last row.
				mMsgListView.setSelection(mMsgListView.getCount() - 1);
			} else {
				//若有訊息，需要跳至指定位置
				if (mLoadMoreScrollPosition > 0) {
					// A positive position is applied once and then reset to 0. A value of -1
					// scrolls to the bottom and is left as it is, so later notices keep scrolling
					// down until a load-more stores a new value. Other values are reset to 0.
					mMsgListView.setSelection(mLoadMoreScrollPosition);
					//reset位置
					mLoadMoreScrollPosition = 0;
				} else if (mLoadMoreScrollPosition == -1) {
					//底部
					mMsgListView.setSelection(mMsgListView.getCount() - 1);
				} else {
					//reset位置
					mLoadMoreScrollPosition = 0;
				}
			}
		}
	}
	
	/**
	 * 新訊息廣播接收者
	 */
	private class GotNewMsgBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				//有新訊息到，檢查是否為聊天室訊息，增加聊天室記錄數，並發送重整列表broadcast
				ArrayList<MsgLogRecipientData> dataList = intent.getParcelableArrayListExtra("GET_NEW_MESSAGE_MSG_ARRAY_KEY");
				
				// New rows arrive under GET_NEW_MESSAGE_MSG_ARRAY_KEY; a missing or empty list
				// does nothing.
				if (dataList != null && dataList.size() > 0) {
					new GotNewMsgAsyncTask(dataList).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * 若有新訊息背景執行緒
		 */
		private class GotNewMsgAsyncTask extends AsyncTask<Object, Object, Object> {

			//新訊息陣列
			private ArrayList<MsgLogRecipientData> mDataList;
			
			//統計此次廣播送來，當前聊天室發生的新訊息
			private int mNewMsgOfThisChatCount;
			
			/**
			 * 建構子
			 */
			public GotNewMsgAsyncTask(ArrayList<MsgLogRecipientData> dataList) {
				try {
					mDataList = dataList;
					mNewMsgOfThisChatCount = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected Object doInBackground(Object... params) {
				
				// Counts the rows that belong to the open chat: same channel type, then ChatID for
				// type 1, ChannelID for type 2, and mobile for types 0 and 3.
				for (MsgLogRecipientData msgData : mDataList) {
					if (mCurrentNewMsgLog.getChannelType() == msgData.getChannelType()) {
						switch (mCurrentNewMsgLog.getChannelType()) {
						case 1:
							if (mCurrentNewMsgLog.getChatID().equals(msgData.getChatID())) {
								mNewMsgOfThisChatCount++;
							}
							break;
						case 2:
							if (mCurrentNewMsgLog.getChannelID().equals(msgData.getChannelID())) {
								mNewMsgOfThisChatCount++;
							}
							break;
						case 0:
						case 3:
							if (mCurrentNewMsgLog.getMobile().equals(msgData.getMobile())) {
								mNewMsgOfThisChatCount++;
							}
							break;
						}
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				
				// The window grows by the count so the reload also reads the new rows, e.g. 25
				// becomes 27 when two of three incoming rows belong to this chat; clearing
				// mScrollToEnd makes the reload's notice scroll to the bottom.
				if (mNewMsgOfThisChatCount > 0) {
					mCurrentMaxRow += mNewMsgOfThisChatCount;
					mScrollToEnd = false;
					loadChatMsgDataInBackground();
				}
			}
			
		}
	}
	
	/**
	 * 多媒體插入事件監聽器
	 */
	private class MediaInsertButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				showMediaInsertDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 多媒體分享事件監聽器
	 */
	private class MediaShareDialogOnClickListener implements DialogInterface.OnClickListener {
		@Override
        public void onClick(DialogInterface dialog, int which) {
            try {
            	// The dialog is dismissed first; the chosen item's type picks the action, and a
            	// type with no case does nothing.
            	dialog.dismiss();
            	MediaShareItemData itemData = (MediaShareItemData) mMediaShareDialogAdapter.getItem(which);
            	switch (itemData.getItemType()) {
	            	case 1:
	            		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	                	// Photo library pick limited to local content typed image/jpg; the result
	                	// comes back under REQUEST_CODE_PHOTO_LIBRARY.
	                	intent.setType("image/jpg");
	                	intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	                	
	                	startActivityForResult(intent, REQUEST_CODE_PHOTO_LIBRARY);
	            		break;
	            	case 2:
	            		// Camera capture needs mounted external storage; otherwise a toast reports
	            		// it and nothing starts.
	            		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            			
	            			ContentValues values = new ContentValues();
	                        // An empty image row is inserted into MediaStore and passed as
	                        // EXTRA_OUTPUT, so the camera writes there and onActivityResult finds
	                        // the file through mTempFileUri.
	                        mTempFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
	            			
	            			startActivityForResult(intent, REQUEST_CODE_PHOTO_CAMERA);
	            		} else {
	            			Toast.makeText(ChatActivity.this, R.string.str_err_nosd, Toast.LENGTH_SHORT).show();
	            		}
	            		break;
	            	case 3:
	            		// Video picking also needs mounted external storage, unlike the photo and
	            		// audio pickers.
	            		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            			intent = new Intent(Intent.ACTION_GET_CONTENT);
	                    	intent.setType("video/*");
	                    	intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	                    	
	                    	startActivityForResult(intent, REQUEST_CODE_VIDEO_LIBRARY);
	            		} else {
	            			Toast.makeText(ChatActivity.this, R.string.str_err_nosd, Toast.LENGTH_SHORT).show();
	            		}
	            		break;
	            	case 4:
	            		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	            			
	            			ContentValues values = new ContentValues();
	                        mTempFileUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
	                        // An EXTRA_VIDEO_QUALITY of 0 asks the camera for low quality.
	                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
	                		
	            			startActivityForResult(intent, REQUEST_CODE_VIDEO_CAMERA);
	            		} else {
	            			Toast.makeText(ChatActivity.this, R.string.str_err_nosd, Toast.LENGTH_SHORT).show();
	            		}
	            		break;
	            	case 5:
	            		// Audio pick for any local audio type.
	            		intent = new Intent(Intent.ACTION_GET_CONTENT);
	                	intent.setType("audio/*");
	                	intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	                	
	                	startActivityForResult(intent, REQUEST_CODE_VOICE);
	            		break;
	            	case 6:
	            		//google map前置判斷
	            		if (mGooglePlayServiceAvailable) {
	            			// The map screen is chosen by what is available: LocateMapActivity
	            			// when Play services are present, then LocateMapV1Activity when Google
	            			// Maps exists, then GoogleMapJSActivity. All three return through
	            			// REQUEST_CODE_MAP.
	            			intent = new Intent(ChatActivity.this, LocateMapActivity.class);
	                    	
	                    	startActivityForResult(intent, REQUEST_CODE_MAP);
	            		} else if (WELVEBEXApplication.isGoogleMapExist()) {
	            			intent = new Intent(ChatActivity.this, LocateMapV1Activity.class);
	                    	
	                    	startActivityForResult(intent, REQUEST_CODE_MAP);
	            		} else {
	            			intent = new Intent(ChatActivity.this, GoogleMapJSActivity.class);
	                    	
	                    	startActivityForResult(intent, REQUEST_CODE_MAP);
	            		}
	            		break;
	            	case 8:
	            		// ACTION_DIAL opens the dialer with the chat's mobile filled in but does
	            		// not place the call.
	            		intent = new Intent(Intent.ACTION_DIAL);
	            		intent.setData(Uri.parse("tel:" + mCurrentNewMsgLog.getMobile()));
	            		startActivity(intent);
	            		break;
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
	}
	
	/**
	 * 新增照片檔訊息背景工作執行緒
	 */
	private class PhotoMessageSendAsyncTask extends AsyncTask<Object, Object, Object> {
		
		//資料uri
		private Uri mDataUri;
		
		//是否有錯誤
		private boolean mError;
		
		//錯誤說明
		private String mErrorMessage;
		
		/**
		 * 建構子
		 * @param dataUri
		 */
		public PhotoMessageSendAsyncTask(Uri dataUri) {
			mDataUri = dataUri;
			mError = false;
			mErrorMessage = "";
		}

		/**
		 * A loading toast shows on the main thread before the work starts.
		 */
		@Override
		protected void onPreExecute() {
			Toast.makeText(ChatActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				//暫存檔名稱
				String tmpFileName = ACUtility.getUUIDString() + ".jpg";
				// The picked content is first copied to a UUID-named temp file so it can be
				// decoded from disk; that file is deleted once the steps below finish without an
				// exception.
				InputStream is = getContentResolver().openInputStream(mDataUri);
				File f = new File(ACUtility.getTempPath(), tmpFileName);
				ACUtility.copyToFile(is, f);
				
		        if (f.exists()) {
		        	// The big copy goes through decodeFile with 1280 and resizeBitmap with 1280 by
		        	// 1280, then is saved as JPEG at quality 70 under a new UUID name in the
		        	// images folder.
		        	Bitmap bigBitmap = ACUtility.decodeFile(f, 1280);
		        	
		        	// A null decode means the content could not be read as an image, and
		        	// onPostExecute shows the load error.
		        	if (bigBitmap != null) {
		        		String bigFileName = ACUtility.getUUIDString() + ".jpg";
		        		String smallFileName = "small_" + bigFileName;
		        		
		        		File bigImgFile = new File(ACUtility.getImagesPath(), bigFileName);
		        		
		        		bigBitmap = ACUtility.resizeBitmap(bigBitmap, 1280, 1280);
		        		
		        		BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(bigImgFile));
						bigBitmap.compress(Bitmap.CompressFormat.JPEG, 70, buf);
						buf.flush();
				        buf.close();
						
				        if (bigImgFile.exists()) {
				        	// The thumbnail is made from the saved big file with 150 and shares
				        	// its name behind a small_ prefix; the message carries only the big
				        	// name.
				        	File smallImgFile = new File(ACUtility.getImagesPath(), smallFileName);
				        	
			        		Bitmap smallBitmap = ACUtility.decodeFile(bigImgFile, 150);
			        		smallBitmap = ACUtility.resizeBitmap(smallBitmap, 150, 150);
			        		buf = new BufferedOutputStream(new FileOutputStream(smallImgFile));
			        		smallBitmap.compress(Bitmap.CompressFormat.JPEG, 70, buf);
			        		buf.flush();
					        buf.close();
					        
					        // The photo message (type 4) is created only when both files exist.
					        if (smallImgFile.exists()) {
					        	//新增本機訊息並上傳本機檔案
								new MessageArrangeAsyncTask(4, bigFileName, "").execute();
				        	}
				        }
		        	} else {
		        		mError = true;
		        		mErrorMessage = ACUtility.getResourceString(R.string.load_error);
		        	}
		        	
		        	f.delete();
		        }
			} catch (Exception e) {
				// Any exception leads to the same load error toast.
				e.printStackTrace();
				mError = true;
        		mErrorMessage = ACUtility.getResourceString(R.string.load_error);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (mError) {
				Toast.makeText(ChatActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * 新增語音訊息背景工作執行緒
	 */
	private class AudioMessageSendAsyncTask extends AsyncTask<Object, Object, Object> {

		//資料uri
		private Uri mDataUri;
		
		//是否有錯誤
		private boolean mError;
		
		//錯誤說明
		private String mErrorMessage;
		
		/**
		 * 建構子
		 * @param dataUri
		 */
		public AudioMessageSendAsyncTask(Uri dataUri) {
			mDataUri = dataUri;
			mError = false;
			mErrorMessage = "";
		}
		
		@Override
		protected void onPreExecute() {
			Toast.makeText(ChatActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				//擷取檔名及副檔名
				String dataUriString = mDataUri.toString();
				
				String fileExtension;
				String fileMimeType;
				
				if (dataUriString.startsWith("file://")) {
					//從檔名取得副檔名
					fileExtension = MimeTypeMap.getFileExtensionFromUrl(dataUriString);
					//取得內容型態
					fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
				} else {
					//從Resolver取得內容型態
					fileMimeType = getContentResolver().getType(mDataUri);
					//從內容型態取得副檔名
					fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType);
				}
				
				// An empty extension, or the text "null", falls back to wav and the MIME type for
				// wav.
				if (ACUtility.isNullOrEmptyString(fileExtension) || fileExtension.equals("null")) {
					fileExtension = "wav";
					//取得內容型態
					fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
				}
				
				// Only audio MIME types are accepted; anything else shows the unsupported-format
				// toast.
				if (fileMimeType.startsWith("audio")) {
					// Extensions other than wav and mp3 become mp3, e.g. m4a is saved as .mp3;
					// only the name changes, and the bytes are copied as they are.
					if (!"wav".equalsIgnoreCase(fileExtension) && !"mp3".equalsIgnoreCase(fileExtension)) {
						fileExtension = "mp3";
					}
					
					InputStream is = getContentResolver().openInputStream(mDataUri);
					String tmpFileName = ACUtility.getUUIDString() + "." + fileExtension;
					
					// The copy goes straight into the voices folder under a UUID name, which
					// becomes the content of a type 2 message once the file exists.
					File f = new File(ACUtility.getVoicesPath(), tmpFileName);
					ACUtility.copyToFile(is, f);
			        
			        if (f.exists()) {
			        	//新增本機訊息並上傳本機檔案
						new MessageArrangeAsyncTask(2, tmpFileName, "").execute();
			        }
				} else {
					mError = true;
					mErrorMessage = ACUtility.getResourceString(R.string.file_format_not_support);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (mError) {
				Toast.makeText(ChatActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * 新增影片訊息背景工作執行緒
	 */
	private class VideoMessageSendAsyncTask extends AsyncTask<Object, Object, Object> {

		//資料uri
		private Uri mDataUri;
		
		//是否有錯誤
		private boolean mError;
		
		//錯誤說明
		private String mErrorMessage;
		
		/**
		 * 建構子
		 * @param dataUri
		 */
		public VideoMessageSendAsyncTask(Uri dataUri) {
			mDataUri = dataUri;
			mError = false;
			mErrorMessage = "";
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(ChatActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				//擷取檔名及副檔名
				String dataUriString = mDataUri.toString();
				
				String fileExtension;
				String fileMimeType;
				
				// Extension and MIME type are found the same way as in the audio task.
				if (dataUriString.startsWith("file://")) {
					//從檔名取得副檔名
					fileExtension = MimeTypeMap.getFileExtensionFromUrl(dataUriString);
					//取得內容型態
					fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
				} else {
					//從Resolver取得內容型態
					fileMimeType = getContentResolver().getType(mDataUri);
					//從內容型態取得副檔名
					fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType);
				}
				
				// Falls back to 3gp when the extension is empty or the text "null", and below to
				// video/3gp when no MIME type is known.
				if (ACUtility.isNullOrEmptyString(fileExtension) || fileExtension.equals("null")) {
					fileExtension = "3gp";
					//取得內容型態
					fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
				}
				
				if (ACUtility.isNullOrEmptyString(fileMimeType)) {
					fileMimeType = "video/3gp";
				}
				
				// Non-video types show the unsupported-format toast. Extensions other than 3gp and
				// mp4 become 3gp, with the bytes copied unchanged.
				if (fileMimeType.startsWith("video")) {
					if (!"3gp".equalsIgnoreCase(fileExtension) && !"mp4".equalsIgnoreCase(fileExtension)) {
						fileExtension = "3gp";
					}
					
					InputStream is = getContentResolver().openInputStream(mDataUri);
					String tmpFileName = ACUtility.getUUIDString() + "." + fileExtension;
					
					// Saved in the videos folder under a UUID name, which becomes the content of a
					// type 3 message.
					File f = new File(ACUtility.getVideosPath(), tmpFileName);
					
					ACUtility.copyToFile(is, f);
			        
			        if (f.exists()) {
			        	//新增本機訊息並上傳本機檔案
						new MessageArrangeAsyncTask(3, tmpFileName, "").execute();
			        }
				} else {
					mError = true;
					mErrorMessage = ACUtility.getResourceString(R.string.file_format_not_support);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (mError) {
				Toast.makeText(ChatActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * 聊天室Listview長按事件
	 */
	private class ChatListViewOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		/**
		 * ListView長按事件
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Object dataObj = mChatListViewAdapter.getItem(position);
				
				// Anything that is not a ChatMsgItemData returns false, so the long press is not
				// consumed.
				if (dataObj != null && (dataObj instanceof ChatMsgItemData)) {
					ChatMsgItemData itemData = (ChatMsgItemData) dataObj;
					
					new ChatMsgCommandHandler(itemData).show();
					
					// True consumes the long press even when the item has no commands and no
					// dialog appears.
					return true;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * 訊息指令處理類別
		 */
		private class ChatMsgCommandHandler implements android.content.DialogInterface.OnClickListener {
			
			//資料項目
			private ChatMsgItemData mItemData;
			
			//適配器
			private MsgCommandDialogAdapter mDialogAdapter;
			
			/**
			 * 建構子
			 * @param itemData
			 */
			public ChatMsgCommandHandler(ChatMsgItemData itemData) {
				mItemData = itemData;
				// The commands come from the item itself, and show opens nothing when that list is
				// empty.
				mDialogAdapter = new MsgCommandDialogAdapter(ChatActivity.this, mItemData.getCommandList());
			}
			
			/**
			 * 顯示對話框
			 */
			public void show() {
				try {
					if (mDialogAdapter.getCount() > 0) {
						new AlertDialog.Builder(ChatActivity.this)
			            .setTitle(R.string.choose)
			            .setAdapter(mDialogAdapter, ChatMsgCommandHandler.this)
			            .create().show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * 指令對話框選擇事件
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					MsgCommandItemData commandItem = (MsgCommandItemData) mDialogAdapter.getItem(which);
					
					if (commandItem != null) {
						// Command type 1 deletes the message; other types do nothing.
						switch (commandItem.getItemType()) {
						case 1:
							new MsgCommandDeleteAsyncTask(mItemData).execute();
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * 刪除訊息執行緒
			 */
			private class MsgCommandDeleteAsyncTask extends AsyncTask<Object, Object, Object> {
				
				//資料項目
				private ChatMsgItemData mItemData;
				
				//刪除是否成功
				private boolean mDeleteSuccess;
				
				/**
				 * 建構子
				 * @param itemData
				 */
				public MsgCommandDeleteAsyncTask(ChatMsgItemData itemData) {
					mItemData = itemData;
					mDeleteSuccess = false;
				}

				@Override
				protected void onPreExecute() {
					try {
						Toast.makeText(ChatActivity.this, R.string.deleting, Toast.LENGTH_SHORT).show();
						// The row leaves the adapter before the database delete. On success the
						// whole list is reloaded; on failure no reload happens here, so the row
						// stays hidden until a later reload.
						mChatListViewAdapter.deleteData(mItemData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				protected Object doInBackground(Object... params) {
					try {
						// The delete runs through MessageControlSingleton on the worker thread; an
						// exception leaves mDeleteSuccess false.
						mDeleteSuccess = WELVEBEXApplication.getMessageControlSingletonInstance().deleteMsgLogRecipientData(mItemData.getMsgData());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					try {
						if (mDeleteSuccess) {
							loadChatMsgDataInBackground();
							Toast.makeText(ChatActivity.this, R.string.delete_complete, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	}
	
	/**
	 * 訊息傳送完成廣播接收器
	 */
	private class MessageTransmitFinishedBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				MsgLogRecipientData msgData = intent.getParcelableExtra("DATA_KEY_OF_SENDING_COMPLETED");
				
				if (msgData != null) {
					// Only rows in this chat's map are updated. The change goes onto the same item
					// object the adapter shows, and the time text is then recomputed from the new
					// CreateTime.
					if (mMsgDataDic.containsKey(msgData.getBatchID())) {
						//變更訊息檔案狀態及時間
						mMsgDataDic.get(msgData.getBatchID()).getMsgData().setFileStatus(msgData.getFileStatus());
						mMsgDataDic.get(msgData.getBatchID()).getMsgData().setCreateTime(msgData.getCreateTime());
						mMsgDataDic.get(msgData.getBatchID()).updateTimeString();
						//通知列表重整
						mScrollToEnd = false;
						// mScrollToEnd was cleared just above, so the refreshed list also scrolls
						// to the bottom.
						WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_CHAT_MSG_LIST_CHANGE_NOTIFY_KEY));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 訊息已被讀取廣播接收者
	 */
	private class MessageReadedBraodcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try {
				// The BatchIDs of messages read by the other side arrive under GET_BATCHID_LIST.
				ArrayList<String> batchIDList = intent.getStringArrayListExtra("GET_BATCHID_LIST");
				
				new MessageReadedUpdateAsyncTask(batchIDList).execute();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * 訊息已被讀取更新背景執行緒
		 */
		private class MessageReadedUpdateAsyncTask extends AsyncTask<Object, Object, Object> {
			//資料項目BatchID列表
			private ArrayList<String> mBatchIDList;
			
			//是否有更新
			private boolean mUpdate;
			
			/**
			 * 建構子
			 * @param batchIDList
			 */
			public MessageReadedUpdateAsyncTask(ArrayList<String> batchIDList) {
				mBatchIDList = batchIDList;
				mUpdate = false;
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				// Marks matching rows as read (status 2) in memory only; BatchIDs not in
				// mMsgDataDic are skipped, and the adapter is told only when something changed.
				for (String batchID : mBatchIDList) {
					if (mMsgDataDic.containsKey(batchID)) {
						mMsgDataDic.get(batchID).getMsgData().setStatus(2);
						mUpdate = true;
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				if (mUpdate) {
					mChatListViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * 讀取標題頭像背景執行緒
	 */
	private class TitleIconReadAsyncTask extends AsyncTask<Object, Object, Object> {
		
		//圖片網址
		private String mImageUrl;
		
		//檔名
		private String mFileName;
		
		//是否為網址
		private boolean mUrlFile;
		
		//取得圖片
		private Bitmap mResultBitmap;
		
		//是否來自Cache
		private boolean mIsFromCache;
		
		/**
		 * 建構子
		 */
		public TitleIconReadAsyncTask(String file, boolean urlFile) {
			// With urlFile true the argument is a URL, and the file name is derived later from its
			// last path segment; otherwise the argument is a file name in the images folder.
			mUrlFile = urlFile;
			
			if (mUrlFile) {
				mImageUrl = file;
			} else {
				mFileName = file;
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			
			// The cache is keyed by the URL in URL mode and by the file name otherwise, and
			// onPostExecute stores a bitmap under the same key.
			if (mUrlFile) {
				try {
					//嘗試從快取取圖
					mResultBitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mImageUrl);
					
					if (mResultBitmap == null) {
						//檢查檔案是否存在，若存在直接讀取，不存在，即publish進度，要求註冊廣播器
						if (checkFileNeedDownload()) {
							// onProgressUpdate registers the receiver on the main thread and only
							// then queues the download, so the completion broadcast is not missed.
							publishProgress();
						}
					} else {
						//來自快取
						mIsFromCache = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					//嘗試從快取取圖
					mResultBitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mFileName);
					
					if (mResultBitmap == null) {
						//檢查檔案是否存在，若存在直接讀取
						readFileIfExist();
					} else {
						//來自快取
						mIsFromCache = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			// Runs on the main thread, registering for this URL before its download is queued.
			registerTitleIconDownloadBroadcastReceiver(mImageUrl);
			//將圖片網址增加至下載背景執行緒
			WELVEBEXApplication.getImageDownloadSingletonInstance().queueDownloadImage(mImageUrl);
		}
		
		private boolean checkFileNeedDownload() {
			boolean isNeed = false;
			
			try {
				if (!ACUtility.isNullOrEmptyString(mImageUrl)) {
					// The text after the last '/' is passed through ACUtility.urlDecode to give
					// the file name, e.g. icon.png from .../dir/icon.png; a URL without '/'
					// returns false.
					int tmpIndex = mImageUrl.lastIndexOf('/');
					
					if (tmpIndex > -1) {
						// A download is needed only when that file is not already in the images
						// folder.
						mFileName = ACUtility.urlDecode(mImageUrl.substring(tmpIndex + 1));
						//若檔案檢查失敗，不存在，即為需要下載狀態
						if (!readFileIfExist()) {
							isNeed = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return isNeed;
		}
		
		private boolean readFileIfExist() {
			boolean isExist = false;
			
			try {
				if (!ACUtility.isNullOrEmptyString(mFileName)) {
					File f = new File(ACUtility.getImagesPath(), mFileName);
					
					// Returns whether the file exists; a file that exists but does not decode
					// still returns true and leaves mResultBitmap null.
					if (f.exists()) {
						isExist = true;
						
						mResultBitmap = ACUtility.decodeFile(f, 92);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return isExist;
		}
		
	    @Override
	    protected void onPostExecute(Object result) {
	    	try {
	    		if (mResultBitmap != null) {
	    			// Only bitmaps read from disk are added to the cache.
	    			if (!mIsFromCache) {
			    		if (mUrlFile) {
				        	WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mImageUrl, mResultBitmap);
				        } else {
				        	WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mFileName, mResultBitmap);
				        }	
	    			}
	        		
					// The bitmap becomes the action bar icon.
					Drawable tmpDrawable = new BitmapDrawable(getResources(), mResultBitmap);
	        		
	        		if (tmpDrawable != null) {
	        			getSupportActionBar().setIcon(tmpDrawable);
	        		}
	    		}
	    	} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * 註冊頭像檔名下載完成廣播
	 * @param imageUrlString
	 */
	private void registerTitleIconDownloadBroadcastReceiver(String imageUrlString) {
		try {
			// Any earlier title receiver is removed first, so at most one waits at a time.
			unregisterTitleIconDownloadBroadcastReceiver();
			
			mTitleIconDownloadBroadcastReceiver = new TitleIconDownloadBroadcastReceiver(imageUrlString);
	    	// The action name ends with the image URL, so only the completion notice for this URL
	    	// reaches this receiver.
	    	WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mTitleIconDownloadBroadcastReceiver, new IntentFilter("ACTION_IMAGE_DONWLOAD_FINISHED_" + imageUrlString));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 註銷頭像檔名下載完成廣播
	 */
	private void unregisterTitleIconDownloadBroadcastReceiver() {
		try {
			// Clearing the field makes a second call do nothing, so onStop and a new registration
			// can both call this.
			if (mTitleIconDownloadBroadcastReceiver != null) {
				WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mTitleIconDownloadBroadcastReceiver);
				mTitleIconDownloadBroadcastReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 頭像下載完成廣播接收者
	 */
	private class TitleIconDownloadBroadcastReceiver extends BroadcastReceiver {

		//圖片網址
		private String mImageUrl;
		
		/**
		 * 建構子，需增加圖片網址
		 * @param imageUrl
		 */
		public TitleIconDownloadBroadcastReceiver(String imageUrl) {
			mImageUrl = imageUrl;
		}
		
		/**
		 * Each completion notice starts a load; the receiver stays registered until onStop or the
		 * next registration.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			//取出圖片
			new LoadImageAsyncTask().execute();
		}
		
		/**
		 * 取出圖片背景執行緒
		 */
		private class LoadImageAsyncTask extends AsyncTask<Object, Void, Bitmap> {

			//是否來自Cache
			private boolean mIsFromCache;
			
			/**
			 * 建構子
			 */
			public LoadImageAsyncTask() {
				mIsFromCache = false;
			}
			
			/**
			 * Looks in the cache under the URL, then in the images folder under the text after the
			 * last '/' passed through ACUtility.urlDecode, the same name TitleIconReadAsyncTask
			 * checks.
			 */
			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bitmap = null;
				
				try {
					//嘗試從快取取圖
					bitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mImageUrl);
					
					if (bitmap == null) {
						if (!ACUtility.isNullOrEmptyString(mImageUrl)) {
							//若為多個由/分開的url，取最後一段當做檔名
							int tmpIndex = mImageUrl.lastIndexOf('/');
							
							if (tmpIndex > -1) {
								//取出檔名
								String fileName = ACUtility.urlDecode(mImageUrl.substring(tmpIndex + 1));
								if (!ACUtility.isNullOrEmptyString(fileName)) {
									File f = new File(ACUtility.getImagesPath(), fileName);
									
									if (f.exists()) {
										bitmap = ACUtility.decodeFile(f, 92);	
									}
								}
							}
						}
					} else {
						mIsFromCache = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return bitmap;
			}
			
			@Override
		    protected void onPostExecute(Bitmap result) {
				try {
					if (result != null) {
						// A bitmap read from disk is cached under the URL before it becomes the
						// action bar icon.
						if (!mIsFromCache) {
							WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mImageUrl, result);
						}
						
						Drawable tmpDrawable = new BitmapDrawable(getResources(), result);
		        		
		        		if (tmpDrawable != null) {
		        			getSupportActionBar().setIcon(tmpDrawable);
		        		}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
