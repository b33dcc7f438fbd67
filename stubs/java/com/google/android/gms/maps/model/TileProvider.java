// Stand-in for Google Maps' com.google.android.gms.maps.model.TileProvider: gives the image of
// tile (x, y) at a zoom level, or NO_TILE.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
