package com.ixvorix.mylaundry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shown after an order was created: the sales order number ("so") and the order id
 * ("order_id"). Done, and back, return to the home screen, so the review screen cannot place the
 * same order twice.
 */
public class ConfirmationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_order_activity);
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.so)).setText("Order No: " + extras.getString("so"));
        ((TextView) findViewById(R.id.orderid_text)).setText("Order ID: " + extras.getString("order_id"));
        findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity parses SESSION_ID whenever it has extras.
        intent.putExtra("SESSION_ID", "0");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
