/*
 * Parcelable name-and-URI pair for one OMA CP resource, exposed through getters only. The two
 * strings cross the Parcel in name-then-URI order, and CREATOR rebuilds a Resource through the
 * private Parcel constructor.
 */
package com.teltario.provisioning.oma;

import android.os.Parcel;
import android.os.Parcelable;

public class Resource
  implements Parcelable
{
  private String mName;
  private String mUri;
  public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>()
  {
    public Resource createFromParcel(Parcel source)
    {
      return new Resource(source);
    }

    public Resource[] newArray(int size)
    {
      return new Resource[size];
    }
  };

  /**
   * Leaves both fields null, so the getters return null until the object is read from a Parcel.
   */
  public Resource()
  {
  }

  public String getName()
  {
    return this.mName;
  }

  public String getUri()
  {
    return this.mUri;
  }

  private Resource(Parcel source)
  {
    readFromParcel(source);
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.mName);
    dest.writeString(this.mUri);
  }

  /**
   * The name and then the URI, the same order writeToParcel uses.
   */
  public void readFromParcel(Parcel source)
  {
    this.mName = source.readString();
    this.mUri = source.readString();
  }
}
