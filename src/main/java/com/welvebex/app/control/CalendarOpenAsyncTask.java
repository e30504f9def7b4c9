/*
 * Opens a calendar entry from a tap. For TYPE_OF_CALENDAR entries, it shows a loading toast,
 * parses the JSON content on a background thread into a full CalendarData, and starts
 * CalendarDetailActivity with it. For any other type, no parsing is done and the content is opened
 * as a URL. mCalendarData is shared across the three phases and is replaced during the background
 * step.
 */
package com.welvebex.app.control;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvebex.app.CalendarDetailActivity;
import com.welvebex.app.R;
import com.welvebex.app.data.CalendarData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Calendar連結開啟AsyncTask
 */
public class CalendarOpenAsyncTask extends AsyncTask<Object, Object, Object>
{
    //region Member Variables
    private Context mContext;
    /**
     * Replaced by the parsed object in doInBackground, or set to null when parsing throws.
     */
    private CalendarData mCalendarData;
    //endregion

    /**
     * 建構式
     *
     * @param context      Context
     * @param calendarData CalendarData
     */
    public CalendarOpenAsyncTask(Context context, CalendarData calendarData)
    {
        super();
        mContext = context;
        mCalendarData = calendarData;
    }

    protected void onPreExecute()
    {
        try
        {
            // The toast appears only for calendar entries, because other types do no background
            // work.
            if(mCalendarData.getType() == CalendarData.TYPE_OF_CALENDAR){
                Toast.makeText(mContext, R.string.loading, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected Object doInBackground(Object... params)
    {
        try
        {
            if(mCalendarData.getType() == CalendarData.TYPE_OF_CALENDAR) {
                // On parse failure the exception is logged and mCalendarData is cleared, so
                // nothing is opened.
                JsonNode chDataNode = ACUtility.readJsonNode(mCalendarData.getCalendarContent());
                // The parsed object takes the place of the input, so onPostExecute checks the type
                // of the parsed data.
                mCalendarData = CalendarData.pareDataFromJsonNode(chDataNode);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            mCalendarData = null;
        }
        return null;
    }

    protected void onPostExecute(Object result)
    {
        try
        {
            // If parsing failed, mCalendarData is null. getType then throws here and the catch
            // block logs it.
            if(mCalendarData.getType() == CalendarData.TYPE_OF_CALENDAR){
                if (mCalendarData != null) {
                    Intent tmpIntent = new Intent(mContext, CalendarDetailActivity.class);
                    // CalendarDetailActivity must read the entry under this same key.
                    tmpIntent.putExtra("KEY_OF_CALENDAR_DATA", mCalendarData);
                    mContext.startActivity(tmpIntent);
                }
            }else{
                // For non-calendar types, the stored content is treated as a URL and passed on
                // unparsed.
                ACUtility.openUrl(mContext, mCalendarData.getCalendarContent());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
