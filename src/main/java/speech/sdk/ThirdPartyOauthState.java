/*
 * Response body carrying one OAuth flag object per source. Each has...Oauth method returns false
 * when its object is absent from the response; otherwise it returns that object's oauth field,
 * which stays false unless set.
 */
package speech.sdk;

import com.torsazo.android.common.json.JsonBean;

public class ThirdPartyOauthState extends BaseResponse{
    public RunkeeperOauth runkeeper;
    public StravaOauth strava;

    public boolean hasRunkeeperOauth(){
        if(runkeeper != null){
            return runkeeper.isOauth();
        }else{
            return false;
        }
    }
    public boolean hasStravaOauth(){
        if(strava != null){
            return strava.isOauth();
        }else{
            return false;
        }
    }

    public static class RunkeeperOauth implements JsonBean {
        private boolean oauth;

        public boolean isOauth(){
            return oauth;
        }
    }

    public static class StravaOauth implements JsonBean {
        private boolean oauth;

        public boolean isOauth(){
            return oauth;
        }
    }
}
