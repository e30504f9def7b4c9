/*
 * Lets the user pick one or more contacts from the app's contact list and returns them to the
 * caller as a parcelable list result. onCreate copies the contacts singleton's array into
 * mContactsList, and onResume pushes that list and the selection list mContactSelectedList into
 * the adapter, which keeps its own copy of the selection for drawing check boxes. Item clicks
 * toggle membership, select-all adds every currently shown contact on a background task, and a
 * search field in the action bar filters mContactsList on another background task that replaces
 * the adapter's list. After each change the OK button's text and enabled state are recomputed;
 * pressing it sets RESULT_OK with the selection and finishes.
 */
package com.welvebex.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.util.ArrayList;
import java.util.Locale;

public class ContactSelectorActivity extends WELVEBEXBaseActivity {

	/**
	 * Shows whichever list setDataList last gave it (full or filtered) and checks each row whose
	 * contact is in its own copy of the selection, so callers must call setSelectedDataList after
	 * changing mContactSelectedList or the check boxes lag behind.
	 */
	private class ContactsListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Retrieve number of list item
			return mDataList.size();
		}

		@Override
    	public Object getItem(int position) {
			// Out-of-range positions yield null, which getView draws as a blank, unchecked row.
			return mDataList.size() > position ? mDataList.get(position) : null;
    	}

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart by position only, as the click
            // listener does.
            return 0;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			View v = convertView;

			// A recycled row reuses the ViewHolder stored in its tag; only a newly inflated row
			// does the findViewById lookups.
			if (v == null) {
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.list_view_item_contact_selector, null);

	            vh = new ViewHolder();
	            vh.titleTextView = (TextView) v.findViewById(R.id.textViewTitle);
	            vh.subTitleTextView = (TextView) v.findViewById(R.id.textViewSubTitle);
	            vh.iconImageView = (ACImageView) v.findViewById(R.id.imageViewIcon);
	            vh.contactCheckBox = (CheckBox) v.findViewById(R.id.checkBoxContact);
	            vh.iconImageView.setPlaceholderImage(R.drawable.unknown);
	            v.setTag(vh);
	        } else {
	            vh = (ViewHolder) v.getTag();
	        }
			
			final Object dataObj = getItem(position);
			
			if(dataObj != null) {
				ContactData data = (ContactData) dataObj;

				vh.titleTextView.setText(data.getName());
				vh.subTitleTextView.setText(data.getDisplayMobile());
				
				// A null or empty file name clears the image, so a recycled row does not keep the
				// previous contact's photo.
				if(!ACUtility.isNullOrEmptyString(data.getPhotoFileName())) {
	                vh.iconImageView.setImageFileName(data.getPhotoFileName());
	            } else {
	                vh.iconImageView.setImageFileName(null);
	            }
				
				// Membership is tested with List.contains, so it relies on ContactData's equals.
				if(mSelectedList.contains(data)) {
					 vh.contactCheckBox.setChecked(true);
				} else {
					vh.contactCheckBox.setChecked(false);
				}
			} else {
				vh.titleTextView.setText("");
				vh.subTitleTextView.setText("");
				vh.iconImageView.setImageFileName(null);
				vh.contactCheckBox.setChecked(false);
			}
			
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		class ViewHolder {

			TextView titleTextView;
			TextView subTitleTextView;
			ACImageView iconImageView;
			CheckBox contactCheckBox;
		}
		
		/**
		 * Stores the reference, not a copy: after onResume the adapter shares mContactsList, and
		 * after a search it holds that task's result list.
		 */
		public void setDataList(ArrayList<ContactData> dataList) {
			mDataList = dataList;
		}
		
		public ArrayList<ContactData> getDataList() {
			return mDataList;
		}
		
		public void setSelectedDataList(ArrayList<ContactData> selectedDataList) {
			// Copied so later toggles in the activity's list only show once they are pushed here
			// again.
			mSelectedList = new ArrayList<ContactData>(selectedDataList);
		}
		
		private ArrayList<ContactData> mDataList = new ArrayList<ContactData>();
		private ArrayList<ContactData> mSelectedList = new ArrayList<ContactData>();
	}
	
	/**
	 * Toggles the selection of the clicked contact.
	 * */
	private class ContactsListItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Flips the clicked view's selected flag; the check box itself is redrawn from the
			// adapter's selection copy after notifyDataSetChanged.
			boolean isCurrentSelected = arg1.isSelected();
			arg1.setSelected(!isCurrentSelected);
			Object dataObj = mContactsListViewAdapter.getItem(arg2);
			
			if(dataObj != null) {
				ContactData contactData = (ContactData) dataObj;
				
				// A contact already selected is removed, so repeated clicks alternate and never
				// add duplicates.
				if(!mContactSelectedList.contains(contactData)) {
					mContactSelectedList.add(contactData);
				} else {
					mContactSelectedList.remove(contactData);
				}
				
				mContactsListViewAdapter.setSelectedDataList(mContactSelectedList);
				updateOkButtonState();
				mContactsListViewAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private class SelectAllButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// A new task runs per click; the button stays disabled from onPreExecute to
			// onPostExecute, so runs do not overlap.
			new ContactSelectAllAsyncTask().execute();
		}
		
	    private class ContactSelectAllAsyncTask extends AsyncTask<Object, Object, Object> {
	        /**
	         * Copies the selection when the task is created; onPostExecute merges only the newly
	         * added contacts, so clicks during the background run are kept.
	         */
	        private ArrayList<ContactData> mSelectedList = new ArrayList<ContactData>(mContactSelectedList);
	        private ArrayList<ContactData> mAddedList = new ArrayList<ContactData>();
	        
	        public ContactSelectAllAsyncTask() {
	            
	        }

	        @Override
	        protected void onPreExecute() {
	        	mSelectAllButton.setEnabled(false);
	        }
	        
	        @Override
	        protected Object doInBackground(Object... params) {
	            // Reads the adapter's current list, so while a search is active only the filtered
	            // contacts are added.
	            ArrayList<ContactData> currentContactList = mContactsListViewAdapter.getDataList();
	            
	            for(ContactData contact : currentContactList) {
	                if(!mSelectedList.contains(contact)) {
	                    mSelectedList.add(contact);
	                    // mAddedList records only contacts new relative to the snapshot; e.g.
	                    // snapshot {A} and shown {A, B, C} give mAddedList {B, C}.
	                    mAddedList.add(contact);
	                }
	            }
	            
	            return null;
	        }
	        
	        @Override
	        protected void onPostExecute(Object result) {
	        	mSelectAllButton.setEnabled(true);
	        	for(ContactData contact : mAddedList) {
	        		// Rechecked against the live list because a click during the background run
	        		// may already have added the contact.
	        		if(!mContactSelectedList.contains(contact)) {
	        			mContactSelectedList.add(contact);
	        		}
	        	}
	        	mContactsListViewAdapter.setSelectedDataList(mContactSelectedList);
	            mContactsListViewAdapter.notifyDataSetChanged();
	            updateOkButtonState();
	        }
	    }
	}
	
	private class ContactSearchTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
        	// cancel(true) makes the old task stop at its next isCancelled check and keeps its
        	// onPostExecute from running, so only the latest keyword's results reach the adapter.
        	if(mSearchTask != null) {
        		mSearchTask.cancel(true);
        	}

        	mSearchTask = new ContactsSearchAsyncTask(s.toString());
        	
        	// The argument array is ignored by doInBackground.
        	mSearchTask.execute(new Object[1]);
		}
		
		private class ContactsSearchAsyncTask extends AsyncTask<Object, Object, Object> {
			private ArrayList<ContactData> mSearchDataList = new ArrayList<ContactData>();
			private String mSearchKeyword = null;
			
			public ContactsSearchAsyncTask(String keyword) {
				mSearchKeyword = keyword;
			}
			
			@Override
			protected Object doInBackground(Object... arg0) {
			    // An empty keyword copies every contact, which restores the full list.
			    if(mSearchKeyword.length() > 0) {
					for(ContactData data : mContactsList) {
						if(isCancelled()) {
							return null;
						}
						
						// Case-insensitive substring match on name, then mobile, then display
						// mobile; continue after the first hit adds each contact at most once,
						// e.g. keyword "Ann" matches the name "Joanna".
						if(data.getName().toLowerCase(Locale.US).contains(mSearchKeyword.toLowerCase(Locale.US))) {
						    mSearchDataList.add(data);
						    continue;
						} else if(data.getMobile().toLowerCase(Locale.US).contains(mSearchKeyword.toLowerCase(Locale.US))) {
							mSearchDataList.add(data);
							continue;
						} else if(data.getDisplayMobile().toLowerCase(Locale.US).contains(mSearchKeyword.toLowerCase(Locale.US))) {
							mSearchDataList.add(data);
							continue;
						}
					}
				} else {
					mSearchDataList.addAll(mContactsList);
				}
				
				return null;
			}
			
			protected void onPostExecute(Object result) {
				// The adapter gets the task's own list, so filtering never changes mContactsList.
				mContactsListViewAdapter.setDataList(mSearchDataList);
				mContactsListViewAdapter.notifyDataSetChanged();
				// Hides the action bar's indeterminate progress indicator once results are shown.
				setSupportProgressBarIndeterminateVisibility(false);
			};
			
			protected void onCancelled() {
				super.onCancelled();
			}
		}
		
		private ContactsSearchAsyncTask mSearchTask = null;
	}

	public static final String KEY_OF_CONTACT_SELECTED_LIST = "KEY_OF_CONTACT_SELECTED_LIST";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_selector);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.choose_contact);
		
		mContactsListView = (ListView)findViewById(R.id.listViewContacts);
		mSelectAllButton = (Button) findViewById(R.id.buttonSelectAll);
		mOkButton = (Button) findViewById(R.id.buttonOk);
		
		mContactsListViewAdapter = new ContactsListViewAdapter();
		mContactsListView.setAdapter(mContactsListViewAdapter);
		mContactsListView.setOnItemClickListener(new ContactsListItemClickListener());
		mSelectAllButton.setOnClickListener(new SelectAllButtonOnClickListener());
		mOkButton.setOnClickListener(mOkButtonOnClickListener);
		
		// Inflated with the action bar's themed context so the search field is styled like the
		// action bar.
		LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        mSearchEditView = (EditText) inflater.inflate(R.layout.edit_text_search_bar, null);
        mSearchEditView.addTextChangedListener(new ContactSearchTextWatcher());
        mSearchEditView.setHint(R.string.please_enter_a_word);
        
        // A copy, so later changes to the singleton's array do not alter this screen's list.
        mContactsList = new ArrayList<ContactData>(WELVEBEXApplication.getContactsSingletonInstance().getAppUserContactArray());
        // The selection starts empty; a saved state replaces both lists in onRestoreInstanceState,
        // which runs before onResume pushes them into the adapter.
        mContactSelectedList = new ArrayList<ContactData>();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("mContactsList", mContactsList);
		outState.putParcelableArrayList("mContactSelectedList", mContactSelectedList);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    try {
	    	// If reading fails partway, whichever list was not yet read keeps its value from
	    	// onCreate.
	    	mContactsList = savedInstanceState.getParcelableArrayList("mContactsList");
	    	mContactSelectedList = savedInstanceState.getParcelableArrayList("mContactSelectedList");
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mContactsListViewAdapter.setDataList(mContactsList);
		mContactsListViewAdapter.setSelectedDataList(mContactSelectedList);
		mContactsListViewAdapter.notifyDataSetChanged();
		updateOkButtonState();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		MenuItem searchItem = pMenu.add("Search").setOnActionExpandListener(new OnActionExpandListener(){

	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem arg0) {
	                // Clearing the text fires the watcher with an empty keyword, which restores
	                // the full contact list on collapse.
	                mSearchEditView.setText("");
	                return true;
	            }

	            @Override
	            public boolean onMenuItemActionExpand(MenuItem arg0) {
	            	mSearchEditView.requestFocusFromTouch();
	                return true;
	            }            
	        });
		
		searchItem.setIcon(R.drawable.abs__ic_search);
		searchItem.setActionView(mSearchEditView);
		// COLLAPSE_ACTION_VIEW lets the search field expand in place of the icon and collapse
		// back.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {

        boolean result = true;

        switch (pItem.getItemId()) {
            case android.R.id.home: {
                // Leaving through the home action reports RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
            	finish();
                break;
            }

            default:
                result = super.onOptionsItemSelected(pItem);
                break;
        }

        return result;
    }
	
	/**
	 * Enables OK only with at least one selection; one contact shows the send_to text followed by
	 * the name, and more show chat_with_people formatted with the count, e.g. 3 selected fills in
	 * 3.
	 */
	private void updateOkButtonState() {
	    if(mContactSelectedList.size() > 0) {
            mOkButton.setEnabled(true);
            
            if(mContactSelectedList.size() == 1) {
                ContactData contact = mContactSelectedList.get(0);
                mOkButton.setText(ACUtility.getResourceString(R.string.send_to) + contact.getName());
            } else {
                mOkButton.setText(String.format(ACUtility.getResourceString(R.string.chat_with_people), mContactSelectedList.size()));
            }
        } else {
            mOkButton.setEnabled(false);
            mOkButton.setText(ACUtility.getResourceString(R.string.ok));
        }
	}
	
	private ListView mContactsListView = null;
	private Button mSelectAllButton = null;
	private ContactsListViewAdapter mContactsListViewAdapter;
	private ArrayList<ContactData> mContactsList;
	private ArrayList<ContactData> mContactSelectedList;
	private EditText mSearchEditView;
	private Button mOkButton = null;
	
	private OnClickListener mOkButtonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Guards against an empty selection even though the button is disabled in that case;
            // the selection goes back as a parcelable list extra under
            // KEY_OF_CONTACT_SELECTED_LIST.
            if(mContactSelectedList.size() > 0) {
                // Close activity if exists contact selected
                Intent resultIntent = new Intent();
                resultIntent.putParcelableArrayListExtra(KEY_OF_CONTACT_SELECTED_LIST, mContactSelectedList);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
	    
	};
	
}
