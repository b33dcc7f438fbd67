package speech.sdk;

/**
 * The geodecoder's answer for a point: its city and the district within it.
 */
public class GeoResponse {
    public String city;
    public String sublocality;

    @Override
    public String toString() {
        return "GeoResponse{city=" + city + ", sublocality=" + sublocality + "}";
    }
}
