/*
 * Holds what validation reports about a licence key: for each card kind an allowed flag and a
 * process string, the account and activation flags, the authorization code and message, the web
 * response, and who the key belongs to. Every value is set field by field and read back through a
 * plain accessor, and unset ones keep Java's defaults of false and null. Factory.create gives out
 * a field-by-field copy made by Object.clone, so the copy and its source are separate objects
 * whose fields change independently; their strings are shared, but strings cannot be changed.
 */
package com.norrilin.mobilesdk;

/**
 * The details of a licence key as the cloud service reports them when the key is validated.
 */
public class LicenseDetails implements Cloneable {

    private boolean accountStatus;
    private boolean addressVerification;
    private boolean barcodeAllowed;
    /**
     * Each card kind pairs an allowed flag with a process string; for a refused key the passport
     * process string reads as empty text, not null.
     */
    private String barcodeProcesses;
    private String companyName;
    private String customerName;
    private boolean driversLicenseAllowed;
    private String driversLicenseProcesses;
    private String email;
    private boolean insuranceAllowed;
    private String insuranceProcesses;
    private boolean licenseKeyActivated;
    private boolean passportAllowed;
    private String passportProcesses;
    /**
     * Text as the service sends it; a key the server refuses arrives as "-1".
     */
    private String responseCodeAuthorization;
    private String responseMessageAuthorization;
    private String softwareProvider;
    /**
     * Text here, unlike the int web response code of LicenseActivationDetails.
     */
    private String webResponseCode;
    private String webResponseDescription;

    /**
     * The only flag getter without the is prefix, so callers write accountStatus().
     */
    public boolean accountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(boolean accountStatus) {
        this.accountStatus = accountStatus;
    }

    public boolean isAddressVerification() {
        return addressVerification;
    }

    public void setAddressVerification(boolean addressVerification) {
        this.addressVerification = addressVerification;
    }

    public boolean isBarcodeAllowed() {
        return barcodeAllowed;
    }

    public void setBarcodeAllowed(boolean barcodeAllowed) {
        this.barcodeAllowed = barcodeAllowed;
    }

    public String getBarcodeProcesses() {
        return barcodeProcesses;
    }

    public void setBarcodeProcesses(String barcodeProcesses) {
        this.barcodeProcesses = barcodeProcesses;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public boolean isDriversLicenseAllowed() {
        return driversLicenseAllowed;
    }

    public void setDriversLicenseAllowed(boolean driversLicenseAllowed) {
        this.driversLicenseAllowed = driversLicenseAllowed;
    }

    public String getDriversLicenseProcesses() {
        return driversLicenseProcesses;
    }

    public void setDriversLicenseProcesses(String driversLicenseProcesses) {
        this.driversLicenseProcesses = driversLicenseProcesses;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isInsuranceAllowed() {
        return insuranceAllowed;
    }

    public void setInsuranceAllowed(boolean insuranceAllowed) {
        this.insuranceAllowed = insuranceAllowed;
    }

    public String getInsuranceProcesses() {
        return insuranceProcesses;
    }

    public void setInsuranceProcesses(String insuranceProcesses) {
        this.insuranceProcesses = insuranceProcesses;
    }

    public boolean isLicenseKeyActivated() {
        return licenseKeyActivated;
    }

    public void setLicenseKeyActivated(boolean licenseKeyActivated) {
        this.licenseKeyActivated = licenseKeyActivated;
    }

    public boolean isPassportAllowed() {
        return passportAllowed;
    }

    public void setPassportAllowed(boolean passportAllowed) {
        this.passportAllowed = passportAllowed;
    }

    public String getPassportProcesses() {
        return passportProcesses;
    }

    public void setPassportProcesses(String passportProcesses) {
        this.passportProcesses = passportProcesses;
    }

    public String getResponseCodeAuthorization() {
        return responseCodeAuthorization;
    }

    public void setResponseCodeAuthorization(String responseCodeAuthorization) {
        this.responseCodeAuthorization = responseCodeAuthorization;
    }

    public String getResponseMessageAuthorization() {
        return responseMessageAuthorization;
    }

    public void setResponseMessageAuthorization(String responseMessageAuthorization) {
        this.responseMessageAuthorization = responseMessageAuthorization;
    }

    public String getSoftwareProvider() {
        return softwareProvider;
    }

    public void setSoftwareProvider(String softwareProvider) {
        this.softwareProvider = softwareProvider;
    }

    public String getWebResponseCode() {
        return webResponseCode;
    }

    public void setWebResponseCode(String webResponseCode) {
        this.webResponseCode = webResponseCode;
    }

    public String getWebResponseDescription() {
        return webResponseDescription;
    }

    public void setWebResponseDescription(String webResponseDescription) {
        this.webResponseDescription = webResponseDescription;
    }

    /**
     * Hands the app's listener its own copy, so that nothing done to it changes the details the
     * controller checks before opening a camera.
     */
    public static class Factory {

        /**
         * A null source gives null instead of throwing.
         */
        public static LicenseDetails create(LicenseDetails details) {
            if (details == null)
                return null;

            try {
                // Object.clone copies every field as is; that is enough here because each field is
                // a primitive or an immutable String, and it works only because the class
                // implements Cloneable.
                return (LicenseDetails) details.clone();
            } catch (CloneNotSupportedException e) {
                // Reached only if the class stopped implementing Cloneable; wrapping keeps create
                // free of a checked throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
