// Stand-in for Play services' GooglePlayServicesNotAvailableException (see security.SecurityProviderUpdater).
package services;

public class ServicesUnavailableException extends Exception {
}
