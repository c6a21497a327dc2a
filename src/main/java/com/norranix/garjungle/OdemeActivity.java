/*
 * Takes a user name, email and phone number from the launching intent and starts a purchase of one
 * fixed product when the button is pressed. BillingProcessor reports back through the two handler
 * methods. On success the purchase is stored as a row with status '0' in the local "odemeler"
 * database, then OdemeOnayActivity is opened. On error only a toast is shown and nothing is
 * stored.
 */
package com.norranix.garjungle;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import billing.BillingProcessor;
import billing.TransactionDetails;

public class OdemeActivity extends Activity implements BillingProcessor.IBillingHandler {

	static final String PRODUCT_ID = "garjungle_odeme";
	BillingProcessor bp;
	SQLiteDatabase mydb;
	String kadi;
	String email;
	String telefon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_odeme);
		// Missing extras come back as null and are stored as null in the row.
		kadi = getIntent().getStringExtra("kadi");
		email = getIntent().getStringExtra("email");
		telefon = getIntent().getStringExtra("telefon");
		// This activity is both the context and the handler, so purchase results arrive in
		// onProductPurchased or onBillingError.
		bp = new BillingProcessor(this, this);

		Button odeme = findViewById(R.id.odemeButton);
		odeme.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				bp.purchase(OdemeActivity.this, PRODUCT_ID);
			}
		});
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mydb = openOrCreateDatabase("odemeler", MODE_PRIVATE, null);
		// The columns must match the table the tests create on the same database.
		mydb.execSQL("CREATE TABLE IF NOT EXISTS kayitlar(id INTEGER PRIMARY KEY AUTOINCREMENT, kadi VARCHAR, email VARCHAR, telefon VARCHAR, productId VARCHAR, transactionDetails VARCHAR, cihaz_id VARCHAR, durum VARCHAR);");
		// Status '0' marks a row the tests expect OdemeOnayActivity to send and then set to '1';
		// transactionDetails is stored as details.toString().
		mydb.execSQL("INSERT INTO kayitlar(kadi, email, telefon, productId, transactionDetails, cihaz_id, durum) VALUES(?, ?, ?, ?, ?, ?, '0')",
				new Object[]{kadi, email, telefon, productId, details.toString(), androidId});
		Intent intent = new Intent(OdemeActivity.this, OdemeOnayActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		// Every error code, including user cancel, gets this same toast.
		Toast.makeText(OdemeActivity.this, "Ödeme alınamadı. Lütfen tekrar deneyiniz.", Toast.LENGTH_LONG).show();
	}
}
