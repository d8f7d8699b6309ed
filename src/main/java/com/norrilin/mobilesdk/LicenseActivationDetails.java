/*
 * Plain holder of one activation answer, filled through its setters and handed to the listener's
 * activateLicenseKeyCompleted.
 */
package com.norrilin.mobilesdk;

/**
 * The answer of the cloud service to a licence key activation.
 */
public class LicenseActivationDetails {

    /**
     * Reads false until set; a refused key stays false and gives its reason in
     * isLicenseKeyActivatedDescription.
     */
    private boolean isLicenseKeyActivated;
    private String isLicenseKeyActivatedDescription;
    /**
     * An int here, while LicenseDetails keeps its web response code as text; a refused activation
     * carries 1.
     */
    private int webResponseCode;
    private String webResponseDescription;

    public boolean getIsLicenseKeyActivated() {
        return isLicenseKeyActivated;
    }

    public void setIsLicenseKeyActivated(boolean isLicenseKeyActivated) {
        this.isLicenseKeyActivated = isLicenseKeyActivated;
    }

    public String getIsLicenseKeyActivatedDescription() {
        return isLicenseKeyActivatedDescription;
    }

    public void setIsLicenseKeyActivatedDescription(String isLicenseKeyActivatedDescription) {
        this.isLicenseKeyActivatedDescription = isLicenseKeyActivatedDescription;
    }

    public int getWebResponseCode() {
        return webResponseCode;
    }

    public void setWebResponseCode(int webResponseCode) {
        this.webResponseCode = webResponseCode;
    }

    public String getWebResponseDescription() {
        return webResponseDescription;
    }

    public void setWebResponseDescription(String webResponseDescription) {
        this.webResponseDescription = webResponseDescription;
    }
}
