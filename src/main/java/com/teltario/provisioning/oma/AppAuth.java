/*
 * Parcelable holder for five application authentication strings, filled only by unparcelling,
 * since there are no setters and the public constructor leaves every field null.
 */
package com.teltario.provisioning.oma;

import android.os.Parcel;
import android.os.Parcelable;

public class AppAuth
  implements Parcelable
{
  private String mAAuthLevel;
  private String mAAuthType;
  private String mAAuthName;
  private String mAAuthSecret;
  private String mAAuthData;
  /**
   * Rebuilds instances through the private Parcel constructor.
   */
  public static final Parcelable.Creator<AppAuth> CREATOR = new Parcelable.Creator<AppAuth>()
  {
    public AppAuth createFromParcel(Parcel source)
    {
      return new AppAuth(source);
    }

    public AppAuth[] newArray(int size)
    {
      return new AppAuth[size];
    }
  };

  public AppAuth()
  {
  }

  public String getAAuthLevel()
  {
    return this.mAAuthLevel;
  }

  public String getAAuthType()
  {
    return this.mAAuthType;
  }

  public String getAAuthName()
  {
    return this.mAAuthName;
  }

  public String getAAuthSecret()
  {
    return this.mAAuthSecret;
  }

  public String getAAuthData()
  {
    return this.mAAuthData;
  }

  private AppAuth(Parcel source)
  {
    readFromParcel(source);
  }

  public int describeContents()
  {
    // Zero because the parcelled form holds only strings, no file descriptors.
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    // Field order here must match readFromParcel exactly, since a Parcel is read back in sequence
    // with no field names.
    dest.writeString(this.mAAuthLevel);
    dest.writeString(this.mAAuthType);
    dest.writeString(this.mAAuthName);
    dest.writeString(this.mAAuthSecret);
    dest.writeString(this.mAAuthData);
  }

  /**
   * Public, so an existing instance can be refilled; a null written by writeString reads back as
   * null.
   */
  public void readFromParcel(Parcel source)
  {
    this.mAAuthLevel = source.readString();
    this.mAAuthType = source.readString();
    this.mAAuthName = source.readString();
    this.mAAuthSecret = source.readString();
    this.mAAuthData = source.readString();
  }
}
