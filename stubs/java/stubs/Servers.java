package stubs;

/** Starts the server stand-ins (the tests and the start harness call it first). */
public class Servers {

    public static void startAll() {
        AccountServer.start();
        SearchServer.start();
        com.torsazo.stubs.HealthServer.start();
    }
}
