package com.welvebex.app.control;

import android.content.Intent;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.db.DBControlSingleton;
import com.welvebex.app.util.ACUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * 多媒體下載事件控制器
 * </p>
 */
public class MediaDownloadSingleton {
	/**
	 * Created lazily by getInstance. The one instance owns the shared progress map and the single
	 * download thread.
	 */
	private static MediaDownloadSingleton instance = null;

	/**
	 * Keys are the message content string, not the resolved file name. An entry stays until
	 * removeProgressForFileName removes it, so it outlives a finished download.
	 */
	private HashMap<String, Float> mFileProgressHashMap;// 用來存放當前進行下載的檔案進度(訊息內容 對照 progress)
	private ExecutorService mMediaDownloadExecutorService;// 多媒體下載執行緒Service

	/**
	 * <p>
	 * 初始化下載進度表與下載執行緒
	 * </p>
	 * 
	 * @see none
	 */
	private MediaDownloadSingleton() {
		mFileProgressHashMap = new HashMap<String, Float>();
		// With one worker thread, queued downloads run one at a time in the order they were
		// submitted.
		mMediaDownloadExecutorService = Executors.newFixedThreadPool(1);// 預設單次只有一筆 message 在下載
	}

	/**
	 * <p>
	 * 取得 MediaDownloadSingleton 的 Instance
	 * </p>
	 * 
	 * @return MediaDownloadSingleton instance
	 * @see MediaDownloadSingleton
	 */
	public static MediaDownloadSingleton getInstance() {
		// The outer check skips the lock once the instance exists. The inner check stops two
		// threads that both saw null from each building an instance.
		if (instance == null) {
			synchronized (MediaDownloadSingleton.class) {
				if (instance == null) {
					instance = new MediaDownloadSingleton();
				}
			}
		}
		return instance;
	}

	/**
	 * <p>
	 * 檢查此項目是否在下載行列中
	 * </p>
	 *
	 * @param fileName
	 * @return true 表示在進行中，否則為結束
	 * @see none
	 */
	public boolean isInDownloadQueue(String fileName) {
		// Only the key's presence is checked, so an entry whose progress is 1 still counts as in
		// the queue.
		boolean result;
		synchronized (mFileProgressHashMap) {
			result = mFileProgressHashMap.containsKey(fileName);
		}
		return result;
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
		// An unknown key reports 0, the same value as a download that is queued but not yet
		// started.
		float result = 0;
		synchronized (mFileProgressHashMap) {
			if (mFileProgressHashMap.containsKey(fileName)) {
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
		// This lock is taken on the map itself, as every other read and write of the map does.
		synchronized (mFileProgressHashMap) {
			if (mFileProgressHashMap.containsKey(fileName)) {
				mFileProgressHashMap.remove(fileName);
			}
		}
	}
	
    /**
     * <p>
     * 執行多媒體訊息下載 task
     * </p>
     * 
     * @param msglogRecipientData
     * @see MsgLogRecipientData
     */
    public boolean downloadFile(MsgLogRecipientData msglogRecipientData) {

        boolean isSuccess = false;

        try {

            // The entry is added before the task is queued, so callers see the item as in progress
            // at once. The catch below does not remove it if a later step throws.
            synchronized (mFileProgressHashMap) {
                mFileProgressHashMap.put(msglogRecipientData.getContent(), 0f);
            }

            // downloadFinish repeats this same > 3 test, so a status above 3 must be set to a
            // value still above 3 (5) here for the manual branch to be taken on completion.
            if (msglogRecipientData.getFileStatus() > 3) {

                // 人工下載狀態
                msglogRecipientData.setFileStatus(5);
            }
            else {

                // 自動下載狀態
                msglogRecipientData.setFileStatus(1);
            }

            // 更新使用下載狀態
            DBControlSingleton dbCtrl = WELVEBEXApplication.getDBControlSingletonInstance();
            // The database is updated on the calling thread, before the worker thread starts the
            // transfer.
            dbCtrl.updateMessageFileStatus(msglogRecipientData);

            mMediaDownloadExecutorService.execute(new MediaDownloadRunnable(msglogRecipientData));

            // True only means the task was queued, not that the file arrived.
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }
	
	
	/**
	 * <p>
	 * 多媒體下載執行緒
	 * </p>
	 * 
	 * @see Runnable
	 */
	private class MediaDownloadRunnable implements Runnable {
		private MsgLogRecipientData mMsglogRecipientData;

		/**
		 * <p>
		 * 設定多媒體下載執行緒所需參數
		 * </p>
		 * 
		 */
		public MediaDownloadRunnable(MsgLogRecipientData msglogRecipientData) {
			mMsglogRecipientData = msglogRecipientData;
		}

		/**
		 * <p>
		 * 執行多媒體下載 task
		 * </p>
		 * 
		 * @see MsgLogRecipientData
		 */
		@Override
		public void run() {

			// Exceptions are printed here and never reach the executor.
			try {

				// 下載檔案動作
				if (mMsglogRecipientData != null && downloading()) {

					// 設定下載完成狀態
					downloadFinish();
				} else if (mMsglogRecipientData != null) {
					// 下載未完成，移出下載行列
					removeProgressForFileName(mMsglogRecipientData.getContent());
					Intent downloadFailedIntent = new Intent("ACTION_DOWNLOADING_UPDATE_PROGRESS");
					WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(downloadFailedIntent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
        /**
         * <p>
         * 取得檔案名稱
         * </p>
         *
         * @param msgType       訊息類別
         * @param content       訊息內容
         * @return 檔案名稱
         * @see none
         */
        private String getFileName(int msgType, String content) {
            String fileName;
            switch (msgType) {
                // Type 11 content is JSON that carries the file name. Every other type uses the
                // content itself as the file name.
                case 11:
                    fileName = ACUtility.getFileMessageDataFromJsonString(content).getFileName();
                    break;
                default:
                    fileName = content;
                    break;
            }
            return fileName;
        }

        /**
         * <p>
         * 檢查檔案名稱是否為單一檔名（不含目錄）
         * </p>
         *
         * @param name 檔案名稱
         * @return true 表示為單一檔名
         */
        private boolean isPlainFileName(String name) {
            // File.getName drops any directory part, so a name with a separator differs from its
            // own getName and is rejected. "." and ".." come back unchanged from getName, so they
            // are checked separately.
            return name != null && name.length() > 0
                    && !name.equals(".") && !name.equals("..")
                    && name.equals(new File(name).getName());
        }


		/**
         * <p>
         * 執行下載動作
         * </p>
         */
        private boolean downloading() {

			boolean isSuccess = false;
			InputStream input = null;
			BufferedOutputStream bos = null;
			
			try {
				
			    String currentFileName = getFileName(mMsglogRecipientData.getMsgType(), mMsglogRecipientData.getContent());

			    // This keeps the name from changing the URL path or placing the file outside the
			    // temp folder. On rejection the status keeps its downloading value and
			    // downloadFinish does not run.
			    if (!isPlainFileName(currentFileName)) {
			        return false;
			    }
			    
				URL downloadFileUrl = new URL(ACUtility.getDownloadUrlPathString() + currentFileName);
				URLConnection connection = downloadFileUrl.openConnection();
				connection.connect();
				
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(connection.getInputStream());
				
				// The ".download" suffix keeps a partial file off its final name until saveFile
				// moves it.
				File saveFile = new File(ACUtility.getTempPath(), currentFileName + ".download");
				
				bos = new BufferedOutputStream(new FileOutputStream(saveFile));

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {					
					total += count;
					// The fraction runs from 0 to 1. For example, 512 of 2048 bytes gives 0.25.
					float progress = fileLength > 0 ? (float)total / (float)fileLength : 0f;
					
					bos.write(data, 0, count);
					
					// Stored under the content string, the same key downloadFile created.
					synchronized (mFileProgressHashMap) {
						mFileProgressHashMap.put(mMsglogRecipientData.getContent(), progress);
					}

					// The broadcast carries no extras, so receivers read progress from the map.
					// One is sent per chunk of up to 1024 bytes.
					Intent progressIntent = new Intent("ACTION_DOWNLOADING_UPDATE_PROGRESS");
					WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(progressIntent);
				}

				bos.flush();
				bos.close();
				input.close();

				// Both streams are closed before the move, so the file is complete when it is
				// renamed.
				saveFile(saveFile, mMsglogRecipientData.getMsgType(), currentFileName);

				isSuccess = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ACUtility.closeQuietly(bos);
			ACUtility.closeQuietly(input);
			return isSuccess;
		}

		/**
		 * <p>
		 * 執行下載完成之後的動作
		 * </p>
		 */
		private void downloadFinish() {

		    // 設定訊息紀錄為下載狀態
            if (mMsglogRecipientData.getFileStatus() > 3) {

                // 人工下載狀態
                mMsglogRecipientData.setFileStatus(3);
            } else {

                // 自動下載狀態
                mMsglogRecipientData.setFileStatus(2);
            }

			// 設定訊息紀錄的下載狀態
			DBControlSingleton dbCtrl = WELVEBEXApplication.getDBControlSingletonInstance();
			dbCtrl.updateMessageFileStatus(mMsglogRecipientData);

			// 設定下載狀態
			synchronized (mFileProgressHashMap) {
				mFileProgressHashMap.put(mMsglogRecipientData.getContent(), 1f);
			}

			Intent downingFinishIntent = new Intent("ACTION_DOWNLOADING_UPDATE_PROGRESS");
			WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(downingFinishIntent);
		}
		
		/**
		 * <p>
		 * 依照訊息類別儲存檔案至指定資料夾
		 * </p>
		 * 
		 * @param file 檔案
		 * @param msgType 檔案類別
		 * @param fileName 檔案名稱
		 */
		private void saveFile(File file, int msgType, String fileName)
		{
			// 各 case 之間無 break，搬移成功後原檔已不存在，後續的 renameTo 不會生效
			switch (msgType) {
    	        case 2:
    	        	file.renameTo(new File(ACUtility.getVoicesPath(), fileName));
    	        case 3:
    	        	file.renameTo(new File(ACUtility.getVideosPath(), fileName));
    	        case 4:
    	        	file.renameTo(new File(ACUtility.getImagesPath(), fileName));
                case 11:
                    file.renameTo(new File(ACUtility.getFilesPath(), fileName));
                    break;
                default:
                    break;
			}
		}
	}
}
