/*
 * Pairs a stored file name with a separate name shown to the user; both start as empty strings and
 * go through plain accessors with no validation.
 */
package com.welvebex.app.data;

public class FileMessageData
{
    // file name
    private String mFileName;

    // show name
    private String mShowName;

    public FileMessageData()
    {
        mFileName = "";

        mShowName = "";
    }

    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public void setShowName(String showName)
    {
        mShowName = showName;
    }

    public String getShowName()
    {
        return mShowName;
    }
}
