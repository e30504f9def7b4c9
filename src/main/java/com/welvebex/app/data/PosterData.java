package com.welvebex.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A poster (banner) from PosterService: Icon is a file under upload/ad/; Type 1 means PostContent
 * is a channel's JSON, any other type that it is a URL.
 */
public class PosterData implements Parcelable
{
    private String mIcon;

    private int mType;

    private String mPostContent;

    public PosterData()
    {
        mIcon = "";
        mType = 0;
        mPostContent = "";
    }

    public String getIcon()
    {
        return mIcon;
    }

    public void setIcon(String icon)
    {
        mIcon = icon;
    }

    public int getType()
    {
        return mType;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public String getPostContent()
    {
        return mPostContent;
    }

    public void setPostContent(String postContent)
    {
        mPostContent = postContent;
    }

    /**
     * Reads the keys Icon, Type and PostContent; null when the node is not an object. A
     * PostContent given as a JSON object is kept as its JSON text.
     */
    public static PosterData parseDataFromJsonNode(JsonNode posterNode)
    {
        if (posterNode == null || !posterNode.isObject())
        {
            return null;
        }

        PosterData posterData = new PosterData();
        posterData.setIcon(posterNode.path("Icon").asText(""));
        posterData.setType(posterNode.path("Type").asInt(0));

        JsonNode contentNode = posterNode.path("PostContent");
        if (contentNode.isContainerNode())
        {
            posterData.setPostContent(contentNode.toString());
        }
        else if (!contentNode.isNull())
        {
            posterData.setPostContent(contentNode.asText(""));
        }

        return posterData;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mIcon);
        dest.writeInt(mType);
        dest.writeString(mPostContent);
    }

    public static final Parcelable.Creator<PosterData> CREATOR = new Parcelable.Creator<PosterData>()
    {
        @Override
        public PosterData createFromParcel(Parcel in)
        {
            return new PosterData(in);
        }

        @Override
        public PosterData[] newArray(int size)
        {
            return new PosterData[size];
        }
    };

    private PosterData(Parcel in)
    {
        mIcon = in.readString();
        mType = in.readInt();
        mPostContent = in.readString();
    }
}
