/*
 * Callbacks for license activation, image processing and license validation, each passing its
 * result with a type code and description.
 */
package com.norrilin.mobilesdk;

public interface WebServiceListener
{
	public void activateLicenseKeyCompleted(LicenseActivationDetails licenseActivationDetails, int type, String description);

	public void processImageServiceCompleted(Card scannedCard, int type, String description);

	public void validateLicenseKeyCompleted(LicenseDetails licenseDetails, int type, String description);
}
