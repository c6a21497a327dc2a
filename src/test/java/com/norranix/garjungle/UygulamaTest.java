/*
 * Robolectric tests drive GirisActivity, OdemeActivity and OdemeOnayActivity against a local
 * AppServer and the same "odemeler" database the app writes. setUp sets the device id, creates the
 * table and starts the server. tearDown stops the server and clears the static paid flag. Tests
 * seed rows with kayit, count them with sayi, and use bekle to wait for work that finishes after
 * background requests.
 */
package com.norranix.garjungle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import billing.BillingProcessor;
import server.AppServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UygulamaTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh server with default
     * settings and no recorded payments.
     */
    private final AppServer sunucu = new AppServer();
    private final SQLiteDatabase db = app.openOrCreateDatabase("odemeler", Context.MODE_PRIVATE, null);

    @Before
    public void setUp() throws Exception {
        // "cihaz1" matches the cihaz_id that kayit writes and the value tests put into yasakli.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "cihaz1");
        // The table is made here so kayit and sayi work before any activity has created it.
        db.execSQL("CREATE TABLE IF NOT EXISTS kayitlar(id INTEGER PRIMARY KEY AUTOINCREMENT, kadi VARCHAR, email VARCHAR, "
                + "telefon VARCHAR, productId VARCHAR, transactionDetails VARCHAR, cihaz_id VARCHAR, durum VARCHAR)");
        sunucu.start();
    }

    @After
    public void tearDown() {
        sunucu.stop();
        // paid is static, so leaving it true would make purchases succeed in later tests.
        BillingProcessor.setPaid(false);
    }

    /**
     * Polls up to 60 times, 50 ms apart (about 3 s), idling the main looper each time so posted
     * callbacks run. It returns the final check, so false means the wait ran out.
     */
    private static boolean bekle(BooleanSupplier kosul) throws InterruptedException {
        for (int i = 0; i < 60 && !kosul.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return kosul.getAsBoolean();
    }

    private GirisActivity giris() {
        GirisActivity giris = Robolectric.buildActivity(GirisActivity.class).setup().get();
        giris.tt.cancel();
        return giris;
    }

    private void kayit(String kadi, String durum) {
        db.execSQL("INSERT INTO kayitlar(kadi, email, telefon, productId, transactionDetails, cihaz_id, durum) "
                + "VALUES(?, 'e@posta.tr', '555', 'urun', 'islem', 'cihaz1', ?)", new Object[]{kadi, durum});
    }

    private long sayi(String where) {
        // where is pasted into the SQL as is; "1" counts all rows.
        return db.compileStatement("Select count(*) from kayitlar Where " + where).simpleQueryForLong();
    }

    private static String acilan(Activity activity) {
        // Throws NullPointerException if no activity was started, since getNextStartedActivity
        // then returns null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void cevrimdisiIkiEkranDaKapanir() {
        // With no active network, both screens are expected to finish at once with their own
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(Robolectric.buildActivity(GirisActivity.class).setup().get().isFinishing());
        assertEquals("Telefonunuzun internet bağlantısını kontrol ediniz.", ShadowToast.getTextOfLatestToast());
        assertTrue(Robolectric.buildActivity(OdemeOnayActivity.class).setup().get().isFinishing());
        assertEquals("Lütfen internet bağlantınızı kontrol ediniz.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sunucuAyarlari() throws Exception {
        GirisActivity giris = giris();
        // With default settings, nothing should finish or toast, so bekle runs its full wait and
        // returns false.
        assertFalse(bekle(() -> giris.isFinishing() || ShadowToast.getLatestToast() != null));

        // The settings answer is "bakim;kategori;surum;durum", here beginning with "1".
        sunucu.bakim = "1";
        GirisActivity bakim = giris();
        assertTrue(bekle(bakim::isFinishing));
        assertEquals("Geçici bir süre bakım modundayız. Lütfen daha sonra tekrar deneyiniz.", ShadowToast.getTextOfLatestToast());

        sunucu.bakim = "0";
        sunucu.surum = "v12";
        GirisActivity eski = giris();
        assertTrue(bekle(eski::isFinishing));
        assertEquals("Uygulamanızın güncellenmesi gerekmektedir.", ShadowToast.getTextOfLatestToast());

        sunucu.surum = "v11";
        // A banned device makes the server answer "ban" as the fourth field, and the test expects
        // System.exit to be called.
        sunucu.yasakli.add("cihaz1");
        boolean[] cikis = {false};
        // checkPermission allows everything so only exit is stopped; checkExit records the call
        // and throws so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                cikis[0] = true;
                throw new SecurityException("exit");
            }
        });
        // The exit may be thrown from setup or from a looper idle inside bekle; both are caught
        // here.
        try {
            giris();
            bekle(() -> cikis[0]);
        } catch (SecurityException e) {
            // the exit that the test stopped
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(cikis[0]);
        assertEquals("Bu hesap kapatılmıştır.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void devam() {
        GirisActivity giris = giris();
        ((EditText) giris.findViewById(R.id.kadiText)).setText("ali");
        ((EditText) giris.findViewById(R.id.emailText)).setText("ali@posta.tr");
        ((EditText) giris.findViewById(R.id.telefonText)).setText("5551234");
        // With valid input, the click should start OdemeActivity carrying all three fields as
        // extras.
        giris.findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(giris).getNextStartedActivity();
        assertEquals(OdemeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ali", intent.getStringExtra("kadi"));
        assertEquals("ali@posta.tr", intent.getStringExtra("email"));
        assertEquals("5551234", intent.getStringExtra("telefon"));

        ((EditText) giris.findViewById(R.id.kadiText)).setText("al");
        giris.findViewById(R.id.button2).performClick();
        assertNull(shadowOf(giris).getNextStartedActivity());
        assertEquals("Lütfen kullanıcı geçerli bir kullanıcı adı giriniz!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kayitlarAcilistaYenidenGonderilir() throws Exception {
        kayit("ali", "0");
        kayit("veli", "1");
        // Both rows are expected to be sent at launch, whatever their status.
        Robolectric.buildActivity(GirisActivity.class).setup();
        assertTrue(bekle(() -> sunucu.odemeler.size() == 2));
        // Copied into a HashMap because Map.of is immutable and kadi is put in later. contains
        // uses map equality, so each sent payment must have exactly these keys.
        Map<String, String> odeme = new HashMap<>(Map.of("email", "e@posta.tr", "telefon", "555", "productId", "urun",
                "transactionDetails", "islem", "cihaz_id", "cihaz1"));
        for (String kadi : new String[]{"ali", "veli"}) {
            odeme.put("kadi", kadi);
            assertTrue(sunucu.odemeler.contains(odeme));
        }
    }

    private OdemeActivity odeme() {
        Intent intent = new Intent(app, OdemeActivity.class)
                .putExtra("kadi", "ali").putExtra("email", "ali@posta.tr").putExtra("telefon", "555");
        OdemeActivity odeme = Robolectric.buildActivity(OdemeActivity.class, intent).setup().get();
        // The click runs the purchase at once, so its outcome depends only on the paid flag.
        odeme.findViewById(R.id.odemeButton).performClick();
        return odeme;
    }

    @Test
    public void odenmeyenSatinAlmaKaydedilmez() {
        OdemeActivity odeme = odeme();
        // With paid false, purchase calls onBillingError, so no row is written and no activity
        // opens.
        assertEquals("Ödeme alınamadı. Lütfen tekrar deneyiniz.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sayi("1"));
        assertNull(shadowOf(odeme).getNextStartedActivity());
    }

    @Test
    public void odenenSatinAlmaKaydedilir() {
        // Now purchase calls onProductPurchased with details whose toString starts with the
        // product id and a space, matched by the LIKE below.
        BillingProcessor.setPaid(true);
        OdemeActivity odeme = odeme();
        assertEquals(1, sayi("kadi = 'ali' AND email = 'ali@posta.tr' AND telefon = '555' AND cihaz_id = 'cihaz1' "
                + "AND productId = '" + OdemeActivity.PRODUCT_ID + "' AND transactionDetails LIKE 'garjungle_odeme %' AND durum = '0'"));
        assertEquals(OdemeOnayActivity.class.getName(), acilan(odeme));
    }

    @Test
    public void onayBekleyenleriGonderir() throws Exception {
        kayit("ali", "0");
        kayit("veli", "0");
        OdemeOnayActivity onay = Robolectric.buildActivity(OdemeOnayActivity.class).setup().get();
        // Two pending rows should show the indicator, return to GirisActivity, and end with both
        // rows at '1' after the server got two payments.
        assertEquals(View.VISIBLE, onay.findViewById(R.id.avi).getVisibility());
        assertEquals(GirisActivity.class.getName(), acilan(onay));
        assertTrue(bekle(() -> sayi("durum = '1'") == 2));
        assertEquals(2, sunucu.odemeler.size());
    }

    @Test
    public void onayBekleyenYoksaGiriseDoner() {
        // With only a '1' row there is nothing pending, so the screen toasts and goes back to
        // GirisActivity.
        kayit("ali", "1");
        OdemeOnayActivity onay = Robolectric.buildActivity(OdemeOnayActivity.class).setup().get();
        assertEquals("Tüm kayıtlar başarı ile işlenmiştir. Bekleyen kayıt bulunmamaktadır.", ShadowToast.getTextOfLatestToast());
        assertEquals(GirisActivity.class.getName(), acilan(onay));
    }
}
