/*
 * Carries one calendar event as strings: title, location, notes, all-day flag, begin and end
 * dates, plus a content string and an int type code. pareDataFromJsonNode parses it from a
 * JsonNode, and it is passed between Android components as a Parcelable. Every string starts empty
 * and the type starts at TYPE_OF_CALENDAR, which the parser also sets explicitly. The Parcel
 * writer and the private Parcel constructor share one field order that begins with the int type.
 */
package com.welvebex.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

public class CalendarData implements Parcelable
{
    /**
     * This is the only type code defined here; both the constructor and the parser assign it.
     */
    public static final int TYPE_OF_CALENDAR = 0;

    private int mType;

    // calendar content
    private String mCalendarContent;

    // event title
    private String mEventTitle;

    // event location
    private String mEventLocation;

    // event notes
    private String mEventNotes;

    // allday
    private String mEventAllday;

    // begin date
    private String mEventBeginDate;

    // end date
    private String mEventEndDate;

    public CalendarData()
    {
        mType = TYPE_OF_CALENDAR;
        mCalendarContent = "";
        mEventTitle = "";
        mEventLocation = "";
        mEventNotes = "";
        mEventAllday = "";
        mEventBeginDate = "";
        mEventEndDate = "";
    }

    public int getType()
    {
        return mType;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public String getCalendarContent()
    {
        return mCalendarContent;
    }

    public void setCalendarContent(String calendarContent)
    {
        mCalendarContent = calendarContent;
    }

    public String getEventTitle()
    {
        return mEventTitle;
    }

    public void setEventTitle(String eventTitle)
    {
        mEventTitle = eventTitle;
    }

    public String getEventLocation()
    {
        return mEventLocation;
    }

    public void setEventLocation(String eventLocation)
	{
	    mEventLocation = eventLocation;
	}

    public String getEventNotes()
    {
        return mEventNotes;
    }

    public void setEventNotes(String eventNotes)
    {
        mEventNotes = eventNotes;
    }

    public String getEventAllday()
    {
        return mEventAllday;
    }

    public void setEventAllday(String eventAllday)
    {
    	mEventAllday = eventAllday;
    }

    public String getEventBeginDate()
    {
        return mEventBeginDate;
    }

    public void setEventBeginDate(String eventBeginDate)
    {
        mEventBeginDate = eventBeginDate;
    }

    public String getEventEndDate()
    {
        return mEventEndDate;
    }

    public void setEventEndDate(String eventEndDate)
    {
        mEventEndDate = eventEndDate;
    }

	@Override
    public int describeContents()
	{
	    return 0;
	}

	@Override
    public void writeToParcel(Parcel dest, int flags)
	{
		// The type goes first as an int, followed by the seven strings in this sequence. The
		// Parcel constructor depends on that exact order.
		dest.writeInt(this.mType);
		dest.writeString(this.mCalendarContent);
		dest.writeString(this.mEventTitle);
		dest.writeString(this.mEventLocation);
		dest.writeString(this.mEventNotes);
		dest.writeString(this.mEventAllday);
		dest.writeString(this.mEventBeginDate);
		dest.writeString(this.mEventEndDate);
	}

	public static final Parcelable.Creator<CalendarData> CREATOR = new Parcelable.Creator<CalendarData>()
	{
		@Override
		public CalendarData createFromParcel(Parcel in)
		{
		    return new CalendarData(in);
		}

		@Override
		public CalendarData[] newArray(int size)
		{
		    return new CalendarData[size];
		}
	};

	private CalendarData(Parcel in)
	{
		this.mType = in.readInt();
		this.mCalendarContent = in.readString();
		this.mEventTitle = in.readString();
		this.mEventLocation = in.readString();
		this.mEventNotes = in.readString();
		this.mEventAllday = in.readString();
		this.mEventBeginDate = in.readString();
		this.mEventEndDate = in.readString();
	}

    /**
     * Builds a default instance and fills each field only when its key exists and holds a JSON
     * string. Numbers, booleans or objects under those keys are ignored, and the field stays
     * empty; CalendarContent is not set here. If dataNode is null, the first has call throws, the
     * exception is printed, and the defaults are returned, so callers get an object rather than an
     * exception.
     */
    public static CalendarData pareDataFromJsonNode(JsonNode dataNode)
    {
        CalendarData chData = new CalendarData();

        try
        {
            chData.setType(TYPE_OF_CALENDAR);

            if (dataNode.has("Title") && dataNode.get("Title").isTextual())
            {
                chData.setEventTitle(dataNode.get("Title").asText());
            }

            if (dataNode.has("Location") && dataNode.get("Location").isTextual())
            {
                chData.setEventLocation(dataNode.get("Location").asText());
            }

            if (dataNode.has("Notes") && dataNode.get("Notes").isTextual())
            {
                chData.setEventNotes(dataNode.get("Notes").asText());
            }

            // AllDay must arrive as text. A quoted "true" is kept as given, while a bare JSON true
            // fails isTextual and leaves the field an empty string.
            if (dataNode.has("AllDay") && dataNode.get("AllDay").isTextual())
            {
                chData.setEventAllday(dataNode.get("AllDay").asText());
            }

            // The JSON keys StartDate and EndDate feed the begin and end date fields. The date
            // text is stored as given, without parsing or checking that the end follows the begin.
            if (dataNode.has("StartDate") && dataNode.get("StartDate").isTextual())
            {
                chData.setEventBeginDate(dataNode.get("StartDate").asText());
            }

            if (dataNode.has("EndDate") && dataNode.get("EndDate").isTextual())
            {
                chData.setEventEndDate(dataNode.get("EndDate").asText());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return chData;
    }
}
