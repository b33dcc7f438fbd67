package speech.sdk;

import com.alibaba.fastjson.JSON;

/**
 * The sports profile (/sports/profile, SportProfileRequest): birth year, height, weight and sex
 * (0 female, 1 male, -1 unknown). Zero or below means no value.
 */
public class ProfileResponse extends BaseResponse {
    public int birthday;
    public int height;
    public int weight;
    public int sex = -1;

    /** null when the body is not a profile. */
    public static ProfileResponse parse(String body) {
        try {
            return JSON.parseObject(body, ProfileResponse.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
