/*
 * Shows a promotion's web page for the channel passed in through the intent, and lets the user
 * subscribe to it. onCreate reads the parcelable channel data and loads a URL built from its SN
 * into a WebView with JavaScript on. It also wires the back and next buttons to the WebView's
 * history. Subscribe runs an AsyncTask that calls ADInfoService.updateADStatus off the main
 * thread, and mSubscribing, set before and cleared after, is turned by updateContentView into
 * disabled controls and a progress spinner. On success the channel is marked subscribed and its
 * ADNo is added to the app-wide subscribed list unless it is already there.
 */
package com.welvebex.app.channel.promotion;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.ADInfoService;
import com.welvebex.app.channel.promotion.data.ChannelPromotionData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

@SuppressLint("SetJavaScriptEnabled") public class ChannelPromotionDetailActivity extends WELVEBEXBaseActivity 
{	
	/**
	 * The launching intent must carry a ChannelPromotionData under this key, because onCreate
	 * reads its subject outside any try block.
	 */
	public static final String KEY_OF_CHANNEL_DATA = "KEY_OF_CHANNEL_DATA";
	
	private Button mSubscribeButton;
	private boolean mSubscribing;
	private ChannelPromotionData mChannelData;
	private Button mBackButton;
	private Button mNextButton;
	
	private WebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_promotion_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		
		mBackButton = (Button)findViewById(R.id.buttonBack);
		mNextButton = (Button)findViewById(R.id.buttonNext);
		mSubscribeButton = (Button)findViewById(R.id.buttonSubscribe);
		mSubscribeButton.setOnClickListener(new SubscribeButtonOnClickListener());
		mSubscribing = false;
		mChannelData = getIntent().getParcelableExtra(KEY_OF_CHANNEL_DATA);
		getSupportActionBar().setTitle(mChannelData.getSubject());
		// Brings the buttons in line with mSubscribing before the page starts loading.
		updateContentView();
		
		try{
			webView = (WebView) findViewById(R.id.webview); 
	        webView.setWebChromeClient(new WebChromeClient()); 
	        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        
	        webView.loadUrl(ACUtility.getPromotionUrlString(String.valueOf(mChannelData.getSN()))); 
	        
	        // With this client, links tapped inside the page open in this WebView rather than
	        // leaving the activity.
	        webView.setWebViewClient(new WebViewClientDemo()); 
	        webView.getSettings().setJavaScriptEnabled(true); 
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		
		mBackButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Back steps through the page history first and closes the screen only when there
				// is no history left.
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
				}
				
			}
		});
		mNextButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                if(webView.canGoForward()){
                    webView.goForward();
                }
            }
        });
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		updateContentView();
	}
	
	/**
	 * The only place that maps mSubscribing onto the UI; it is called on resume and before and
	 * after each subscribe task.
	 */
	private void updateContentView(){
		try
		{
			if (mSubscribing)
			{
				mSubscribeButton.setEnabled(false);
				getSupportActionBar().setHomeButtonEnabled(false);
				setSupportProgressBarIndeterminateVisibility(true);
			}
			else
			{
				mSubscribeButton.setEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
	private class SubscribeButtonOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			try
			{
				// Each click starts a new task, and onPreExecute disables the button, so no second
				// click gets through while one is running.
				new SubscribeAsyncTask().execute();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		private class SubscribeAsyncTask extends AsyncTask<Object, Object, Object>
		{
			private boolean mSuccess;
			private String mErrorMessage;
			
			public SubscribeAsyncTask()
			{
				mSuccess = false;
				mErrorMessage = "";
			}
			
			@Override
			protected void onPreExecute()
			{
				// Runs on the main thread before doInBackground, so the flag and disabled controls
				// are in place before the request starts.
				Toast.makeText(ChannelPromotionDetailActivity.this, R.string.channel_subscribing, Toast.LENGTH_SHORT).show();
				mSubscribing = true;
				updateContentView();
			}

			@Override
			protected Object doInBackground(Object... params)
			{
				try{
					JsonNode resultNode = ADInfoService.updateADStatus(mChannelData.getADNo(), 1);
					// A null result or one without IsSuccess yields the connection error text. An
					// explicit IsSuccess of false yields the same text.
					if (resultNode != null && resultNode != NullNode.getInstance() && resultNode.has("IsSuccess"))
					{
						mSuccess = resultNode.get("IsSuccess").asBoolean(false);
						if (mSuccess)
						{
							mChannelData.setSubscribed(true);
							// The contains check keeps the shared list from holding the same ADNo
							// twice after repeated subscribes.
							if (!WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(mChannelData.getADNo()))
							{
								WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().add(mChannelData.getADNo());
							}
						}
						else
						{
							mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
						}
					}else{
						mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
					}
				}catch(Exception e){
					e.printStackTrace();
					mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				try
				{
					// Clears the flag and re-enables the controls first; only a failure shows a
					// toast, with the text set in doInBackground.
					mSubscribing = false;
					updateContentView();
					if (!mSuccess)
					{
						Toast.makeText(ChannelPromotionDetailActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean isSuccess = true;
        switch(item.getItemId())
        {
	        case android.R.id.home:{
	        	finish();
	            break;
	        }
	        default:{
	        	isSuccess = super.onOptionsItemSelected(item);
	        }
        }
        
        return isSuccess;
    } 
	
	private class WebViewClientDemo extends WebViewClient { 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			view.loadUrl(url); 
			return true; 
		} 
	}
	
}
