/*
 * Shows the same message layout and logo bar as MessageActivity but with empty handlers, so taps
 * on send, call or SMS do nothing; no presenter, dialog or socket is created.
 */
package app.product.ditec.delfines_taxista.Messages;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.R;

public class MessageDemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_message);

    }

    public void SendMessage(View view) {

    }

    public void SendMessage2(View view) {

    }

    public void callUser(View v) {

    }

    public void sendSMS(View v) {

    }
}
