/*
 * Connects the account screen to its interactor and to stored driver data. validateGetData shows
 * the stored name and email when State.gotData is set, then always asks the interactor for fresh
 * data. onSuccessGetUserData saves the identity fields only the first time, and updates balance,
 * bonus and service count on every success.
 */
package app.product.ditec.delfines_taxista.Account;

import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;

public class  AccountPresenterImpl implements AccountPresenter, OnAccountFinishedListener {
    AccountView accountView;
    AccountInteractor accountInteractor;


    public AccountPresenterImpl() {
    }

    public AccountPresenterImpl(AccountView activity) {
        accountView = activity;
        accountInteractor = new AccountInteractorImpl(this);
    }

    @Override
    public void validateGetData(){
        String email = TaxiDriver.loadEmail();
        if (checkData()) {
            // First and last name are joined with one space; for example "A" and "B" show as "A
            // B".
            accountView.setName(TaxiDriver.loadName()+" "+ TaxiDriver.loadLastname());
            accountView.setEmail(TaxiDriver.loadEmail());
        }
        accountInteractor.getDataTaxiDriver(email);
    }

    @Override
    public boolean checkData(){
        return State.gotData();
    }

    @Override
    public void onSuccessGetUserData(TaxiDriver taxiDriver) {
        // Identity is stored and shown only while no data is stored yet. Setting gotData
        // afterwards means later responses leave the stored name and email untouched.
        if(!checkData()){
            TaxiDriver.saveName(taxiDriver.getName());
            TaxiDriver.saveLastname(taxiDriver.getLastname());
            TaxiDriver.saveEmail(taxiDriver.getEmail());
            accountView.setName(taxiDriver.getName()+" "+taxiDriver.getLastname());
            accountView.setEmail(taxiDriver.getEmail());
            State.setGotData(true);

        }
        // Balance, bonus and services_count are refreshed on every response, whether or not the
        // identity was stored before.
        accountView.setAvailableBalance(taxiDriver.getCredit());
        accountView.setBono(taxiDriver.getBono());
        accountView.setTotalRunning(taxiDriver.getServices());

    }
    public boolean checkIsable(){
        return Costumer.loadIsAble();
    }

    @Override
    public void onError() {

    }

    @Override
    public void onInternetError() {
        accountView.showDialogInternetError();
    }
}
