/*
 * A background service that connects four local-broadcast receivers to app-wide singletons.
 * onCreate registers receivers for ACTION_MAIN_PROCESS, ACTION_SYNCHRONOUS_CONTACT,
 * ACTION_NOTIFICATION_SEND and ACTION_VIBRATION_AND_SOUND on the application's
 * LocalBroadcastManager, then broadcasts ACTION_MAIN_PROCESS once. The notification receiver turns
 * each incoming message record into a status-bar notification, with getNickname resolving the
 * sender and getTicker building the text. The hardware receiver vibrates or plays the default
 * notification sound according to user settings. onDestroy unregisters all four receivers and
 * starts the service again, and binding is refused.
 */
package com.welvebex.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.welvebex.app.ChatActivity;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.WallActivity;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

/**
 * WELVEBEX Service 類別
 */
public class WELVEBEXService extends Service
{
	// WELVEBEX 啟動類別
	private class MainProcessBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Each ACTION_MAIN_PROCESS broadcast, including the one sent at the end of
				// onCreate, queues another run on the main process singleton.
				WELVEBEXApplication.getMainProcessSingletonInstance().queueContinuousProcess();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	// 同步聯絡人類別
	private class SyncContactBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Refreshes the shared contact data that getNickname later reads through
				// getContactDic.
				WELVEBEXApplication.getContactsSingletonInstance().refreshContacts();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	// 通知控制類別
	private class NotificationBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// 必須開啟通知才能觸發通知提醒
				if (WELVEBEXApplication.getUserInfoSingletonInstance().isNotification())
				{
					// True only until the first notification in this batch is built, so only that
					// one gets the sound and vibration defaults.
					boolean isCheckSoundAndVibration = true;

					// 取得參數資料
					ArrayList<MsgLogRecipientData> tmpNewMsgArray = intent.getParcelableArrayListExtra("DATA_KEY_OF_NOTIFICATION_MSG_DATAS");

					// 逐筆處理新訊息
					for (MsgLogRecipientData tmpMsgLogRecipientData : tmpNewMsgArray)
					{
						// 處理對談人或群組
						String talkerOrGroupname = getNickname(tmpMsgLogRecipientData);
						// If the DATA_KEY_OF_NOTIFICATION_MSG_DATAS extra is missing, the loop
						// throws and the catch below drops the whole batch.
						CharSequence tickerText = getTicker(talkerOrGroupname, tmpMsgLogRecipientData);
						Object tmpNotificationObj = WELVEBEXApplication.getWELVEBEXApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
						// The exact-class check skips the notification when the lookup returns
						// null or a different type.
						if (tmpNotificationObj != null && tmpNotificationObj.getClass() == NotificationManager.class)
						{
							NotificationManager notificationManager = (NotificationManager) tmpNotificationObj;
							// Stays 0 for channel types outside 0 to 3, and in that case the
							// intent gets no target class either.
							int notifyID = 0;

							Intent notificationIntent = new Intent();
							// Types 0 and 3 key the notification on mobile plus type, so new
							// messages from one person replace a single entry. For example, mobile
							// "555" with type 3 hashes the string "5553".
							if(tmpMsgLogRecipientData.getChannelType() == 0 || tmpMsgLogRecipientData.getChannelType() == 3)
							{
								// 以手機號碼為主
								StringBuilder notifyIDBuilder = new StringBuilder(tmpMsgLogRecipientData.getMobile());
								notifyIDBuilder.append(tmpMsgLogRecipientData.getChannelType());
								notifyID = notifyIDBuilder.toString().hashCode();

								notificationIntent.setClass(WELVEBEXService.this, ChatActivity.class);
							}
							else if(tmpMsgLogRecipientData.getChannelType() == 1)
							{
								// 以 chatID 為主
								StringBuilder notifyIDBuilder = new StringBuilder(tmpMsgLogRecipientData.getChatID());
								notifyIDBuilder.append(tmpMsgLogRecipientData.getChannelType());
								notifyID = notifyIDBuilder.toString().hashCode();

								notificationIntent.setClass(WELVEBEXService.this, ChatActivity.class);
							}
							else if(tmpMsgLogRecipientData.getChannelType() == 2)
							{
								// 以 channel id 為主
								StringBuilder notifyIDBuilder = new StringBuilder(tmpMsgLogRecipientData.getChannelID());
								notifyIDBuilder.append(tmpMsgLogRecipientData.getChannelType());
								notifyID = notifyIDBuilder.toString().hashCode();

								// Wall messages (type 2) open the wall screen instead of a chat.
								notificationIntent.setClass(WELVEBEXService.this, WallActivity.class);
							}

							notificationIntent.putExtra("NEW_MSG_LOG_DATA_KEY", NewMsgLogData.transferData(tmpMsgLogRecipientData));
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// notifyID is also the request code, so each conversation keeps its
							// own PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest message's
							// extras, and FLAG_ONE_SHOT lets the intent fire once.
							PendingIntent contentIntent = PendingIntent.getActivity(WELVEBEXApplication.getWELVEBEXApplicationContext(), notifyID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
							NotificationCompat.Builder ncBuilder = new NotificationCompat.Builder(WELVEBEXApplication.getWELVEBEXApplicationContext());
							ncBuilder.setSmallIcon(R.drawable.ic_launcher);
							ncBuilder.setTicker(tickerText);
							ncBuilder.setWhen(System.currentTimeMillis());
							ncBuilder.setAutoCancel(true);
							ncBuilder.setOnlyAlertOnce(true);
							ncBuilder.setContentTitle("WELVEBEX");
							ncBuilder.setContentText(tickerText);
							ncBuilder.setContentIntent(contentIntent);

							// 執行音效與震動的判斷,只在第一則通知
							if(isCheckSoundAndVibration)
							{
								// Builds once only to read the builder's current defaults, then
								// ORs in vibrate and sound according to the two user settings.
								int mDefaults = ncBuilder.build().defaults;

								if(WELVEBEXApplication.getUserInfoSingletonInstance().isNotificationVibrationPrompt())
									mDefaults = mDefaults | Notification.DEFAULT_VIBRATE;

								if(WELVEBEXApplication.getUserInfoSingletonInstance().isNotificationSoundEffects())
									mDefaults = mDefaults | Notification.DEFAULT_SOUND;

								ncBuilder.setDefaults(mDefaults);

								isCheckSoundAndVibration = false;
							}

							// Reusing a notifyID replaces the existing notification, and
							// setOnlyAlertOnce keeps the replacement from alerting again.
							notificationManager.notify(notifyID, ncBuilder.build());
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// 取得對話者名字
		private String getNickname(MsgLogRecipientData tmpMsgLogRecipientData)
		{
			// Lookup order is the contact name for the record's mobile, then the recipients JSON
			// Nickname or a contact found through the JSON Mobile, then the temporary nickname
			// map, and finally the mobile itself.
			String talkerOrGroupname = "";
			String mobile = tmpMsgLogRecipientData.getMobile();

			try
			{
				// 先從 Contact 中查
				if (WELVEBEXApplication.getContactsSingletonInstance().getContactDic().containsKey(mobile))
				{
					ContactData content = WELVEBEXApplication.getContactsSingletonInstance().getContactDic().get(mobile);
					talkerOrGroupname = content.getName();
				}

				// 若無資料,再從 Recipient 中找看看
				if (ACUtility.isNullOrEmptyString(talkerOrGroupname) && !ACUtility.isNullOrEmptyString(tmpMsgLogRecipientData.getChatRecipients()))
				{
					JsonNode nodeRoot = ACUtility.readJsonNode(tmpMsgLogRecipientData.getChatRecipients());
					// Nickname wins over Mobile when the JSON has both.
					if (nodeRoot.has("Nickname"))
						talkerOrGroupname = nodeRoot.get("Nickname").asText();
					else if (nodeRoot.has("Mobile"))
					{
						// 再從 Contact 中查一次
						mobile = nodeRoot.get("Mobile").asText();
						if (WELVEBEXApplication.getContactsSingletonInstance().getContactDic().containsKey(mobile))
						{
							ContactData content = WELVEBEXApplication.getContactsSingletonInstance().getContactDic().get(mobile);
							talkerOrGroupname = content.getName();
						}
					}
				}

				// 再從 tmp nickname Dic 中查
				if (ACUtility.isNullOrEmptyString(talkerOrGroupname) && WELVEBEXApplication.getContactsSingletonInstance().getTempNicknameDic().containsKey(mobile))
					talkerOrGroupname = WELVEBEXApplication.getContactsSingletonInstance().getTempNicknameDic().get(mobile);

				// 若無資料,就只好顯示號碼
				if (ACUtility.isNullOrEmptyString(talkerOrGroupname))
					talkerOrGroupname = mobile;

			}
			catch (Exception ex)
			{
				// On any exception, the name found so far is returned, which may still be "".
				ex.printStackTrace();
			}

			return talkerOrGroupname;
		}

		// 取得提醒文字
		private CharSequence getTicker(String talkerOrGroupname, MsgLogRecipientData tmpMsgLogRecipientData)
		{
			// 將訊息顯示文字轉換
			CharSequence tickerText = "";

			try
			{
				// Stays "" unless the message comes from a wall whose channel ID is in the private
				// channel map.
				String extraStr = "";

				// 若是來自牆,在前方加上牆名稱
				if(tmpMsgLogRecipientData.getChannelType() == 2 && WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().containsKey(tmpMsgLogRecipientData.getChannelID()))
				{
					// Text messages (type 1) and all other types use different wall templates,
					// each with #ChannelName# replaced by the private channel's name.
					if(tmpMsgLogRecipientData.getMsgType() == 1)
						extraStr = ACUtility.getResourceString(R.string.notify_wall_share_text).replace("#ChannelName#", WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().get(tmpMsgLogRecipientData.getChannelID()).getName());
					else
						extraStr = ACUtility.getResourceString(R.string.notify_wall_share_other).replace("#ChannelName#", WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().get(tmpMsgLogRecipientData.getChannelID()).getName());
				}

				// Type 1 shows the message content after a full-width colon, and the other listed
				// types append a fixed label; for example, "Ann" with no wall prefix and content
				// "hi" gives "Ann： hi". Any unlisted type, such as 8 or 10, leaves the ticker "".
				switch (tmpMsgLogRecipientData.getMsgType())
				{
					case 1:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append("： ").append(tmpMsgLogRecipientData.getContent()).toString();
						break;
					case 2:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append(" ").append(ACUtility.getResourceString(R.string.notify_share_voice)).toString();
						break;
					case 3:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append(" ").append(ACUtility.getResourceString(R.string.notify_share_video)).toString();
						break;
					case 5:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append(" ").append(ACUtility.getResourceString(R.string.notify_share_map)).toString();
						break;
					case 4:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append(" ").append(ACUtility.getResourceString(R.string.notify_share_photo)).toString();
						break;
					case 9:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append(" ").append(ACUtility.getResourceString(R.string.notify_share_event)).toString();
						break;
					case 6:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append(" ").append(ACUtility.getResourceString(R.string.notify_share_contact)).toString();
						break;
					case 7:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append(" ").append(ACUtility.getResourceString(R.string.notify_share_url)).toString();
						break;
					case 11:
						tickerText = new StringBuilder(talkerOrGroupname).append(extraStr).append(" ").append(ACUtility.getResourceString(R.string.notify_share_file)).toString();
						break;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// Also returns "" if building the text threw, so the notification still posts with
			// empty ticker and content text.
			return tickerText;
		}
	}

	// 硬體裝置建置控制類別
	private class HardwareDevicesControlReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Vibration and sound each follow their own setting here, separate from the
				// notification settings used above.
				if (WELVEBEXApplication.getUserInfoSingletonInstance().isVibrationPrompt())
				{
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrates for 300 ms.
					v.vibrate(300);
				}

				if (WELVEBEXApplication.getUserInfoSingletonInstance().isSoundEffects())
				{
					// Uses the device's default notification sound.
					Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context, notificationSound);
					r.play();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	// WELVEBEX 啟動類別 broadcast 接收器物件
	private MainProcessBroadcastReceiver mMainProcessBroadcastReceiver;

	// 同步聯絡人廣播接收器物件
	private SyncContactBroadcastReceiver mSyncContactBroadcastReceiver;

	// 執行裝置硬體操作廣播接收器物件
	private HardwareDevicesControlReceiver mHardwareDevicesCtrlReceiver;

	// 通知廣播接收器物件
	private NotificationBroadcastReceiver mNotificationBarBroadcastReceiver;

	// On create 事件
	public void onCreate()
	{
		super.onCreate();

		try
		{
			// 設定接受 ACTION_MAIN_PROCESS 事件
			mMainProcessBroadcastReceiver = new MainProcessBroadcastReceiver();
			IntentFilter mainProcessFilter = new IntentFilter();
			mainProcessFilter.addAction("ACTION_MAIN_PROCESS");
			// All four receivers are registered on the app-local manager, so only broadcasts sent
			// through that manager reach them.
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mMainProcessBroadcastReceiver, mainProcessFilter);

			// 設定接受 ACTION_SYNCHRONOUS_CONTACT 事件
			mSyncContactBroadcastReceiver = new SyncContactBroadcastReceiver();
			IntentFilter syncContactFilter = new IntentFilter();
			syncContactFilter.addAction("ACTION_SYNCHRONOUS_CONTACT");
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mSyncContactBroadcastReceiver, syncContactFilter);

			// 設定接受 ACTION_NOTIFICATION_SEND 事件
			mNotificationBarBroadcastReceiver = new NotificationBroadcastReceiver();
			IntentFilter notificationFilter = new IntentFilter();
			notificationFilter.addAction("ACTION_NOTIFICATION_SEND");
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mNotificationBarBroadcastReceiver, notificationFilter);

			// 設定接受 ACTION_VIBRATION_AND_SOUND 事件
			mHardwareDevicesCtrlReceiver = new HardwareDevicesControlReceiver();
			IntentFilter hardwareDevicesFilter = new IntentFilter();
			hardwareDevicesFilter.addAction("ACTION_VIBRATION_AND_SOUND");
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mHardwareDevicesCtrlReceiver, hardwareDevicesFilter);

			// 發出 ACTION_MAIN_PROCESS
			Intent intent = new Intent("ACTION_MAIN_PROCESS");
			// Sent after all four registrations, so the main-process receiver set up above handles
			// it.
			WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// On destroy 事件
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// 取消接受廣播器
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mMainProcessBroadcastReceiver);
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mSyncContactBroadcastReceiver);
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mNotificationBarBroadcastReceiver);
			WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mHardwareDevicesCtrlReceiver);

			// 重新執行 service
			Intent messageIntent = new Intent(WELVEBEXService.this, WELVEBEXService.class);
			// Starting the service from onDestroy brings up a new instance, whose onCreate
			// registers the receivers again and rebroadcasts ACTION_MAIN_PROCESS.
			startService(messageIntent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// On bind 事件,不支援綁定
	@Override
	public IBinder onBind(Intent intent)
	{
		// Throwing null raises a NullPointerException for every bind attempt.
		throw null;
	}
}
