/*
 * Exercises the profile pages: body data and its units, nickname, personal centre, avatar, step
 * goal, the health-info screens, home address and city search, and refused uploads. Before each
 * test, signIn registers a fresh account and logs it in through the account service with blocking
 * calls, then saves the login result so the pages find a session. A static counter gives each test
 * its own email. tearDown disconnects any watch a test linked, signs out of Google and deletes the
 * Fit weight history, because those persist beyond the app process. bindFit and fitWeights let
 * tests bind Google Fit and then read the weights that reached it.
 */
package com.torsazo.companion.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.PersonnelCenterFragment;
import com.torsazo.companion.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.torsazo.companion.account.googlefit.GoogleFitAccountActivity;
import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.profile.healthcomplete.HealthInfoCompleteActivity;
import com.torsazo.companion.profile.healthinfomodify.HealthInfoActivity;
import com.torsazo.companion.view.numberpicker.NumberPicker;
import com.torsazo.harness.Host;
import com.torsazo.harness.WatchLink;
import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefs;
import speech.sdk.AccountPrefsStore;
import speech.sdk.AccountService;
import speech.sdk.AccountUtil;
import speech.sdk.FragmentHostActivity;
import speech.sdk.GoogleFitHelper;
import speech.sdk.LocationManager;
import speech.sdk.LogManager;
import speech.sdk.LoginRequest;
import speech.sdk.RegisterRequest;
import speech.sdk.ServiceFactory;
import speech.sdk.SharedPrefs;
import stubs.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Host host = new Host();
    private static int accounts;
    private String name;
    private StandInWatch watch;

    /** Signs up and logs in on the account server, and keeps the session as login does. */
    @Before
    public void signIn() {
        AccountServer.start();
        // As the launcher's start-up (StartupHelper) does before the profile pages are reached.
        LogManager.init(host.app());
        name = "profile" + (++accounts);
        String email = name + "@mail.example";
        AccountService api = ServiceFactory.getAccountService();
        RegisterRequest register = new RegisterRequest();
        register.email = email;
        register.password = "secret1";
        // The captcha is taken from the request's own answer rather than from mail.
        register.captcha = api.requestCaptcha(email, "register").toBlocking().first().result.captcha;
        api.register(register).toBlocking().first();
        LoginRequest login = new LoginRequest();
        login.email = email;
        login.password = "secret1";
        // Saves the login answer as AccountInfo2, as the app's login does, so every page opens
        // already signed in.
        AccountPrefsStore.save(AccountInfo2.from(api.login(login).toBlocking().first().result));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Unlike a lookup that catches a missing view, here an exception from the condition ends
        // the test at once.
        for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(25);
            host.settle();
        }
        assertTrue(host.describe(), ok);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private NumberPicker picker(String id) {
        return (NumberPicker) host.find(id);
    }

    /** Binds Google Fit on its screen: Google's sign-in screen answers with an account. */
    private void bindFit() {
        // start_btn opens Google's sign-in outside the app; host.outside records that intent, and
        // the last one is answered RESULT_OK with the account before leaving the screen.
        Activity fit = host.start(new Intent(host.app(), GoogleFitAccountActivity.class));
        host.click("start_btn");
        shadowOf(fit).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", name + "@mail.example"));
        host.back();
    }

    /** The weights in the Fit stand-in's history, oldest first. */
    private List<Float> fitWeights() {
        // Reads the weight source's whole history from time 0 to now, so every weight saved during
        // the test is returned.
        DataSource source = GoogleFitHelper.getDataSource(host.app(), DataType.TYPE_WEIGHT);
        List<Float> weights = new ArrayList<>();
        for (DataPoint point : Fitness.getHistoryClient(host.app(), null).readData(new DataReadRequest.Builder()
                .read(source).setTimeRange(0, System.currentTimeMillis(), TimeUnit.MILLISECONDS).build())
                .getResult().getDataSet(source).getDataPoints()) {
            weights.add(point.getValue(Field.FIELD_WEIGHT).asFloat());
        }
        return weights;
    }

    /**
     * The watch goes; Google keeps its sign-in and Fit's history beyond the app's process: both go.
     */
    @After
    public void tearDown() {
        if (watch != null) {
            // The connection flag lives in a singleton that outlasts the test, so it is cleared
            // before the watch goes.
            TransmitionClient.getInstance().setIsConnected(false); // a new process starts unconnected
            watch.disconnect();
            WatchLink.uninstall();
        }
        // Done in every test, bound or not, so the next test starts with no Google account and no
        // weights in Fit.
        GoogleSignIn.getClient(host.app(), new GoogleSignInOptions.Builder().build()).signOut();
        Fitness.getHistoryClient(host.app(), null).deleteData(new DataDeleteRequest.Builder()
                .setTimeInterval(0, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .addDataSource(GoogleFitHelper.getDataSource(host.app(), DataType.TYPE_WEIGHT)).build());
    }

    @Test
    public void bodyDataSavedInMetricAndShownInImperialAndTheWeightsReachBoundFit() throws InterruptedException {
        // Fit is bound first so that each saved weight is also written to its history.
        bindFit();
        SharedPrefs.putStringPreference(host.app(), "settings", "units", "metric");
        host.start(new Intent(host.app(), ProfileDetailActivity.class));
        // With metric units, ProfileDetailActivity hands over to the metric screen.
        assertEquals(ProfileDetailMetricActivity.class, host.top().getClass());
        host.click("ll_height");
        // A picker's value is an index from its first entry: 175 - 70 = 105 selects 175, and 72 -
        // 30 = 42 selects 72.
        picker("number_picker").setValue(175 - 70);
        host.click("finish_btn");
        host.click("ll_weight");
        picker("number_picker").setValue(72 - 30);
        host.click("finish_btn");
        host.back();
        // The values are stored only after leaving the page, so the check waits past the back
        // press.
        await(() -> "175".equals(AccountPrefsStore.getHeight())
                && "72".equals(AccountPrefsStore.getWeight()));

        SharedPrefs.putStringPreference(host.app(), "settings", "units", "imperial");
        host.start(new Intent(host.app(), ProfileDetailActivity.class));
        // The same metric data shown in imperial: 175 cm is 68.9 in, shown as 5'9''; 72 kg is
        // 158.7 lbs, shown as 159lbs.
        assertEquals("5'9''", text("height"));
        assertEquals("159lbs", text("weight"));
        host.click("ll_weight");
        NumberPicker pounds = picker("number_picker");
        // The pound picker runs from 30 to 450 lbs, so its index is the weight minus 30.
        assertEquals("30lbs", pounds.getDisplayedValues()[pounds.getMinValue()]);
        assertEquals("450lbs", pounds.getDisplayedValues()[pounds.getMaxValue()]);
        // 150 lbs is index 120; stored in metric it becomes 150 × 0.4536 = 68.04, kept as "68".
        picker("number_picker").setValue(150 - 30);
        host.click("finish_btn");
        host.back();
        await(() -> "68".equals(AccountPrefsStore.getWeight()));
        // Fit gets one entry per save: the 72 of the metric page, then the 68 from the imperial
        // one.
        await(() -> fitWeights().equals(Arrays.asList(72f, 68f)));
    }

    @Test
    public void nicknameIsCutTo32AndRefusesEmojiAndSymbols() throws InterruptedException {
        // 10 + 10 + 10 + 8 = 38 characters, six over the limit.
        String longName = "Abcdefghij" + "Klmnopqrst" + "Uvwxyzabcd" + "Efghijkl";
        host.start(new Intent(host.app(), ProfileEntryActivity.class));
        host.click("user_name");
        // The dialog's field is found by the text it shows, here the account's name, not by an id.
        host.type(name, longName);
        host.click(host.app().getString(R.string.sure));
        assertEquals(longName.substring(0, 32), text("user_name"));
        host.back();
        // The nickname is saved only on leaving the page.
        await(() -> longName.substring(0, 32).equals(AccountPrefsStore.getNickName()));
        host.start(new Intent(host.app(), ProfileEntryActivity.class));
        host.click("user_name");
        TextView input = (TextView) host.find(longName.substring(0, 32));
        // An emoji, as a surrogate pair, and then a symbol: each input filter empties the field
        // instead of keeping the letters.
        input.setText("Ann \uD83D\uDE00");
        assertEquals("", input.getText().toString());
        input.setText("Ann \u2605");
        assertEquals("", input.getText().toString());
    }

    @Test
    public void personalCentreRenamesThenLogsOut() throws InterruptedException {
        // the account's name, on the server as on the phone: the screen, on opening, both sends
        // the phone's account and loads the server's, in either order (a name on the phone alone
        // was cleared by the load when that came first, before the name's dialog read it)
        AccountInfo2 named = AccountPrefsStore.load();
        // The name is set both on the server and on the phone, so either order of the page's send
        // and load leaves "Ann".
        named.nickName = "Ann";
        ServiceFactory.getAccountService().updateUserInfo(named).toBlocking().first();
        AccountPrefsStore.setNickName("Ann");
        host.start(new Intent(host.app(), FragmentHostActivity.class)
                .putExtra("extra_fragment", PersonnelCenterFragment.class.getName()));
        host.elapse(100); // the opening's load is answered before the user renames
        host.click(host.app().getString(R.string.nickname));
        // The nickname field is found by its current text "Ann".
        host.type("Ann", "Bea");
        host.click("confirm_btn");
        await(() -> host.app().getString(R.string.modify_success).equals(host.newToast()));
        assertEquals("Bea", AccountPrefsStore.getNickName());
        assertTrue(host.screenTexts().contains("Bea"));

        host.click("logout_fl");
        host.click("confirm_btn");
        // Confirming the logout ends on the account home with the stored session cleared.
        await(() -> host.top() instanceof AccountHomeActivity);
        assertEquals("", AccountPrefsStore.getSessionId());
    }

    @Test
    public void galleryAvatarIsCroppedUploadedAndKept() throws Exception {
        Activity profile = host.start(new Intent(host.app(), ProfileEntryActivity.class));
        // Opens the avatar choices and picks a photo from the gallery; the gallery's answer is
        // then delivered as an ACTION_GET_CONTENT result carrying the picked uri.
        host.click("user_pic");
        host.click(host.app().getString(R.string.change_avatar_photo));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(picked));
        // The cropper writes its 300x300 picture where the app asked it to.
        try (FileOutputStream out = new FileOutputStream(AccountUtil.getCropFile(profile))) {
            // A blank 300x300 JPEG at quality 90 is enough: only its upload is checked, not its
            // content.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop's result carries no data; the app reads the crop file it asked for.
        shadowOf(profile).receiveResult(new Intent("com.android.camera.action.CROP")
                .setDataAndType(picked, "image/*"), Activity.RESULT_OK, new Intent());
        // The head url comes back from the server's file upload, so a stored url under the files
        // path shows the upload happened.
        await(() -> AccountPrefsStore.getHeadUrl().startsWith("https://api.example/account/files/"));
    }

    /** A dialog that only loads has no buttons (Fit's sign-in); a confirm keeps its two (logout). */
    @Test
    public void fitsSignInLoadsWithoutButtonsAndTheLogoutConfirmHasTwo() {
        host.start(new Intent(host.app(), GoogleFitAccountActivity.class));
        host.click("start_btn");
        // The loading dialog's only text is a single space.
        assertEquals(Arrays.asList(" "), Host.texts(host.dialog().getWindow().getDecorView()));
        host.start(new Intent(host.app(), ProfileEntryActivity.class));
        host.menu("logout_menu");
        List<String> confirm = Host.texts(host.dialog().getWindow().getDecorView());
        assertTrue(confirm.toString(), confirm.containsAll(Arrays.asList("Cancel", "Log out")));
    }

    @Test
    public void birthdayPickerOpensOnTheDefaultYear() {
        host.start(new Intent(host.app(), ProfileDetailActivity.class));
        host.click("ll_birthday");
        NumberPicker year = picker("year_picker");
        // The value is an index into the displayed years; opening on the default places it at
        // "1989".
        assertEquals("1989", year.getDisplayedValues()[year.getValue()]);
    }

    @Test
    public void stepGoalIsSetOnlyWhileTheWatchIsConnectedAndReachesIt() throws Exception {
        WatchLink.install();
        watch = WatchLink.startWatch("00:11:22:33:44:55", "Ticwatch 3", "watch-1");
        // Pairs the watch and waits until the phone sees it as a peer, before any screen is
        // opened.
        WatchLink.pairAndAwaitPeer(host, "00:11:22:33:44:55", "Ticwatch 3", "watch-1");
        host.start(new Intent(host.app(), ProfileDetailActivity.class));
        // While disconnected, opening the step goal is refused with a toast and no picker.
        TransmitionClient.getInstance().setIsConnected(false);
        host.click("ll_step_goal");
        assertEquals(host.app().getString(R.string.set_step_goal_failed), host.newToast());
        TransmitionClient.getInstance().setIsConnected(true);
        host.click("ll_step_goal");
        // Index 5 of the goal picker stores 10000, asserted below.
        picker("number_picker").setValue(5);
        host.click("finish_btn");
        TransmitionClient.getInstance().setIsConnected(false);
        assertEquals(10000, AccountPrefsStore.getStepGoal());
        // the command to the watch runs as the host runs started services
        host.waitFor(watch, () -> watch.messages.stream().anyMatch(m -> m.getKey().equals("/health/cmd_wear_pull_from_phone")
                && new String(m.getValue(), StandardCharsets.UTF_8).contains("\"goal\":10000")));
    }

    @Test
    public void healthInfoScreenSavesWeightToBoundFitAndSwitchesUnits() throws InterruptedException {
        // Fit is bound first so the saved weight reaches its history.
        bindFit();
        host.start(new Intent(host.app(), HealthInfoActivity.class));
        host.click("fl_weight");
        // Index 130 is 160 lbs; 160 × 0.4536 = 72.57, stored as "72.6".
        picker("number_picker").setValue(160 - 30);
        host.click("finish_btn");
        await(() -> host.app().getString(R.string.modify_success).equals(host.newToast()));
        assertEquals("72.6", AccountPrefsStore.getWeight());
        await(() -> fitWeights().equals(Arrays.asList(72.6f)));
        assertEquals("160lbs", text("weight_tv"));
        host.click("fl_unit");
        // Index 0 switches to kilograms; 72.6 is then shown rounded as "73kg".
        picker("number_picker").setValue(0);
        host.click("finish_btn");
        assertEquals("73kg", text("weight_tv"));
    }

    private View page(int index) {
        ViewPager pager = (ViewPager) host.find("viewpager");
        // Reads a page's view from the fragment the pager's adapter returns for that index.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private void next(View page) {
        // Settles after the click so the pager has moved before the next page is read.
        page.findViewById(R.id.next).performClick();
        host.settle();
    }

    @Test
    public void healthInfoWizardSavesAllFiveThenFollows() throws InterruptedException {
        // follow_intent names the screen that opens once the wizard finishes, checked at the end.
        host.start(new Intent(host.app(), HealthInfoCompleteActivity.class).putExtra(
                "follow_intent", new Intent(host.app(), ProfileDetailActivity.class)));
        page(0).findViewById(R.id.radio_btn_female).performClick();
        next(page(0));
        ((NumberPicker) page(1).findViewById(R.id.year_picker)).setValue(60);
        ((NumberPicker) page(1).findViewById(R.id.month_picker)).setValue(4);
        ((NumberPicker) page(1).findViewById(R.id.day_picker)).setValue(6);
        next(page(1));
        ((NumberPicker) page(2).findViewById(R.id.foot_picker)).setValue(5);
        ((NumberPicker) page(2).findViewById(R.id.inch_picker)).setValue(9);
        next(page(2));
        ((NumberPicker) page(3).findViewById(R.id.number_picker)).setValue(150);
        next(page(3));
        ((NumberPicker) page(4).findViewById(R.id.number_picker)).setValue(12);
        next(page(4));
        await(() -> host.app().getString(R.string.health_update_success).equals(host.newToast()));
        // Choosing female on the first page is stored as gender 1.
        assertEquals(1, AccountPrefsStore.getGender());
        assertEquals("1960.5.7", AccountPrefsStore.getBirthday());
        assertEquals("175.3", AccountPrefsStore.getHeight());
        assertEquals("68", AccountPrefsStore.getWeight());
        assertEquals(12000, AccountPrefsStore.getStepGoal());
        assertEquals(ProfileDetailActivity.class, host.top().getClass());
        assertEquals("5'9''", text("height"));
    }

    @Test
    public void homeAddressFromSearchAndCityFromPicker() throws InterruptedException {
        host.start(new Intent(host.app(), PoiListActivity.class));
        // Search results depend on a server answer, so each list is awaited.
        host.type("name", "Station");
        await(() -> host.screenTexts().contains("Beijing South Railway Station"));
        host.click("city_tv");
        await(() -> host.screenTexts().contains("Chengdu"));
        // Taps the letter index first to reach cities starting with S.
        host.click("S");
        host.click("Shanghai");
        assertEquals("Shanghai", text("city_tv"));
        host.type("name", "Railway");
        await(() -> host.screenTexts().contains("Shanghai Railway Station"));
        host.click("Shanghai Railway Station");
        assertEquals("Shanghai Railway Station",
                AccountPrefs.getInstance(host.app()).getHomeLocation().getName());
        // The home location is kept with this alias, asserted exactly as it is stored.
        assertEquals("家", AccountPrefs.getInstance(host.app()).getHomeLocation().getAlias());
    }

    /** A phone that knows where it is searches its own city, not its country. */
    @Test
    public void aKnownLocationGivesItsCity() throws ReflectiveOperationException {
        // as a fix that the geocoder named would leave it (the tests' geocoder names none)
        SpeechLocation here = new SpeechLocation();
        here.setCountry("China");
        here.setCity("Shenzhen");
        // The private location field is set through reflection, as a located fix would set it; the
        // finally block releases it so later tests start with no location.
        java.lang.reflect.Field location = LocationManager.class.getDeclaredField("location");
        location.setAccessible(true);
        location.set(LocationManager.getInstance(), here);
        try {
            host.start(new Intent(host.app(), PoiListActivity.class));
            assertEquals("Shenzhen", text("city_tv"));
            host.click("city_tv");
            assertTrue(host.screenTexts().toString(), host.screenTexts().contains("Current city: Shenzhen"));
        } finally {
            LocationManager.getInstance().releaseLocation();
        }
    }

    /** The server refuses the upload on back (the session has expired): each unit's screen says so. */
    @Test
    public void aRefusedUploadOnBackIsTold() throws InterruptedException {
        // The server refuses this session, so each save attempted on leaving a page fails.
        AccountPrefs.getInstance(host.app()).setSessionId("expired");
        // Runs the same weight change under both units, since each units setting opens its own
        // screen.
        for (String units : new String[]{"imperial", "metric"}) {
            SharedPrefs.putStringPreference(host.app(), "settings", "units", units);
            host.start(new Intent(host.app(), ProfileDetailActivity.class));
            host.click("ll_weight");
            picker("number_picker").setValue(60);
            host.click("finish_btn");
            host.back();
            await(() -> "Could not save, try again".equals(host.newToast()));
        }
    }
}
