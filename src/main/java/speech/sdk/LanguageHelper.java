package speech.sdk;

import java.util.Locale;

/**
 * The phone's language as the servers read it from the Accept-Language header, e.g. "zh-CN".
 */
public class LanguageHelper {

    public static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
