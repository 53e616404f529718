/*
 * Holds a count, numCareers, with a getter and setter; calculateNumberCareers resets it to zero
 * and returns zero.
 */
package app.product.ditec.delfines_taxista.Model;

public class Careers {
    private int numCareers;
    private double latitude_start, longitude_start, latitude_end, longitude_end;

    public Careers(){

    }

    public int calculateNumberCareers(){
        numCareers = 0;
        return 0;
    }

    public int getNumCareers() {
        return numCareers;
    }

    public void setNumCareers(int numCareers) {
        this.numCareers = numCareers;
    }
}
