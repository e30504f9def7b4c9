/*
 * Opens a poster according to its type. For type 1, the post content is parsed as channel JSON on
 * the background thread, and the main thread then opens the chat screen for a subscribed channel
 * or the channel detail screen otherwise. Any other type opens the post content as a URL.
 */
package com.welvebex.app.control;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvebex.app.ChatActivity;
import com.welvebex.app.R;
import com.welvebex.app.channel.market.ChannelDetailActivity;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.PosterData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class PosterOpenAsyncTask extends AsyncTask<Object, Object, Object> {

    private Context mContext;
    private PosterData mPosterData;
    /**
     * Written only by doInBackground for type 1 posters and read in onPostExecute, which the
     * framework runs on the main thread after the background step finishes.
     */
    private ChannelData mChannelData;

    public PosterOpenAsyncTask(Context context, PosterData posterData)
    {
        this.mContext = context;
        this.mPosterData = posterData;
    }

    protected void onPreExecute() {
        try
        {
            // Only type 1 does background work, so only type 1 shows the loading toast.
            if(mPosterData.getType() == 1)
            {
                Toast.makeText(mContext, R.string.loading, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected Object doInBackground(Object... params) {

        try {

            if (mPosterData.getType() == 1)
            {
                JsonNode chDataNode = ACUtility.readJsonNode(mPosterData.getPostContent());
                // A parse failure leaves mChannelData null, which onPostExecute treats as nothing
                // to open.
                mChannelData = ChannelData.pareDataFromJsonNode(chDataNode);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    protected void onPostExecute(Object result) {

        try {

            if (mPosterData.getType() == 1) {

                if (mChannelData != null) {

                    // A subscribed channel opens chat directly, addressed by a NewMsgLogData with
                    // channel type 3 and the channel's ADNo as its mobile, the same key
                    // checkIsChannel uses for type-3 messages.
                    if (mChannelData.isSubscribed()) {
                        Intent tmpIntent = new Intent(mContext, ChatActivity.class);
                        NewMsgLogData tmpNewMsgLogData = new NewMsgLogData();
                        tmpNewMsgLogData.setChannelType(3);
                        tmpNewMsgLogData.setMobile(mChannelData.getADNo());
                        tmpIntent.putExtra("NEW_MSG_LOG_DATA_KEY", tmpNewMsgLogData);

                        mContext.startActivity(tmpIntent);
                    } else {
                        Intent tmpIntent = new Intent(mContext, ChannelDetailActivity.class);
                        tmpIntent.putExtra("KEY_OF_CHANNEL_DATA", mChannelData);
                        mContext.startActivity(tmpIntent);
                    }
                }
            } else {
                // Posters of any other type skip the background parse and hand their content
                // straight to openUrl.
                ACUtility.openUrl(mContext, mPosterData.getPostContent());
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
