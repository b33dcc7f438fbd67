/*
 * Posts name and defaultCity as JSON to poi/list; the answer is parsed as PoiListResponseBean,
 * whose locations hold the matches.
 */
package com.torsazo.companion.account.network.api;

/** Address search: places matching name, looked up in defaultCity. */
public class PoiListRequestBean extends RequestBean<PoiListResponseBean> {
    private String name;
    private String defaultCity;

    @Override
    public String restMethod() {
        return "poi/list";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultCity() {
        return defaultCity;
    }

    public void setDefaultCity(String defaultCity) {
        this.defaultCity = defaultCity;
    }
}
