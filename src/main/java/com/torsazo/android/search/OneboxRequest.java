/*
 * Mutable holder for a search request, filled through setters. It is written to a Parcel as five
 * scalar fields followed by a counted list of key and value strings. The Parcel constructor reads
 * the same sequence back, so it and writeToParcel must change together. The initializer and
 * setParams keep params non-null.
 */
package com.torsazo.android.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A onebox search: the task, the kind of search, the place to search around (null: the phone's
 * own), the asking app's version and key, and the parameters. It comes from the watch as JSON on
 * /query/search_api_request and goes to the search service in a Parcel.
 */
public class OneboxRequest implements Parcelable {
    private String task;
    private String searchType;
    private String location;
    private int versionCode;
    private String appKey;
    private List<ParamItem> params = new ArrayList<>();

    public OneboxRequest() {
    }

    protected OneboxRequest(Parcel in) {
        task = in.readString();
        searchType = in.readString();
        location = in.readString();
        versionCode = in.readInt();
        appKey = in.readString();
        // Reads the count written by writeToParcel, then that many key and value pairs; a count of
        // 0 leaves params empty. Example: params [(q, x), (n, 2)] is written as 2, q, x, n, 2 and
        // rebuilt in that order.
        for (int i = in.readInt(); i > 0; i--) {
            ParamItem item = new ParamItem();
            item.key = in.readString();
            item.value = in.readString();
            params.add(item);
        }
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Returns the live list, so changes made through it are written together with the request.
     */
    public List<ParamItem> getParams() {
        return params;
    }

    public void setParams(List<ParamItem> params) {
        // A null list is replaced by an empty one, so writeToParcel can call size on it.
        this.params = params == null ? new ArrayList<ParamItem>() : params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(task);
        dest.writeString(searchType);
        dest.writeString(location);
        dest.writeInt(versionCode);
        dest.writeString(appKey);
        dest.writeInt(params.size());
        for (ParamItem item : params) {
            dest.writeString(item.key);
            dest.writeString(item.value);
        }
    }

    public static final Creator<OneboxRequest> CREATOR = new Creator<OneboxRequest>() {
        @Override
        public OneboxRequest createFromParcel(Parcel in) {
            return new OneboxRequest(in);
        }

        @Override
        public OneboxRequest[] newArray(int size) {
            return new OneboxRequest[size];
        }
    };
}
