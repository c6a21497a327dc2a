/*
 * Login entry screen that checks connectivity, retries stored payment records, asks the server for
 * status flags and hands the entered user details to OdemeActivity. Without an active network it
 * shows a toast and finishes at once. Otherwise a one-shot Timer waits 1500 ms, reads every row of
 * the local kayitlar table newest first and posts each to the payment endpoint, ignoring replies.
 * Meanwhile a settings request sends the device ID, and its semicolon-separated reply may close
 * the process or this screen. The button opens OdemeActivity only when the username is longer than
 * two characters.
 */
package com.norranix.garjungle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GirisActivity extends Activity {

	/**
	 * Opened on the Timer's background thread inside the task, not on the UI thread.
	 */
	SQLiteDatabase mydb;
	/**
	 * Row count from the last read of kayitlar, used to skip the loop when the table is empty.
	 */
	int count;
	/**
	 * The task cancels this timer itself after its single pass, which ends the timer thread.
	 */
	Timer tt;
	protected String url;
	protected String bakimUrl; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_giris);
		// The return after finish() keeps the timer, the requests and the click listener from
		// being set up on a finishing activity.
		if(!netconnect()) {
			Toast.makeText(GirisActivity.this,"Telefonunuzun internet bağlantısını kontrol ediniz.",Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		EditText telefon = findViewById(R.id.telefonText);
		EditText kadi = findViewById(R.id.kadiText);
		EditText email = findViewById(R.id.emailText);
		
		// Resend stored payment records to the server after a short delay
		tt = new Timer();
		tt.schedule(new TimerTask() {
			@Override
			public void run() {
				mydb=openOrCreateDatabase("odemeler", MODE_PRIVATE, null);
				// Creating the table if absent lets a first launch read zero rows instead of
				// failing; its columns match the names read below.
				mydb.execSQL("CREATE TABLE IF NOT EXISTS kayitlar(id INTEGER PRIMARY KEY AUTOINCREMENT, kadi VARCHAR, email VARCHAR, telefon VARCHAR, productId VARCHAR, transactionDetails VARCHAR, cihaz_id VARCHAR, durum VARCHAR);");
				Cursor resultSet = mydb.rawQuery("Select * from kayitlar Order by id Desc",null);
				count = resultSet.getCount();
				// moveToFirst() is false on an empty cursor, so either test alone skips the loop
				// when there are no rows.
				if(count > 0 && resultSet.moveToFirst()){
					while (!resultSet.isAfterLast()) {
						// The id and durum values are read but not kept; each request carries only
						// the other six columns.
						resultSet.getString(resultSet.getColumnIndex("id"));
						final String telefonbir= resultSet.getString(resultSet.getColumnIndex("telefon"));
						final String transactionDetailsbir= resultSet.getString(resultSet.getColumnIndex("transactionDetails"));
						final String cihaz_idbir= resultSet.getString(resultSet.getColumnIndex("cihaz_id"));
						final String emailbir= resultSet.getString(resultSet.getColumnIndex("email"));
						resultSet.getString(resultSet.getColumnIndex("durum"));
						final String productIdbir= resultSet.getString(resultSet.getColumnIndex("productId"));
						final String kadibir= resultSet.getString(resultSet.getColumnIndex("kadi"));

						RequestQueue queue = Volley.newRequestQueue(GirisActivity.this);
						StringRequest postRequest = new StringRequest(Request.Method.POST, "http://server.example/api/odeme_alindi.php",
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {


									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
									}
								}) {
							// Volley calls getParams when it builds the form body; the final
							// locals captured above fix each request to its own row's values.
							@Override
							protected Map<String, String> getParams() {

								Map<String, String> params = new HashMap<String, String>();
								params.put("kadi", kadibir);
								params.put("email", emailbir);
								params.put("transactionDetails", transactionDetailsbir);
								params.put("cihaz_id", cihaz_idbir);
								params.put("telefon", telefonbir);
								params.put("productId", productIdbir);
								return params;
							}
						};
						// The loop queues the request and moves on without waiting; both listeners
						// are empty, so success or failure does not change the table.
						queue.add(postRequest);

						resultSet.moveToNext();
					}
				}
				tt.cancel();
			}
		},1500);

		
		final String androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		bakimUrl = "http://server.example/api/super_ayarlar2.php";
		RequestQueue queue = Volley.newRequestQueue(GirisActivity.this);
		StringRequest postRequest = new StringRequest(Request.Method.POST, bakimUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Response fields: [0] maintenance flag, [2] required version, [3] account status
						String[] alanlar = response.split(";");
						if(alanlar[3].equals("ban")){
							Toast.makeText(GirisActivity.this,"Bu hesap kapatılmıştır.",Toast.LENGTH_LONG).show();
							// System.exit ends the whole process, not just this screen.
							System.exit(0);
						}
						// finish() does not return from onResponse, so the maintenance check below
						// still runs and a second toast can follow.
						if(!(alanlar[2].equals("v11"))){
							Toast.makeText(GirisActivity.this,"Uygulamanızın güncellenmesi gerekmektedir.",Toast.LENGTH_LONG).show();
							finish();
						}
						if(alanlar[0].equals("1")){
							Toast.makeText(GirisActivity.this,"Geçici bir süre bakım modundayız. Lütfen daha sonra tekrar deneyiniz.",Toast.LENGTH_LONG).show();
							finish();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("kategori", "2");
				params.put("cihaz_id",androidId);
				return params;
			}
		};
		// Initial timeout 0 ms and one retry, with Volley's default backoff multiplier.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(
				0,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(postRequest);
		
		Button gr = findViewById(R.id.button2);
		gr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
		
				String cc2 = telefon.getText().toString();
				String cc1 = email.getText().toString();
				String cc = kadi.getText().toString();
				System.out.println(cc +" asdf");
				// Only the username is checked: "ab" is rejected and "abc" passes, while email and
				// phone are passed on as typed, even if empty.
				if(cc.length() > 2){
					Intent intent = new Intent(GirisActivity.this, OdemeActivity.class);
					intent.putExtra("kadi", cc);
					intent.putExtra("email", cc1);
					intent.putExtra("telefon", cc2);
					startActivity(intent);
				}
				else{
					Toast.makeText(GirisActivity.this, "Lütfen kullanıcı geçerli bir kullanıcı adı giriniz!",Toast.LENGTH_LONG).show();	
				}	
			}
		});
	}
	
	/**
	 * True only when an active network exists and reports itself both available and connected; the
	 * test is the same one netconnect uses.
	 */
	public boolean budane(){
	    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()){
	        return true;
	    }
	    else { 
	        return false;                                   
	    }
	}
	
	/**
	 * onCreate calls this before any request; it calls getActiveNetworkInfo three times and gets a
	 * false result when that returns null.
	 */
	public boolean netconnect(){
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()){
	      return true;
	    }
	    else { 
	      return false;                                   
	    }
	}
}
