/*
 * Shows one private channel's message wall as a pull-to-refresh list that joins messages still
 * being sent, messages loaded from the server, and a loading row at the bottom. On resume it
 * starts two threads at once: one reads a per-channel JSON cache file and one fetches the server's
 * latest page. The server result wins, because both write the shared lists under the activity's
 * monitor and the cache result is applied only while mInitLoadServerData is still false. Scrolling
 * to the bottom raises mCurrentPageNumber and fetches messages older than mOldestBatchID. New
 * posts, reply counts and leave-channel results come back through onActivityResult, local
 * broadcasts restart the load from page 1, and every redraw is posted to the main-thread Handler.
 */
package com.welvebex.app.wall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.PrivateChannelMessageService;
import com.welvebex.app.api.PrivateChannelService;
import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.control.MediaUploadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.PrivateChannelData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.adapter.WallListViewAdapter;
import com.welvebex.app.wall.data.SubjectMessageData;
import com.welvebex.app.wall.data.WallItemData;
import com.welvebex.app.wall.data.WallLoadingItemData;
import com.welvebex.app.wall.data.WallMsgItemData;
import com.welvebex.app.wall.data.WallSendingItemData;
import com.welvebex.app.widget.ACTopCropImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import me.maxwin.view.XListView;

/**
 * Implements the XListView listener so that a pull-to-refresh gesture reaches onRefresh at the end
 * of this class, which GotNewMsgAsyncTask also calls.
 */
public class WallActivity extends WELVEBEXBaseActivity implements XListView.IXListViewListener {

	/**
	 * The cache file for a channel is named by this prefix, the channel ID and the extension, in
	 * the temp path; channel ID 42 gives TheWallListCacheDic_42.json. Only a successful page-1
	 * load writes it, and loadCacheFile reads it.
	 */
	private static final String THE_WALL_LIST_CACHE_DIC_FILENAME_PREFIX = "TheWallListCacheDic_";
	private static final String CACHE_FILENAME_EXTENSION = ".json";

	/**
	 * Request codes that onActivityResult branches on: 1 starts sending the returned message, 2
	 * updates a reply count, and 3 may close this screen.
	 */
	private static final int REQUEST_CODE_NEW_POST = 1;
	public static final int REQUEST_CODE_REPLY = 2;
	public static final int REQUEST_CODE_LEAVE_CHANNEL = 3;

	/**
	 * Intent extra key for the NewMsgLogData parcelable that starts this screen; every load, send
	 * and broadcast filter here reads the channel ID from it.
	 */
	public static final String NEW_MSG_LOG_DATA_KEY = "NEW_MSG_LOG_DATA_KEY";

	/**
	 * 目前正在訊息列表的會話資料
	 */
	private NewMsgLogData mCurrentNewMsgLog;

	/** 最下面的正在載入動畫 */
	private WallLoadingItemData mLoadingItemData;

	/** 存放待送出去或正在傳送的message items */
	private ArrayList<WallSendingItemData> mSendingDataList;

	/** 依照時間排列的已傳送的message items */
	private ArrayList<WallMsgItemData> mItemDataList;

	/**
	 * Value 1 makes the next server load fetch the latest list and rewrite the cache; any higher
	 * value fetches messages older than mOldestBatchID and appends them. mOldestBatchID holds the
	 * batch ID of the last row after a successful load.
	 */
	private int mCurrentPageNumber;
	private String mOldestBatchID;

	/** 是否還有更多的資料 */
	private boolean mHasMore;
	/** 是否正在load更多的資料 */
	private boolean mLoadMoreing;
	/** 是否已經load過server的資料了 */
	private boolean mInitLoadServerData;

	/** 是否具有管理員權限 */
	private boolean mIsManager;
	/** 是否已參與了此頻道 */
	private boolean mIsParticipate;

	/**
	 * Receives the combined list that reloadDataListViewProcess builds on the main thread.
	 */
	private WallListViewAdapter mListViewAdapter;

	/** 動態訊息列表 */
	private XListView mDataListView;

	/**
	 * 用來將列表更新丟回main thread
	 */
	private Handler mHandler;

	/**
	 * broadcast receiver for getting new msg arrive event
	 */
	private GotNewMsgBroadcastReceiver mGotNewMsgBroadcastReceiver;
	/**
	 * broadcast receiver for getting title icon download finished event
	 */
	private TitleIconDownloadBroadcastReceiver mTitleIconDownloadBroadcastReceiver;
	/**
	 * broadcast receiver for getting message send completed notify event
	 */
	private MessageTransmitFinishedBroadcastReceiver mMessageTransmitFinishedBroadcastReceiver;

	/** 新增貼文的按鈕 */
	private Button mEditButton;
	/** 頻道詳細資訊按鈕 */
	private Button mInfoButton;
	/** 頻道背景圖 */
	private ACTopCropImageView mBackgroundImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wall);

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// Created on the main thread in onCreate, so the runnables that background loads post
			// through it run on the UI thread.
			mHandler = new Handler();

			// Both receivers are created once here, registered in onResume and unregistered in
			// onPause, so they only react while the activity is in the foreground. The title icon
			// receiver is instead created for each download.
			mGotNewMsgBroadcastReceiver = new GotNewMsgBroadcastReceiver();
			mMessageTransmitFinishedBroadcastReceiver = new MessageTransmitFinishedBroadcastReceiver();

			mCurrentNewMsgLog = getIntent().getParcelableExtra(NEW_MSG_LOG_DATA_KEY);

			mListViewAdapter = new WallListViewAdapter(this);
			mDataListView = (XListView) findViewById(R.id.listViewData);
			mDataListView.setAdapter(mListViewAdapter);
			mDataListView.setDivider(null);
			// 設定scroll監聽事件
			mDataListView.setOnScrollListener(new WallListViewOnScrollListener());
			// 設置XListView的监听
			mDataListView.setXListViewListener(this);
			// 設置是否需要下拉refresh
			mDataListView.setPullRefreshEnable(true);

			// 設定頻道編輯按鈕事件
			mEditButton = (Button) findViewById(R.id.buttonEdit);
			mEditButton.setOnClickListener(new EditButtonOnClickListener());
			// 設定頻道詳細頁面按鈕事件
			mInfoButton = (Button) findViewById(R.id.buttonInformation);
			mInfoButton.setOnClickListener(new InfoButtonOnClickListener());
			// 設定頻道背景圖片
			mBackgroundImageView = (ACTopCropImageView) findViewById(R.id.imageViewBackground);
			mBackgroundImageView.setPlaceholderImage(R.drawable.mybg);

			// Starting state: page 1, no cursor and no server data yet. This makes onResume start
			// both loads and makes the loading row show until the server answers.
			mOldestBatchID = "";
			mHasMore = false;
			mLoadMoreing = false;
			mInitLoadServerData = false;
			mCurrentPageNumber = 1;

			mSendingDataList = new ArrayList<WallSendingItemData>();
			mItemDataList = new ArrayList<WallMsgItemData>();

			mLoadingItemData = new WallLoadingItemData();

			// 一開始不具有管理員權限
			mIsManager = false;
			mIsParticipate = false;
			// When the user does not own the channel, the check finishes on a background thread,
			// so mIsManager and mIsParticipate can still be false the first time they are read.
			checkIsChannelOwner();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The loaded rows and paging flags survive recreation, so onResume skips the reload when
		// the server data had already arrived. The load-more flag is not saved, since the load
		// it marks belongs to the old instance.
		outState.putParcelableArrayList("mItemDataList", mItemDataList);
		outState.putBoolean("mHasMore", mHasMore);
		outState.putBoolean("mInitLoadServerData", mInitLoadServerData);
		outState.putInt("mCurrentPageNumber", mCurrentPageNumber);
		outState.putString("mOldestBatchID", mOldestBatchID);
		outState.putParcelableArrayList("mSendingDataList", mSendingDataList);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		try {
			// Runs before onResume, so a restored mInitLoadServerData of true makes onResume only
			// redraw these lists instead of loading again.
			mItemDataList = savedInstanceState.getParcelableArrayList("mItemDataList");
			mHasMore = savedInstanceState.getBoolean("mHasMore", false);
			mInitLoadServerData = savedInstanceState.getBoolean("mInitLoadServerData", false);
			mCurrentPageNumber = savedInstanceState.getInt("mCurrentPageNumber");
			mOldestBatchID = savedInstanceState.getString("mOldestBatchID", "");
			mSendingDataList = savedInstanceState.getParcelableArrayList("mSendingDataList");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Runs on every resume, so channel data that the contacts singleton has gained in the
			// meantime, for example from LoadPrivateChannelInfoRunnable, shows in the title, icon
			// and background.
			setupTitle();

			// The cache and server threads run in parallel. If the server thread finishes first,
			// the cache thread sees mInitLoadServerData set and drops its rows.
			if (!mInitLoadServerData) {
				// 讀取cache檔案
				loadCacheDataInBackground();

				// 從server取得資料
				loadDataFromServerInBackground();
			} else {
				reloadDataListViewOnMainThread();
			}

			// Registered with the app's LocalBroadcastManager, the same manager onPause
			// unregisters from.
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mGotNewMsgBroadcastReceiver,
					new IntentFilter("ACTION_GET_NEW_MSG"));

			WELVEBEXApplication
					.getLocalBroadcastManagerInstance()
					.registerReceiver(mMessageTransmitFinishedBroadcastReceiver,
							new IntentFilter("ACTION_MESSAGE_SEND_COMPLETED_NOTIFY"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled, so a canceled editor, reply or info screen changes nothing
		// here.
		if (resultCode == Activity.RESULT_OK) {
			MsgLogRecipientData tmpMsgData;

			switch (requestCode) {
			case REQUEST_CODE_NEW_POST: {
				try {
					if (data != null) {
						// 取回訊息資料
						tmpMsgData = data.getParcelableExtra("KEY_OF_RESULT_MSGDATA");

						// The send runs on a new thread because it inserts into the database and
						// queues upload or transmit work before redrawing through the Handler.
						if (tmpMsgData != null) {
							// 開始傳送新的訊息
							new Thread(new MessageSendRunnable(tmpMsgData)).start();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
				break;

			// 回覆完成後要更新留言數量
			case REQUEST_CODE_REPLY: {
				try {
					if (data != null) {
						// 取出訊息回覆數量
						WallMsgItemData tmpItemData = data.getParcelableExtra("SUBJECT_MESSAGE_ITEM_DATA_KEY");

						// Reply counts are matched by batch ID against the loaded rows on a
						// background thread; see ReplyCountUpdateRunnable.
						if (tmpItemData != null) {
							// 開始更新訊息列表中的留言數量
							new Thread(new ReplyCountUpdateRunnable(tmpItemData.getMsgData())).start();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
				break;

			case REQUEST_CODE_LEAVE_CHANNEL: {
				try {
					if (data != null) {
						// The default is false when the extra is absent, so only an explicit true
						// closes the wall.
						boolean leaveChannel = data.getBooleanExtra("KEY_OF_LEAVE_CHANNEL", false);

						// 如果該用戶退出頻道則跳至訊息頁面
						if (leaveChannel) {
							finish();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The null checks cover the case where onCreate threw before the receivers were created,
		// since onCreate catches every exception.
		if (mGotNewMsgBroadcastReceiver != null) {
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mGotNewMsgBroadcastReceiver);
		}

		if (mMessageTransmitFinishedBroadcastReceiver != null) {
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mMessageTransmitFinishedBroadcastReceiver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The title icon receiver is released in onStop rather than onPause, so a download that
		// finishes while the activity is only paused can still set the icon.
		unregisterTitleIconDownloadBroadcastReceiver();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean tmpReturneValue;

		// The action bar's home button finishes this activity; all other items go to the base
		// class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			tmpReturneValue = true;
			break;

		default:
			tmpReturneValue = super.onOptionsItemSelected(item);
			break;
		}

		return tmpReturneValue;
	}

	/**
	 * 看目前使用者是否為此頻道擁有者
	 */
	private void checkIsChannelOwner() {
		// If the channel is in the contacts dictionary and its owner's user number equals the
		// current user's, both flags are set at once. Otherwise the channel info is fetched on a
		// background thread, which also adds the channel to the dictionary when it is missing.
		PrivateChannelData tmpPrivateChannelData;

		// 檢查目前使用者所加入的頻道中是否有此頻道
		if (WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().containsKey(mCurrentNewMsgLog.getChannelID())) {
			tmpPrivateChannelData = WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic()
					.get(mCurrentNewMsgLog.getChannelID());

			// 檢查user是否是此頻道的owner
			if (WELVEBEXApplication.getUserInfoSingletonInstance().getUserNo() == tmpPrivateChannelData.getUserNo()) { // 是管理者
				mIsManager = true;
				mIsParticipate = true;
			} else {
				// 取得此頻道的參數
					new Thread(new LoadPrivateChannelInfoRunnable()).start();
			}
		} else {
			// 取得此頻道的參數
			 new Thread(new LoadPrivateChannelInfoRunnable()).start();
		}
	}

	/**
	 * broadcast receiver for getting title icon download finished event
	 */
	private class TitleIconDownloadBroadcastReceiver extends BroadcastReceiver {
		/**
		 * The URL whose download-finished broadcast this receiver listens for. It is also the
		 * memory-cache key, and the text after its last slash names the local file.
		 */
		private String mImageUrl;

		public TitleIconDownloadBroadcastReceiver(String imageUrl) {
			mImageUrl = imageUrl;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread, so each broadcast starts a new task that decodes
			// the downloaded file in the background.
			new LoadImageAsyncTask().execute();
		}

		private class LoadImageAsyncTask extends AsyncTask<Object, Void, Bitmap> {
			private boolean mIsFromCache = false;

			public LoadImageAsyncTask() {
			}

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap tmpImgageBitmap = null;

				try {
					// Lookup order: the memory cache by URL first, then the file in the images
					// directory named by the URL-decoded text after the last slash; a URL ending
					// in /a.png reads a.png. A URL with no slash finds no file.
					if ((tmpImgageBitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mImageUrl)) == null) {
						if (!ACUtility.isNullOrEmptyString(mImageUrl)) {
							int tmpIndex = mImageUrl.lastIndexOf('/');

							if (tmpIndex > -1) {
								String tmpFileName = ACUtility.urlDecode(mImageUrl.substring(tmpIndex + 1));

								if (!ACUtility.isNullOrEmptyString(tmpFileName)) {
									File f = new File(ACUtility.getImagesPath(), tmpFileName);

									if (f.exists()) {
										tmpImgageBitmap = ACUtility.decodeFile(f, 92);
									}
								}
							}
						}
					} else {
						// Marks a cache hit so that onPostExecute does not write the same bitmap
						// back into the cache.
						mIsFromCache = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return tmpImgageBitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A null result, meaning no cache entry and no readable file, leaves the action
				// bar icon unchanged.
				if (result != null) {
					try {
						// 如果是從檔案讀出的bitmap才放入快取，否則沒動作
						if (!mIsFromCache) {
							WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mImageUrl, result);
						}

						Drawable tmpDrawable = new BitmapDrawable(getResources(), result);

						if (tmpDrawable != null) {
							getSupportActionBar().setIcon(tmpDrawable);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * read app logo image asyncronously
	 */
	private class TitleIconReadAsyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The constructor sets only one of these, depending on urlFile. For URL tasks,
		 * checkFileNeedDownload later also derives mFileName from the URL.
		 */
		private String mFileName;
		private String mImageUrl;

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs these two calls one
		 * after the other.
		 */
		private Bitmap mResultBitmap;
		private boolean mUrlFile;
		private boolean mIsFromCache;

		public TitleIconReadAsyncTask(String file, boolean urlFile) {
			mUrlFile = urlFile;

			if (mUrlFile) {
				mImageUrl = file;
			} else {
				mFileName = file;
			}

		}

		@Override
		protected Object doInBackground(Object... params) {
			// URL mode tries the cache, then the local file, then a queued download. File mode
			// tries the cache by file name and then the file, and never downloads.
			if (mUrlFile) {
				try {
					// 查詢快取內容有無可用的bitmap
					if ((mResultBitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mImageUrl)) == null) {
						// 檢查是否有檔案存在，沒有就等待broadcast event，收到event再重新讀檔
						if (checkFileNeedDownload()) {
							// onProgressUpdate registers the receiver on the main thread and only
							// then queues the download, so the finish broadcast cannot be missed.
							publishProgress();
						}
					} else {
						mIsFromCache = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					// 查詢快取內容有無可用的bitmap
					if ((mResultBitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mFileName)) == null) {
						// 檢查是否有檔案存在，有就讀檔
						readFileIfExist();
					} else {
						mIsFromCache = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// 註冊圖片下載完成的 broadcast receiver
			registerTitleIconDownloadBroadcastReceiver(mImageUrl);
			// 放進下載 queue
			WELVEBEXApplication.getImageDownloadSingletonInstance().queueDownloadImage(mImageUrl);
		}

		/**
		 * 檢查file是否存在
		 * 
		 * @return false if file exist
		 */
		private boolean checkFileNeedDownload() {
			// Returns true only when the URL is non-empty, contains a slash, and its named file
			// does not exist. As a side effect it decodes an existing file into mResultBitmap, so
			// an empty URL or one without a slash neither reads nor downloads anything.
			boolean tmpNeedDownload = false;

			try {
				if (!ACUtility.isNullOrEmptyString(mImageUrl)) {
					int tmpIndex = mImageUrl.lastIndexOf('/');

					if (tmpIndex > -1) {
						mFileName = ACUtility.urlDecode(mImageUrl.substring(tmpIndex + 1));

						if (!readFileIfExist()) {
							tmpNeedDownload = true;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return tmpNeedDownload;
		}

		private boolean readFileIfExist() {
			// Returns true whenever the file exists, even if decoding yields null; the decoded
			// bitmap goes to mResultBitmap.
			boolean tmpCanRead = false;

			try {
				if (!ACUtility.isNullOrEmptyString(mFileName)) {
					File f = new File(ACUtility.getImagesPath(), mFileName);

					if (f.exists()) {
						tmpCanRead = true;

						mResultBitmap = ACUtility.decodeFile(f, 92);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return tmpCanRead;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// mResultBitmap stays null when a download was queued. The icon is then set later
				// by the receiver's LoadImageAsyncTask.
				if (mResultBitmap != null) {
					// 如果是從檔案讀出的bitmap才放入快取，否則沒動作
					if (!mIsFromCache) {
						// The cache key matches the key that doInBackground looked up: the URL for
						// URL tasks and the file name otherwise.
						if (mUrlFile) {
							WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mImageUrl, mResultBitmap);
						} else {
							WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mFileName, mResultBitmap);
						}
					}

					Drawable tmpDrawable = new BitmapDrawable(getResources(), mResultBitmap);

					if (tmpDrawable != null) {
						getSupportActionBar().setIcon(tmpDrawable);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 設定toolbar上頻道的title
	 */
	private void setupTitle() {
		try {
			// 從目前的contacts singleton中取出Data
			if (mCurrentNewMsgLog != null) {
				String tmpTitle = "";
				// 獲取 title
				ContactsSingleton tmpContactsSingleton = WELVEBEXApplication.getContactsSingletonInstance();
				PrivateChannelData tmpPrivateChannelData;

				// Only channel type 2 sets a title, icon and background; any other type keeps the
				// activity's default title.
				switch (mCurrentNewMsgLog.getChannelType()) {
				case 2: {
					tmpPrivateChannelData = tmpContactsSingleton.getPrivateChannelDic().get(mCurrentNewMsgLog.getChannelID());

					if (tmpPrivateChannelData != null) {
						tmpTitle = tmpPrivateChannelData.getName();
						// 設定title
						setTitle(tmpTitle);

						// 設定logo
						if (!ACUtility.isNullOrEmptyString(tmpPrivateChannelData.getIcon())) {
							// 先查詢該圖是否已有快取內容
							new TitleIconReadAsyncTask(ACUtility.getADDownloadUrlPathString(tmpPrivateChannelData.getIcon()), true)
									.execute();
						}

						// 設定背景
						if (!ACUtility.isNullOrEmptyString(tmpPrivateChannelData.getBackground())) {
							// The background image view loads this URL itself and shows the
							// placeholder set in onCreate until then.
							mBackgroundImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(tmpPrivateChannelData.getBackground()));
						}
					}
				}
					break;

				default:
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 從背景讀取Cache檔案
	 */
	private void loadCacheDataInBackground() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loadCacheFile();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 讀取cache檔案
	 */
	private void loadCacheFile() {
		// Both lists are built in locals and swapped in as whole objects under the monitor, so the
		// shown lists are replaced rather than filled in place.
		ArrayList<WallMsgItemData> tmpItemList = new ArrayList<WallMsgItemData>();
		ArrayList<WallSendingItemData> tmpSendingItemList = new ArrayList<WallSendingItemData>();

		try {
			// 讀取快取json
			File f = new File(ACUtility.getTempPath(), THE_WALL_LIST_CACHE_DIC_FILENAME_PREFIX + mCurrentNewMsgLog.getChannelID()
					+ CACHE_FILENAME_EXTENSION);

			// When there is no cache file, the sent rows stay empty, but unsent messages from the
			// database still show.
			if (f.exists()) {
				JsonNode resultNode = ACUtility.readJsonNode(new FileInputStream(f));
				tmpItemList.addAll(WallItemData.parseWallResultNode(resultNode));
			}

			// 載入尚未送出成功的訊息列表
			ArrayList<MsgLogRecipientData> sendingMsgDataList = WELVEBEXApplication.getDBControlSingletonInstance()
					.selectAllNotYetSuccessMessageForPirvateChannel(mCurrentNewMsgLog.getChannelID());

			for (MsgLogRecipientData tmpMsgLogData : sendingMsgDataList) {
				tmpSendingItemList.add(new WallSendingItemData(tmpMsgLogData));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// 如果還沒load完server的資料就顯示現有資料
			synchronized (this) {
				// Checked under the same monitor as the server thread's final write, so cache rows
				// cannot replace server rows that were already applied.
				if (!mInitLoadServerData) {
					mItemDataList = tmpItemList;
					mSendingDataList = tmpSendingItemList;
					// 重新載入列表
					reloadDataListViewOnMainThread();
				}
			}
		}
	}

	/**
	 * 從背景取得動態訊息首頁資料
	 */
	private void loadDataFromServerInBackground() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loadDataFromServerThread();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 從server取得動態訊息首頁資料
	 */
	private void loadDataFromServerThread() {
		// tmpLoaded becomes true only on a response whose IsSuccess is true; only then does the
		// finally block replace the shown lists.
		ArrayList<WallMsgItemData> tmpItemList = new ArrayList<WallMsgItemData>();
		ArrayList<WallSendingItemData> tmpSendingItemList = new ArrayList<WallSendingItemData>();
		boolean tmpLoaded = false;

		try {
			// clean current unread count
			WELVEBEXApplication.getDBControlSingletonInstance().clearNewMsgLogUnreadCount(mCurrentNewMsgLog);

			JsonNode resultNode;

			// 讀取資料
			if (mCurrentPageNumber == 1) {
				// Page 1 asks for the latest list; later pages pass mOldestBatchID as the cursor.
				resultNode = PrivateChannelMessageService.getLatestMsgList(mCurrentNewMsgLog.getChannelID());
			} else {
				resultNode = PrivateChannelMessageService.getMoreMsgList(mCurrentNewMsgLog.getChannelID(), mOldestBatchID);

				// Later pages are appended after the rows already shown, so page 3 holds page 1
				// and page 2 rows plus the newly fetched batch. If the fetch fails, the finally
				// block leaves mItemDataList as it is.
				tmpItemList.addAll(mItemDataList);
			}

			// A NullNode response, or one without a true IsSuccess, leaves tmpLoaded false. The
			// finally block still clears the loading flags and redraws, keeping the current rows.
			if (resultNode != NullNode.getInstance()) {
				if (resultNode.has("IsSuccess")) {
					if (resultNode.get("IsSuccess").asBoolean(false)) {
						tmpLoaded = true;
						// 如果是讀最新訊息列表則要寫入cache檔案
						if (mCurrentPageNumber == 1) {
							try {
								// 將 Json 寫入檔案
								ACUtility.getJsonMapper().writeValue(
										new File(ACUtility.getTempPath(), THE_WALL_LIST_CACHE_DIC_FILENAME_PREFIX
												+ mCurrentNewMsgLog.getChannelID() + CACHE_FILENAME_EXTENSION), resultNode);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						if (resultNode.has("Data")) {
							// A missing Data node leaves mHasMore unchanged from the previous
							// load; a Data node without IsHasMore counts as having no more.
							mHasMore = resultNode.get("Data").path("IsHasMore").asBoolean(false);
						}

						// 轉換到list中
						tmpItemList.addAll(WallItemData.parseWallResultNode(resultNode));

						if (tmpItemList.size() > 0) {
							// The last row's batch ID becomes the cursor for getMoreMsgList. For
							// example, if page 1 returns rows A through T, the next page asks for
							// rows older than T.
							mOldestBatchID = tmpItemList.get(tmpItemList.size() - 1).getMsgData().getBatchID();
						}
					}
				}
			}

			// 載入尚未送出成功的訊息列表
			ArrayList<MsgLogRecipientData> sendingMsgDataList = WELVEBEXApplication.getDBControlSingletonInstance()
					.selectAllNotYetSuccessMessageForPirvateChannel(mCurrentNewMsgLog.getChannelID());

			for (MsgLogRecipientData tmpMsgLogData : sendingMsgDataList) {
				tmpSendingItemList.add(new WallSendingItemData(tmpMsgLogData));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			synchronized (this) {
				// Set even when the load failed, so the first-load spinner goes away and onResume
				// will not start the full load again. Clearing mLoadMoreing lets scrolling trigger
				// the next page.
				mInitLoadServerData = true;
				mLoadMoreing = false;
				if (tmpLoaded) {
					mItemDataList = tmpItemList;
					mSendingDataList = tmpSendingItemList;
				}
			}

			// The redraw is posted from outside the lock; it takes the monitor itself on the main
			// thread.
			reloadDataListViewOnMainThread();
		}
	}

	/**
	 * 載入更多(過去的)資料
	 */
	private void loadMoreMsgData() {
		// 若沒有正在載入才需要往下作
		if (!mLoadMoreing) {
			// The flag is tested again inside the monitor so that two calls cannot both advance
			// the page.
			synchronized (this) {
				try {
					if (!mLoadMoreing) {
						// 是否正在loading設為true
						mLoadMoreing = true;
						// 顯示loading動畫
						reloadDataListViewOnMainThread();

						// 開始讀取資料
						mCurrentPageNumber++;
						// The page number is raised before the background thread reads it, so
						// going from page 1 to 2 switches the load to getMoreMsgList with the
						// current cursor.
						loadDataFromServerInBackground();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * 重新load data list
	 */
	private void reloadDataListViewOnMainThread() {
		try {
			// Every list change is redrawn through this post, because the adapter and list view
			// must be touched on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					reloadDataListViewProcess();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * refresh data list view
	 */
	private void reloadDataListViewProcess() {
		try {
			// Row order: sending rows at the top, then sent rows, then the loading row. For
			// example, 2 pending and 20 loaded rows during a load-more give 23 rows, with the
			// spinner last.
			ArrayList<WallItemData> tmpItemList = new ArrayList<WallItemData>();

			// 加入正在傳送的訊息列表
			synchronized (this) {
				if (mSendingDataList != null && mSendingDataList.size() > 0) {
					tmpItemList.addAll(mSendingDataList);
				}
			}

			// 加入已傳送的訊息列表
			if (mItemDataList != null && mItemDataList.size() > 0) {
				tmpItemList.addAll(mItemDataList);
			}

			// 如果有load more功能要放最下面
			if (mLoadMoreing || !mInitLoadServerData) { // 之前有load more或是還沒load過server的資料
				// Shown before the first server result finishes and during each load-more; the
				// same WallLoadingItemData instance is reused every time.
				tmpItemList.add(mLoadingItemData);
			}

			// 設定 Adapter Data 並 刷新 data list view
			mListViewAdapter.setData(tmpItemList);
			// 載入完成後呼叫XListView中的stopRefresh()方法用于防止顯示上次載入的位置
			mDataListView.stopRefresh();
			// 指定最後一次更新的時間
			mDataListView.setRefreshTime(ACUtility.getHHmmDateString(ACUtility.getNowFormattedDateString()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * register title icon download receiver for waiting download complete
	 * event
	 */
	private void registerTitleIconDownloadBroadcastReceiver(String imageFileName) {
		try {
			// Only one icon receiver exists at a time; the previous one is unregistered so that a
			// broadcast for an earlier URL no longer sets the icon.
			unregisterTitleIconDownloadBroadcastReceiver();
			mTitleIconDownloadBroadcastReceiver = new TitleIconDownloadBroadcastReceiver(imageFileName);
			// The action is the fixed prefix followed by the full URL, so this receiver only hears
			// the finished broadcast for exactly this image.
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mTitleIconDownloadBroadcastReceiver,
					new IntentFilter("ACTION_IMAGE_DONWLOAD_FINISHED_" + imageFileName));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * unregister title icon download receiver
	 */
	private void unregisterTitleIconDownloadBroadcastReceiver() {
		try {
			if (mTitleIconDownloadBroadcastReceiver != null) {
				WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mTitleIconDownloadBroadcastReceiver);
				// Nulled so that a later onStop or re-registration does not unregister the same
				// receiver twice.
				mTitleIconDownloadBroadcastReceiver = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private class LoadPrivateChannelInfoRunnable implements Runnable {
		@Override
		public void run() {
			loadPrivateChannelInfo();
		}

		private void loadPrivateChannelInfo() {
			// Runs on a worker thread because the service call blocks. The flags are only ever set
			// to true here and never reset to false.
			JsonNode reCodeNode = PrivateChannelService.getPrivateChannelInfo(mCurrentNewMsgLog.getChannelID());

			if (reCodeNode.has("IsSuccess")) {
				if (reCodeNode.get("IsSuccess").asBoolean(false)) {
					if (reCodeNode.has("Data")) {
						JsonNode channelInfoNode = reCodeNode.get("Data");
						PrivateChannelData privateChannelData = PrivateChannelData.transferJsonNodeToObjectData(channelInfoNode);

						// 如果目前使用者所加入的頻道中沒有此頻道則加入
						if (!WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic()
								.containsKey(mCurrentNewMsgLog.getChannelID())) {
							WELVEBEXApplication.getContactsSingletonInstance().setPrivateChannelData(privateChannelData);
						}

						// 是否具有修改頻道權限（為管理員）
						if (channelInfoNode.has("isPrivilege")) {
							if (channelInfoNode.get("isPrivilege").asBoolean(false)) {
								mIsManager = true;
							}
						}

						// 是否已參加此頻道
						if (channelInfoNode.has("isParticipate")) {
							if (channelInfoNode.get("isParticipate").asBoolean(false)) {
								mIsParticipate = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 開始送出訊息摟
	 */
	private class MessageSendRunnable implements Runnable {
		private MsgLogRecipientData mMsgData;

		public MessageSendRunnable(MsgLogRecipientData msgData) {
			mMsgData = msgData;
		}

		@Override
		public void run() {
			try {
				// 將UI中已有的屬性放入... Mobile, ChannelType, ChannelID
				mMsgData.setMobile(WELVEBEXApplication.getUserInfoSingletonInstance().getSelfMobile());
				mMsgData.setChannelType(2);
				mMsgData.setChannelID(mCurrentNewMsgLog.getChannelID());

				mMsgData.setInOut(1);
				mMsgData.setCreateTime(ACUtility.getNowFormattedDateString());

				// 為這則訊息產生一組識別碼
				mMsgData.setBatchID(ACUtility.getUUIDString());

				WELVEBEXApplication.getDBControlSingletonInstance().insertMessage(mMsgData, false);

				// 加到正在送出的資料集合
				synchronized (WallActivity.this) {
					// Added under the activity monitor because reloadDataListViewProcess copies
					// mSendingDataList under the same lock on the main thread.
					mSendingDataList.add(new WallSendingItemData(mMsgData));
				}
				// 重新載入頻道資料
				reloadDataListViewOnMainThread();

				// Types 2, 3 and 4 go to the media upload path, after file status 1 is stored.
				// Every other type is queued straight to the message transmitter.
				switch (mMsgData.getMsgType()) {
				case 2:
				case 3:
				case 4: {
					// 將檔案狀態設為處理中
					mMsgData.setFileStatus(1);
					WELVEBEXApplication.getDBControlSingletonInstance().updateMessageFileStatus(mMsgData);
					// 開始上傳檔案
					MediaUploadSingleton.getInstance().uploadFile(mMsgData);
				}
					break;

				default: {
					// 開始傳送訊息
					WELVEBEXApplication.getMessageTransmitSingletonInstance().queueMessageTransmit(mMsgData);
				}
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 更新貼文留言次數
	 */
	private class ReplyCountUpdateRunnable implements Runnable {
		private SubjectMessageData mMsgData;

		public ReplyCountUpdateRunnable(SubjectMessageData msgData) {
			mMsgData = msgData;
		}

		@Override
		public void run() {
			try {
				// Iterates a snapshot copy. The item objects are shared with the shown list, so
				// setting the count on the first match changes the visible row. If nothing
				// matches, nothing is redrawn.
				ArrayList<WallMsgItemData> tmpItemDataList = new ArrayList<WallMsgItemData>(mItemDataList);

				if (tmpItemDataList.size() > 0) {
					for (WallMsgItemData tmpItemData : tmpItemDataList) {
						// 比對BatchID相同時
						if (tmpItemData.getMsgData().getBatchID().equals(mMsgData.getBatchID())) {
							// 更新這筆資料的留言數量
							tmpItemData.getMsgData().setReplyCount(mMsgData.getReplyCount());

							// 重新繪製訊息列表
							reloadDataListViewOnMainThread();
							break;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * message send completed event
	 */
	private class MessageTransmitFinishedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A send-complete broadcast for this channel restarts from page 1. That page
				// replaces the whole list, so older pages loaded so far are dropped.
				MsgLogRecipientData tmpMsgLogRecipientData = intent.getParcelableExtra("DATA_KEY_OF_SENDING_COMPLETED");

				if (tmpMsgLogRecipientData != null) {
					// 如果是屬於本頁的訊息才作進一步確認
					if (mCurrentNewMsgLog.getChannelID().equals(tmpMsgLogRecipientData.getChannelID())) {
						// 回到第一頁並重新讀訊息列表
						mCurrentPageNumber = 1;
						loadDataFromServerInBackground();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * broadcast receiver for getting new msg arrive event
	 */
	private class GotNewMsgBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 取出訊息收件者裡的訊息,如果有資料才作進一步處理
				final ArrayList<MsgLogRecipientData> tmpMsgDataArrayList = intent
						.getParcelableArrayListExtra("GET_NEW_MESSAGE_MSG_ARRAY_KEY");

				if (tmpMsgDataArrayList != null) {
					if (tmpMsgDataArrayList.size() > 0) {
						// Counting runs off the main thread, and onPostExecute then calls
						// onRefresh on the main thread.
						new GotNewMsgAsyncTask(tmpMsgDataArrayList).execute();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private class GotNewMsgAsyncTask extends AsyncTask<Object, Object, Object> {
			private ArrayList<MsgLogRecipientData> mDataList;

			private int mNewMsgOfThisChatCount;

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
				// 計算有多少訊息是屬於本頁面的聊天訊息
				for (MsgLogRecipientData tmpMsgData : mDataList) {
					// 如果訊息類別為公開頻道且(頻道ID)與目前頁面相同
					if (tmpMsgData.getChannelType() == 2
							&& mCurrentNewMsgLog.getChannelID().equals(tmpMsgData.getChannelID())) {
						mNewMsgOfThisChatCount++;
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (mNewMsgOfThisChatCount > 0) {
					// Any number of matching messages above zero triggers a single page-1 reload.
					onRefresh();
				}
			}
		}
	}

	private class InfoButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// The manager flag passed here may still be false if the background channel-info
				// check has not finished. The result returns as REQUEST_CODE_LEAVE_CHANNEL.
				Intent tmpIntent = new Intent(WallActivity.this, WallGroupsInformationActivity.class);
				tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				tmpIntent.putExtra("KEY_OF_CHANNELID", mCurrentNewMsgLog.getChannelID());
				tmpIntent.putExtra("KEY_OF_IS_MANAGER", mIsManager);

				// 跳至公開頻道詳細資料編輯頁
				startActivityForResult(tmpIntent, REQUEST_CODE_LEAVE_CHANNEL);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 會話列表滾動監聽事件
	 */
	private class WallListViewOnScrollListener implements AbsListView.OnScrollListener {
		private boolean mInLast;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 是否在最底部
			if (((firstVisibleItem + visibleItemCount) == totalItemCount)) {
				mInLast = true;
			} else {
				mInLast = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 如果已停止捲動，且停在最底部就要作load more
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mInLast) {
				// 如果有more且目前不是正在讀更多的狀況下才去讀
				if (mHasMore && !mLoadMoreing) {
					// 讀取更多資料
					loadMoreMsgData();
				}
			}
		}
	}

	/**
	 * 新增頁面事件
	 */
	private class EditButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(WallActivity.this, WallMessageEditorActivity.class);
				// The editor's result comes back through onActivityResult under
				// REQUEST_CODE_NEW_POST, which starts MessageSendRunnable.
				startActivityForResult(intent, REQUEST_CODE_NEW_POST);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * XListView下拉刷新觸發的事件
	 */
	@Override
	public void onRefresh() {
		// 回到第一頁並重讀資料
		mCurrentPageNumber = 1;
		// Going back to page 1 makes the load replace all appended pages and rewrite the cache
		// file; the finally block then clears mLoadMoreing.
		loadDataFromServerInBackground();
	}
}
