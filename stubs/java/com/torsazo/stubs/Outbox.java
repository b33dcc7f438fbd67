package com.torsazo.stubs;

/**
 * Stands in for the user's mailbox and the phone's incoming texts from the services: what a
 * stand-in mails or texts (a sign-up code, a bank card's activation code, a taxi login code) is
 * printed, and the last code sent is kept, where the user reads it.
 */
public final class Outbox {
    private static volatile String lastCode;

    private Outbox() {
    }

    /** Delivers a mail or a text, as told (who to whom), carrying code. */
    public static void send(String told, String code) {
        System.out.println(told);
        lastCode = code;
    }

    /** The code of the last mail or text, or null. */
    public static String lastCode() {
        return lastCode;
    }
}
