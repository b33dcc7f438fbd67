package speech.sdk;

import java.util.Calendar;

/**
 * The body figures the health screens need: age from the birthday text ("1990.05.07", only the
 * year is read), the maximum heart rate 220 - age, height in cm and the daily step goal.
 */
public class UserProfile {
    public final int age;
    public final int maxHeartRate;
    public final float height;
    public int stepGoal;

    private UserProfile(int age, float height) {
        this.age = age;
        this.maxHeartRate = 220 - age;
        this.height = height;
    }

    public static UserProfile create(String sex, String height, String weight, String birthday) {
        int age = 0;
        if (birthday != null && birthday.length() >= 4 && birthday.substring(0, 4).matches("\\d{4}")) {
            age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
        }
        float cm = height != null && height.matches("\\d+(\\.\\d+)?") ? Float.parseFloat(height) : 0f;
        return new UserProfile(age, cm);
    }
}
