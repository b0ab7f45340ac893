/*
 * Mutable holder for one postal address: street, city and region.
 */
package app.model;

class ContactAddress {
    String street;
    String city;
    String region;

}
