/*
 * Queues media uploads for messages on a single worker thread and reports their progress through a
 * map shared with the interface. Each task sends an uploadCancel request, then the file in Base64
 * chunks, then uploadEnd, all to the transmit service, and for image messages it sends the
 * thumbnail first. After a full pass succeeds, the message goes to a special Facebook path or to
 * the message transmit queue. A task that fails ten passes puts its message back through
 * uploadFile. stopAllTransmitProcess clears the progress map and shuts the executor down; the next
 * uploadFile builds a new one.
 */
package com.welvebex.app.control;

import android.content.Intent;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.api.MessageService;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;
import net.iharder.Base64;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * 多媒體上傳事件控制器
 * </p>
 */
public class MediaUploadSingleton {

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile MediaUploadSingleton instance = null;

	/**
	 * Keyed by message content, with values from 0 to 1; every read and write locks on the map
	 * itself.
	 */
	private HashMap<String, Float> mFileProgressHashMap;// 用來存放當前進行上傳檔案的進度(訊息內容 對照 progress)
	/**
	 * Volatile because uploadFile swaps in a new executor after stopAllTransmitProcess has shut
	 * this one down.
	 */
	private volatile ExecutorService mMediaUploadExecutorService;// 多媒體上傳執行緒Service

	/**
	 * <p>
	 * 初始化上傳進度表與上傳執行緒
	 * </p>
	 * 
	 * @see none
	 */
	private MediaUploadSingleton() {
		mFileProgressHashMap = new HashMap<String, Float>();
		mMediaUploadExecutorService = Executors.newFixedThreadPool(1);//預設單次只有一筆 message 在上傳
	}

	/**
	 * <p>
	 * 取得 MediaUploadSingleton 的 Instance
	 * </p>
	 * 
	 * @return MediaUploadSingleton instance
	 * @see MediaUploadSingleton
	 */
	public static MediaUploadSingleton getInstance() {
		if (instance == null) {
			synchronized (MediaUploadSingleton.class) {
				if (instance == null) {
					instance = new MediaUploadSingleton();
				}
			}
		}
		return instance;
	}

	/**
	 * <p>
	 * 取得指定檔案的 file progress
	 * </p>
	 * 
	 * @param fileName
	 * @return Float 進度
	 * @see none
	 */
	public float getProgressForFileName(String fileName) {
		// Returns 0 both for an unknown key and for an upload that has not sent a chunk yet.
		float result = 0;
		synchronized (mFileProgressHashMap) {
			if(mFileProgressHashMap.containsKey(fileName)){
				result = mFileProgressHashMap.get(fileName);
			}
		}
		return result;
	}

	/**
	 * <p>
	 * 移除指定檔案的 file progress
	 * </p>
	 * 
	 * @param fileName
	 * @see none
	 */
	public void removeProgressForFileName(String fileName) {
		// As in the download version, this removal takes the map lock.
		synchronized (mFileProgressHashMap) {
			if(mFileProgressHashMap.containsKey(fileName)){
				mFileProgressHashMap.remove(fileName);
			}
		}
	}

	/**
	 * <p>
	 * 執行多媒體訊息上傳 task
	 * </p>
	 * 
	 * @param msglogRecipientData
	 * @see MsgLogRecipientData
	 */
	public void uploadFile(MsgLogRecipientData msglogRecipientData) {
		
		try {			
			synchronized (mFileProgressHashMap) {
				// Setting 0 before queuing lets the interface show the message as pending while
				// earlier uploads run.
				mFileProgressHashMap.put(msglogRecipientData.getContent(), 0f);
			}
			// After a stop, the next upload starts a new upload thread.
			if (mMediaUploadExecutorService.isShutdown()) {
				mMediaUploadExecutorService = Executors.newFixedThreadPool(1);
			}
			// Any exception from the map update or from execute is printed and swallowed, so the
			// caller gets no failure signal.
			mMediaUploadExecutorService.execute(new MediaUploadRunnable(msglogRecipientData));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * 停止所有進行中的上傳執行緒
	 * </p>
	 * 
	 * @see none
	 */
	public void stopAllTransmitProcess() {
		synchronized (mFileProgressHashMap) {
			// After clearing, getProgressForFileName returns 0 for every message until a running
			// task writes again.
			mFileProgressHashMap.clear();
		}
		
		synchronized (mMediaUploadExecutorService) {
			// Tasks already queued still run; the next uploadFile starts a new upload thread.
			mMediaUploadExecutorService.shutdown();
			
		}
	}

	/**
	 * <p>
	 * 多媒體上傳執行緒
	 * </p>
	 * 
	 * @see Runnable
	 */
	private class MediaUploadRunnable implements Runnable {
		private MsgLogRecipientData mMsglogRecipientData;

		/**
		 * The auth code, random key and encoded VC are fixed when the task is built, so every
		 * request of this task, retries included, sends the same AC, VC and KY values.
		 */
		private String mAuthCode;
		private String mKey;
		private String mVC;
		private boolean mIsSuccess;

		/**
		 * <p>
		 * 設定多媒體上傳執行緒所需參數
		 * </p>
		 * 
		 * @param msglogRecipientData
		 */
		public MediaUploadRunnable(MsgLogRecipientData msglogRecipientData) {
			mMsglogRecipientData = msglogRecipientData;
			
			
			// These run on the thread that calls uploadFile, not on the upload thread.
			mAuthCode = WELVEBEXApplication.getUserInfoSingletonInstance().getAuthCode();
			mKey = ACUtility.getRandomKey();
			mVC = ACUtility.getEncodeVC(WELVEBEXApplication.getUserInfoSingletonInstance().getUserNo(),
					mKey);

			mIsSuccess = false;
		}

		/**
		 * <p>
		 * 執行多媒體上傳 task
		 * </p>
		 * 
		 * @see MsgLogRecipientData
		 */
		@Override
		public void run() {
			// If the file is missing, run returns without a broadcast and the progress entry stays
			// at 0.
			File uploadFile = getUploadFile(mMsglogRecipientData.getContent(), mMsglogRecipientData.getMsgType());

			if (uploadFile.exists()) {

				// The loop ends when mIsSuccess becomes true, or after 10 failed passes 100 ms apart;
				// each pass repeats the whole sequence, including the thumbnail. The message is then
				// queued again behind the uploads that wait.
				int failTimes = 0;
				while (!mIsSuccess && failTimes < 10) {

					// 滿足上傳動作
					if (checkIsImgUploadingAndUploadSmallImg() && uploading(uploadFile, true) && uploadFinish(uploadFile.getName())) {

					    // 如果是粉絲專頁，走專用上傳
                        if(mMsglogRecipientData.getChannelType() == 0 && mMsglogRecipientData.getMobile().equals("+886900000002")){
                            // Success is set before the Facebook send, so this path never retries;
                            // the file status becomes 3 only when the response has IsSuccess true.
                            mIsSuccess = true;
                            JsonNode resultNode = MessageService.sendMessageToFacebook(mMsglogRecipientData);
                            if(resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false)){
                                mMsglogRecipientData.setFileStatus(3);
                                WELVEBEXApplication.getDBControlSingletonInstance().updateMessageFileStatus(mMsglogRecipientData);
                            }
                        }else{
                            // For every other message, the pass succeeds only if the transmit
                            // singleton accepts it.
                            mIsSuccess = WELVEBEXApplication.getMessageTransmitSingletonInstance().queueMessageTransmit(mMsglogRecipientData);
                        }
					}
					
					// Progress is set to 1 only after a successful pass.
					if (mIsSuccess) {
						synchronized (mFileProgressHashMap) {
							mFileProgressHashMap.put(mMsglogRecipientData.getContent(), 1f);
						}
					}
					
					// Sent after every pass, success or failure, so listeners can reread the
					// progress.
					Intent progressIntent = new Intent("ACTION_UPLOADING_UPDATE_PROGRESS");
					WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(progressIntent);

					if (!mIsSuccess) {
						failTimes++;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (!mIsSuccess) {
					// Requeuing resets progress to 0 and builds a new task with a new key and VC.
					uploadFile(mMsglogRecipientData);
				}
			}
		}
		
		/**
		 * <p>
		 * 檢查是否為圖案訊息，假如為圖案訊息，執行上傳縮圖動作
		 * </p>
		 * 
		 * @return true 圖案訊息上傳成功或者非圖案訊息，否則為上傳失敗
		 * @see none
		 */
		private boolean checkIsImgUploadingAndUploadSmallImg(){
			boolean isSuccess = false;
			// Only type 4 uploads a thumbnail, named "small_" plus the content, from the images
			// path. It uses the same progress key without broadcasts, so progress runs to 1 for
			// the thumbnail and then starts over for the full image.
			if(mMsglogRecipientData.getMsgType() == 4){
				File uploadSmallImgFile = new File(ACUtility.getImagesPath(), "small_" + mMsglogRecipientData.getContent());
				if(uploading(uploadSmallImgFile, false) && uploadFinish(uploadSmallImgFile.getName())){
					isSuccess = true;
				}
			}
			else{
				isSuccess = true;
			}
			return isSuccess;
		}

		/**
		 * <p>
		 * 取得指定訊息需上傳檔案檔名
		 * </p>
		 * 
		 * @param fileName 檔案名稱
		 * @param msgType 訊息類型
		 * @return File
		 * @see File
		 */
		private File getUploadFile(String fileName, int msgType){
			File uploadFile;
	        // Types 4, 3 and 2 map to the image, video and voice folders; any other type, 11
	        // included, is looked up in the images folder.
	        switch (msgType) {
	        	case 4:
	        		uploadFile = new File(ACUtility.getImagesPath(), fileName);
	        		break;
	        	case 3:
	        		uploadFile = new File(ACUtility.getVideosPath(), fileName);
	        		break;
	        	case 2:
	        		uploadFile = new File(ACUtility.getVoicesPath(), fileName);
	        		break;
	            default:
	            	uploadFile = new File(ACUtility.getImagesPath(), fileName);
	            	break;
	        }
	        return uploadFile;
		}

		/**
		 * Returns true only if uploadCancel and every chunk post get a reply starting with "0000".
		 */
		private boolean uploading(File file, boolean isBroadcast) {

			String transmitServiceUrl = ACUtility.getTransmitServiceUrlString();

			String fileBody = "&AC=" + ACUtility.urlEncode(mAuthCode) 
					+ "&VC=" + ACUtility.urlEncode(mVC) 
					+ "&KY=" + ACUtility.urlEncode(mKey) 
					+ "&FN=" + ACUtility.urlEncode(file.getName());

			String uploadCancelBody = "ASK=uploadCancel" + fileBody;
			
			boolean isSuccess = false;
			try {
			    // The upload starts with an uploadCancel request; a reply without "0000", or an
			    // exception, skips the chunk loop.
			    String uploadCancelResult = ACUtility.doHttpPost(transmitServiceUrl, uploadCancelBody);

			    if(uploadCancelResult.startsWith("0000")) {
			        isSuccess = true;
			    }
			    
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isSuccess) {
				
				try {
					// Each read fills at most UPLOAD_SPLITE_SIZE bytes, so each POST carries one
					// chunk of that size or less.
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), ACUtility.UPLOAD_SPLITE_SIZE);
					try {

					byte buffer[] = new byte[ACUtility.UPLOAD_SPLITE_SIZE];
					
					int len = 0;
					long total = 0;
					
					// isSuccess is checked after the read, so a rejected chunk stops the loop
					// before the next POST.
					while ((len = bis.read(buffer)) != -1 && isSuccess) {							
						
						total += len;
						// Progress is set before the chunk is posted. With 1000-byte chunks and a
						// 2500-byte file it goes 0.4, 0.8, 1.0, so it reaches 1.0 before the last
						// reply arrives.
						float progress = (float) total / (float)file.length();

						synchronized (mFileProgressHashMap) {
							mFileProgressHashMap.put(mMsglogRecipientData.getContent(), progress);
						}
						
						String uploadBody = "ASK=upload" + fileBody + "&DA=" +
								ACUtility.urlEncode(Base64.encodeBytes(buffer, 0, len));

						String uploadResult = ACUtility.doHttpPost( 
								transmitServiceUrl, uploadBody);

						if (!uploadResult.startsWith("0000")) {
							isSuccess = false;
						}
						
						if (isBroadcast) {
							Intent progressIntent = new Intent("ACTION_UPLOADING_UPDATE_PROGRESS");
							WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(progressIntent);
						}
					}

					} finally {
						// The stream is closed even when a POST throws.
						bis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					isSuccess = false;
				} catch (Exception e) {
					e.printStackTrace();
					isSuccess = false;
				}

			}
			
			return isSuccess;
		}
		
		/**
		 * Takes the file name as a parameter, so the thumbnail and the full file are each closed
		 * under their own name.
		 */
		private boolean uploadFinish(String fileName) {
			boolean isSuccess = false;
			String transmitServiceUrl = ACUtility.getTransmitServiceUrlString();
			String fileBody = "&AC=" + ACUtility.urlEncode(mAuthCode) 
					+ "&VC=" + ACUtility.urlEncode(mVC) 
					+ "&KY=" + ACUtility.urlEncode(mKey) 
					+ "&FN=" + ACUtility.urlEncode(fileName);

			String uploadEndBody = "ASK=uploadEnd" + fileBody;
			try {
				String uploadEndResult = ACUtility.doHttpPost(transmitServiceUrl, uploadEndBody);
				if(uploadEndResult.startsWith("0000")) {
					isSuccess = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return isSuccess;
		}
	}
}
