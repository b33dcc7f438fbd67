/*
 * Posts the list of places as JSON to poi/sync, reusing the Location class that poi/list returns.
 * The answer is read as a plain ResponseBean.
 */
package com.torsazo.companion.account.network.api;

import java.util.List;

/** The user's home and company places, kept with the account. */
public class PoiSyncRequestBean extends RequestBean<ResponseBean> {
    private List<PoiListResponseBean.Location> locations;

    @Override
    public String restMethod() {
        return "poi/sync";
    }

    public List<PoiListResponseBean.Location> getLocations() {
        return locations;
    }

    public void setLocations(List<PoiListResponseBean.Location> locations) {
        this.locations = locations;
    }
}
