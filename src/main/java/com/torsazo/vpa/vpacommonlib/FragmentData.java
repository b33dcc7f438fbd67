/*
 * Carries what is needed to build a fragment later (its class, an extras bundle and a tag) in a
 * form that can travel through a Parcel. writeToParcel and the Parcel constructor must keep the
 * same field order, and CREATOR is what Android uses to rebuild instances from a parcel.
 */
package com.torsazo.vpa.vpacommonlib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

public class FragmentData implements Parcelable {


  Bundle extras = new Bundle();


  String tag;


  final Class<? extends Fragment> fragmentClass;


  int requestCode = -1;

  protected FragmentData(Parcel in) {
    extras = in.readBundle();
    // The cast only checks that the value is a Class; the Fragment bound is not verified at
    // runtime.
    fragmentClass = (Class<? extends Fragment>) in.readSerializable();
    tag = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBundle(extras);
    dest.writeSerializable(fragmentClass);
    dest.writeString(tag);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<FragmentData> CREATOR = new Parcelable.Creator<FragmentData>() {
    @Override
    public FragmentData createFromParcel(Parcel in) {
      return createFromParcelData(in);
    }

    @Override
    public FragmentData[] newArray(int size) {
      return newFragmentDataArray(size);
    }

    public FragmentData createFromParcelData(Parcel in) {
      return new FragmentData(in);
    }

    public FragmentData[] newFragmentDataArray(int size) {
      return new FragmentData[size];
    }
  };
}
