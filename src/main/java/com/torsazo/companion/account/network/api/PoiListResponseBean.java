/*
 * Answer to poi/list: an array of Location entries that fastjson fills from the JSON. Location is
 * also the element type of PoiSyncRequestBean, so a place found by a search can be sent to
 * poi/sync unchanged.
 */
package com.torsazo.companion.account.network.api;

public class PoiListResponseBean extends ResponseBean {
    /**
     * Null when the answer has no locations key, and an empty array when it has an empty one;
     * callers should check for both.
     */
    private Location[] locations;

    public Location[] getLocations() {
        return locations;
    }

    public void setLocations(Location[] locations) {
        this.locations = locations;
    }

    /** A place; alias ("家", "公司") and type ("驾车") mark the user's home and company. */
    public static class Location {
        private String name;
        private String address;
        /**
         * Only plain strings here; nothing in this class checks their values, so any alias or type
         * the server sends is kept as it is.
         */
        private String alias;
        private String type;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
