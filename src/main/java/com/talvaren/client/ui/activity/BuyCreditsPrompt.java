package com.talvaren.client.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.ui.DialogActivity;

/**
 * Tells the user the balance is too low for a paid message and offers to buy credit.
 */
public class BuyCreditsPrompt extends DialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Open.visitBuyURL(BuyCreditsPrompt.this);
                finish();
            }
        });
        findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
