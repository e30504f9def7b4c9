/*
 * Carries one private channel's settings as read from a service reply:
 * transferJsonNodeToObjectData copies the six known keys from a JSON object into a new instance,
 * and the getters and setters expose them.
 */
package com.welvebex.app.data;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A private channel ("wall"), keyed by ChannelID in ContactsSingleton's dictionary. Icon and
 * Background are file names under upload/ad/; UserNo is the owner's, the manager.
 */
public class PrivateChannelData
{
    private String mChannelID;

    private String mName;

    private String mIcon;

    private String mBackground;

    private String mDescription;

    /**
     * Owner's user number; 0 when the reply had no UserNo or when the node could not be read as an
     * object.
     */
    private int mUserNo;

    public PrivateChannelData()
    {
        mChannelID = "";
        mName = "";
        mIcon = "";
        mBackground = "";
        mDescription = "";
        mUserNo = 0;
    }

    /**
     * Reads the Data of PrivateChannelService getPrivateChannel: ChannelID, Name, Icon,
     * Background, Description and UserNo; absent keys keep the defaults ("" or 0).
     */
    public static PrivateChannelData transferJsonNodeToObjectData(JsonNode channelNode)
    {
        // A new object is returned even for a null or non-object node, which yields an instance
        // with all defaults, so callers cannot tell a missing channel from an empty one by
        // checking for null.
        PrivateChannelData channelData = new PrivateChannelData();

        if (channelNode != null && channelNode.isObject())
        {
            // path() yields a missing node rather than null for an absent key, so asText("") and
            // asInt(0) fall back to the defaults; a numeric ChannelID such as 42 is read as the
            // text "42".
            channelData.setChannelID(channelNode.path("ChannelID").asText(""));
            channelData.setName(channelNode.path("Name").asText(""));
            channelData.setIcon(channelNode.path("Icon").asText(""));
            channelData.setBackground(channelNode.path("Background").asText(""));
            channelData.setDescription(channelNode.path("Description").asText(""));
            channelData.setUserNo(channelNode.path("UserNo").asInt(0));
        }

        return channelData;
    }

    public String getChannelID()
    {
        return mChannelID;
    }

    public void setChannelID(String channelID)
    {
        mChannelID = channelID;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getIcon()
    {
        return mIcon;
    }

    public void setIcon(String icon)
    {
        mIcon = icon;
    }

    public String getBackground()
    {
        return mBackground;
    }

    public void setBackground(String background)
    {
        mBackground = background;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public int getUserNo()
    {
        return mUserNo;
    }

    public void setUserNo(int userNo)
    {
        mUserNo = userNo;
    }
}
