/*
 * Declares an empty class with no fields or methods.
 */
package app.product.ditec.delfines_taxista;

public class GCM {
}
