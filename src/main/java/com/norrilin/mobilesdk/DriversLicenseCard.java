package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.NullStringToEmptyAdapterFactory;
import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * The driver's license card object. It models the return of data from a card that was read
 * using OCR.
 *
 * (Not all elements below are applicable to every licence type)
 */

public class DriversLicenseCard extends Card {

  /**
   * Log tag for the Utils.appendLog calls in licenseCardWithJson.
   */
  private static final String TAG = DriversLicenseCard.class.getName();
  private int region;

  @SerializedName("Id")
  private String licenceID = "";

  @SerializedName("Address")
  private String address = "";

  @SerializedName("City")
  private String city = "";

  @SerializedName("Zip")
  private String zip = "";

  @SerializedName("State")
  private String state = "";

  @SerializedName("IdCountry")
  private String idCountry = "";

  @SerializedName("Eyes")
  private String eyeColor = "";

  @SerializedName("Hair")
  private String hair = "";

  @SerializedName("Height")
  private String height = "";

  @SerializedName("Weight")
  private String weight = "";

  @SerializedName("Class")
  private String licenceClass = "";

  @SerializedName("Restriction")
  private String restriction = "";

  @SerializedName("Sex")
  private String sex = "";

  @SerializedName("DateOfBirth4")
  private String dateOfBirth4 = "";

  @SerializedName("IssueDate4")
  private String issueDate4 = "";

  @SerializedName("ExpirationDate4")
  private String expirationDate4 = "";

  @SerializedName("Address2")
  private String address2 = "";

  @SerializedName("Address3")
  private String address3 = "";

  @SerializedName("Address4")
  private String address4 = "";

  @SerializedName("Address5")
  private String address5 = "";

  @SerializedName("Address6")
  private String address6 = "";

  @SerializedName("Audit")
  private String audit = "";

  @SerializedName("CSC")
  private String csc = "";

  @SerializedName("CountryShort")
  private String countryShort = "";

  @SerializedName("County")
  private String county = "";

  @SerializedName("DateOfBirth")
  private String dateOfBirth = "";

  @SerializedName("DateOfBirthLocal")
  private String dateOfBirthLocal = "";

  @SerializedName("DocType")
  private String docType = "";

  @SerializedName("Endorsements")
  private String endorsements = "";

  @SerializedName("ExpirationDate")
  private String expirationDate = "";

  @SerializedName("FatherName")
  private String fatherName = "";

  @SerializedName("Fee")
  private String fee = "";

  /**
   * These three are boxed with no default, so they stay null when the JSON omits the key, unlike
   * the String fields. Their getters then return false.
   */
  @SerializedName("IsBarcodeRead")
  private Boolean isBarcodeRead;

  @SerializedName("IsIDVerified")
  private Boolean isIDVerified;

  @SerializedName("IsOcrRead")
  private Boolean isOcrRead;

  @SerializedName("IssueDate")
  private String issueDate = "";

  @SerializedName("IssueDateLocal")
  private String issueDateLocal = "";

  @SerializedName("MotherName")
  private String motherName = "";

  @SerializedName("NameLast")
  private String nameLast = "";

  @SerializedName("NameLast1")
  private String nameLast1 = "";

  @SerializedName("NameLast2")
  private String nameLast2 = "";

  @SerializedName("NameMiddle")
  private String nameMiddle = "";

  @SerializedName("NameSuffix")
  private String nameSuffix = "";

  @SerializedName("Nationality")
  private String nationality = "";

  @SerializedName("Original")
  private String original = "";

  @SerializedName("PlaceOfBirth")
  private String placeOfBirth = "";

  @SerializedName("PlaceOfIssue")
  private String placeOfIssue = "";

  @SerializedName("Results2D")
  private String results2D = "";

  @SerializedName("SigNum")
  private String sigNum = "";

  @SerializedName("SocialSecurity")
  private String socialSecurity = "";

  @SerializedName("Text1")
  private String text1 = "";

  @SerializedName("Text2")
  private String text2 = "";

  @SerializedName("Text3")
  private String text3 = "";

  @SerializedName("Type")
  private String type = "";

  @SerializedName("license")
  private String license = "";

  @SerializedName("NameFirst")
  private String nameFirst = "";

  /**
   * The _NonMRZ names are separate keys from NameFirst, NameLast and the rest. Each pair is parsed
   * independently, and neither value falls back to the other when empty.
   */
  @SerializedName("NameFirst_NonMRZ")
  private String nameFirst_NonMRZ = "";

  @SerializedName("NameLast_NonMRZ")
  private String nameLast_NonMRZ = "";

  @SerializedName("NameMiddle_NonMRZ")
  private String nameMiddle_NonMRZ = "";

  @SerializedName("NameSuffix_NonMRZ")
  private String nameSuffix_NonMRZ = "";

  @SerializedName("TemplateType")
  private String templateType = "";

  @SerializedName("DocumentDetectedName")
  private String documentDetectedName = "";

  /**
   * Encoded image bytes as delivered in the JSON. Both forms are kept: licenseCardWithJson decodes
   * each non-null array into the matching Bitmap field, and the arrays are not cleared afterwards.
   */
  @SerializedName("FaceImage")
  private byte[] faceImageBytes = null;

  @SerializedName("SignImage")
  private byte[] signImageBytes = null;

  @SerializedName("ReformattedImageTwo")
  private byte[] reformatImageTwoBytes = null;

  @SerializedName("ReformattedImage")
  private byte[] reformatImageBytes = null;

  /**
   * Boxed so that an absent rating stays null rather than becoming 0.
   * getDocumentVerificationConfidenceRating returns that null unchanged.
   */
  @SerializedName("DocumentVerificationConfidenceRating")
  private Integer documentVerificationConfidenceRating = null;

  /**
   * Primitive fields: an absent key leaves them false, so false does not distinguish "not
   * verified" from "not reported".
   */
  @SerializedName("IsAddressVerified")
  private boolean addressVerified;

  @SerializedName("IsAddressCorrected")
  private boolean addressCorrected;

  /**
   * Filled only by licenseCardWithJson from the byte arrays above. Each stays null when its bytes
   * are absent or BitmapFactory cannot decode them.
   */
  private Bitmap faceImage = null;

  private Bitmap signImage = null;

  private Bitmap reformatImage = null;

  private Bitmap reformatImageTwo = null;

  public boolean isAddressVerified() {
    return addressVerified;
  }

  /**
   * Overwrites the value parsed from IsAddressVerified. Nothing here reads the JSON again
   * afterwards.
   */
  public void setAddressVerified(boolean isAddressVerified) {
    addressVerified = isAddressVerified;
  }

  /**
   *
   * @return licence card region
   */
  public int getRegion() {
    return region;
  }

  /**
   *
   * @return licence card id
   */
  public String getLicenceID() {
    return licenceID;
  }

  /**
   *
   * @return licence card address
   */
  public String getAddress() {
    return address;
  }

  /**
   *
   * @return city information
   */
  public String getCity() {
    return city;
  }

  /**
   *
   * @return zip code information
   */
  public String getZip() {
    return zip;
  }

  /**
   *
   * @return state information
   */
  public String getState() {
    return state;
  }

  /**
   *
   * @return Country information
   */
  public String getIdCountry() {
    return idCountry;
  }

  /**
   *
   * @return the color of eyes
   */
  public String getEyeColor() {
    return eyeColor;
  }

  /**
   *
   * @return the color of hair
   */
  public String getHair() {
    return hair;
  }

  /**
   *
   * @return the height information
   */
  public String getHeight() {
    return height;
  }

  /**
   *
   * @return the weight information
   */
  public String getWeight() {
    return weight;
  }

  /**
   *
   * @return licence card class information
   */
  public String getLicenceClass() {
    return licenceClass;
  }

  /**
   *
   * @return licence card restriction information
   */
  public String getRestriction() {
    return restriction;
  }

  /**
   *
   * @return the sex information
   */
  public String getSex() {
    return sex;
  }

  /**
   *
   * @return the date of birth information
   */
  public String getDateOfBirth4() {
    return dateOfBirth4;
  }

  /**
   *
   * @return the issue date
   */
  public String getIssueDate4() {
    return issueDate4;
  }

  /**
   *
   * @return the date of expiration
   */
  public String getExpirationDate4() {
    return expirationDate4;
  }

  /**
   *
   * @return the address2 information of the licence card
   */
  public String getAddress2() {
    return address2;
  }

  /**
   *
   * @return the other address information of the licence card
   */
  public String getAddress3() {
    return address3;
  }

  /**
   *
   * @return the other address information of the licence card
   */
  public String getAddress4() {
    return address4;
  }

  /**
   *
   * @return the other address information of the licence card
   */
  public String getAddress5() {
    return address5;
  }

  /**
   *
   * @return the other address information of the licence card
   */
  public String getAddress6() {
    return address6;
  }

  /**
   *
   * @return the audit information
   */
  public String getAudit() {
    return audit;
  }

  /**
   *
   * @return the CSC information
   */
  public String getCSC() {
    return csc;
  }

  /**
   *
   * @return the country short information of the card
   */
  public String getCountryShort() {
    return countryShort;
  }

  /**
   *
   * @return the county of the card
   */
  public String getCounty() {
    return county;
  }

  /**
   *
   * @return the date of birth
   */
  public String getDateOfBirth() {
    return dateOfBirth;
  }

  /**
   *
   * @return the date of birth in local reference
   */
  public String getDateOfBirthLocal() {
    return dateOfBirthLocal;
  }

  /**
   *
   * @return the document type
   */
  public String getDocType() {
    return docType;
  }

  /**
   *
   * @return the endorsements of the card
   */
  public String getEndorsements() {
    return endorsements;
  }

  /**
   *
   * @return the date of expiration
   */
  public String getExpirationDate() {
    return expirationDate;
  }

  /**
   *
   * @return the father name
   */
  public String getFatherName() {
    return fatherName;
  }

  /**
   *
   * @return the fee
   */
  public String getFee() {
    return fee;
  }

  /**
   *
   * @return the isBarcodeRead
   */
  public boolean getIsBarcodeRead() {
    return isBarcodeRead != null && isBarcodeRead;
  }

  /**
   *
   * @return the isIDVerified
   */
  public boolean getIsIDVerified() {
    return isIDVerified != null && isIDVerified;
  }

  /**
   *
   * @return the isOcrRead
   */
  public boolean getIsOcrRead() {
    return isOcrRead != null && isOcrRead;
  }

  /**
   *
   * @return the Date of Issue
   */
  public String getIssueDate() {
    return issueDate;
  }

  /**
   *
   * @return the Date of Issue in local reference
   */
  public String getIssueDateLocal() {
    return issueDateLocal;
  }

  /**
   *
   * @return the mother name
   */
  public String getMotherName() {
    return motherName;
  }

  /**
   *
   * @return the last name
   */
  public String getNameLast() {
    return nameLast;
  }

  /**
   *
   * @return the last name part1
   */
  public String getNameLast1() {
    return nameLast1;
  }

  /**
   *
   * @return the last name part2
   */
  public String getNameLast2() {
    return nameLast2;
  }

  /**
   *
   * @return the middle name
   */
  public String getNameMiddle() {
    return nameMiddle;
  }

  /**
   *
   * @return the name suffix
   */
  public String getNameSuffix() {
    return nameSuffix;
  }

  /**
   *
   * @return the nationality
   */
  public String getNationality() {
    return nationality;
  }

  /**
   *
   * @return the original information
   */
  public String getOriginal() {
    return original;
  }

  /**
   *
   * @return the place of birth information
   */
  public String getPlaceOfBirth() {
    return placeOfBirth;
  }

  /**
   *
   * @return the place of issue information
   */
  public String getPlaceOfIssue() {
    return placeOfIssue;
  }

  /**
   *
   * @return the Results2D information
   */
  public String getResults2D() {
    return results2D;
  }

  /**
   *
   * @return the SigNum information
   */
  public String getSigNum() {
    return sigNum;
  }

  /**
   *
   * @return the Social security information
   */
  public String getSocialSecurity() {
    return socialSecurity;
  }

  /**
   *
   * @return the contents of Text1
   */
  public String getText1() {
    return text1;
  }

  /**
   *
   * @return the contents of Text2
   */
  public String getText2() {
    return text2;
  }

  /**
   *
   * @return the contents of Text3
   */
  public String getText3() {
    return text3;
  }

  /**
   *
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   *
   * @return the license
   */
  public String getLicense() {
    return license;
  }

  /**
   *
   * @return the first name
   */
  public String getNameFirst() {
    return nameFirst;
  }

  /**
   *
   * @return the non mrz first name
   */
  public String getNameFirst_NonMRZ() {
    return nameFirst_NonMRZ;
  }

  /**
   *
   * @return the non mrz last name
   */
  public String getNameLast_NonMRZ() {
    return nameLast_NonMRZ;
  }

  /**
   *
   * @return the non mrz middle name
   */
  public String getNameMiddle_NonMRZ() {
    return nameMiddle_NonMRZ;
  }

  /**
   *
   * @return the non mrz suffix name
   */
  public String getNameSuffix_NonMRZ() {
    return nameSuffix_NonMRZ;
  }

  /**
   *
   * @return the detected document name
   */
  public String getDocumentDetectedName() {
    return documentDetectedName;
  }

  /**
   *
   * @return the template type
   */
  public String getTemplateType() {
    return templateType;
  }

  /**
   *
   * @return the face image as a Bitmap
   */
  public Bitmap getFaceImage() {
    return faceImage;
  }

  /**
   *
   * @return the signature image as a Bitmap
   */
  public Bitmap getSignImage() {
    return signImage;
  }

  /**
   *
   * @return the reformatted image as a Bitmap
   */

  public Bitmap getReformatImage() {
    return reformatImage;
  }

  /**
   *
   * @return the second reformatted image as a Bitmap
   */
  public Bitmap getReformatImageTwo() {
    return reformatImageTwo;
  }

  /**
   *
   * @param  sResult The string in raw JSON format
   * @param regionCard the region of the card
   * @return A populated instance of this class.(Driver Licence Card)
   */
  public static DriversLicenseCard licenseCardWithJson(String sResult, int regionCard) {
    Utils.appendLog(TAG, "public static DRIVERS_LICENSE CSSNLicenseCardWithJson(String sResult)");
    Utils.appendLog(TAG, "sResult length=" + (sResult == null ? 0 : sResult.length()));

    // A new Gson is built on each call so that the NullStringToEmptyAdapterFactory is registered
    // for every field this parse reads. The returned object keeps no reference to this Gson.
    Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory()).create();
    // Malformed JSON makes Gson throw JsonSyntaxException. It is not caught here and reaches the
    // caller.
    DriversLicenseCard retVal =
            gson.fromJson(sResult, DriversLicenseCard.class);
    // Assigned after fromJson so that it replaces anything Gson wrote into region.
    retVal.region = regionCard;
    // Each image is decoded on its own. A missing or undecodable array leaves only its own Bitmap
    // null and does not stop the others, because BitmapFactory.decodeByteArray returns null
    // instead of throwing on data it cannot decode.
    if (retVal.faceImageBytes != null) {
      retVal.faceImage = BitmapFactory.decodeByteArray(retVal.faceImageBytes, 0, retVal.faceImageBytes.length);
    }
    if (retVal.signImageBytes != null) {
      retVal.signImage =
              BitmapFactory.decodeByteArray(retVal.signImageBytes, 0, retVal.signImageBytes.length);
    }
    if (retVal.reformatImageBytes != null) {
      retVal.reformatImage = BitmapFactory.decodeByteArray(
              retVal.reformatImageBytes, 0, retVal.reformatImageBytes.length);
    }
    if (retVal.reformatImageTwoBytes != null) {
      retVal.reformatImageTwo = BitmapFactory.decodeByteArray(retVal.reformatImageTwoBytes, 0, retVal.reformatImageTwoBytes.length);
    }
    return retVal;
  }

  /**
   * Returns null when the JSON had no DocumentVerificationConfidenceRating, so callers should
   * check before unboxing.
   */
  public Integer getDocumentVerificationConfidenceRating(){
      return this.documentVerificationConfidenceRating;
  }


    /**
     * A parsed licence card always reports non-empty, even when every text field is still "" and
     * every image is null.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    public boolean isAddressCorrected() {
        return addressCorrected;
    }

    /**
     * Overwrites the value parsed from IsAddressCorrected.
     */
    public void setAddressCorrected(boolean isAddressCorrected) {
        this.addressCorrected = isAddressCorrected;
    }
}
