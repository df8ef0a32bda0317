/*
 * Holds the text, timing, choice and input settings of a device-management alert dialog and passes
 * them between components as a Parcelable. CREATOR rebuilds an instance by reading a parcel in
 * exactly the order writeToParcel wrote it.
 */
package com.teltario.cm;

import android.os.Parcel;
import android.os.Parcelable;

public class UIAlertParaDescriptor implements android.os.Parcelable {
    public String mDialogContent;  //DM_DLG_CONTENT
    public int mMaxTime;  //DM_DLG_TIME_MAX
    public int mMinTime;  //DM_DLG_TIME_MIN
    public int mChoicedFlag;  //DM_DLG_OPTIONS
    public String[] mChoiceOptions; //DM_DLG_OPTIONS_VALUES
    public String mInputType;  //DM_DLG_INPUT_TYPE
    public String mEchoType;  //DM_DLG_ECHO_TYPE
    public String mDefaultInput;  //DM_DLG_INPUT
    /**
     * mTitle starts empty and mIcon at -1 only for instances built with the no-argument
     * constructor; the parcel constructor overwrites both.
     */
    public String mTitle = "";
    public int mIcon = -1;
    public String mPositiveButtonText;
    public String mNegativeButtonText;

    public UIAlertParaDescriptor() {}

    public static final Parcelable.Creator<UIAlertParaDescriptor> CREATOR
            = new Parcelable.Creator<UIAlertParaDescriptor>()
    {
        public UIAlertParaDescriptor createFromParcel(Parcel pIn)
        {
            return new UIAlertParaDescriptor(pIn);
        }

        public UIAlertParaDescriptor[] newArray(int pSize)
        {
            return new UIAlertParaDescriptor[pSize];
        }
    };

    private UIAlertParaDescriptor(Parcel pIn)
    {
        readFromParcel(pIn);
    }

    /**
     * The twelve values are read in the order writeToParcel writes them. Parcel keeps no field
     * names, so a field added, removed or reordered in one method must change the same way in the
     * other, or later values are read into the wrong fields.
     */
    public void readFromParcel(Parcel pIn)
    {
        mDialogContent = pIn.readString();
        mMaxTime = pIn.readInt();
        mMinTime = pIn.readInt();
        mChoicedFlag = pIn.readInt();
        mChoiceOptions = pIn.readStringArray();
        mInputType = pIn.readString();
        mEchoType = pIn.readString();
        mDefaultInput = pIn.readString();
        mTitle = pIn.readString();
        mIcon = pIn.readInt();
        mPositiveButtonText = pIn.readString();
        mNegativeButtonText = pIn.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {
        pDest.writeString(mDialogContent);
        pDest.writeInt(mMaxTime);
        pDest.writeInt(mMinTime);
        pDest.writeInt(mChoicedFlag);
        pDest.writeStringArray(mChoiceOptions);
        pDest.writeString(mInputType);
        pDest.writeString(mEchoType);
        pDest.writeString(mDefaultInput);
        pDest.writeString(mTitle);
        pDest.writeInt(mIcon);
        pDest.writeString(mPositiveButtonText);
        pDest.writeString(mNegativeButtonText);
    }
}
