/*
 * Holds the text fields and up to two images of a medical card, and builds a card from a JSON
 * response string. NorrilinMedicalCardWithJson copies each scalar key straight into its field and
 * decodes the image bytes into Bitmaps. It then walks five optional JSON arrays and joins their
 * repeated values with ", " into single strings such as city, phone number and plan code. The
 * setters and getters read and write those same fields, so a card can also be filled by hand.
 * isEmpty, which overrides the Card base, judges emptiness from the first name and member id only.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norrilin.mobilesdk.util.ManageApp;
import com.norrilin.mobilesdk.util.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalCard extends Card {
	/**
	 * Fully qualified class name, used as the tag for both Utils.appendLog and android.util.Log
	 * output.
	 */
	private static final String logTag = MedicalCard.class.getName();
	
	/**
	 * The string fields from here to rxPcn are filled one-to-one from JSON keys of the same name
	 * with a capital first letter; middlename is read from "MiddleName".
	 */
	private String copayEr;
	private String copayOv;
	private String copaySp;
	private String copayUc;
	private String coverage;
	private String contractCode;
	private String dateOfBirth;
	private String deductible;
	private String effectiveDate;
	private String employer;
	private String expirationDate;
	private String firstName;
	private String groupName;
	private String groupNumber;
	private String issuerNumber;
	private String lastName;
	private String memberId;
	private String memberName;
	private String middlename;
	private String namePrefix;
	private String nameSuffix;
	private String other;
	private String payerId;
	private String planAdmin;
	private String planProvider;
	private String planType;
	/**
	 * Decoded from the "ReformattedImage" bytes by the parser, or set directly through
	 * setReformattedImage.
	 */
	private Bitmap reformattedImage;
	private String rxBin;
	private String rxGroup;
	private String rxId;
	private String rxPcn;
	/**
	 * Optional second image, decoded only when the response holds a non-null
	 * "ReformattedImageTwo".
	 */
	private Bitmap reformattedImageTwo;
	/**
	 * The fields from fullAddress through webAddress are built by joining list entries, not read
	 * from a single key; the parser sets them to "" before filling them.
	 */
	private String fullAddress;
	private String state;
	private String street;
	private String zip;
	private String city;
	private String planCode;
	private String phoneNumber;
	private String email;
	private String webAddress;

	public void setCopayEr(String copayEr) {
		this.copayEr = copayEr;
	}

	public void setCopayOv(String copayOv) {
		this.copayOv = copayOv;
	}

	public void setCopaySp(String copaySp) {
		this.copaySp = copaySp;
	}

	public void setCopayUc(String copayUc) {
		this.copayUc = copayUc;
	}

	public void setCoverage(String coverage) {
		this.coverage = coverage;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDeductible(String deductible) {
		this.deductible = deductible;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public void setEmployer(String employer) {
		this.employer = employer;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroupNumber(String groupNumber) {
		this.groupNumber = groupNumber;
	}

	public void setIssuerNumber(String issuerNumber) {
		this.issuerNumber = issuerNumber;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public void setMiddlename(String middlename) {
		this.middlename = middlename;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public void setPayerId(String payerId) {
		this.payerId = payerId;
	}

	public void setPlanAdmin(String planAdmin) {
		this.planAdmin = planAdmin;
	}

	public void setPlanProvider(String planProvider) {
		this.planProvider = planProvider;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	/**
	 * Stores the Bitmap as given; the parser writes the field directly and does not call this
	 * setter.
	 */
	public void setReformattedImage(Bitmap reformattedImage) {
		this.reformattedImage = reformattedImage;
	}

	public void setRxBin(String rxBin) {
		this.rxBin = rxBin;
	}

	public void setRxGroup(String rxGroup) {
		this.rxGroup = rxGroup;
	}

	public void setRxId(String rxId) {
		this.rxId = rxId;
	}

	public void setRxPcn(String rxPcn) {
		this.rxPcn = rxPcn;
	}

	public void setReformattedImageTwo(Bitmap reformattedImageTwo) {
		this.reformattedImageTwo = reformattedImageTwo;
	}
	
	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPlanCode(String planCode) {
		this.planCode = planCode;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}

	public String getCopayEr() {
		return copayEr;
	}

	public String getCopayOv() {
		return copayOv;
	}

	public String getCopaySp() {
		return copaySp;
	}

	public String getCopayUc() {
		return copayUc;
	}

	public String getCoverage() {
		return coverage;
	}

	public String getContractCode() {
		return contractCode;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getDeductible() {
		return deductible;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public String getEmployer() {
		return employer;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupNumber() {
		return groupNumber;
	}

	public String getIssuerNumber() {
		return issuerNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getMemberName() {
		return memberName;
	}

	public String getMiddlename() {
		return middlename;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public String getOther() {
		return other;
	}

	public String getPayerId() {
		return payerId;
	}

	public String getPlanAdmin() {
		return planAdmin;
	}

	public String getPlanProvider() {
		return planProvider;
	}

	public String getPlanType() {
		return planType;
	}

	public Bitmap getReformattedImage() {
		return reformattedImage;
	}

	public String getRxBin() {
		return rxBin;
	}

	public String getRxGroup() {
		return rxGroup;
	}

	public String getRxId() {
		return rxId;
	}

	public String getRxPcn() {
		return rxPcn;
	}

	public Bitmap getReformattedImageTwo() {
		return reformattedImageTwo;
	}
	
	public String getFullAddress() {
		return fullAddress;
	}

	public String getState() {
		return state;
	}

	public String getStreet() {
		return street;
	}

	public String getZip() {
		return zip;
	}

	public String getCity() {
		return city;
	}

	public String getPlanCode() {
		return planCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getWebAddress() {
		return webAddress;
	}

	/**
	 * Builds a MedicalCard from the JSON text. All parsing sits in one try block, so a parse
	 * failure leaves the remaining fields at their defaults and still returns the card.
	 */
	public static MedicalCard NorrilinMedicalCardWithJson(String sResult) {
		Utils.appendLog(logTag, "public static MedicalCard NorrilinMedicalCardWithJson(String sResult)");
		// Logs only the input's length, not the JSON itself; a null input is reported as length 0.
		Utils.appendLog(logTag, "sResult length=" + (sResult == null ? 0 : sResult.length()));
		// Created before the try so that a card, possibly partly filled, is returned on every path
		// that reaches the end.
		MedicalCard retVal = new MedicalCard();

		JSONObject response = null;
		try {
			// Malformed JSON throws JSONException here; control jumps to the outer catch and every
			// field of the returned card stays null.
			response = new JSONObject(sResult);
			// getString throws when a key is absent, which ends parsing at that key. For example,
			// if "Deductible" is missing, copayEr through dateOfBirth are set, and deductible and
			// every field after it stay null.
			retVal.copayEr = response.getString("CopayEr");
			retVal.copayOv = response.getString("CopayOv");
			retVal.copaySp = response.getString("CopaySp");
			retVal.copayUc = response.getString("CopayUc");
			retVal.coverage = response.getString("Coverage");
			retVal.contractCode = response.getString("ContractCode");
			retVal.dateOfBirth = response.getString("DateOfBirth");
			retVal.deductible = response.getString("Deductible");
			retVal.effectiveDate = response.getString("EffectiveDate");
			retVal.employer = response.getString("Employer");
			retVal.expirationDate = response.getString("ExpirationDate");
			retVal.firstName = response.getString("FirstName");
			retVal.groupName = response.getString("GroupName");
			retVal.groupNumber = response.getString("GroupNumber");
			retVal.issuerNumber = response.getString("IssuerNumber");
			retVal.lastName = response.getString("LastName");
			retVal.memberId = response.getString("MemberId");
			retVal.memberName = response.getString("MemberName");
			retVal.middlename = response.getString("MiddleName");
			retVal.namePrefix = response.getString("NamePrefix");
			retVal.nameSuffix = response.getString("NameSuffix");
			retVal.other = response.getString("Other");
			retVal.payerId = response.getString("PayerId");
			retVal.planAdmin = response.getString("PlanAdmin");
			retVal.planProvider = response.getString("PlanProvider");
			retVal.planType = response.getString("PlanType");
			retVal.rxBin = response.getString("RxBin");
			retVal.rxGroup = response.getString("RxGroup");
			retVal.rxId = response.getString("RxId");
			retVal.rxPcn = response.getString("RxPcn");
			
			// The first image's key is passed to ManageApp unconditionally; a null byte array from
			// it leaves reformattedImage null below.
			byte[] cardReformattedByteArray = ManageApp.getInstance().getImageBytes(response, "ReformattedImage");
			byte[] cardReformattedTwoByteArray = null;
			// The second image key is optional; a missing or JSON-null value skips the lookup and
			// leaves the byte array null.
			if(!response.isNull("ReformattedImageTwo")) {
				cardReformattedTwoByteArray = ManageApp.getInstance().getImageBytes(response, "ReformattedImageTwo");
			}

			if (cardReformattedByteArray != null) {
				// BitmapFactory.decodeByteArray returns null when the bytes cannot be decoded, so
				// the Bitmap can be null even when bytes were present.
				retVal.reformattedImage = BitmapFactory.decodeByteArray(cardReformattedByteArray, 0, cardReformattedByteArray.length);
			} else {
				retVal.reformattedImage = null;
			}
			
			if (cardReformattedTwoByteArray != null) {
				retVal.reformattedImageTwo = BitmapFactory.decodeByteArray(cardReformattedTwoByteArray, 0, cardReformattedTwoByteArray.length);
			} else {
				retVal.reformattedImageTwo = null;
			}
			
			// The joins below call length() on these fields, so each must start as a non-null
			// empty string before any list is read.
			retVal.city = "";
			retVal.fullAddress = "";
			retVal.state = "";
			retVal.street = "";
			retVal.zip = "";
			retVal.planCode = "";
			retVal.phoneNumber = "";
			retVal.email = "";
			retVal.webAddress = "";
			
			// getJsonArray returns an empty array for a missing key, so the loop simply runs zero
			// times.
			JSONArray listAddressArray = getJsonArray(response, "ListAddress");
			JSONObject dictionary;
			Iterator<?> iter;
			String key;
			String value;
			// Each element is an object whose City, FullAddress, State, Street and Zip keys are
			// merged across all elements; any other key is ignored.
			for (int i = 0; i < listAddressArray.length(); i++) {
				dictionary = null;
				try {
					// The element is re-parsed from its string form into a JSONObject before its
					// keys are walked.
					dictionary = new JSONObject(listAddressArray.get(i).toString());
				} catch (JSONException e) {
					Log.v(logTag, e.getMessage(), e);
				}
				iter = dictionary.keys();
				while (iter.hasNext()) {
					key = (String) iter.next();
					value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						Log.v(logTag, e.getMessage(), e);
					}
					// Join rule shared by every list: the first value is assigned and later ones
					// are appended after ", ". With cities "A" then "B", the result is "A, B". An
					// empty first value leaves length 0, so the next value replaces it rather than
					// following a comma.
					if(key.equals("City")) {
						if(retVal.city.length() == 0) {
							retVal.city = value;
						} else {
							retVal.city = retVal.city + ", " + value;
						}
					}
					// These checks are separate ifs, but each key matches at most one of them, so
					// one entry can feed several fields through different keys.
					if(key.equals("FullAddress")) {
						if(retVal.fullAddress.length() == 0) {
							retVal.fullAddress = value;
						} else {
							retVal.fullAddress = retVal.fullAddress + ", " + value;
						}
					}
					if(key.equals("State")) {
						if(retVal.state.length() == 0) {
							retVal.state = value;
						} else {
							retVal.state = retVal.state + ", " + value;
						}
					}
					if(key.equals("Street")) {
						if(retVal.street.length() == 0) {
							retVal.street = value;
						} else {
							retVal.street = retVal.street + ", " + value;
						}
					}
					if(key.equals("Zip")) {
						if(retVal.zip.length() == 0) {
							retVal.zip = value;
						} else {
							retVal.zip = retVal.zip + ", " + value;
						}
					}
				}
			}
			
			// For telephone entries only the "Value" key is used, and values from all entries are
			// joined into phoneNumber.
			JSONArray listTelephoneArray = getJsonArray(response, "ListTelephone");
			for (int i = 0; i < listTelephoneArray.length(); i++) {
				dictionary = null;
				try {
					dictionary = new JSONObject(listTelephoneArray.get(i).toString());
				} catch (JSONException e) {
					Log.v(logTag, e.getMessage(), e);
				}
				iter = dictionary.keys();
				while (iter.hasNext()) {
					key = (String) iter.next();
					value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						Log.v(logTag, e.getMessage(), e);
					}
					if(key.equals("Value")) {
						if(retVal.phoneNumber.length() == 0) {
							retVal.phoneNumber = value;
						} else {
							retVal.phoneNumber = retVal.phoneNumber + ", " + value;
						}
					}
				}
			}
			
			// Same pattern as the telephone list; "Value" entries are joined into email.
			JSONArray listEmailArray = getJsonArray(response, "ListEmail");
			for (int i = 0; i < listEmailArray.length(); i++) {
				dictionary = null;
				try {
					dictionary = new JSONObject(listEmailArray.get(i).toString());
				} catch (JSONException e) {
					Log.v(logTag, e.getMessage(), e);
				}
				iter = dictionary.keys();
				while (iter.hasNext()) {
					key = (String) iter.next();
					value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						Log.v(logTag, e.getMessage(), e);
					}
					if(key.equals("Value")) {
						if(retVal.email.length() == 0) {
							retVal.email = value;
						} else {
							retVal.email = retVal.email + ", " + value;
						}
					}
				}
			}
			
			// Same pattern; "Value" entries are joined into webAddress.
			JSONArray listWebArray = getJsonArray(response, "ListWeb");
			for (int i = 0; i < listWebArray.length(); i++) {
				dictionary = null;
				try {
					dictionary = new JSONObject(listWebArray.get(i).toString());
				} catch (JSONException e) {
					Log.v(logTag, e.getMessage(), e);
				}
				iter = dictionary.keys();
				while (iter.hasNext()) {
					key = (String) iter.next();
					value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(key.equals("Value")) {
						if(retVal.webAddress.length() == 0) {
							retVal.webAddress = value;
						} else {
							retVal.webAddress = retVal.webAddress + ", " + value;
						}
					}
				}
			}
			
			// Same pattern; "Value" entries are joined into planCode.
			JSONArray listPlanCodeArray = getJsonArray(response, "ListPlanCode");
			for (int i = 0; i < listPlanCodeArray.length(); i++) {
				dictionary = null;
				try {
					dictionary = new JSONObject(listPlanCodeArray.get(i).toString());
				} catch (JSONException e) {
					Log.v(logTag, e.getMessage(), e);
				}
				iter = dictionary.keys();
				while (iter.hasNext()) {
					key = (String) iter.next();
					value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						Log.v(logTag, e.getMessage(), e);
					}
					if(key.equals("Value")) {
						if(retVal.planCode.length() == 0) {
							retVal.planCode = value;
						} else {
							retVal.planCode = retVal.planCode + ", " + value;
						}
					}
				}
			}
			
		} catch (JSONException e) {
			// Any JSONException from the top-level parse or a required key is logged at error
			// level and not rethrown.
			Log.e(logTag, e.getMessage(), e);
		}
		return retVal;
	}
	
	/**
	 * Returns the array stored under skey, or an empty array when the key is missing or does not
	 * hold an array. The exception is logged at verbose level only.
	 */
	private static JSONArray getJsonArray(JSONObject jsonObject, String skey) {
		JSONArray result = new JSONArray();
		try {
			result = jsonObject.getJSONArray(skey);
		} catch (JSONException e) {
			Log.v(logTag, e.getMessage(), e);
		}
	    return result;
	}
	
	@Override
	public boolean isEmpty() {
		// Empty when firstName is null, or when it is "" and memberId is null or "". For example,
		// firstName "" with memberId "A1" is not empty, while firstName "" with memberId "" is.
		return firstName == null || (firstName.isEmpty() && (memberId == null || memberId.isEmpty()));
	}
	
}
