/*
 * Hosts the history screen: a ViewPager filled by HistoryPageAdapter is linked to a tab strip, and
 * the page matching the current month is selected on open. setToolbar must run before
 * getSupportActionBar is used, because it installs the toolbar as the action bar.
 */
package app.product.ditec.delfines_taxista.History;

import android.os.Bundle;
import android.text.format.Time;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.product.ditec.delfines_taxista.R;

import com.google.android.material.tabs.TabLayout;

public class HistoryActivity extends AppCompatActivity {
    TabLayout tabLayout;
    ViewPager viewPager;
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        setToolbar();

        viewPager = findViewById(R.id.Pager);
        viewPager.setAdapter(new HistoryPageAdapter(getSupportFragmentManager(), this));

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Time.month is zero-based and is used directly as the page index, so in March it is 2 and
        // the third page is selected.
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        viewPager.setCurrentItem(time.month, true);

        ActionBar mActionBar = getSupportActionBar();
        // setDisplayOptions replaces every option, so only the custom logo layout remains and the
        // home-as-up flag set in setToolbar is switched off.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.layout_logo_bar);
    }



    public void setToolbar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
