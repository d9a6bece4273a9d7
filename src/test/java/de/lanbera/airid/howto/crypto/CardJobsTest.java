/*
 * Robolectric tests of the certificate jobs on MainActivity and on the screens it opens: listing a
 * card's certificates, the cache, forgetting the reader, certificate info, signing with a PIN, and
 * decrypting. Before each test, connect installs ReaderStandIn, saves its name as the chosen AirID
 * and waits for the certificates button to show; close ends the main activity afterwards. The
 * helpers build on each other: fetch taps the certificates button and picks card or cache, row
 * builds a list row from the adapter, and open fetches from the card, taps a row button and starts
 * the screen that tap asked for.
 */
package de.lanbera.airid.howto.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.protocol.ReaderStandIn;
import de.lanbera.airiddriverandroid.protocol.SmartCardStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    private Application application;
    private ReaderStandIn reader;
    private ActivityController<MainActivity> main;
    private ListView list;

    @Before
    public void connect() {
        application = RuntimeEnvironment.getApplication();
        // The reader is kept so tests can reach its card: counting certificate reads, making it
        // faulty, removing it and reading the PIN tries left.
        reader = ReaderStandIn.install(application, true);
        // The config is saved before the activity is built, so MainActivity starts with the reader
        // already chosen and skips the Get AirID step that ChoiceTest covers.
        AirIDConfig.saveSharedPreferencesInternal(application, AirIDConfig.create(ReaderStandIn.NAME));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View certificates = main.get().findViewById(R.id.certificateButton);
        // Tests start only after the certificates button is visible, the sign that the reader is
        // ready.
        Pump.until("the gates to open", () -> certificates.getVisibility() == View.VISIBLE);
        list = main.get().findViewById(R.id.certificateList);
    }

    @After
    public void close() {
        // Ends the main activity after each test so that it does not outlive the test.
        main.close();
    }

    /** Taps the certificates button and answers the dialog: from the card or from the cache. */
    private void fetch(boolean fromCard) {
        main.get().findViewById(R.id.certificateButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button reads from the card and the positive button uses the cache.
        dialog.getButton(fromCard ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the dialog shown last, the progress dialog once a fetch runs, has closed,
        // which means the fetch is over.
        Pump.until("the fetch", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row each call, with the click
        // listeners it binds.
        return list.getAdapter().getView(position, null, list);
    }

    /** Reads the certificates from the card and opens a row's screen with one of its buttons. */
    private <T extends BaseActivity> ActivityController<T> open(int position, int button, Class<T> screen) {
        fetch(true);
        row(position).findViewById(button).performClick();
        // getNextStartedActivity takes the intent that the tap queued, and the screen is built
        // from it and run through setup.
        return Robolectric.buildActivity(screen, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void fetchListsTheCardsCertificatesByExpiryWithTheirActions() {
        fetch(true);
        // The progress dialog keeps its last message, reading_certs formatted with 3 and 3 for the
        // card's three certificates.
        assertEquals(application.getString(R.string.reading_certs, 3, 3),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(3, list.getAdapter().getCount());
        // Rows come in the order the adapter sorts them: signing, then encryption, then the
        // expired certificate.
        View signing = row(0);
        View encryption = row(1);
        View expired = row(2);
        assertEquals("Signing Test", text(signing, R.id.certificateRowSubject));
        assertEquals("Encryption Test", text(encryption, R.id.certificateRowSubject));
        assertEquals("Expired Test", text(expired, R.id.certificateRowSubject));
        assertEquals("Issuer: Stand-in CA", text(signing, R.id.certificateRowIssuer));

        // Subjects of expired certificates are drawn gray; valid ones stay black.
        int gray = application.getColor(R.color.gray);
        assertEquals(gray, ((TextView) expired.findViewById(R.id.certificateRowSubject)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) signing.findViewById(R.id.certificateRowSubject)).getCurrentTextColor());

        // Each row gets only the action that suits its certificate: sign for the signing one,
        // decrypt for the encryption one, neither for the expired one, though its info button
        // still works.
        assertTrue(signing.findViewById(R.id.certificateRowSignButton).hasOnClickListeners());
        assertFalse(signing.findViewById(R.id.certificateRowDecryptButton).hasOnClickListeners());
        assertFalse(encryption.findViewById(R.id.certificateRowSignButton).hasOnClickListeners());
        assertTrue(encryption.findViewById(R.id.certificateRowDecryptButton).hasOnClickListeners());
        assertFalse(expired.findViewById(R.id.certificateRowSignButton).hasOnClickListeners());
        assertFalse(expired.findViewById(R.id.certificateRowDecryptButton).hasOnClickListeners());
        assertTrue(expired.findViewById(R.id.certificateRowInfoButton).hasOnClickListeners());
    }

    @Test
    public void cacheGivesTheSameListWithoutReadingTheCardAndAFailedReadToasts() {
        fetch(true);
        // Card reads so far, to show that the cached fetch adds none.
        int reads = reader.getCard().getCertificateReads();
        fetch(false);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Signing Test", text(row(0), R.id.certificateRowSubject));
        assertEquals(reads, reader.getCard().getCertificateReads());

        // With the card faulty, a card fetch fails and shows the import_certs_failed toast instead
        // of a list.
        reader.getCard().setFaulty(true);
        fetch(true);
        assertEquals(application.getString(R.string.import_certs_failed), ShadowToast.getTextOfLatestToast());

        // card out: the list is cleared
        reader.removeCard();
        // The list is emptied only once the removal reaches the app, so this waits instead of
        // asserting at once.
        Pump.until("the card out", () -> list.getAdapter().isEmpty());
    }

    @Test
    public void forgetFromEveryScreenReturnsToTheMainScreen() {
        fetch(true);
        View signing = row(0);
        // The three taps queue three intents while the main screen stays in front.
        signing.findViewById(R.id.certificateRowSignButton).performClick();
        signing.findViewById(R.id.certificateRowInfoButton).performClick();
        row(1).findViewById(R.id.certificateRowDecryptButton).performClick();
        Intent[] screens = new Intent[3];
        // The newest intent comes off first, so the array is filled from the end and ends up in
        // tap order.
        for (int i = 2; i >= 0; i--) {
            screens[i] = shadowOf(main.get()).getNextStartedActivity();
        }
        Class<?>[] classes = {SigningActivity.class, InfoActivity.class, DecryptionActivity.class};
        for (int i = 0; i < 3; i++) {
            assertEquals(classes[i].getName(), screens[i].getComponent().getClassName());
            // Each screen is built from its intent and forgotten from there; the main screen's own
            // forget comes after the loop.
            try (ActivityController<? extends BaseActivity> controller =
                         Robolectric.buildActivity(classes[i].asSubclass(BaseActivity.class), screens[i]).setup()) {
                forget(controller.get());
            }
        }
        Intent forget = forget(main.get());
        // newIntent hands the forget intent to the existing main activity, which CLEAR_TOP brings
        // to the front on a device.
        main.newIntent(forget);
        ImageView image = main.get().findViewById(R.id.air_id_image);
        // Tag 0 is the no-reader state, shown with no_airid and the Get AirID label.
        assertEquals(0, image.getTag());
        assertEquals(application.getString(R.string.no_airid), text(main.get().getWindow().getDecorView(), R.id.state_view));
        assertEquals(application.getString(R.string.get_airid),
                text(main.get().getWindow().getDecorView(), R.id.forget_air_id_button_text));
        // Forgetting also deletes the stored config.
        assertNull(AirIDConfig.loadSharedPreferencesInternal(application));
        // Ten more steps, then the tag is checked again, so work still queued after forgetting
        // must not bring a reader back.
        for (int i = 0; i < 10; i++) {
            Pump.step();
        }
        assertEquals(0, image.getTag());
    }

    /** Taps the forget button, says yes, and returns the intent that goes to the main screen. */
    private static Intent forget(BaseActivity screen) {
        screen.findViewById(R.id.forget_air_id_button_frame).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One step lets the work behind the confirmation click run before the started intent is
        // read.
        Pump.step();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen must come back with CLEAR_TOP set and with the "forget" extra as the
        // string "true", not a boolean.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("true", intent.getStringExtra("forget"));
        return intent;
    }

    @Test
    public void infoShowsTheCertificate() {
        try (ActivityController<InfoActivity> info = open(0, R.id.certificateRowInfoButton, InfoActivity.class)) {
            // The title joins the reader name and the certificate subject with ": ".
            assertEquals(ReaderStandIn.NAME + ": Signing Test", info.get().getTitle().toString());
            String certificate = ((TextView) info.get().findViewById(R.id.certificateView)).getText().toString();
            assertTrue(certificate.contains("CN=Signing Test"));
        }
    }

    @Test
    public void signAndVerify() throws Exception {
        try (ActivityController<SigningActivity> controller = open(0, R.id.certificateRowSignButton, SigningActivity.class)) {
            SigningActivity activity = controller.get();
            EditText message = activity.findViewById(R.id.messageView);
            EditText pin = activity.findViewById(R.id.pinView);
            TextView hash = activity.findViewById(R.id.hashView);
            TextView signature = activity.findViewById(R.id.signatureView);
            TextView result = activity.findViewById(R.id.resultView);

            // Each button is first tapped with nothing to work on: no text, no signature, no
            // message, and each answers with its own toast.
            click(activity, R.id.hashButton);
            assertToast(R.string.enter_text_to_hash);
            click(activity, R.id.signButton);
            assertToast(R.string.nothing_to_sign);
            click(activity, R.id.verifyButton);
            assertToast(R.string.nothing_to_verify);

            message.setText("Hello card");
            click(activity, R.id.hashButton);
            // The hash shown is SHA-256 of the message's bytes in uppercase hex, the same form
            // hex() below produces.
            assertEquals(hex(MessageDigest.getInstance("SHA-256").digest("Hello card".getBytes())), hash.getText().toString());
            // Verify before any signature has nothing to check, and sign without a PIN asks for
            // one.
            click(activity, R.id.verifyButton);
            assertToast(R.string.no_signature);
            click(activity, R.id.signButton);
            assertToast(R.string.enter_pin);

            pin.setText("0000");
            click(activity, R.id.signButton);
            // A wrong PIN leaves 2 tries, shown in the result text and counted by the card.
            Pump.until("the wrong PIN", () -> result.length() > 0);
            assertEquals(activity.getString(R.string.message_incorrect_pin, 2), result.getText().toString());
            assertEquals(2, reader.getCard().getTriesLeft());

            pin.setText(SmartCardStandIn.PIN);
            click(activity, R.id.signButton);
            Pump.until("the signature", () -> signature.length() > 0);
            assertEquals(512, signature.length()); // 2048-bit RSA
            // The correct PIN puts the count back to the full PIN_TRIES.
            assertEquals(SmartCardStandIn.PIN_TRIES, reader.getCard().getTriesLeft());

            // Verify gives its answer without stepping; adding one character to the message makes
            // it fail against the same signature.
            click(activity, R.id.verifyButton);
            assertEquals(activity.getString(R.string.verify_success), result.getText().toString());
            message.setText("Hello card!");
            click(activity, R.id.verifyButton);
            assertEquals(activity.getString(R.string.verify_failed), result.getText().toString());
        }
    }

    @Test
    public void aTapOutsideATextFieldHidesTheKeyboard() {
        try (ActivityController<SigningActivity> controller = open(0, R.id.certificateRowSignButton, SigningActivity.class)) {
            SigningActivity activity = controller.get();
            EditText message = activity.findViewById(R.id.messageView);
            message.requestFocus();
            // The shadow's current focus is set as well, so getCurrentFocus returns the message
            // field.
            shadowOf(activity).setCurrentFocus(message);
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(message, 0);
            assertTrue(shadowOf(keyboard).isSoftInputVisible());
            int[] at = new int[2];
            message.getLocationOnScreen(at);
            // An ACTION_UP 50 pixels below the field's bottom edge lands outside it, and that
            // touch alone must hide the keyboard.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 1, at[1] + message.getHeight() + 50, 0));
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
    }

    @Test
    public void aBlockedPinStaysBlocked() {
        try (ActivityController<SigningActivity> controller = open(0, R.id.certificateRowSignButton, SigningActivity.class)) {
            SigningActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.messageView)).setText("Hello card");
            click(activity, R.id.hashButton);
            TextView result = activity.findViewById(R.id.resultView);
            // Three wrong PINs use up the tries, after which even the correct PIN is refused with
            // 0 tries left.
            for (String pin : new String[]{"1", "2", "3", SmartCardStandIn.PIN}) {
                ((EditText) activity.findViewById(R.id.pinView)).setText(pin);
                click(activity, R.id.signButton);
                Pump.until("the answer", () -> result.length() > 0);
            }
            assertEquals(activity.getString(R.string.message_incorrect_pin, 0), result.getText().toString());
            // Nothing was signed once the PIN was blocked.
            assertEquals(0, ((TextView) activity.findViewById(R.id.signatureView)).length());
        }
    }

    @Test
    public void encryptAndDecrypt() {
        try (ActivityController<DecryptionActivity> controller = open(1, R.id.certificateRowDecryptButton, DecryptionActivity.class)) {
            DecryptionActivity activity = controller.get();
            EditText message = activity.findViewById(R.id.messageView);
            EditText pin = activity.findViewById(R.id.pinView);
            TextView encrypted = activity.findViewById(R.id.encryptedMessageView);
            TextView decrypted = activity.findViewById(R.id.decryptedMessageView);

            click(activity, R.id.encryptButton);
            assertToast(R.string.enter_text_to_encrypt);
            click(activity, R.id.decryptButton);
            assertToast(R.string.nothing_to_decrypt);

            message.setText("Secret for the card");
            click(activity, R.id.encryptButton);
            // Encrypting needs no PIN, and its output is there after one step: 512 hex characters,
            // that is 256 bytes.
            assertEquals(512, encrypted.length());
            click(activity, R.id.decryptButton);
            assertToast(R.string.enter_pin);

            // On this screen the wrong-PIN message goes into the decrypted field; there is no
            // separate result field.
            pin.setText("9999");
            click(activity, R.id.decryptButton);
            Pump.until("the wrong PIN", () -> decrypted.length() > 0);
            assertEquals(activity.getString(R.string.message_incorrect_pin, 2), decrypted.getText().toString());

            pin.setText(SmartCardStandIn.PIN);
            click(activity, R.id.decryptButton);
            Pump.until("the plain text", () -> decrypted.getText().toString().equals("Secret for the card"));
        }
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // One step after each click lets the work the click posted run before the test asserts.
        Pump.step();
    }

    private void assertToast(int message) {
        assertEquals(application.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02X formats the unsigned value, so (byte) 0xAB gives "AB" and not a
            // sign-extended number.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
