package speech.sdk;

/** 314: the email is already registered. */
public class CaptchaResponse extends BaseResponse {
    public Result result;

    public static class Result {
        public String captcha;
    }
}
