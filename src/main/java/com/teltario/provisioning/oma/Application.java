/*
 * Holds an OMA CP APPLICATION characteristic that can cross process boundaries as a Parcelable.
 * writeToParcel and readFromParcel move, in one fixed order, the three strings, the init flag as
 * an int, then the resource and app-auth lists. CREATOR rebuilds an instance through the private
 * Parcel constructor.
 */
package com.teltario.provisioning.oma;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An OMA CP APPLICATION characteristic. The lists are never null.
 */
public class Application
  implements Parcelable
{
  public String name;
  public String address;
  public String provider_ID;
  public boolean init;
  /**
   * Both lists are created here, so readTypedList has a list to fill and writeTypedList never gets
   * null.
   */
  public ArrayList<Resource> resourceList = new ArrayList<Resource>();
  public ArrayList<AppAuth> appauthList = new ArrayList<AppAuth>();
  public static final Parcelable.Creator<Application> CREATOR = new Parcelable.Creator<Application>()
  {
    public Application createFromParcel(Parcel source)
    {
      return new Application(source);
    }

    public Application[] newArray(int size)
    {
      return new Application[size];
    }
  };

  public Application()
  {
  }

  private Application(Parcel source)
  {
    readFromParcel(source);
  }

  public int describeContents()
  {
    // No file descriptors are written, so there are no special contents flags.
    return 0;
  }

  /**
   * The field order must match readFromParcel exactly.
   */
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.name);
    dest.writeString(this.address);
    dest.writeString(this.provider_ID);
    // Written as 1 or 0; readFromParcel treats any nonzero value as true.
    dest.writeInt(this.init ? 1 : 0);
    dest.writeTypedList(this.resourceList);
    dest.writeTypedList(this.appauthList);
  }

  public void readFromParcel(Parcel source)
  {
    this.name = source.readString();
    this.address = source.readString();
    this.provider_ID = source.readString();
    this.init = (source.readInt() != 0);
    // Fills the list created by the field initializer, using Resource's CREATOR for each element.
    source.readTypedList(this.resourceList, Resource.CREATOR);
    source.readTypedList(this.appauthList, AppAuth.CREATOR);
  }
}
