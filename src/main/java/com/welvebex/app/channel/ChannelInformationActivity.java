/*
 * Shows one channel, passed in the launch intent under KEY_OF_CHANNEL_DATA. It lets the user
 * subscribe, cancel a subscription after a confirmation dialog, or recommend the channel to
 * contacts picked in ContactSelectorActivity. A background thread refreshes the channel from
 * ChannelService and copies the display fields into mChannelData. Each action runs in its own
 * AsyncTask, which raises a busy flag in onPreExecute and clears it in onPostExecute.
 * updateContentView draws both mChannelData and the flags: it swaps the subscribe and cancel
 * buttons, and while any flag is set it disables all buttons and the home button and shows the
 * action bar spinner.
 */
package com.welvebex.app.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.ContactSelectorActivity;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.ADInfoService;
import com.welvebex.app.api.ChannelService;
import com.welvebex.app.api.MessageService;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;
import com.welvebex.app.widget.ACTopCropImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;

public class ChannelInformationActivity extends WELVEBEXBaseActivity {
	public static final String KEY_OF_CHANNEL_DATA = "KEY_OF_CHANNEL_DATA";
	/**
	 * Request code that the recommend button passes to startActivityForResult and that
	 * onActivityResult matches.
	 */
	public final int REQUEST_OF_RECOMMEND_CONTACT_SELECT = 1;
	private Handler mHandler;

	// 連結基本欄位
	private ACTopCropImageView mBackgrounImageView;
	private ACImageView mIconImageView;
	private TextView mNameTextView;
	private TextView mDescriptionTextView;
	private Button mRecommendButton;
	private Button mSubscribeButton;
	private Button mCancelSubscribeButton;

	// 其他自訂義
	private boolean mSubscribing;
	/**
	 * Busy flags, set and cleared on the UI thread by the three AsyncTasks. Any one of them being
	 * true locks every control in updateContentView.
	 */
	private boolean mCancelSubscribing;
	private boolean mRecommending;

	/**
	 * Channel shown on screen. The refresh thread and the subscribe tasks write to this same
	 * object, and updateContentView reads it.
	 */
	private ChannelData mChannelData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, so the spinner feature is
		// requested first. All of setup is in one try, so a failure part way leaves the later
		// fields unset.
		try {
			// Request Progress bar 在 Action Bar 上顯示
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			// 設定本身 Activity 外觀
			setContentView(R.layout.activity_channel_information);

			// 初始化 Action Bar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// 初始化 Handler
			mHandler = new Handler();

			// 連結基本欄位物件
			mBackgrounImageView = (ACTopCropImageView) findViewById(R.id.imageViewBackground);
			mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
			mNameTextView = (TextView) findViewById(R.id.textViewName);
			mDescriptionTextView = (TextView) findViewById(R.id.textViewDescription);
			mRecommendButton = (Button) findViewById(R.id.buttonRecommend);
			mSubscribeButton = (Button) findViewById(R.id.buttonSubscribe);
			mCancelSubscribeButton = (Button) findViewById(R.id.buttonCancelSubscribe);

			// 鎖定事件
			mRecommendButton
					.setOnClickListener(new RecommendButtonOnClickListener());
			mSubscribeButton
					.setOnClickListener(new SubscribeButtonOnClickListener());
			mCancelSubscribeButton
					.setOnClickListener(new CancelSubscribeButtonOnClickListener());

			// 初始化資料
			mChannelData = getIntent().getParcelableExtra(KEY_OF_CHANNEL_DATA);
			setSupportProgressBarIndeterminateVisibility(false);
			mSubscribing = false;
			mCancelSubscribing = false;
			// The flags start cleared so the first draw enables every control. The refresh thread
			// starts before that draw, and the intent's data is shown at once without waiting for
			// the server.
			mRecommending = false;

			// 載入 Channel
			loadChannelInfoInBackground();

			// 更新顯示
			updateContentView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Busy flags and the channel data are saved. After recreation the busy flags start cleared,
	 * since a running request reports back to the previous instance.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("mSubscribing", mSubscribing);
		outState.putBoolean("mCancelSubscribing", mCancelSubscribing);
		outState.putBoolean("mRecommending", mRecommending);
		outState.putParcelable("mChannelData", mChannelData);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			mSubscribing = false;
			mCancelSubscribing = false;
			mRecommending = false;
			// Android calls this after onCreate, so the saved copy replaces the one read from the
			// intent, and onResume then redraws it.
			mChannelData = savedInstanceState.getParcelable("mChannelData");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// Redraws on every return to the screen. This also re-enables the recommend button that
		// was disabled when the contact picker opened.
		super.onResume();

		// 恢復顯示
		updateContentView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_OF_RECOMMEND_CONTACT_SELECT:
			// Only a successful pick that carries the contact list extra and holds at least one
			// contact starts a recommendation; a cancelled picker does nothing.
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.hasExtra("KEY_OF_CONTACT_SELECTED_LIST")) {
				// 取得選取的聯絡人
				ArrayList<ContactData> selectedContactList = data.getParcelableArrayListExtra("KEY_OF_CONTACT_SELECTED_LIST");
				if (selectedContactList.size() > 0) {
					// 執行推薦
					RecommendAsyncTask recommendAsyncTask = new RecommendAsyncTask(selectedContactList);
					recommendAsyncTask.execute();
				}
			}
			break;
		}
	}

	private void updateContentView() {
		try {
			// 更新資料顯示
			mIconImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(mChannelData.getIcon()));
			mBackgrounImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(mChannelData.getBackground()));
			mNameTextView.setText(mChannelData.getName());
			mDescriptionTextView.setText(mChannelData.getDescription());
			getSupportActionBar().setTitle(mChannelData.getName());
			// The subtitle is the channel_code string, a space, then the SN.
			getSupportActionBar().setSubtitle(ACUtility.getResourceString(R.string.channel_code) + " " + mChannelData.getSN());

			// Exactly one of the subscribe and cancel buttons is visible, chosen by isSubscribed.
			if (mChannelData.isSubscribed()) {
				// 已追蹤
				mSubscribeButton.setVisibility(View.GONE);
				mCancelSubscribeButton.setVisibility(View.VISIBLE);
			} else {
				// 未追蹤
				mSubscribeButton.setVisibility(View.VISIBLE);
				mCancelSubscribeButton.setVisibility(View.GONE);
			}

			// Set enable status
			if (mSubscribing || mCancelSubscribing || mRecommending) {
				mRecommendButton.setEnabled(false);
				mSubscribeButton.setEnabled(false);
				mCancelSubscribeButton.setEnabled(false);
				getSupportActionBar().setHomeButtonEnabled(false);
				setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mRecommendButton.setEnabled(true);
				mSubscribeButton.setEnabled(true);
				mCancelSubscribeButton.setEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				setSupportProgressBarIndeterminateVisibility(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class RecommendButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Disabled at once so a second tap cannot open a second picker. It is re-enabled
				// by the redraw in onResume on return, provided no task is busy.
				v.setEnabled(false);
				// 選取聯絡人
				Intent intent = new Intent(ChannelInformationActivity.this, ContactSelectorActivity.class);
				startActivityForResult(intent, REQUEST_OF_RECOMMEND_CONTACT_SELECT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class RecommendAsyncTask extends AsyncTask<Object, Object, Object> {
		private boolean mSuccess = false;
		private String mErrorMessage = "";
		private ArrayList<ContactData> mRecommendContactList;

		public RecommendAsyncTask(ArrayList<ContactData> contactList) {
			mRecommendContactList = contactList;
		}

		@Override
		protected void onPreExecute() {
			// 顯示訊息
			Toast.makeText(ChannelInformationActivity.this, R.string.channel_recommending, Toast.LENGTH_SHORT).show();
			// Set on the UI thread before doInBackground starts, so the buttons stay locked for
			// the whole request.
			mRecommending = true;
			updateContentView();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Recommend is keyed by ADNo and sends the picked contacts.
				JsonNode resultNode = MessageService.recommendChannel(mChannelData.getADNo(), mRecommendContactList);
				// These error rules are shared by all three tasks. No reply, or no IsSuccess
				// field, gives connection_exception. IsSuccess false gives the reply's
				// Description, or connection_exception if Description is absent. asBoolean(false)
				// reads a non-boolean IsSuccess as false.
				if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess")) {
					mSuccess = resultNode.get("IsSuccess").asBoolean(false);
					if (!mSuccess) {
						mErrorMessage = resultNode.has("Description") ? resultNode.get("Description").asText() : ACUtility.getResourceString(R.string.connection_exception);
					}
				} else {
					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);	
				}
			} catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// mSuccess and mErrorMessage are written in doInBackground and read here on the UI
				// thread. The flag is cleared first so that updateContentView unlocks the
				// controls.
				mRecommending = false;
				updateContentView();
				if (!mSuccess) {
					// 顯示錯誤訊息
					Toast.makeText(ChannelInformationActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
				} else {
					// 顯示成功訊息
					Toast.makeText(ChannelInformationActivity.this, R.string.channel_recommend_success, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class SubscribeButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// 執行 Subscribe
				SubscribeAsyncTask subscribeAsyncTask = new SubscribeAsyncTask();
				// A new task is created per click because an AsyncTask instance can execute only
				// once.
				subscribeAsyncTask.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class SubscribeAsyncTask extends AsyncTask<Object, Object, Object> {
		private boolean mSuccess = false;
		private String mErrorMessage = "";

		public SubscribeAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			// 顯示訊息
			Toast.makeText(ChannelInformationActivity.this, R.string.channel_subscribing, Toast.LENGTH_SHORT).show();
			mSubscribing = true;
			updateContentView();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Subscribe is keyed by SN, while cancel and the info refresh use ADNo.
				JsonNode resultNode = ChannelService.subscribeChannel(mChannelData.getSN());
				if (resultNode != null && resultNode != NullNode.instance && resultNode.has("IsSuccess")) {
					mSuccess = resultNode.get("IsSuccess").asBoolean(false);
					if (!mSuccess) {
						mErrorMessage = resultNode.has("Description") ? resultNode.get("Description").asText() : ACUtility.getResourceString(R.string.connection_exception);
					}
					if (mSuccess) {
						// On success, the background thread updates the local copy and the
						// app-wide subscribed list; the contains check keeps the ADNo from being
						// added twice. onPostExecute then shows the cancel button in place of
						// subscribe.
						mChannelData.setSubscribed(true);
						if (!WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(mChannelData.getADNo())) {
							WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().add(mChannelData.getADNo());
						}
					}
				} else {
					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				mSubscribing = false;
				updateContentView();
				if (!mSuccess) {
					// 顯示錯誤訊息
					Toast.makeText(ChannelInformationActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for confirmation first. Only the positive button starts the task; the negative button
	 * just dismisses the dialog.
	 */
	private class CancelSubscribeButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 詢問使用者是否要取消訂閱
			AlertDialog alertDialog = new AlertDialog.Builder(ChannelInformationActivity.this)
					.setTitle(R.string.cancel_subscribe)
					.setMessage(R.string.cancel_subscribe_confirm)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 執行取消訂閱
							CancelSubscribeAsyncTask cancelSubscribeAysncTask = new CancelSubscribeAsyncTask();
							cancelSubscribeAysncTask.execute();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
			alertDialog.show();
		}
	}

	private class CancelSubscribeAsyncTask extends AsyncTask<Object, Object, Object> {
		private boolean mSuccess = false;
		private String mErrorMessage = "";

		public CancelSubscribeAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			// 顯示訊息
			Toast.makeText(ChannelInformationActivity.this, R.string.channel_cancel_subscribing, Toast.LENGTH_SHORT).show();
			mCancelSubscribing = true;
			updateContentView();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Unsubscribing goes through ADInfoService.updateADStatus with status 2 for this
				// channel's ADNo, not through ChannelService.
				JsonNode resultNode = ADInfoService.updateADStatus(mChannelData.getADNo(), 2);
				if (resultNode != null && resultNode != NullNode.instance	&& resultNode.has("IsSuccess")) {
					mSuccess = resultNode.get("IsSuccess").asBoolean(false);
					if (!mSuccess) {
						mErrorMessage = resultNode.has("Description") ? resultNode.get("Description").asText() : ACUtility.getResourceString(R.string.connection_exception);
					}
					if (mSuccess) {
						// On success, the channel is marked unsubscribed and its ADNo is dropped
						// from the app-wide subscribed list when present.
						mChannelData.setSubscribed(false);
						if (WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(mChannelData.getADNo())) {
							WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().remove(mChannelData.getADNo());
						}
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
				// Here the error toast is shown before the flag is cleared and the screen redrawn.
				if (!mSuccess) {
					// 顯示錯誤訊息
					Toast.makeText(ChannelInformationActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
				}
				mCancelSubscribing = false;
				updateContentView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 取得 ChannelInfo
	 */
	private void loadChannelInfoInBackground() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 呼叫 API
						JsonNode resultNode = ChannelService.getChannelInfo(mChannelData.getADNo());
						if (resultNode != NullNode.instance && resultNode.has("IsSuccess")
								&& resultNode.get("IsSuccess").asBoolean(false)) {
							if (!resultNode.has("Data")) {
								return;
							}

							// Only name, icon, background, description, SN and subscribed state
							// are copied into mChannelData below. Other fields, including ADNo,
							// keep the intent's values.
							ChannelData tmpChData = ChannelData.pareDataFromJsonNode(resultNode.get("Data"));

							// 更新至 ADList 內
							WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(tmpChData.getADInfoData());

							//需要更新的資訊
							mChannelData.setName(tmpChData.getName());
							mChannelData.setIcon(tmpChData.getIcon());
							mChannelData.setBackground(tmpChData.getBackground());
							mChannelData.setDescription(tmpChData.getDescription());
							mChannelData.setSN(tmpChData.getSN());
							// mHandler was created on the UI thread in onCreate, so the redraw
							// posted next runs there.
							mChannelData.setSubscribed(tmpChData.isSubscribed());

							// Update UI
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
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
