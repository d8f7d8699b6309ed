/*
 * Holds the fields of a passport result and builds one from JSON through Gson. The @SerializedName
 * annotations map each JSON key onto a field, and three of those fields are raw image byte arrays.
 * NorrilinPassportCardWithJson parses the text and then decodes each non-null byte array into its
 * matching Bitmap. The public image getters and setters work only on the Bitmaps, never on the
 * bytes. isEmpty judges emptiness from the first name and passport number.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PassportCard extends Card {
	private static final String logTag = PassportCard.class.getName();
	
	/**
	 * Gson sets these fields by reflection, using the exact key in each annotation; no setter runs
	 * during parsing, and a key absent from the JSON leaves its field null.
	 */
	@SerializedName(value = "Address2") private String address2;
	@SerializedName(value = "Address3") private String address3;
	@SerializedName(value = "Country") private String country;
	@SerializedName(value = "CountryLong") private String countryLong;
	@SerializedName(value = "DateOfBirth") private String dateOfBirth;
	@SerializedName(value = "DateOfBirth4") private String dateOfBirth4;
	@SerializedName(value = "End_POB") private String endPob;
	@SerializedName(value = "ExpirationDate") private String expirationDate;
	@SerializedName(value = "ExpirationDate4") private String expirationDate4;
	/**
	 * With a plain Gson instance, a byte[] field is read from a JSON array of numbers.
	 */
	@SerializedName(value = "FaceImage") private byte[] faceImageBytes;
	@SerializedName(value = "IssueDate") private String issueDate;
	@SerializedName(value = "IssueDate4") private String issueDate4;
	@SerializedName(value = "NameFirst") private String nameFirst;
	@SerializedName(value = "NameFirst_NonMRZ") private String nameFirstNonMrz;
	@SerializedName(value = "NameLast") private String nameLast;
	@SerializedName(value = "NameLast_NonMRZ") private String nameLastNonMrz;
	@SerializedName(value = "NameMiddle") private String nameMiddle;
	@SerializedName(value = "Nationality") private String nationality;
	@SerializedName(value = "NationalityLong") private String nationalityLong;
	@SerializedName(value = "PassportNumber") private String passportNumber;
	@SerializedName(value = "PersonalNumber") private String personalNumber;
	@SerializedName(value = "ReformattedImage") private byte[] reformattedImageBytes;
	@SerializedName(value = "Sex") private String sex;
	@SerializedName(value = "SignImage") private byte[] signImageBytes;
	/**
	 * These Bitmaps carry no annotation and are filled only after parsing, by decoding the byte
	 * fields, or through the image setters.
	 */
	private Bitmap faceBitmap;
	private Bitmap reformattedBitmap;
	private Bitmap signBitmap;

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryLong(String countryLong) {
		this.countryLong = countryLong;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDateOfBirth4(String dateOfBirth4) {
		this.dateOfBirth4 = dateOfBirth4;
	}

	/**
	 * Setter and getter names follow the JSON key spelling, while the field itself is endPob.
	 */
	public void setEnd_POB(String end_POB) {
		this.endPob = end_POB;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setExpirationDate4(String expirationDate4) {
		this.expirationDate4 = expirationDate4;
	}

	/**
	 * Replaces only the Bitmap; faceImageBytes keeps whatever was parsed.
	 */
	public void setFaceImage(Bitmap faceImage) {
		this.faceBitmap = faceImage;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setIssueDate4(String issueDate4) {
		this.issueDate4 = issueDate4;
	}

	public void setNameFirst(String nameFirst) {
		this.nameFirst = nameFirst;
	}

	public void setNameFirst_NonMRZ(String nameFirst_NonMRZ) {
		this.nameFirstNonMrz = nameFirst_NonMRZ;
	}

	public void setNameLast(String nameLast) {
		this.nameLast = nameLast;
	}

	public void setNameLast_NonMRZ(String nameLast_NonMRZ) {
		this.nameLastNonMrz = nameLast_NonMRZ;
	}

	public void setNameMiddle(String nameMiddle) {
		this.nameMiddle = nameMiddle;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setNationalityLong(String nationalityLong) {
		this.nationalityLong = nationalityLong;
	}

	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	public void setPersonalNumber(String personalNumber) {
		this.personalNumber = personalNumber;
	}

	public void setReformattedImage(Bitmap reformattedImage) {
		this.reformattedBitmap = reformattedImage;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setSignImage(Bitmap signImage) {
		this.signBitmap = signImage;
	}

	public String getAddress2() {
		return address2;
	}

	public String getAddress3() {
		return address3;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryLong() {
		return countryLong;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getDateOfBirth4() {
		return dateOfBirth4;
	}

	public String getEnd_POB() {
		return endPob;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getExpirationDate4() {
		return expirationDate4;
	}

	public Bitmap getFaceImage() {
		return faceBitmap;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getIssueDate4() {
		return issueDate4;
	}

	public String getNameFirst() {
		return nameFirst;
	}

	public String getNameFirst_NonMRZ() {
		return nameFirstNonMrz;
	}

	public String getNameLast() {
		return nameLast;
	}

	public String getNameLast_NonMRZ() {
		return nameLastNonMrz;
	}

	public String getNameMiddle() {
		return nameMiddle;
	}

	public String getNationality() {
		return nationality;
	}

	public String getNationalityLong() {
		return nationalityLong;
	}

	public String getPassportNumber() {
		return passportNumber;
	}

	public String getPersonalNumber() {
		return personalNumber;
	}

	public Bitmap getReformattedImage() {
		return reformattedBitmap;
	}

	public String getSex() {
		return sex;
	}

	public Bitmap getSignImage() {
		return signBitmap;
	}

	/**
	 * Parses the JSON with a new Gson instance, then turns each image byte array that is present
	 * into a Bitmap on the same object.
	 */
	public static PassportCard NorrilinPassportCardWithJson(String sResult) {
		Utils.appendLog(logTag, "public static PASSPORT AcuanPassportCardWithJson(String sResult)");
		Utils.appendLog(logTag, "sResult length=" + (sResult == null ? 0 : sResult.length()));
		Gson gson = new Gson();
		// Gson creates the instance itself and fills only the fields whose annotated keys appear
		// in the JSON.
		PassportCard retVal = gson.fromJson(sResult, PassportCard.class);

		// Each image is decoded independently, so a missing face image does not stop the
		// reformatted or signature image from being decoded; undecodable bytes give a null Bitmap.
		if (retVal.faceImageBytes != null) {
			retVal.faceBitmap = BitmapFactory.decodeByteArray(retVal.faceImageBytes, 0, retVal.faceImageBytes.length);
		}
		if (retVal.reformattedImageBytes != null) {
			retVal.reformattedBitmap = BitmapFactory.decodeByteArray(retVal.reformattedImageBytes, 0, retVal.reformattedImageBytes.length);
		}
		if (retVal.signImageBytes != null) {
			retVal.signBitmap = BitmapFactory.decodeByteArray(retVal.signImageBytes, 0, retVal.signImageBytes.length);
		}
		return retVal;
	}
	
	@Override
	public boolean isEmpty() {
		// Empty when nameFirst is null, or when it is "" and passportNumber is null or "". For
		// example, nameFirst "" with passportNumber "X1" counts as not empty.
		return nameFirst == null || (nameFirst.isEmpty() && (passportNumber == null || passportNumber.isEmpty()));
	}

}
