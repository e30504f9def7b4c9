/*
 * Runs the sign-up flow: the user picks a country code, enters a phone number and nickname, and a
 * background task registers the account through AccountService. A second task then checks the code
 * the user types into the verification dialog. Every step reads and writes the shared
 * UserInfoSingleton, and saveUserInfo persists it. Registration sets the registered flag, so
 * onStart can reopen the verification dialog later. A successful verification stores the auth code
 * and user number, inserts a local welcome message, and replaces this screen with MainActivity.
 */
package com.welvebex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvebex.app.api.AccountService;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.data.CountryCodeData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class RegisterActivity extends WELVEBEXBaseActivity {
	
	/**
	 * Request code passed to startActivityForResult for the country selector; onActivityResult
	 * handles only this value and ignores any other.
	 */
	private final static int REQUEST_OF_COUNTRY_CODE_SELECT = 1;
	
	private Button mRegisterBtn;
	private Button mCountryCodeBtn;
	private EditText mPhoneNumberEditText;
	private EditText mNicknameEditText;

	/**
	 * The edit text and dialog are built once in onCreate and reused by every showVerifyDialog
	 * call, so each showing must clear the previous input.
	 */
	private EditText mVerifyEditView;
	private AlertDialog mVerifyAlertDialog;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        mCountryCodeBtn = (Button) findViewById(R.id.buttonCountryCode);
        mCountryCodeBtn.setOnClickListener(new CountryCodeButtonOnClickListener());
        mPhoneNumberEditText = (EditText) findViewById(R.id.editTextPhoneNumber);
        mNicknameEditText = (EditText) findViewById(R.id.editTextNickname);
        
        RegisterUserInputTextWatcher userInputTextWatcher = new RegisterUserInputTextWatcher();
        mPhoneNumberEditText.addTextChangedListener(userInputTextWatcher);
        mNicknameEditText.addTextChangedListener(userInputTextWatcher);
        
        mRegisterBtn = (Button) findViewById(R.id.buttonRegister);
        mRegisterBtn.setOnClickListener(new RegisterButtonOnClickListener());
        
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because it becomes the dialog's content view through setView
		// below.
		mVerifyEditView = (EditText) layoutInflater.inflate(R.layout.edit_text_search_bar, null);
		mVerifyEditView.setHint(R.string.enter_verify_code);
		mVerifyEditView.setInputType(InputType.TYPE_CLASS_PHONE);
		// The watcher is attached before mVerifyAlertDialog is assigned, which is one reason
		// checkVerifyOkBtnCanClick null-checks the dialog.
		mVerifyEditView.addTextChangedListener(new VerifyEditViewTextWatcher());
		
		// Created here but not shown; showVerifyDialog shows it. Because it is not cancelable,
		// back or outside taps do not close it, only the OK or cancel buttons.
		mVerifyAlertDialog = new AlertDialog.Builder(this)
							 .setTitle(R.string.verify)
							 .setMessage(R.string.please_enter_the_code)
							 .setView(mVerifyEditView)
							 .setPositiveButton(R.string.ok, new VerifyOkButtonOnclickListener())
							 .setNegativeButton(R.string.cancel, null)
							 .setCancelable(false)
							 .create();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
        UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
        
        // The label is the country code followed by the country name in parentheses, the same
        // format onActivityResult uses.
        mCountryCodeBtn.setText(userInfo.getCountryCode() + "(" + userInfo.getCountryName() + ")");
        String phoneNumber = userInfo.getPhoneNumber();
        String nickname = userInfo.getNickname();
        // setText fires RegisterUserInputTextWatcher, which writes these same values back into the
        // singleton.
        mPhoneNumberEditText.setText(phoneNumber);
        mNicknameEditText.setText(nickname);
        
        this.checkRegisterBtnCanClick();

		// The flag is saved only after a successful registration, so a user who left before
		// verifying goes straight back to the code dialog.
		if (userInfo.isRegistered()) {
			this.showVerifyDialog();
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        switch (requestCode) {
        	case REQUEST_OF_COUNTRY_CODE_SELECT:
				// A cancelled selector or a missing extra leaves both the previous label and the
				// previous stored country unchanged.
				if(resultCode == RESULT_OK && data != null && data.hasExtra("CountryCodeSelectorResultKey")){
					CountryCodeData countryCodeData = (CountryCodeData)data.getParcelableExtra("CountryCodeSelectorResultKey");
					mCountryCodeBtn.setText(countryCodeData.getCountryCode() + "(" + countryCodeData.getCountryName() + ")");

					UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
					userInfo.setCountryCode(countryCodeData.getCountryCode());
					userInfo.setCountryName(countryCodeData.getCountryName());
					// Saved at once so that the stored country survives even if the user never
					// taps register.
					userInfo.saveUserInfo();
				}        	
			break;
        }
	}
	
	/**
	 * Runs on every keystroke in either field and copies the raw, untrimmed text into the
	 * singleton without saving it. The button is enabled only when both trimmed values are
	 * non-empty, so a phone of "   " keeps it disabled.
	 */
	private void checkRegisterBtnCanClick(){	
		UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
		userInfo.setPhoneNumber(mPhoneNumberEditText.getText().toString());
		userInfo.setNickname(mNicknameEditText.getText().toString());
		
		if(mPhoneNumberEditText.getText().toString().trim().length() > 0 && mNicknameEditText.getText().toString().trim().length() > 0)
		{
			mRegisterBtn.setEnabled(true);
		}
		else
		{
			mRegisterBtn.setEnabled(false);
		}
	}
	
	/**
	 * Called when register is tapped. It trims both fields, normalises the phone number, then
	 * checks phone length, nickname presence and nickname length in that order. The first failure
	 * shows its error and returns false; the singleton is saved only when every check passes.
	 */
	private boolean checkUserInputIsValid()
	{
		boolean isValid = false;
		
		UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
		userInfo.setPhoneNumber(mPhoneNumberEditText.getText().toString().trim());
		userInfo.setNickname(mNicknameEditText.getText().toString().trim());
		
		// For "+886", a number beginning with 9 gets a leading 0, so "912345678" becomes
		// "0912345678" before the length check and before it is sent.
		if (userInfo.getPhoneNumber().length() > 0 && userInfo.getCountryCode().equals("+886")) {
			if (userInfo.getPhoneNumber().startsWith("9")) {
				userInfo.setPhoneNumber("0" + userInfo.getPhoneNumber());
			}
		}

		// Requires at least 4 characters after any prefixing, so "123" fails. The nickname must be
		// 1 to 15 characters; 16 gives nickname_too_long.
		if (userInfo.getPhoneNumber().length() >= 4) {
			if (userInfo.getNickname().length() > 0) {
				if (userInfo.getNickname().length() <= 15) {
					userInfo.saveUserInfo();				
					isValid = true;
				} else {
					ACUtility.showErrorAlertView(this, ACUtility.getResourceString(R.string.nickname_too_long));
				}
			} else {
				ACUtility.showErrorAlertView(this, ACUtility.getResourceString(R.string.please_enter_a_nickname));
			}
		} else {
			ACUtility.showErrorAlertView(this, ACUtility.getResourceString(R.string.phone_format_error));
		}
		
		return isValid;
	}
	
	private class CountryCodeButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {			
			Intent intent = new Intent();
			intent.setClass(RegisterActivity.this, CountryCodeSelectorActivity.class);
			startActivityForResult(intent, REQUEST_OF_COUNTRY_CODE_SELECT);
		}
	}
	
	private class RegisterButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {			
			if(checkUserInputIsValid())
			{
				// A fresh task is created on every tap because an AsyncTask instance can execute
				// only once.
				new RegisterAsyncTask().execute();
			}
		}
		
		private class RegisterAsyncTask extends AsyncTask<Object, Object, Object> {
		    private ProgressDialog mProgressDialog;	
		    /**
		     * Written in doInBackground and read in onPostExecute, which the framework runs
		     * afterwards on the UI thread.
		     */
		    private boolean mRegisterSuccess = false;
		    private String mDescription = "";
		    
		    public RegisterAsyncTask() {
		        mProgressDialog = new ProgressDialog(RegisterActivity.this);
		        mProgressDialog.setTitle(R.string.register);
		        mProgressDialog.setMessage(getResources().getString(R.string.waiting));
		        mProgressDialog.setCancelable(false);
		        
		        // Pressing this button also closes the dialog. cancel(true) makes the framework
		        // call the empty onCancelled instead of onPostExecute, so no result is shown.
		        mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.cancel), 
		        		new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_NEUTRAL)
								{
									RegisterAsyncTask.this.cancel(true);
								}
							}
						});
			}

		    @Override
		    protected void onPreExecute() {
		    	mProgressDialog.show();					
		    }

		    @Override
			protected Object doInBackground(Object... params) {
		    	UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
		    	
		    	/*JsonNode
		    	  -- IsSuccess(bool)
		    	  -- Description(String)
		    	*/
		    	JsonNode resultNode = AccountService.registerAccount(userInfo.getCountryCode(), userInfo.getPhoneNumber(), WELVEBEXApplication.getDeviceCarrier(), "Android " + Build.VERSION.SDK_INT, userInfo.getNickname());
			    // The response may carry IsSuccess and Description. A missing IsSuccess, or a
			    // missing Description on failure, falls back to the connection_exception text.
			    mRegisterSuccess = false;
			    
			    if(resultNode.has("IsSuccess"))
			    {
					// asBoolean(false) treats a non-boolean IsSuccess as failure.
					if(resultNode.get("IsSuccess").asBoolean(false))
					{
						// Persisting the flag here is what lets onStart resume at the verification
						// step after a restart.
						userInfo.setRegistered(true);
						userInfo.saveUserInfo();
						mRegisterSuccess = true;
						mDescription = "";
					}
					else
					{
						if(resultNode.has("Description"))
						{
							mDescription = resultNode.get("Description").asText();
						}
						else
						{
							mDescription = ACUtility.getResourceString(R.string.connection_exception);
						}
					}
			    }
			    else
			    {
			    	mDescription = ACUtility.getResourceString(R.string.connection_exception);
			    }
		    	
		        return null;
		    }
	
		    @Override
		    protected void onPostExecute(Object result) {
				mProgressDialog.dismiss();					
				
				if(mRegisterSuccess)
				{
					RegisterActivity.this.showVerifyDialog();
				}
				else
				{
					ACUtility.showErrorAlertView(RegisterActivity.this, mDescription);
				}
		    }
	
		    @Override
		    protected void onCancelled() {
		    }
		}
	}

	/**
	 * One instance serves both the phone and nickname fields; only afterTextChanged does work.
	 */
	private class RegisterUserInputTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			checkRegisterBtnCanClick();
		}
	}

	/**
	 * Keeps the dialog's OK button disabled while the verification field is empty.
	 */
	private class VerifyEditViewTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			checkVerifyOkBtnCanClick();
		}
	}

	private class VerifyOkButtonOnclickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The code is read at click time; the dialog has already closed itself, and
			// onPostExecute reopens it on failure.
			new VerifyAsyncTask(mVerifyEditView.getText().toString()).execute();
		}

		private class VerifyAsyncTask extends AsyncTask<Object, Object, Object> {
		    private ProgressDialog mProgressDialog;	
		    private boolean mVerifySuccess = false;
		    private String mDescription = "";
		    private String mSessionCode = "";
		    
		    /**
		     * The session code is the verification text the user entered and is sent with the
		     * stored country code and phone number.
		     */
		    public VerifyAsyncTask(String sessionCode) {
		    	mSessionCode = sessionCode;
		    	
		        mProgressDialog = new ProgressDialog(RegisterActivity.this);
		        mProgressDialog.setTitle(R.string.register);
		        mProgressDialog.setMessage(getResources().getString(R.string.waiting));
		        mProgressDialog.setCancelable(false);
		        
		        mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.cancel), 
		        		new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_NEUTRAL)
								{
									VerifyAsyncTask.this.cancel(true);
								}
							}
						});
			}

		    @Override
		    protected void onPreExecute() {
		    	mProgressDialog.show();					
		    }

		    @Override
			protected Object doInBackground(Object... params) {
		    	UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
		    	
				/*JsonNode
				  -- IsSuccess(bool)
				  -- Description(String)
				  -- AuthCode(String)
				  -- UserNo(int)
				*/			
		    	JsonNode resultNode = AccountService.verifyAccount(userInfo.getCountryCode(), userInfo.getPhoneNumber(), mSessionCode);
			    mVerifySuccess = false;
			    
			    // All three keys must be present; otherwise the reply counts as a connection
			    // failure, even if IsSuccess is true.
			    if(resultNode.has("IsSuccess") && resultNode.has("AuthCode") && resultNode.has("UserNo"))
			    {
					if(resultNode.get("IsSuccess").asBoolean(false))
					{
						userInfo.setAuthCode(resultNode.get("AuthCode").asText());
						// asInt(0) turns a non-numeric UserNo into 0, which then fails the
						// positive check below.
						userInfo.setUserNo(resultNode.get("UserNo").asInt(0));
						userInfo.saveUserInfo();
						// Success requires a non-empty auth code and a user number above 0;
						// otherwise the generic fail text is shown.
						if(userInfo.getAuthCode().length() > 0 && userInfo.getUserNo() > 0)
						{
							/*加入歡迎訊息*/
							MsgLogRecipientData welcomeMsgData = new MsgLogRecipientData();
							// The welcome entry is written only to the local database, with a new
							// UUID as batch ID and the current formatted time; nothing is sent to
							// the server.
							welcomeMsgData.setBatchID(ACUtility.getUUIDString());
							welcomeMsgData.setMobile("+886900000001");
							welcomeMsgData.setContent(ACUtility.getResourceString(R.string.welcom_to_welvebex));
							welcomeMsgData.setMsgType(1);
							welcomeMsgData.setStatus(0);
							welcomeMsgData.setInOut(0);
							welcomeMsgData.setCreateTime(ACUtility.getNowFormattedDateString());
							welcomeMsgData.setChatID("");
							welcomeMsgData.setChatRecipients("");
							welcomeMsgData.setChannelType(0);
							WELVEBEXApplication.getDBControlSingletonInstance().insertMessage(welcomeMsgData, true);
							
							mVerifySuccess = true;
							mDescription = "";
						}
						else
						{
							mDescription = ACUtility.getResourceString(R.string.fail);
						}
					}
					else
					{
						if(resultNode.has("Description"))
						{
							mDescription = resultNode.get("Description").asText();
						}
						else
						{
							mDescription = ACUtility.getResourceString(R.string.connection_exception);
						}
					}
			    }
			    else
			    {
			    	mDescription = ACUtility.getResourceString(R.string.connection_exception);
			    }
		    	
		        return null;
		    }
	
		    @Override
		    protected void onPostExecute(Object result) {
				mProgressDialog.dismiss();					
				
				// Success leaves the screen. Failure reopens the dialog with an empty field and
				// then shows the error alert over it.
				if(mVerifySuccess)
				{
					RegisterActivity.this.goToMainActivity();
				}
				else
				{
					RegisterActivity.this.showVerifyDialog();					
					ACUtility.showErrorAlertView(RegisterActivity.this, mDescription);
				}
		    }
	
		    @Override
		    protected void onCancelled() {
		    }
		}
	}

	/**
	 * The text is cleared before show and the button is updated after it, because the dialog's
	 * buttons exist only once it has been shown.
	 */
	private void showVerifyDialog() {
		mVerifyEditView.setText("");
		mVerifyAlertDialog.show();

		this.checkVerifyOkBtnCanClick();
	}

	/**
	 * getButton returns null until the dialog has first been shown. For example, setText("") in
	 * the first showVerifyDialog call fires the watcher before show, and the null checks skip that
	 * case.
	 */
	private void checkVerifyOkBtnCanClick() {
		try {
			if(mVerifyAlertDialog != null && mVerifyAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
				if(mVerifyEditView.getText().length() > 0) {
					mVerifyAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					mVerifyAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void goToMainActivity()
	{
		Intent tmpIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP together with finish() removes this screen, so pressing back from MainActivity
		// does not return to registration.
		tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		startActivity(tmpIntent);
		finish();		
	}
}
