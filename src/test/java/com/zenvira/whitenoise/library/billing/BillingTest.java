/*
 * Checks the app's store and licence handling under Robolectric, where the store cannot be
 * reached. A shared purchase helper is given a freshly generated RSA public key. Purchases are
 * then fed straight into its billing manager, signed either with the matching private key or with
 * another key, to show that only a verifiable signature counts as owned and that owning it
 * notifies listeners, local broadcasts and the main activity. Two further tests check what the
 * main activity sets up at start: the product and IAP setup recorded in the log, and a refused
 * licence check that stops playback and offers the store.
 */
package com.zenvira.whitenoise.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zenvira.AppTest;
import com.zenvira.library.Log;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.billing.google.BillingManager;
import com.zenvira.whitenoise.app.SleepActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears the licence key after every test so that the key set by the licence test is not kept
     * for the tests that follow.
     */
    @After
    public void tearDown() {
        LicenseHelper.set("", null);
    }

    /**
     * Builds purchase JSON for the given product and signs its UTF-8 bytes with SHA1withRSA using
     * the pair's private key; the Purchase carries that exact JSON text together with the Base64
     * signature, so verification only passes against the pair's public key.
     */
    private static Purchase signed(KeyPair keys, String sku) throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.zenvira.whitenoise.app\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":false}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Test
    public void storeAnswersUnpaidAndOnlyAVerifiedPurchaseIsOwned() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit pair per run; getEncoded() on the public key gives its X.509 encoding,
        // which is passed to initIAP as Base64.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // the app registered nbo_user at start
        GooglePurchaseHelper helper = (GooglePurchaseHelper) GooglePurchaseHelper.sharedInstance(app);
        helper.initIAP(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.requestAppStoreInfo();
        // With no store on this host, the request ends with the store reported unavailable and no
        // product information.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isAppStoreAvailable());
        assertFalse(helper.haveAppStoreInfo("nbo_user"));
        assertFalse(helper.haveAppStorePurchased("nbo_user", true));
        // The activity reads the purchase state too, so it must also report the product as not
        // owned.
        SleepActivity main = Robolectric.buildActivity(SleepActivity.class).setup().get();
        assertFalse(main.isNboUser());

        // no store: no purchase flow starts
        assertFalse(helper.purchaseAppStoreProduct(main, "nbo_user"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Slot 0 counts purchase-listener callbacks and slot 1 counts PURCHASES_UPDATED local
        // broadcasts, so both notification paths are checked.
        int[] updates = new int[2];
        helper.addPurchaseListener(() -> updates[0]++);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[1]++;
            }
        }, new IntentFilter("com.zenvira.library.PURCHASES_UPDATED"));
        // The private billing manager is fetched by field name so purchase results can be
        // delivered as if the billing client had sent them; renaming the field breaks this test.
        Field field = GooglePurchaseHelper.class.getDeclaredField("_manager");
        field.setAccessible(true);
        BillingManager manager = (BillingManager) field.get(helper);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        KeyPair other = generator.generateKeyPair();
        // A purchase signed with an unrelated key fails verification and must not count as owned.
        manager.onPurchasesUpdated(ok, List.of(signed(other, "nbo_user")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.haveAppStorePurchased("nbo_user", true));

        manager.onPurchasesUpdated(ok, List.of(signed(keys, "nbo_user")));
        shadowOf(Looper.getMainLooper()).idle();
        // The correctly signed purchase is owned, both notification paths have fired, and the
        // activity sees the product as owned.
        assertTrue(helper.haveAppStorePurchased("nbo_user", true));
        assertTrue(updates[0] >= 1 && updates[1] >= 1);
        assertTrue(main.isNboUser());
        // cached: owned without asking the store
        assertTrue(helper.haveAppStorePurchased("nbo_user", false));
    }

    @Test
    public void theAppSetsUpItsStoreAtStartAndWithoutAKeyStaysUnpaid() throws Exception {
        SleepActivity main = Robolectric.buildActivity(SleepActivity.class).setup().get();
        // Setup of the main activity is checked through the app's log file: the product is
        // registered, and IAP setup fails because no key was set.
        String logged = new String(Files.readAllBytes(new File(Log.getLogPath(), "log.txt").toPath()), "UTF-8");
        assertTrue(logged.contains("addAppStoreProduct - nbo_user"));
        assertTrue(logged.contains("initIAP - Failed to initialize IAP as no key was set"));
        assertFalse(GooglePurchaseHelper.sharedInstance(app).isAppStoreAvailable());
        assertFalse(main.isNboUser());
    }

    @Test
    public void refusedLicenceDisablesTheAppAndTheDialogSendsToTheStore() {
        // Engine setup runs synchronously, so playback has really started before the licence check
        // can stop it.
        WhiteNoiseEngine.setInitInBackground(false);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        engine.playSound();
        // the app enabled the check at start; the test supplies a key
        LicenseHelper.set("test-key", new byte[]{1, 2, 3});

        ActivityController<SleepActivity> main = Robolectric.buildActivity(SleepActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LicenseHelper.POLICY_DENIED, LicenseHelper.sharedInstance(app).getPolicyState());
        // A refused licence stops playback and stops WhiteNoiseService.
        assertFalse(engine.isPlaying());
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(WhiteNoiseService.class.getName(), stop.getComponent().getClassName());

        // Taking the activity through pause, stop, restart and start brings up the licence dialog;
        // its positive button opens a view intent for the app's store page and finishes the
        // activity.
        main.pause().stop().restart().start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("License check", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + app.getPackageName()));
        assertTrue(main.get().isFinishing());
        // The shared engine is destroyed so it does not carry into later tests.
        engine.destroy();
    }
}
