/*
 * Holds one member record with empty-string and zero defaults. It can be filled from a Jackson
 * JSON node or rebuilt from an Android Parcel. pareDataFromJsonNode reads a single member object.
 * parseMemberListResultNode unwraps a result envelope, runs each array element through
 * pareDataFromJsonNode and keeps only members that have a mobile number.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;
import java.util.Iterator;

public class MemberData	implements Parcelable	{
    private int mSN;
    private String mMobile;
    private String mNickname;
    private String mPhoto;
    private int mPrivilege;
    private String mCreateTime;

    public MemberData() {
        // The parser sets a field only when that JSON field is present and has the right type, so
        // absent fields keep these values instead of null.
        mSN = 0;
        mMobile = "";
        mNickname = "";
        mPhoto = "";
        mPrivilege = 0;
        mCreateTime = "";
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public String getPhoto() {
        return mPhoto;
    }

    public void setPhoto(String photo) {
        this.mPhoto = photo;
    }

    public int getSN() {
        return mSN;
    }

    public void setSN(int SN) {
        this.mSN = SN;
    }

    public int getPrivilege() {
        return mPrivilege;
    }

    public void setPrivilege(int privilege) {
        this.mPrivilege = privilege;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        this.mCreateTime = createTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private Parcel constructor, or fields
        // would be swapped when read back.
        dest.writeInt(mSN);
        dest.writeString(mMobile);
        dest.writeString(mNickname);
        dest.writeString(mPhoto);
        dest.writeInt(mPrivilege);
        dest.writeString(mCreateTime);
    }

    public static final Parcelable.Creator<MemberData> CREATOR = new Parcelable.Creator<MemberData>()
    {
        public MemberData createFromParcel(Parcel in) {
            return new MemberData(in);
        }

        public MemberData[] newArray(int size) {
            return new MemberData[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: int, three strings, int, string.
     */
    private MemberData(Parcel in) {
        mSN = in.readInt();
        mMobile = in.readString();
        mNickname = in.readString();
        mPhoto = in.readString();
        mPrivilege = in.readInt();
        mCreateTime = in.readString();
    }

    /**
     * A field whose JSON type is wrong keeps its default; for example, "SN":"5" is textual, so SN
     * stays 0. A null node makes has throw, which is caught, and a default member is returned.
     */
    public static MemberData pareDataFromJsonNode(JsonNode dataNode) {
        MemberData data = new MemberData();

        try {

            if(dataNode.has("SN") && dataNode.get("SN").isInt())
                data.setSN(dataNode.get("SN").asInt(0));

            if(dataNode.has("Mobile") && dataNode.get("Mobile").isTextual())
                data.setMobile(dataNode.get("Mobile").asText());

            if(dataNode.has("Nickname") && dataNode.get("Nickname").isTextual())
                data.setNickname(dataNode.get("Nickname").asText());

            // without a nickname, show the mobile number in local format
            if(ACUtility.isNullOrEmptyString(data.getNickname())) {
                // This runs after Mobile is parsed, so the fallback can read it. replace changes
                // every "+8869" to "09", making the text three characters shorter each time. With
                // no Mobile the nickname stays "".
                data.setNickname(data.getMobile().replace("+8869", "09"));
            }

            if(dataNode.has("Photo") && dataNode.get("Photo").isTextual())
                data.setPhoto(dataNode.get("Photo").asText());

            if(dataNode.has("Privilege") && dataNode.get("Privilege").isInt())
                data.setPrivilege(dataNode.get("Privilege").asInt(0));

            if(dataNode.has("CreateTime") && dataNode.get("CreateTime").isTextual())
                data.setCreateTime(dataNode.get("CreateTime").asText());


        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Returns an empty list for a null or NullNode result or an IsSuccess that is not true. A
     * missing IsSuccess or Data field also gives an empty list, because the null node throws and
     * the exception is caught.
     */
    public static ArrayList<MemberData> parseMemberListResultNode(JsonNode resultNode) {
        ArrayList<MemberData> memberList = new ArrayList<MemberData>();
        boolean isSuccess = false;

        try {
            if(resultNode != null && resultNode != NullNode.getInstance()) {
                isSuccess = resultNode.get("IsSuccess").asBoolean(false);

                if(isSuccess) {
                    JsonNode dataNode = resultNode.get("Data");
                    JsonNode memberArrayNode;

                    if(dataNode.has("MemberList")) {
                        memberArrayNode = dataNode.get("MemberList");

                        Iterator<JsonNode> memberIte = memberArrayNode.elements();
                        JsonNode memberNode;

                        while (memberIte.hasNext()) {
                            memberNode = memberIte.next();

                            // The per-element try keeps the members gathered so far if one element
                            // fails.
                            try {
                                MemberData memberData = pareDataFromJsonNode(memberNode);

                                // Members without a mobile number are left out.
                                if(!ACUtility.isNullOrEmptyString(memberData.getMobile())) {
                                    memberList.add(memberData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return memberList;
    }
}
