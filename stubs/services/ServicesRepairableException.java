// Stand-in for Play services' GooglePlayServicesRepairableException (see security.SecurityProviderUpdater).
package services;

public class ServicesRepairableException extends Exception {
}
