/*
 * Holds fixed integer constants for speech-related strings in a nested StringRes class; nothing
 * here computes them.
 */
package speech.sdk;

/**
 * String resources defined in Java code.
 */

public final class SpeechResources {

    /**
     * String resources defined in Java code.
     */
    public static final class StringRes {
        /**
         * Initialized inline, so these are constant variables that javac copies into the code
         * using them; the constants assigned in the static block are read from this class at run
         * time instead.
         */
        public static final int special_word_call = 2131822091;
        public static final int special_word_open = 2131822093;
        public static final int special_word_close = 2131822092;
        public static final int special_word_sms = 2131822094;

        /**
         * Blank finals: each must be assigned exactly once in the static initializer below, or the
         * class does not compile.
         */
        public static final int contact_not_found;
        public static final int contact_usage_suggestion;

        public static final int error_code_network_error;
        public static final int error_code_no_speech;
        public static final int error_code_silence_too_long;
        public static final int error_code_long_speech;
        public static final int error_code_network_slow;
        public static final int error_code_device_error;
        public static final int error_code_system_error;
        public static final int error_code_no_network;

        public static final int status_bar_notification_info_overflow = 2131822109;

        static {
            contact_not_found = 2131820952;
            contact_usage_suggestion = 2131820954;
            error_code_device_error = 2131821084;
            error_code_long_speech = 2131821085;
            error_code_network_error = 2131821086;
            error_code_network_slow = 2131821087;
            error_code_no_network = 2131821088;
            error_code_no_speech = 2131821089;
            error_code_silence_too_long = 2131821090;
            error_code_system_error = 2131821091;
        }
    }
};
