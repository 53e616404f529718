/*
 * Supplies the month pages of the history pager. getItem builds the fragment for a position,
 * getPageTitle resolves the title string with the same index, and getCount fixes the page count at
 * TITLES.length, twelve. The month order in getItem and the order of TITLES must stay aligned,
 * since the pager pairs page i with title i. The context is kept only to resolve those title
 * strings.
 */
package app.product.ditec.delfines_taxista.History;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentApril;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentAugust;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentDecember;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentFebruary;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentJanuary;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentJuly;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentJune;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentMarch;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentMay;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentNovember;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentOctober;
import app.product.ditec.delfines_taxista.History.MonthTabs.FragmentSeptember;
import app.product.ditec.delfines_taxista.R;

/**
 * One tab per month, January first, so page i is month i + 1.
 */
public class HistoryPageAdapter extends FragmentPagerAdapter {
    /**
     * The index is the page position: TITLES[0] is January and TITLES[11] is December.
     */
    private static final int[] TITLES = {R.string.month_january, R.string.month_february,
            R.string.month_march, R.string.month_april, R.string.month_may, R.string.month_june,
            R.string.month_july, R.string.month_august, R.string.month_september,
            R.string.month_october, R.string.month_november, R.string.month_december};
    private final Context context;

    public HistoryPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return new FragmentJanuary();
            case 1: return new FragmentFebruary();
            case 2: return new FragmentMarch();
            case 3:
                // April reads its month from the arguments.
                Fragment april = new FragmentApril();
                Bundle args = new Bundle();
                // The value 4 is April counted from 1, one more than this position 3. It is stored
                // under the key "someInt".
                args.putInt("someInt", 4);
                april.setArguments(args);
                return april;
            case 4: return new FragmentMay();
            case 5: return new FragmentJune();
            case 6: return new FragmentJuly();
            case 7: return new FragmentAugust();
            case 8: return new FragmentSeptember();
            case 9: return new FragmentOctober();
            case 10: return new FragmentNovember();
            // Position 11, and any position not listed above, yields December. The pager asks only
            // for 0 to getCount() - 1.
            default: return new FragmentDecember();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0..11 throws ArrayIndexOutOfBoundsException here.
        return context.getString(TITLES[position]);
    }
}
