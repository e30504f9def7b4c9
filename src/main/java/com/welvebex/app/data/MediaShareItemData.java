/*
 * Defines the choices for sharing media and builds their lists. Each item is a type code, a title
 * fetched with ACUtility.getResourceString from a string resource id, and a drawable id. The
 * no-argument factory returns six fixed entries. The overload that takes a NewMsgLogData returns
 * the same six in the same order, and may append a phone call entry depending on that log's
 * channel type and mobile number, which is checked against two system contacts from the
 * application's contacts singleton.
 */
package com.welvebex.app.data;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;

import java.util.ArrayList;

public class MediaShareItemData
{
    /**
     * Each type code identifies which share action an item stands for. ITEM_TYPE_UNKNOWN is only
     * the constructor default; the factories replace it on every item they build.
     */
    public static final int ITEM_TYPE_UNKNOWN = 0;

    public static final int ITEM_TYPE_PHOTO_LIBRARY = 1;

    public static final int ITEM_TYPE_PHOTO_CAMERA = 2;

    public static final int ITEM_TYPE_VIDEO_LIBRARY = 3;

    public static final int ITEM_TYPE_VIDEO_CAMERA = 4;

    public static final int ITEM_TYPE_VOICE = 5;

    public static final int ITEM_TYPE_MAP = 6;

    public static final int ITEM_TYPE_CALENDAR = 7;

    public static final int ITEM_TYPE_PHONE_CALL = 8;

    private int mItemType;

    private String mTitle;

    private int mIconResID;

    /**
     * A new item has the unknown type, an empty title and the default_img drawable until its
     * setters run.
     */
    public MediaShareItemData()
    {
        mItemType = ITEM_TYPE_UNKNOWN;

        mTitle = "";

        mIconResID = R.drawable.default_img;
    }

    /**
     * The list order is the order of the adds: photo library, photo camera, video library, video
     * camera, voice, map. If an exception occurs, for example while fetching a title string, it is
     * printed and the items added so far are returned. The list can therefore be shorter than six,
     * but it is never null.
     */
    public static ArrayList<MediaShareItemData> createMediaShareItemList()
    {
        ArrayList<MediaShareItemData> dataList = new ArrayList<>();

        try
        {
            // photo library
            MediaShareItemData photoLibraryItemData = new MediaShareItemData();

            photoLibraryItemData.setItemType(ITEM_TYPE_PHOTO_LIBRARY);

            photoLibraryItemData.setTitle(ACUtility.getResourceString(R.string.share_from_photo_library));

            photoLibraryItemData.setIconResID(R.drawable.photo);

            dataList.add(photoLibraryItemData);

            // photo camera
            MediaShareItemData photoCameraItemData = new MediaShareItemData();

            photoCameraItemData.setItemType(ITEM_TYPE_PHOTO_CAMERA);

            photoCameraItemData.setTitle(ACUtility.getResourceString(R.string.share_photo_camera));

            photoCameraItemData.setIconResID(R.drawable.slr_camera);

            dataList.add(photoCameraItemData);

            // video library
            MediaShareItemData videoLibraryItemData = new MediaShareItemData();

            videoLibraryItemData.setItemType(ITEM_TYPE_VIDEO_LIBRARY);

            videoLibraryItemData.setTitle(ACUtility.getResourceString(R.string.share_froma_video_library));

            videoLibraryItemData.setIconResID(R.drawable.videomsg);

            dataList.add(videoLibraryItemData);

            // video camera
            MediaShareItemData videoCameraItemData = new MediaShareItemData();

            videoCameraItemData.setItemType(ITEM_TYPE_VIDEO_CAMERA);

            videoCameraItemData.setTitle(ACUtility.getResourceString(R.string.share_video_camera));

            // This entry uses the same videomsg drawable as the video library entry, so the two
            // differ only by title and type.
            videoCameraItemData.setIconResID(R.drawable.videomsg);

            dataList.add(videoCameraItemData);

            // voice
            MediaShareItemData voiceItemData = new MediaShareItemData();

            voiceItemData.setItemType(ITEM_TYPE_VOICE);

            voiceItemData.setTitle(ACUtility.getResourceString(R.string.share_record));

            voiceItemData.setIconResID(R.drawable.audiomsg);

            dataList.add(voiceItemData);

            // map
            MediaShareItemData mapItemData = new MediaShareItemData();

            mapItemData.setItemType(ITEM_TYPE_MAP);

            mapItemData.setTitle(ACUtility.getResourceString(R.string.share_location));

            mapItemData.setIconResID(R.drawable.minimap);

            dataList.add(mapItemData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return dataList;
    }

    /**
     * Builds the same six entries as the no-argument version, then decides whether to add a
     * seventh. As there, an exception stops the building, is printed, and the partial list is
     * returned. For example, a null newMsgLogData throws at the channel type check, and the result
     * is just the six shared entries.
     */
    public static ArrayList<MediaShareItemData> createMediaShareItemList(NewMsgLogData newMsgLogData)
    {
        ArrayList<MediaShareItemData> dataList = new ArrayList<>();

        try
        {
            // photo library
            MediaShareItemData photoLibraryItemData = new MediaShareItemData();

            photoLibraryItemData.setItemType(ITEM_TYPE_PHOTO_LIBRARY);

            photoLibraryItemData.setTitle(ACUtility.getResourceString(R.string.share_from_photo_library));

            photoLibraryItemData.setIconResID(R.drawable.photo);

            dataList.add(photoLibraryItemData);

            // photo camera
            MediaShareItemData photoCameraItemData = new MediaShareItemData();

            photoCameraItemData.setItemType(ITEM_TYPE_PHOTO_CAMERA);

            photoCameraItemData.setTitle(ACUtility.getResourceString(R.string.share_photo_camera));

            photoCameraItemData.setIconResID(R.drawable.slr_camera);

            dataList.add(photoCameraItemData);

            // video library
            MediaShareItemData videoLibraryItemData = new MediaShareItemData();

            videoLibraryItemData.setItemType(ITEM_TYPE_VIDEO_LIBRARY);

            videoLibraryItemData.setTitle(ACUtility.getResourceString(R.string.share_froma_video_library));

            videoLibraryItemData.setIconResID(R.drawable.videomsg);

            dataList.add(videoLibraryItemData);

            // video camera
            MediaShareItemData videoCameraItemData = new MediaShareItemData();

            videoCameraItemData.setItemType(ITEM_TYPE_VIDEO_CAMERA);

            videoCameraItemData.setTitle(ACUtility.getResourceString(R.string.share_video_camera));

            videoCameraItemData.setIconResID(R.drawable.videomsg);

            dataList.add(videoCameraItemData);

            // voice
            MediaShareItemData voiceItemData = new MediaShareItemData();

            voiceItemData.setItemType(ITEM_TYPE_VOICE);

            voiceItemData.setTitle(ACUtility.getResourceString(R.string.share_record));

            voiceItemData.setIconResID(R.drawable.audiomsg);

            dataList.add(voiceItemData);

            // map
            MediaShareItemData mapItemData = new MediaShareItemData();

            mapItemData.setItemType(ITEM_TYPE_MAP);

            mapItemData.setTitle(ACUtility.getResourceString(R.string.share_location));

            mapItemData.setIconResID(R.drawable.minimap);

            dataList.add(mapItemData);

            // phone call only for channel type 0, and not for the system contacts
            if (newMsgLogData.getChannelType() == 0)
            {
                // The check calls equals on the log's own mobile, so a null mobile there throws
                // and the method returns only the six shared entries. A null mobile on either
                // system contact just compares unequal. For example, a log whose mobile equals
                // either system contact's mobile gets no phone call entry.
                if (!(newMsgLogData.getMobile().equals(WELVEBEXApplication.getContactsSingletonInstance().getWELVEBEXSystemContact().getMobile()) || newMsgLogData.getMobile().equals(WELVEBEXApplication.getContactsSingletonInstance().getFacebookSystemContact().getMobile())))
                {
                    // phone call
                    MediaShareItemData phoneCallItemData = new MediaShareItemData();

                    phoneCallItemData.setItemType(ITEM_TYPE_PHONE_CALL);

                    phoneCallItemData.setTitle(ACUtility.getResourceString(R.string.phone_call));

                    phoneCallItemData.setIconResID(R.drawable.telephone_go);

                    // Because it is appended last, the phone call entry is always the seventh
                    // entry when present.
                    dataList.add(phoneCallItemData);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return dataList;
    }

    public int getItemType()
    {
        return mItemType;
    }

    public void setItemType(int itemType)
    {
        mItemType = itemType;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public int getIconResID()
    {
        return mIconResID;
    }

    public void setIconResID(int iconResID)
    {
        mIconResID = iconResID;
    }
}
