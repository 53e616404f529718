/*
 * Holds a city name and a country code as a plain pair with getters and setters.
 */
package app.product.ditec.delfines_taxista.AutoRegister;

public class NewCity {
    String ciudad;
    String codpais;

    public String getciudad() {
        return ciudad;
    }
    public  void   setciudad(String ciudad) {
        this.ciudad = ciudad;
    }

    public String getcodpais() {
        return codpais;
    }
    public  void   setcodpais(String codpais) {
        this.codpais = codpais;
    }


}
