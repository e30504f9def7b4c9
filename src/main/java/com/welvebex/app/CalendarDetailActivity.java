/*
 * Shows one calendar event passed in as a parcelable CalendarData extra and, when the add button
 * is pressed, writes it to the device calendar through the calendar content provider. onCreate
 * binds the views and fills them from the extra, reformatting the begin and end date strings from
 * the ACUtility.TIMEz pattern to the ACUtility.TIME pattern. The add handler takes the first
 * calendar row's id, inserts the event with start and end in epoch milliseconds, then inserts a
 * reminder keyed by the new event's id, so the two inserts must run in that order. Cancel and the
 * home action only close the activity.
 */
package com.welvebex.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.data.CalendarData;
import com.welvebex.app.util.ACUtility;

import java.text.ParseException;

public class CalendarDetailActivity extends WELVEBEXBaseActivity {

	public static final String KEY_OF_CALENDAR_DATA = "KEY_OF_CALENDAR_DATA";
	/**
	 * Content URIs for the calendars, events and reminders tables; each is parsed with Uri.parse
	 * at the point of use.
	 */
	private static String calanderURL = "content://com.android.calendar/calendars";
	private static String calanderEventURL = "content://com.android.calendar/events";
	private static String calanderRemiderURL = "content://com.android.calendar/reminders";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_detail);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		mAddToCalendarButton = (Button)findViewById(R.id.buttonAddToCalendar);	
		mCancelButton = (Button)findViewById(R.id.buttonCancel);
		
		mCalendarData = (CalendarData) getIntent().getParcelableExtra(KEY_OF_CALENDAR_DATA);		

		getSupportActionBar().setTitle(R.string.add_to_the_calendar);
				
		textViewSubject = (TextView)findViewById(R.id.textViewSubject);
		textViewLocation = (TextView)findViewById(R.id.textViewLocation);
		textViewNote = (TextView)findViewById(R.id.textViewNote);
		textViewAllDay = (TextView)findViewById(R.id.textViewAllDay);
		textViewBeginDate = (TextView)findViewById(R.id.textViewBeginDate);
		textViewEndDate = (TextView)findViewById(R.id.textViewEndDate);
		
		try {
			textViewSubject.setText(mCalendarData.getEventTitle());
			textViewLocation.setText(mCalendarData.getEventLocation());
			// Notes stored as the literal text "null" are shown as empty, and an all-day value of
			// "0" shows "No" while any other value shows "Yes".
			textViewNote.setText(mCalendarData.getEventNotes().equals("null") ? "" : mCalendarData.getEventNotes());
			textViewAllDay.setText(mCalendarData.getEventAllday().equals("0") ? "No" : "Yes");
			// Dates arrive as TIMEz-formatted strings; a ParseException on the begin date skips
			// the end date too, because one catch covers the whole block.
			textViewBeginDate.setText(ACUtility.TIME.format(ACUtility.TIMEz.parse(mCalendarData.getEventBeginDate())));
			textViewEndDate.setText(ACUtility.TIME.format(ACUtility.TIMEz.parse(mCalendarData.getEventEndDate())));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		mAddToCalendarButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					try {
						/* ------------ Add Calendar Event ---*/
						String calIDString = "";
						
						// The cursor is closed after reading, and a null cursor falls through to the outer
						// catch.
						Cursor userCursor = getContentResolver().query(Uri.parse(calanderURL), null, null, null, null); 
						
						try {
							// Only the first calendar row is used; with no rows, calIDString stays
							// empty and that empty string is what goes into CALENDAR_ID.
							if (userCursor.getCount() > 0) {
							    userCursor.moveToFirst();
							    calIDString = userCursor.getString(userCursor.getColumnIndex(Calendars._ID));
							}
						} finally {
							userCursor.close();
						}
						
						// Date.getTime gives milliseconds since the epoch, the unit DTSTART and
						// DTEND hold.
						Long eventBeginLong = Long.valueOf(ACUtility.TIMEz.parse(mCalendarData.getEventBeginDate()).getTime());
						Long eventEndLong = Long.valueOf(ACUtility.TIMEz.parse(mCalendarData.getEventEndDate()).getTime());
						
						ContentValues event = new ContentValues();
				        event.put(Events.TITLE, mCalendarData.getEventTitle());
				        event.put(Events.DESCRIPTION, mCalendarData.getEventNotes());
				        event.put(Events.EVENT_LOCATION, mCalendarData.getEventLocation());
				        event.put(Events.CALENDAR_ID, calIDString);				 
				        event.put(Events.DTSTART, eventBeginLong);
				        event.put(Events.DTEND, eventEndLong);
				        // HAS_ALARM is set to 1 to match the reminder row inserted for this event
				        // below.
				        event.put(Events.HAS_ALARM, 1);
				        event.put(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
				        
				        Uri uri = getContentResolver().insert(Uri.parse(calanderEventURL), event);
				        
				        // The insert returns the new row's URI, whose last path segment is the
				        // event id; a null URI throws here, the outer catch swallows it, and the
				        // activity stays open without a toast.
				        long eventID = Long.parseLong(uri.getLastPathSegment());
				        
				        ContentValues reminders = new ContentValues();
				        reminders.put(Reminders.EVENT_ID, eventID);
				        // The reminder fires 10 minutes before the event start.
				        reminders.put(Reminders.MINUTES, 10);
				         
				        getContentResolver().insert(Uri.parse(calanderRemiderURL), reminders);
				        
			    		Toast.makeText(CalendarDetailActivity.this, 
			    				R.string.save_success, Toast.LENGTH_LONG).show();
			    		// Reached only after both inserts succeed, so any failure leaves the
			    		// screen open for another try.
			    		CalendarDetailActivity.this.finish();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
		
		mCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CalendarDetailActivity.this.finish();
			}			
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {

        boolean result = true;

        switch (pItem.getItemId()) {
            // The up/home action closes the screen without adding anything.
            case android.R.id.home: {
                finish();
                break;
            }

            default:
                result = super.onOptionsItemSelected(pItem);
                break;
        }

        return result;
    }
	
	private Button mAddToCalendarButton = null;
	private Button mCancelButton = null;
	private CalendarData mCalendarData;
	
	private TextView textViewSubject = null;
	private TextView textViewLocation = null;
	private TextView textViewNote = null;
	private TextView textViewAllDay = null;
	private TextView textViewBeginDate = null;
	private TextView textViewEndDate = null;
	
}
