/*
 * String constants kept in one interface so every class that refers to them uses identical text;
 * interface fields are implicitly public static final.
 */
package app.product.ditec.delfines_taxista;

public interface Config {
    String ONLOGIN = "onLogin";
    String ONREQUEST = "onRequest";
    String ONTRAVEL = "travel";
    String COVERAGE = "coverage";
    String OCCUPIED = "occupied";
    String GOTDATA = "getData";
    String ONSERVICE = "onService";
    String ONSOSPECHOSO = "onSospechoso";
    String ONEMERGENCY = "onEmergency";

}
