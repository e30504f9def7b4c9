/*
 * Lets the user pick one country entry from a list loaded from a bundled JSON raw resource, and
 * returns it to the caller as an activity result. onCreate starts a background task that parses
 * the resource into mCountryDataList and then hands that list to the list adapter. The action-bar
 * search field feeds each edit to a text watcher, which cancels the previous filter task and
 * starts a new one over that same full list. Tapping a row puts the chosen CountryCodeData into
 * the result Intent under KEY_OF_COUNTRY_CODE_SELECTOR_RESULT with RESULT_OK, while the home
 * button finishes with RESULT_CANCELED. The adapter shows whichever list was set last, so the full
 * list and filtered lists replace each other.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.data.CountryCodeData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class CountryCodeSelectorActivity extends WELVEBEXBaseActivity {

    /**
     * 選擇結果放在Intent中的key
     */
    public final static String KEY_OF_COUNTRY_CODE_SELECTOR_RESULT = "CountryCodeSelectorResultKey";

    /**
     * Field names read from each JSON array element. Every element needs all three, because
     * doInBackground calls asText on whatever get returns, and Jackson's get returns null for a
     * missing field.
     */
    private final static String KEY_OF_ISO_CODE = "ISOCode";
    private final static String KEY_OF_COUNTRY_NAME = "CountryName";
    private final static String KEY_OF_COUNTRY_CODE = "CountryCode";

    private ListView mCountryCodeListView;
    private CountryCodeListViewAdapter mListViewAdapter = new CountryCodeListViewAdapter();
    /**
     * The full parsed list. The init task replaces it as a whole, and every search task reads it
     * as its source, so filtering never shrinks it.
     */
    private ArrayList<CountryCodeData> mCountryDataList = new ArrayList<CountryCodeData>();

    // 搜尋字串
    private EditText mSearchEditView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView, because Android rejects window features requested
        // after the content is set. The feature backs the spinner that
        // setSupportProgressBarIndeterminateVisibility toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_country_code_selector);

        // 顯示Back按鈕
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // listView
        mCountryCodeListView = (ListView) findViewById(R.id.listViewCountryCode);

        // 初始化清單
        final CountryCodeListViewInitAsyncTask asyncTask = new CountryCodeListViewInitAsyncTask();
        // The task starts before the adapter is attached. The adapter begins with an empty list,
        // and the task's onPostExecute runs on the UI thread later to swap in the data.
        asyncTask.execute();

        mCountryCodeListView.setOnItemClickListener(new CountryCodeListItemClickListener());
        mCountryCodeListView.setAdapter(mListViewAdapter);

        // 建立searchEditText
        final LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The search field is built here but only appears in the action bar once
        // onCreateOptionsMenu sets it as the search item's action view. The watcher is attached
        // now so that it is ready before the menu exists.
        mSearchEditView = (EditText) inflater.inflate(R.layout.edit_text_search_bar, null);
        mSearchEditView.addTextChangedListener(new CountryCodeSearchTextWatcher());
        mSearchEditView.setHint(R.string.please_enter_a_word);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reports cancellation, so the caller receives no selection.
                setResult(RESULT_CANCELED);
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem searchMenu = menu.add("Search");
        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text makes the watcher start an empty-keyword search, which
                // restores the full list.
                mSearchEditView.setText("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Moves focus to the field when the search expands so the user can type at once.
                mSearchEditView.requestFocusFromTouch();

                return true;
            }

        }).setIcon(R.drawable.abs__ic_search).setActionView(mSearchEditView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    /**
     * 初始化國碼清單
     *
     */
    private class CountryCodeListViewInitAsyncTask extends
            AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            // Shows the spinner while parsing runs; onPostExecute hides it again.
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Object doInBackground(Object... paramArrayOfParams) {
            // Parsing runs off the UI thread. A root that is not an array leaves the list empty
            // instead of failing.
            final JsonNode rootNode = ACUtility.readJsonNode(getResources().openRawResource(R.raw.country_code_json));
            final ArrayList<CountryCodeData> tmpList = new ArrayList<>();
            if (rootNode.isArray()) {
                Iterator<JsonNode> iterator = rootNode.elements();
                while (iterator.hasNext()) {
                    final JsonNode tmpNode = iterator.next();
                    CountryCodeData tmpData = new CountryCodeData();
                    tmpData.setISOCode(tmpNode.get(KEY_OF_ISO_CODE).asText());
                    tmpData.setCountryCode(tmpNode.get(KEY_OF_COUNTRY_CODE).asText());
                    tmpData.setCountryName(tmpNode.get(KEY_OF_COUNTRY_NAME).asText());

                    tmpList.add(tmpData);
                }
            }
            // Assigns the whole new list in one step rather than filling the shared field in
            // place.
            mCountryDataList = tmpList;
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Shows the full list and replaces any search results set before this point.
            mListViewAdapter.setDataList(mCountryDataList);
            mListViewAdapter.notifyDataSetChanged();
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * 國碼清單的點擊處理
     */
    private class CountryCodeListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listView, View itemView, int position, long key) {
            final Intent resultIntent = new Intent();
            // getItem returns null for a position past the end of the adapter's current list. In
            // that case the click is ignored and the activity stays open.
            final Object dataObj = mListViewAdapter.getItem(position);
            if (dataObj != null) {
                final CountryCodeData resultData = (CountryCodeData) dataObj;
                resultIntent.putExtra(KEY_OF_COUNTRY_CODE_SELECTOR_RESULT, resultData);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * 國碼清單搜尋的TextWatcher
     */
    private class CountryCodeSearchTextWatcher implements TextWatcher {

        /**
         * The most recent search task, kept so that the next edit can cancel it before starting
         * another.
         */
        private SearchCountryCodeAsyncTask mSearchTask = null;

        @Override
        public void afterTextChanged(Editable arg0) {
            if (mSearchTask != null) {
                // cancel(true) only flags the task and interrupts it. The loop in doInBackground
                // polls isCancelled, and a cancelled AsyncTask never runs onPostExecute, so stale
                // results cannot overwrite newer ones.
                mSearchTask.cancel(true);
            }

            // Each keyword needs a new task, because an AsyncTask instance can execute only once.
            mSearchTask = new SearchCountryCodeAsyncTask(arg0.toString());
            mSearchTask.execute();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }


        /**
         * 執行國碼清單搜尋任務
         *
         */
        private class SearchCountryCodeAsyncTask extends AsyncTask<Object, Object, Object> {

            private String mSearchKeyword;
            /**
             * Results are collected in a list private to this task and reach the adapter only in
             * onPostExecute.
             */
            private ArrayList<CountryCodeData> mSearchDataList = new ArrayList<CountryCodeData>();

            public SearchCountryCodeAsyncTask(String keyword) {
                mSearchKeyword = keyword;
            }

            @Override
            protected Object doInBackground(Object... paramArrayOfParams) {

                // An empty keyword copies the full list, so clearing the field shows every entry
                // again.
                if (mSearchKeyword.length() > 0) {
                    Iterator<CountryCodeData> iterator = mCountryDataList.iterator();
                    while (iterator.hasNext()) {
                        CountryCodeData tmpCountryData = iterator.next();

                        // Checked once per entry so that a cancelled task stops early.
                        if (isCancelled()) {
                            return null;
                        }

                        //用國碼比對
                        if (tmpCountryData.getCountryCode().toLowerCase(Locale.US)
                                .contains(mSearchKeyword.toLowerCase(Locale.US))) {
                            // Matching is a case-insensitive substring test against the country
                            // code, then the name, then the ISO code, and continue adds each entry
                            // at most once. For example, the keyword "Ab" becomes "ab" and matches
                            // the name "Xabc".
                            mSearchDataList.add(tmpCountryData);
                            continue;
                        }

                        //用國名比對
                        if (tmpCountryData.getCountryName().toLowerCase(Locale.US)
                                .contains(mSearchKeyword.toLowerCase(Locale.US))) {
                            mSearchDataList.add(tmpCountryData);
                            continue;
                        }

                        //用ISO碼比對
                        if (tmpCountryData.getISOCode().toLowerCase(Locale.US)
                                .contains(mSearchKeyword.toLowerCase(Locale.US))) {
                            mSearchDataList.add(tmpCountryData);
                            continue;
                        }
                    }
                } else {
                    mSearchDataList.addAll(mCountryDataList);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Replaces whatever list the adapter currently shows, including the full list.
                mListViewAdapter.setDataList(mSearchDataList);
                mListViewAdapter.notifyDataSetChanged();
                setSupportProgressBarIndeterminateVisibility(false);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }
    }

    /**
     * 國碼清單的adapter
     */
    private class CountryCodeListViewAdapter extends BaseAdapter {

        /**
         * Starts empty so the list view can be attached before any data is loaded.
         */
        private ArrayList<CountryCodeData> mDataList = new ArrayList<>();

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or beyond the size yield null, and callers treat null as no data.
            return (mDataList.size() > position) ? mDataList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click listener looks items up by position, not by this
            // id.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            View view = convertView;
            // A new row is inflated and its holder stored as the tag. Recycled rows reuse that
            // holder and skip findViewById.
            if (view == null) {
                //新的view，需要重新inflate
                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_view_item_country_code, null);
                vh = new ViewHolder();
                vh.countryNameTextView = (TextView) view.findViewById(R.id.textViewCountryName);
                vh.countryCodeTextView = (TextView) view.findViewById(R.id.textViewCountryCode);

                view.setTag(vh);
            } else {
                //重複使用舊的view，不需要重新findView
                vh = (ViewHolder) view.getTag();
            }

            CountryCodeData tmpData;
            final Object dataObj = getItem(position);
            // For a null item both texts are cleared, so a recycled row does not keep showing old
            // data.
            if (dataObj != null) {
                tmpData = (CountryCodeData) dataObj;

                vh.countryNameTextView.setText(tmpData.getCountryName());
                vh.countryCodeTextView.setText(tmpData.getCountryCode());
            } else {
                vh.countryNameTextView.setText("");
                vh.countryCodeTextView.setText("");
            }

            return view;
        }


        public void setDataList(ArrayList<CountryCodeData> dataList) {
            // Stores the given list itself rather than a copy. The caller must call
            // notifyDataSetChanged afterwards, as both tasks do.
            mDataList = dataList;
        }

        class ViewHolder {
            TextView countryNameTextView;
            TextView countryCodeTextView;
        }
    }
}
