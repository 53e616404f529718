/*
 * Computes the great-circle distance in kilometres between two latitude/longitude points given in
 * degrees, using the haversine formula.
 */
package app.product.ditec.delfines_taxista;

public class Haversine {

    public final static double R = 6372.8; // for haversine use R = 6372.8 km instead of 6371 km

    public static double calculateDistance(double latS, double lonS, double latD, double lonD) {
        double dLat = Math.toRadians(latD - latS);
        double dLon = Math.toRadians(lonD - lonS);
        double Lat1 = Math.toRadians(latS);
        double Lat2 = Math.toRadians(latD);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(Lat1) * Math.cos(Lat2);
        // Example: (0,0) to (0,1) gives c ≈ 0.017453 rad, so the result is about 111.23 km.
        double c = 2 * Math.asin(Math.sqrt(a));
        return R * c;
    }
}
