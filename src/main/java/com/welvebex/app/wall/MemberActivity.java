/*
 * Shows the member list of one private channel, chosen by the channel id in the launching intent,
 * and lets a manager invite members from a contact picker or remove non-manager members. On
 * create, one thread reads a cached JSON response from the temp directory while another fetches
 * the latest page from the server. The cached list is shown only if no successful server result
 * has arrived yet. Page 1 results replace the list and are written back as the cache. Scrolling to
 * the end while the server reports more pages fetches older members keyed by the oldest serial
 * number and appends them. Background threads hand results to the UI by posting through a Handler
 * created on the main thread.
 */
package com.welvebex.app.wall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.ContactSelectorActivity;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.adapter.MsgCommandDialogAdapter;
import com.welvebex.app.api.PrivateChannelService;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MsgCommandItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;
import com.welvebex.app.widget.SCImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

/**
 * Implements IXListViewListener so the list's pull-to-refresh gesture calls onRefresh, which
 * reloads page 1.
 */
public class MemberActivity extends WELVEBEXBaseActivity implements IXListViewListener {

	/**
	 * Request code passed to startActivityForResult so onActivityResult can tell the contact
	 * picker's result apart.
	 */
	private static final int REQUEST_OF_ADD_MEMBER_CONTACT_SELECT = 1;
	
	/**
	 * The cache file name is prefix + channel id + extension, so each channel has its own file;
	 * channel "42" maps to ThePrivateChannelMemberListCacheDic_42.json in the temp path.
	 */
	private static final String THE_PRIVATE_CHANNEL_MEMBER_LIST_CACHE_DIC_FILENAME_PREFIX = "ThePrivateChannelMemberListCacheDic_";
	private static final String CACHE_FILENAME_EXTENSION = ".json";
	
	/**
	 * Intent extra keys the caller uses to pass the channel id and whether the current user
	 * manages the channel.
	 */
	public static final String KEY_OF_CHANNEL_ID = "KEY_OF_CHANNEL_ID";
	public static final String KEY_OF_MANAGER = "KEY_OF_MANAGER";

	private XListView mDataListView;
	private Handler mHandler;
	private MemberListViewAdapter mListViewAdapter;
	/**
	 * Set true only after a successful server response replaces the list; the cache loader checks
	 * it so late cache data never overwrites fresher server data.
	 */
	private boolean mInitDataLoaded;
	/**
	 * True while a next-page fetch is in flight; it is cleared in the fetch's finally block so a
	 * failed request does not block later paging.
	 */
	private boolean mLoadMoreing;
	private ArrayList<MemberData> mMemberDataList;
	/**
	 * 1 means fetch the latest members and replace the list; any higher value means fetch older
	 * members after mOldestSN and append them.
	 */
	private int mCurrentPageNumber;
	private String mChannelID;
	private boolean mManager;
	/**
	 * Copied from the server's Data.IsHasMore; the scroll listener only requests another page
	 * while this is true.
	 */
	private boolean mHasMore;
	/**
	 * Serial number of the last member in the current list, sent as the cursor for the next older
	 * page.
	 */
	private int mOldestSN;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// 使用進度旋轉
			requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
			
			// The content view is set after requestWindowFeature because Android requires window
			// features to be requested before content is added.
			setContentView(R.layout.activity_member);
			
			getSupportActionBar().setTitle(R.string.wall_member);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			mDataListView = (XListView) findViewById(R.id.listViewData);
			
			mHandler = new Handler();
			
			mChannelID = getIntent().getStringExtra(KEY_OF_CHANNEL_ID);
			// Defaults to false when the extra is absent, which hides the add menu and disables
			// list items.
			mManager = getIntent().getBooleanExtra(KEY_OF_MANAGER, false);
			
			mListViewAdapter = new MemberListViewAdapter();
			mDataListView.setAdapter(mListViewAdapter);
			mDataListView.setOnScrollListener(new DataListViewOnScrollListener());
			mDataListView.setXListViewListener(this);
			mDataListView.setPullRefreshEnable(true);
			mDataListView.setDivider(null);
			// Long-pressing a row opens the delete command dialog (see
			// DataListViewOnItemLongClickListener).
			mDataListView.setOnItemLongClickListener(new DataListViewOnItemLongClickListener());
			
			mInitDataLoaded = false;
			mLoadMoreing = false;
			mMemberDataList = new ArrayList<MemberData>();
			
			// Page 1 with cursor 0 makes the first server fetch ask for the latest list rather
			// than an older page.
			mCurrentPageNumber = 1;
			mHasMore = false;
			mOldestSN = 0;
			
			// 當網路請求尚未返回結果前, 先從快取檔案讀取舊資料
			loadCacheDataInBackground();
			
			// 從伺服器端更新資料
			loadDataFromServerInBackground();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case REQUEST_OF_ADD_MEMBER_CONTACT_SELECT :
				// 新增成員選取聯絡人回來
				switch (resultCode) {
					case RESULT_OK :
						// Only a RESULT_OK result carrying a non-empty selection starts the invite
						// task; a cancelled picker or an empty selection does nothing.
						if (data != null && data.hasExtra("KEY_OF_CONTACT_SELECTED_LIST")) {
							ArrayList<ContactData> selectedContactList = data.getParcelableArrayListExtra("KEY_OF_CONTACT_SELECTED_LIST");
							
							if (selectedContactList.size() > 0) {
								new AddMemberAsyncTask(selectedContactList).execute();
							}
						}
						break;
				}
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// Only managers get the add-member item; true is returned in both cases, so
			// non-managers get an empty menu.
			if (mManager) {
				MenuInflater mInflater = getSupportMenuInflater();
				mInflater.inflate(R.menu.activity_member, menu);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case android.R.id.home :
				finish();
				break;
			case R.id.itemAddMember :
				Intent intent = new Intent(this, ContactSelectorActivity.class);
				startActivityForResult(intent, REQUEST_OF_ADD_MEMBER_CONTACT_SELECT);
				break;
			default :
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * Reads the cache on a plain thread so file I/O and JSON parsing stay off the main thread.
	 */
	private void loadCacheDataInBackground() {
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						loadChannelCacheFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The finally block runs even when the file is missing or fails to parse, so in those cases an
	 * empty list is posted, unless the server has already loaded data.
	 */
	private void loadChannelCacheFile() {
		ArrayList<MemberData> tmpDataList = new ArrayList<MemberData> ();
		
		try {
			File f = new File(ACUtility.getTempPath(), THE_PRIVATE_CHANNEL_MEMBER_LIST_CACHE_DIC_FILENAME_PREFIX + mChannelID + CACHE_FILENAME_EXTENSION);
			if (f.exists()) {
				JsonNode resultNode = ACUtility.readJsonNode(new FileInputStream(f));
				tmpDataList.addAll(MemberData.parseMemberListResultNode(resultNode));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 如果伺服器端已經有更新資料, 就丟棄快取資料
			if (!mInitDataLoaded) {
				mMemberDataList = tmpDataList;
				// Adapter updates must run on the main thread, so the new list is posted through
				// mHandler.
				mHandler.post(new Runnable() {
					public void run() {
						mListViewAdapter.setData(mMemberDataList);
					}
				});
			}
		}
	}

	private void loadDataFromServerInBackground() {
		try {
			// Turns the spinner on before the thread starts; reloadDataListViewProcess turns it
			// off once the fetch ends, whether it succeeded or not.
			setSupportProgressBarIndeterminateVisibility(true);
			
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						loadDataFromServerThread();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a worker thread. It builds the new list in tmpDataList and publishes it to
	 * mMemberDataList only on success, so a failed page leaves the shown list untouched.
	 */
	private void loadDataFromServerThread() {
		ArrayList<MemberData> tmpDataList = new ArrayList<MemberData> ();
		JsonNode resultNode;
		boolean loaded = false;
		
		try {
			if (mCurrentPageNumber == 1) {
				// 載入最新資料
				resultNode = PrivateChannelService.getLatestMemberList(mChannelID);
			} else {
				// 載入早期資料
				resultNode = PrivateChannelService.getMoreMemberList(mChannelID, String.valueOf(mOldestSN));
				
				// Later pages start from a copy of the current list so the new page is appended;
				// 20 shown members plus a 20-member page gives 40.
				tmpDataList.addAll(mMemberDataList);
			}
			
			// A response counts as successful only when it is not a JSON null and IsSuccess is
			// true; a missing or false flag leaves loaded false.
			if (resultNode != NullNode.instance &&
					resultNode.has("IsSuccess") &&
					resultNode.get("IsSuccess").asBoolean(false)) {
				if (mCurrentPageNumber == 1) {
					try {
						// 當取得最新資料時才寫入快取
						// 寫到暫存目錄, 為以後開啟此頁面時, 可以先讀快取資訊
						ACUtility.getJsonMapper().writeValue(new File(ACUtility.getTempPath(), THE_PRIVATE_CHANNEL_MEMBER_LIST_CACHE_DIC_FILENAME_PREFIX + mChannelID + CACHE_FILENAME_EXTENSION), resultNode);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// If Data is absent, mHasMore keeps its previous value.
				if (resultNode.has("Data")) {
					mHasMore = resultNode.get("Data").get("IsHasMore").asBoolean(false);
				}
				
				// 解析結果
				tmpDataList.addAll(MemberData.parseMemberListResultNode(resultNode));
				
				if (tmpDataList.size() > 0) {
					// The last parsed member is treated as the oldest. With 40 members whose last
					// SN is 1017, the next page request sends "1017".
					mOldestSN = tmpDataList.get(tmpDataList.size() - 1).getSN();
				}
				loaded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only a successful fetch replaces the list, but the paging flag is always reset and a
			// reload is always posted, so the spinner and the pull-to-refresh header stop even on
			// failure.
			if (loaded) {
				mInitDataLoaded = true;
				mMemberDataList = tmpDataList;
			}
			mLoadMoreing = false;
			reloadDataListViewOnMainThread();
		}
	}
	
	/**
	 * The check repeats inside synchronized(this) so two scroll events racing past the outer check
	 * cannot both bump the page number and start two fetches.
	 */
	private void loadMoreData() {
		if (!mLoadMoreing) {
			synchronized(this) {
				try {
					if (!mLoadMoreing) {
						mLoadMoreing = true;
						mCurrentPageNumber = mCurrentPageNumber + 1;
						loadDataFromServerInBackground();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		try {
			// Resetting to page 1 makes the next fetch replace the whole list and recompute
			// mOldestSN from the fresh result.
			mCurrentPageNumber = 1;
			
			// 從伺服器端更新資料
			loadDataFromServerInBackground();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * mHandler was created on the main thread in onCreate, so the posted runnable runs there,
	 * where views may be touched.
	 */
	private void reloadDataListViewOnMainThread() {
		try {
			mHandler.post(
					new Runnable() {
						public void run() {
							reloadDataListViewProcess();
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void reloadDataListViewProcess() {
		try {
			setSupportProgressBarIndeterminateVisibility(false);

			mListViewAdapter.setData(mMemberDataList);
			
			mDataListView.stopRefresh();
			// Labels the pull-to-refresh header with the current time formatted as hours and
			// minutes.
			mDataListView.setRefreshTime(ACUtility.getHHmmDateString(ACUtility.getNowFormattedDateString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the selected contacts as an invite and reports the outcome in a toast; the network
	 * call runs in doInBackground, off the main thread.
	 */
	private class AddMemberAsyncTask extends AsyncTask<Object, Object, Object> {
		private boolean mSuccess = false;
		private String mErrorMessage = "";
		private ArrayList<ContactData> mContactList;
		
		public AddMemberAsyncTask(ArrayList<ContactData> contactList) {
			mContactList = contactList;
		}
		
		@Override
		protected void onPreExecute() {
			Toast.makeText(MemberActivity.this, R.string.member_adding, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JsonNode resultNode = PrivateChannelService.inviteMember(mChannelID, mContactList);
				
				// A Java null or a JSON null node is treated as a connection failure; otherwise
				// the server's IsSuccess flag decides.
				if (resultNode != null &&
						resultNode != NullNode.instance &&
						resultNode.has("IsSuccess")) {
					mSuccess = resultNode.get("IsSuccess").asBoolean(false);
					
					if (!mSuccess) {
						// On a reported failure, the server's Description text becomes the toast
						// message.
						mErrorMessage = resultNode.get("Description").asText();
					}
				} else {
					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
				}
			} catch (Exception e) {
				// An exception leaves mSuccess false and mErrorMessage as its initial empty
				// string, so an empty toast is shown.
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (!mSuccess) {
					Toast.makeText(MemberActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MemberActivity.this, R.string.member_add_success, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes one member by wrapping the member's mobile number and nickname in a single
	 * ContactData, the shape removeMember takes.
	 */
	private class DeleteMemberAsyncTask extends AsyncTask<Object, Object, Object> {
		private boolean mSuccess;
		private String mErrorMessage;
		private MemberData mMemberData;
		
		public DeleteMemberAsyncTask(MemberData memberData) {
			mMemberData = memberData;
		}
		
		@Override
		protected void onPreExecute() {
			Toast.makeText(MemberActivity.this, R.string.member_deleting, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				ArrayList<ContactData> contactList = new ArrayList<ContactData> ();
				ContactData tmpData = new ContactData();
				tmpData.setMobile(mMemberData.getMobile());
				tmpData.setName(mMemberData.getNickname());
				contactList.add(tmpData);
				
				JsonNode resultNode = PrivateChannelService.removeMember(mChannelID, contactList);
				
				if (resultNode != null &&
						resultNode != NullNode.instance &&
						resultNode.has("IsSuccess")) {
					mSuccess = resultNode.get("IsSuccess").asBoolean(false);
					
					if (!mSuccess) {
						mErrorMessage = resultNode.get("Description").asText();
					}
				} else {
					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (!mSuccess) {
					Toast.makeText(MemberActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
				} else {
					// onPostExecute runs on the main thread; remove(Object) matches by equals,
					// then the adapter is refreshed from the shortened list.
					mMemberDataList.remove(mMemberData);
					reloadDataListViewOnMainThread();
					Toast.makeText(MemberActivity.this, R.string.member_delete_success, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Tracks whether the last row is on screen and asks for the next page once scrolling stops
	 * there.
	 */
	private class DataListViewOnScrollListener implements OnScrollListener {
		private boolean mInLast;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// With 10 rows above the screen and 5 visible out of 15 total, 10 + 5 == 15, so the
			// end of the list is showing.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				mInLast = true;
			} else {
				mInLast = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			try {
				// Paging starts only when the scroll settles at the end and the server reported
				// more data, not on every scroll frame.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (mInLast) {
						if (mHasMore) {
							// 讀取更多資料
							loadMoreData();
							
							// Cleared so the next idle state does not fetch again until onScroll
							// confirms the end is still visible.
							mInLast = false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Renders members as icon, nickname and join time, with a manager prefix when privilege is 1.
	 */
	private class MemberListViewAdapter extends BaseAdapter {
		private ArrayList<MemberData> mDataList;
		private String mManagerString;
		private String mJoinString;
		
		public void setData(ArrayList<MemberData> dataList) {
			try {
				// Keeps its own copy, so later changes to mMemberDataList by a worker thread do
				// not alter what the list shows until setData is called again.
				mDataList = new ArrayList<MemberData> (dataList);
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public MemberListViewAdapter() {
			mDataList = new ArrayList<MemberData> ();
			
			mManagerString = ACUtility.getResourceString(R.string.manager);
			mJoinString = ACUtility.getResourceString(R.string.join);
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			
			try {
				// An out-of-range position is caught and yields null, which makes getView's catch
				// block return the view without binding data.
				item = mDataList.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return item;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			try {
				// New rows are inflated once and their child views cached in a ViewHolder tag;
				// recycled rows reuse that holder.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					v = vi.inflate(R.layout.list_view_item_member, null);
					
					ViewHolder vh = new ViewHolder();
					vh.iconImageView = (SCImageView) v.findViewById(R.id.imageViewIcon);
					vh.iconImageView.setPlaceholderImage(R.drawable.unknown);
					vh.nickNameTextView = (TextView) v.findViewById(R.id.textViewNickname);
					vh.timeTextView = (TextView) v.findViewById(R.id.textViewTime);
					
					v.setTag(vh);
				}
				
				ViewHolder vh = (ViewHolder) v.getTag();
				MemberData data = (MemberData) getItem(position);
				
				vh.iconImageView.setImageUrl(data.getPhoto());
				vh.nickNameTextView.setText(data.getNickname());
				
				// Privilege 1 marks a manager, whose time line is prefixed with the manager label
				// and a full-width dot separator.
				if (data.getPrivilege() == 1) {
					vh.timeTextView.setText(mManagerString + "\uff0e" + ACUtility.getRelativeDateString(data.getCreateTime()) + " " + mJoinString);
				} else {
					vh.timeTextView.setText(ACUtility.getRelativeDateString(data.getCreateTime()) + " " + mJoinString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return v;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// 只有管理者可以做動作
			return mManager;
		}

		class ViewHolder {
			SCImageView iconImageView;
			TextView nickNameTextView;
			TextView timeTextView;
		}
	}
	
	private class DataListViewOnItemLongClickListener implements OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// getItemAtPosition is used so the list's header offset is taken into account when
				// mapping the position to a MemberData.
				Object dataObj = mDataListView.getItemAtPosition(position);
				
				if (dataObj != null && dataObj instanceof MemberData) {
					MemberData itemData = (MemberData) dataObj;
					
					// 只有非群組管理者, 長按後可以選取
					if (itemData.getPrivilege() == 0) {
						MemberCommandHandler handler = new MemberCommandHandler(itemData);
						handler.show();
					}
					
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * Builds the one-item command dialog for a member and, on selection, asks for confirmation
		 * before starting the delete task.
		 */
		private class MemberCommandHandler implements DialogInterface.OnClickListener {
			
			private MsgCommandDialogAdapter mDialogAdapter;
			private MemberData mMemberData;
			
			public MemberCommandHandler(MemberData memberData) {
				mMemberData = memberData;
				
				ArrayList<MsgCommandItemData> dataList = new ArrayList<MsgCommandItemData> ();
				// 刪除成員
				dataList.add(new MsgCommandItemData(1));
				
				mDialogAdapter = new MsgCommandDialogAdapter(MemberActivity.this, dataList);
			}
			
			public void show() {
				try {
					// The dialog is shown only when the adapter has commands.
					if (mDialogAdapter.getCount() > 0) {
						Dialog dialog = new AlertDialog.Builder(MemberActivity.this)
							.setTitle(R.string.choose)
							.setAdapter(mDialogAdapter, this)
							.create();
						
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MsgCommandItemData commandItem;
				
				try {
					commandItem = (MsgCommandItemData) mDialogAdapter.getItem(which);
					
					if (commandItem != null) {
						switch (commandItem.getItemType()) {
							// Command type 1 opens a confirmation dialog, and only its positive
							// button starts DeleteMemberAsyncTask; cancel just closes it.
							case 1 :
								Dialog confirmDeleteMemberDialog = new AlertDialog.Builder(MemberActivity.this)
									.setTitle(R.string.delete_member)
									.setMessage(R.string.delete_member_confirm)
									.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											new DeleteMemberAsyncTask(mMemberData).execute();
										}
									}).setNegativeButton(R.string.cancel, null)
									.create();
								
								confirmDeleteMemberDialog.show();
								break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
