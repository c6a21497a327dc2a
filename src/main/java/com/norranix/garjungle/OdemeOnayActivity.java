/*
 * Sends locally stored payment records to a server and marks each one as processed. On creation
 * the activity checks network access, then reads the rows of the kayitlar table in the private
 * odemeler database whose durum is '0' and posts each row's fields in its own Volley POST request.
 * A successful response flips that row's durum to '1' through the shared mydb handle, while an
 * error leaves it at '0', so a later launch picks it up again. Once the last row is queued, or
 * when none are pending, it starts GirisActivity.
 */
package com.norranix.garjungle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.Map;

public class OdemeOnayActivity extends Activity {
    private AVLoadingIndicatorView avi;
    /**
     * Kept as a field rather than a local because the response listeners run after onCreate
     * returns and still need it for the UPDATE.
     */
    SQLiteDatabase mydb;
    /**
     * Counts the rows visited by the cursor loop; it is compared with count to find the last row.
     */
    int sayi;
    /**
     * Number of pending rows returned by the durum = '0' query.
     */
    int count;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odeme_onay);
        sayi=0;
        avi = findViewById(R.id.avi);
        if (!internetErisimi()){
            Toast.makeText(OdemeOnayActivity.this,"Lütfen internet bağlantınızı kontrol ediniz.",Toast.LENGTH_LONG).show();
            // The return after finish() stops onCreate here, so without a connection no database
            // is opened, no animation starts and no request is sent.
            finish();
            return;
        }
        startAnim();
        mydb = OdemeOnayActivity.this.openOrCreateDatabase("odemeler", Context.MODE_PRIVATE, null);
        Cursor resultSet = mydb.rawQuery("Select * from kayitlar Where durum = '0'",null);

        count = resultSet.getCount(); // kayitlar tablosu kontrol edilir. Eğer kayıt varsa işlemler başlar.
        if(count>0){
            if (resultSet.moveToFirst()){// Burada bekleyen kayıtları aldık.
                while(resultSet.isAfterLast() == false) {
                    sayi++;
                    final String id= resultSet.getString(resultSet.getColumnIndex("id"));
                    final String kadi= resultSet.getString(resultSet.getColumnIndex("kadi"));
                    final String email = resultSet.getString(resultSet.getColumnIndex("email"));
                    final String telefon = resultSet.getString(resultSet.getColumnIndex("telefon"));
                    final String productId = resultSet.getString(resultSet.getColumnIndex("productId"));
                    final String transactionDetails = resultSet.getString(resultSet.getColumnIndex("transactionDetails"));
                    final String cihaz_id = resultSet.getString(resultSet.getColumnIndex("cihaz_id"));

                    if(resultSet.getString(resultSet.getColumnIndex("durum")).equals("0")){
                        // Each row gets its own queue and request, so responses can arrive in any
                        // order and each one updates only its own row.
                        RequestQueue queue = Volley.newRequestQueue(OdemeOnayActivity.this);
                        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://payments.example/api/odeme_alindi.php",
                                new Response.Listener<String>()
                                {
                                    @Override
                                    public void onResponse(String response) {
                                        // The id captured from this loop iteration is bound as a
                                        // parameter, so only the row whose POST succeeded is
                                        // marked as sent.
                                        mydb.execSQL("UPDATE kayitlar SET durum = '1' WHERE id=?", new Object[]{id});
                                        Toast.makeText(OdemeOnayActivity.this,"Ödemeler işlenmeye devam ediyor. Lütfen yönlendirilene kadar bekleyiniz.",Toast.LENGTH_LONG).show();
                                    }
                                },
                                new Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                }
                        ) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("kadi",kadi);
                                params.put("email",email);
                                params.put("telefon",telefon);
                                params.put("productId",productId);
                                params.put("transactionDetails",transactionDetails);
                                params.put("cihaz_id",cihaz_id);
                                return params;
                            }
                        };
                        // Passes 0 as the initial timeout value, allows at most one retry and
                        // keeps Volley's default backoff multiplier.
                        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                                0,
                                1,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        queue.add(postRequest);
                    }
                    resultSet.moveToNext();
                    // This runs right after the last row is queued, without waiting for responses.
                    // With 3 pending rows, sayi reaches 3 on the third pass, GirisActivity starts,
                    // and then the loop ends because the cursor is after the last row.
                    if (count == sayi){
                        // işlem bitti; başka bir ekrana yönlenir.
                        Intent intent = new Intent(OdemeOnayActivity.this, GirisActivity.class);
                        startActivity(intent);
                    }
                }
            }
        } else { // veritabanında kayıt yoksa yönlendir başka ekrana;
            Toast.makeText(OdemeOnayActivity.this,"Tüm kayıtlar başarı ile işlenmiştir. Bekleyen kayıt bulunmamaktadır.",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(OdemeOnayActivity.this, GirisActivity.class);
            startActivity(intent);
        }
    }
    void startAnim(){
        avi.show();
    }

    void stopAnim(){
        avi.hide();
    }
    /**
     * Returns true only when an active network exists and is both available and connected. A null
     * active network gives false before any method is called on it.
     */
    public boolean internetErisimi(){
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()){
            return true;
        }else{
            return false;
        }
    }
}
