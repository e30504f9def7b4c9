/*
 * Keeps one process-wide list of message-record rows for the UI, built from the database's
 * new-message log plus an optional poster fetched from a web service. Two background loaders, one
 * for the record list and one for the title poster, each run on a new thread and are guarded by a
 * loading flag so only one of each runs at a time. Both finish by rebuilding the row list while
 * holding the instance lock and broadcasting a local refresh intent. Paging raises a row limit and
 * reloads from the database, and readers fetch the current list through getMsgRecordDataList.
 */
package com.welvebex.app.cache;

import android.content.Context;
import android.content.Intent;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.api.PosterService;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MsgRecordItemData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.PosterData;
import com.welvebex.app.data.PrivateChannelData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MsgRecordSingleton {

	private static MsgRecordSingleton instance = null;
	
	/**
	 * Load-more raises the row limit by this step each time, so the limit goes 25, 50, 75 and so
	 * on.
	 */
	private static final int DEFAULT_ROW_STEP = 25;///< default MSGRECORD row step size
	/**
	 * Passed to selectAllNewMsgLog as the row limit and never lowered.
	 */
	private int mCurrentMaxRow = DEFAULT_ROW_STEP;
	
	/**
	 * Its size is compared with mNewMsgLogDataTotalCount to decide whether another page exists.
	 */
	private ArrayList<NewMsgLogData> mNewMsgLogDataList = new ArrayList<NewMsgLogData>();
	private ArrayList<MsgRecordItemData> mMsgRecordDataList;
	private boolean mMsgRecordLoading = false;
	private boolean mTitlePosterLoading = false;
	private int mNewMsgLogDataTotalCount = 0;
	
	/**
	 * Set only by loadTitlePoster; when true the rebuild puts mPosterItemData ahead of all message
	 * rows.
	 */
	private boolean mHasPosterData;
	private MsgRecordItemData mPosterItemData;
	
	/**
	 * A single shared placeholder of type 0, shown before the first load and appended on
	 * load-more; rebuilt lists never include it, so each rebuild removes it.
	 */
	private MsgRecordItemData mLoadingItemData;
	
	/**
	 * The list starts with only the loading placeholder, so the UI has a loading row before any
	 * data arrives.
	 */
	private MsgRecordSingleton(Context aContext) {
		
		initDefaultList();
	}
	
	/**
	 * Synchronized so that concurrent first calls still create just one instance.
	 */
	public static synchronized MsgRecordSingleton getInstance(Context aContext) {

		if (instance == null) {
			
			instance = new MsgRecordSingleton(aContext);
		}
		
		return instance;
	}
	
	private void initDefaultList() {
		
		mMsgRecordDataList = new ArrayList<MsgRecordItemData>();
		
		mLoadingItemData = new MsgRecordItemData();
		// loading item
		mLoadingItemData.setItemType(0);
		
		mMsgRecordDataList.add(mLoadingItemData);
	}
	
	/**
	 * The worker's finally clears both mMsgRecordLoading and mDataLoadMoreing, so a pending
	 * load-more is released whether the reload succeeds or fails.
	 */
	public synchronized void loadMsgRecordListInBackground() {
		
		if (!mMsgRecordLoading) {
			
			mMsgRecordLoading = true;
			
			try {
				// update in thread
				Thread aDataRefreshWorkerThread = new Thread(new Runnable(){

			        public void run() {

			        	try {
			        		
			        		loadMsgRecordList();
			        			
						} catch (Exception e) {
							e.printStackTrace();
						}
			        	finally {
			        		
			        		mMsgRecordLoading = false;
			        		mDataLoadMoreing = false;
			        	}
			        }
			    });
	
			    // starts thread
			    aDataRefreshWorkerThread.start();
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// Reached only if the thread could not be started; clearing the flag lets a later
				// call retry.
				mMsgRecordLoading = false;
			}
		}
	}
	
	/**
	 * Set by loadMoreMsgRecordListInBackground and cleared by the reload worker's finally, or at
	 * once when no further rows exist or an error occurs.
	 */
	private boolean mDataLoadMoreing;
	
	/** load more msg record list in the background */
	public synchronized void loadMoreMsgRecordListInBackground() {
		
		if (!mDataLoadMoreing) {
			
			mDataLoadMoreing = true;
			
			try {
				
				// With 25 of 60 rows loaded, the limit becomes 50, a loading row is appended, a
				// broadcast asks the UI to scroll to the bottom, and a reload starts; with 60 of
				// 60 the flag is simply cleared. If a reload is already running, it is the running
				// worker that clears the flag.
				if (mNewMsgLogDataList.size() < mNewMsgLogDataTotalCount) {
					
					mCurrentMaxRow += DEFAULT_ROW_STEP;
					
					mMsgRecordDataList.add(mLoadingItemData);
					
					sendMsgRecordRefreshedNotify(true);
					
					loadMsgRecordListInBackground();
				}
				else {
					
					mDataLoadMoreing = false;
				}
			} catch (Exception aE) {
				aE.printStackTrace();
				
				mDataLoadMoreing = false;
				
			}
		}
	}
		
	/**
	 * Runs on the worker thread: both queries run outside the lock, and only the swap and rebuild
	 * hold it. If a query throws, whatever was not yet assigned keeps its empty list or zero, and
	 * that is what gets stored.
	 */
	private void loadMsgRecordList() {
		
		ArrayList<NewMsgLogData> tmpMsgLogDataList = new ArrayList<NewMsgLogData>();
		int tmpTotalCount = 0;
		try {
			
			tmpTotalCount = WELVEBEXApplication.getDBControlSingletonInstance().selectNewMsgLogCount();
			
			tmpMsgLogDataList = WELVEBEXApplication.getDBControlSingletonInstance().selectAllNewMsgLog(mCurrentMaxRow);
			
		} catch (Exception aE) {
			aE.printStackTrace();
		}
		finally {
			
			synchronized (this) {
				mNewMsgLogDataList = tmpMsgLogDataList;
				mNewMsgLogDataTotalCount = tmpTotalCount;
				
				arrangementMsgRecordList();
			}
		}
	}
	
	/**
	 * Called only while holding the instance lock. Every log entry becomes one type 2 row after
	 * the optional poster; the finally publishes the new list even if an exception stopped it
	 * partway, so rows built up to that point are shown.
	 */
	private void arrangementMsgRecordList() {
		
		ArrayList<MsgRecordItemData> tmpMsgRecordDataList = new ArrayList<MsgRecordItemData>();
		
		try{
			ContactsSingleton aContactsSingleton = WELVEBEXApplication.getContactsSingletonInstance();
			HashMap<String, ContactData> aContactHash = aContactsSingleton.getContactDic();
			
			if (mHasPosterData) {
				
				tmpMsgRecordDataList.add(mPosterItemData);
			}
			
			for (NewMsgLogData data : mNewMsgLogDataList) {
				
				MsgRecordItemData tmpItemData = new MsgRecordItemData();
				
				// chat channel record item
				tmpItemData.setItemType(2);
				
				tmpItemData.setRelativeDate(ACUtility.getRelativeDateString(data.getCreateTime()));
				
				// Types 0 to 3 are handled; any other type keeps only its date, subtitle and data
				// object.
				switch (data.getChannelType()) {
				case 0:// single contact
				{
					tmpItemData.setIconResID(R.drawable.unknown);
					ContactData aContactData = aContactHash.get(data.getMobile());
					if (aContactData != null) {
						
						tmpItemData.setTitle(aContactData.getName());
						tmpItemData.setIcon(aContactData.getPhotoFileName());
						tmpItemData.setUrlIcon(false);
					}
					else {
						
						String mobile = data.getMobile();
						// Without a matching contact, a number such as "+8869xxxxxxxx" is shown in
						// local form "09xxxxxxxx" by dropping the first four characters and
						// prefixing "0"; other numbers get no title.
						if (mobile.startsWith("+8869")) {

							mobile = "0" + mobile.substring(4);
							tmpItemData.setTitle(mobile);
						}
					}
					
					break;
				}
				case 1:// group chat
					
					tmpItemData.setIconResID(R.drawable.group);
					
					StringBuilder titleSB = new StringBuilder();
					
					// Recipients are separated by semicolons; the separator is chosen from the
					// builder's current length, so skipped recipients never leave a stray comma.
					String[] mobiles = data.getChatRecipients().split(";");
					for (String mobile : mobiles) {
						
						String separator = "";
						if (titleSB.length() > 0) {
							
							separator = ", ";
						}
						
						
						ContactData aContactData = aContactHash.get(mobile);
						if (aContactData != null) {
							
							titleSB.append(separator).append(aContactData.getName());
						}
						else {
							
							if (mobile.startsWith("+8869")) {
								
								// With no matching contact and no matching prefix, nothing is
								// appended, and neither is the separator.
								titleSB.append(separator).append("0" + mobile.substring(4));
							}
						}
					}
					
					tmpItemData.setTitle(titleSB.toString());
					break;
					
				case 2:// private channel
				{
					// The icon is a download URL built from the channel's icon, hence
					// setUrlIcon(true); an unknown channel ID leaves the row untitled.
					PrivateChannelData priCHData = (PrivateChannelData) aContactsSingleton.getPrivateChannelDic().get(data.getChannelID());
					if (priCHData != null) {
						
						tmpItemData.setTitle(priCHData.getName());
						tmpItemData.setIcon(ACUtility.getADDownloadUrlPathString(priCHData.getIcon()));
						
						tmpItemData.setUrlIcon(true);
					}
					
					break;
				}
				case 3:// ad channel
				{
					ContactData aContactData = aContactHash.get(data.getMobile());
					if (aContactData != null) {
						
						tmpItemData.setTitle(aContactData.getName());
						tmpItemData.setIcon(ACUtility.getADDownloadUrlPathString(aContactData.getPhotoFileName()));
						tmpItemData.setUrlIcon(true);
					}
					else {
						
						String mobile = data.getMobile();
						if (mobile.startsWith("+8869")) {

							mobile = "0" + mobile.substring(4);
							tmpItemData.setTitle(mobile);
						}
					}
					
					// Looked up by mobile number whether or not a contact matched, and shown after
					// the channel_code resource string.
					String sn = aContactsSingleton.getADSNDic().get(data.getMobile());
					if (sn != null) {
						
						tmpItemData.setSN(ACUtility.getResourceString(R.string.channel_code) + " " + sn);
					}
					
					break;
				}
				default:
					break;
				}
				
				// Applied to every row, whatever its channel type.
				tmpItemData.setSubTitle(data.getMsgRecordSubTitle());
				
				tmpItemData.setDataObject(data);
				
				tmpMsgRecordDataList.add(tmpItemData);
			}
			
		}
		catch (Exception aE) {
			aE.printStackTrace();
		}
		finally {
			
			mMsgRecordDataList = tmpMsgRecordDataList;
			
			sendMsgRecordRefreshedNotify();
		}
	}
	
	/**
	 * Carries no extras; the overload below adds the scroll-to-bottom flag and is used only by
	 * load-more.
	 */
	private void sendMsgRecordRefreshedNotify() {
		
		try {
			
			WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent("ACTION_MSG_RECORD_REFRESHED_NOTIFY"));
			
		} catch (Exception aE) {
			aE.printStackTrace();
		}
	}
	
	private void sendMsgRecordRefreshedNotify(boolean scroll2Bottom) {
		
		try {
			
			Intent tmpIntent = new Intent("ACTION_MSG_RECORD_REFRESHED_NOTIFY");
			tmpIntent.putExtra("DATA_KEY_OF_SCROLL_TO_BOTTOM", scroll2Bottom);
			WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(tmpIntent);
			
		} catch (Exception aE) {
			aE.printStackTrace();
		}
	}
	
	/**
	 * Same single-runner pattern as loadMsgRecordListInBackground, guarded by mTitlePosterLoading.
	 */
	public synchronized void loadTitlePosterInBackground() {
		
		if (!mTitlePosterLoading) {
			
			mTitlePosterLoading = true;
			
			try {
				// update in thread
				Thread aDataRefreshWorkerThread = new Thread(new Runnable(){

			        public void run() {

			        	try {
			        		
			        		loadTitlePoster();
			        			
						} catch (Exception e) {
							e.printStackTrace();
						}
			        	finally {
			        		
			        		mTitlePosterLoading = false;
			        	}
			        }
			    });
	
			    // starts thread
			    aDataRefreshWorkerThread.start();
				
			} catch (Exception e) {
				e.printStackTrace();
				
				mTitlePosterLoading = false;
			}
		}
	}
	
	/**
	 * A poster is kept only when the reply has IsSuccess true and an array Data whose first
	 * element parses; otherwise the rebuild runs without one, so a failed fetch removes a poster
	 * shown earlier.
	 */
	private void loadTitlePoster() {
		
		boolean tmpHasPosterData = false;
		MsgRecordItemData tmpPosterItemData = null;
		
		try {
			
			JsonNode resultNode = PosterService.getTheTalkingPageTopPoster();
			if (resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false)) {
				
				if (resultNode.has("Data")) {
					
					JsonNode dataNode = resultNode.get("Data");
					if (dataNode.isArray()) {
						
						PosterData posterData;
						
						// only the first poster is used
						Iterator<JsonNode> ite = dataNode.elements();
						if (ite.hasNext()) {
							
							JsonNode posterNode = ite.next();
							posterData = PosterData.parseDataFromJsonNode(posterNode);
							if (posterData != null) {
								
								tmpPosterItemData = new MsgRecordItemData();
								
								// title poster item
								tmpPosterItemData.setItemType(1);
								
								tmpPosterItemData.setIcon(ACUtility.getADDownloadUrlPathString(posterData.getIcon()));
								tmpPosterItemData.setUrlIcon(true);
								
								tmpPosterItemData.setDataObject(posterData);
								
								tmpHasPosterData = true;
							}
						}
					}
				}
			}
		} catch (Exception aE) {
			aE.printStackTrace();
		}
		finally {
			
			synchronized (this) {
				mHasPosterData = tmpHasPosterData;
				mPosterItemData = tmpPosterItemData;
				
				arrangementMsgRecordList();
			}
		}
	}
	
	/**
	 * Returns the current list object without locking or copying; each rebuild assigns a new list,
	 * so a caller holding an older reference will not see later rows.
	 */
	public ArrayList<MsgRecordItemData> getMsgRecordDataList() {
		
		return mMsgRecordDataList;
	}
}
