/*
 * Seeds the local health stores with one step section, one distance and calorie summary and one
 * heart-rate record, all dated a day back. It then runs the upload service and the weight save,
 * and reads Fit's history back. The single test runs that path twice: signed out, nothing may
 * reach Fit, and after signIn grants the write scopes, each seeded value must arrive. setUp clears
 * and reseeds the store before each test, and tearDown signs out, so every test starts signed out.
 * Fit calls that wait on their tasks run on a separate thread through offMainThread.
 */
package com.torsazo.companion.account.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.torsazo.harness.Host;
import com.torsazo.health.companion.provider.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import speech.sdk.AppContext;
import speech.sdk.DbHealthDataStore;
import speech.sdk.DistanceSample2;
import speech.sdk.GoogleFitHelper;
import speech.sdk.GoogleFitSync;
import speech.sdk.HealthDataManager;
import speech.sdk.HealthMessenger;
import speech.sdk.SportMessageDispatcher;
import speech.sdk.StepSample;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitUploadTest {
    private final Context context = AppContext.get();
    private final long now = System.currentTimeMillis();
    /**
     * Seconds, cast to int, for the samples' timestamp fields. For example, now =
     * 1_000_000_000_000 ms gives 999_913_600_000 ms, which is 999_913_600 s. The step assertion
     * converts the value back to milliseconds.
     */
    private final int yesterday = (int) TimeUnit.MILLISECONDS.toSeconds(now - TimeUnit.DAYS.toMillis(1));

    @Before
    public void setUp() {
        // The dispatcher is set up only while the messenger has no storage, so a later test in the
        // same process does not set it up again.
        if (HealthMessenger.getStorage() == null) {
            SportMessageDispatcher.init(context); // as App.onCreate does
        }
        DbHealthDataStore store = new DbHealthDataStore();
        // Clearing drops rows from earlier runs, so the upload sees only the seeded samples; the
        // test relies on this when it expects exactly one step point.
        store.clear();
        StepSample steps = new StepSample();
        steps.timestamp = yesterday;
        steps.steps = 500;
        store.saveSection(steps, false);
        DistanceSample2 summary = new DistanceSample2();
        summary.timestamp = yesterday;
        summary.distance = 400;
        summary.calorie = 20f;
        store.saveSummary(summary, false);
        // One heart-rate record of 66 at the same time as the other samples.
        HealthDataManager.getInstance().getHeartRateStore().save(Collections.singletonList(new Recorder.Item(yesterday, 66)));
    }

    @After
    public void tearDown() {
        // Signing out here is what lets the first half of the next test run without an account.
        GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder().build()).signOut();
    }

    /** Plays Google: the user signs in and grants the Fit write scopes. */
    private void signIn() {
        GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder()
                .requestScopes(new Scope("https://www.googleapis.com/auth/fitness.activity.write"),
                        new Scope("https://www.googleapis.com/auth/fitness.body.write"),
                        new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                .build()).getSignInIntent();
        // Completes sign-in from an intent carrying the account extra, in the same form that
        // GoogleFitAccountActivityTest's answerSignIn sends back.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("googleSignInAccount", "user@example.com"));
    }

    private List<DataPoint> inFit(DataType type) throws Exception {
        // The range runs from 0 to now, so any point the upload wrote is returned whatever its
        // timestamp.
        DataReadRequest request = new DataReadRequest.Builder()
                .read(GoogleFitHelper.getDataSource(context, type))
                .setTimeRange(0, System.currentTimeMillis(), TimeUnit.MILLISECONDS).build();
        return Fitness.getHistoryClient(context, null).readData(request).getResult()
                .getDataSet(GoogleFitHelper.getDataSource(context, type)).getDataPoints();
    }

    private void runUploadService() throws Exception {
        // The service is created through Robolectric, and onHandleIntent is called directly with
        // an empty intent on a separate thread.
        GoogleFitUploadService service = Robolectric.buildService(GoogleFitUploadService.class).create().get();
        offMainThread(() -> service.onHandleIntent(new Intent()));
    }

    /** As the app's callers do: Fit's calls wait for their tasks, which the main thread may not. */
    private static void offMainThread(Runnable work) throws Exception {
        // The FutureTask wraps the Runnable with a null result. Host.waitFor polls isDone, and
        // get() then rethrows any exception from the work, wrapped in an ExecutionException, so a
        // failed upload fails the test.
        FutureTask<Void> task = new FutureTask<>(work, null);
        new Thread(task).start();
        new Host().waitFor(null, task::isDone);
        task.get();
    }

    /** The weight goes to Fit on the health worker. */
    private void saveWeight() {
        GoogleFitSync.saveFitValue(context, "weight", 70f);
        // Idling the worker's looper runs the posted save before the test reads Fit.
        shadowOf(HealthDataManager.getInstance().getWorkerHandler().getLooper()).idle();
    }

    @Test
    public void boundUploadSendsStepsAndWeight() throws Exception {
        // First pass, signed out: the three empty checks below require that neither the upload nor
        // the weight save wrote anything to Fit.
        runUploadService();
        saveWeight();
        assertTrue(inFit(DataType.TYPE_STEP_COUNT_DELTA).isEmpty());
        assertTrue(inFit(DataType.TYPE_WEIGHT).isEmpty());
        assertTrue(inFit(DataType.TYPE_HEART_RATE_BPM).isEmpty());

        signIn();
        runUploadService();
        saveWeight();

        // After sign-in, each seeded value appears once. The steps are 500, starting at yesterday
        // × 1000 ms. Distance 400 and calories 20 are checked within 0.01, while heart rate 66 and
        // weight 70 must match exactly.
        List<DataPoint> steps = inFit(DataType.TYPE_STEP_COUNT_DELTA);
        assertEquals(1, steps.size());
        assertEquals(500, steps.get(0).getValue(Field.FIELD_STEPS).asInt());
        assertEquals(TimeUnit.SECONDS.toMillis(yesterday), steps.get(0).getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(400f, inFit(DataType.TYPE_DISTANCE_DELTA).get(0).getValue(Field.FIELD_DISTANCE).asFloat(), 0.01f);
        assertEquals(20f, inFit(DataType.TYPE_CALORIES_EXPENDED).get(0).getValue(Field.FIELD_CALORIES).asFloat(), 0.01f);
        assertEquals(66f, inFit(DataType.TYPE_HEART_RATE_BPM).get(0).getValue(Field.FIELD_BPM).asFloat(), 0f);
        assertEquals(70f, inFit(DataType.TYPE_WEIGHT).get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0f);
    }
}
