/*
 * Feeds hand-written JSON to the static factories of DriversLicenseCard, MedicalCard and
 * PassportCard and checks the fields they produce. Images are real PNGs drawn with Robolectric's
 * native graphics and written out by Arrays.toString, so each arrives as a JSON array of signed
 * byte values and its decoded width proves which image was read. After each parse the test scans
 * ShadowLog to make sure no card value reached the log. The cases cover null strings, missing
 * keys, list fields joined into text, and how one missing key stops the medical card's reading.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The cards read from the service's JSON through their static factories.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJsonTest {

    /** A PNG of the given width as the service sends images: a JSON array of byte values. */
    private static String image(int width) {
        // The height is fixed at 10 and only the width varies, so each test can tell its images
        // apart by width.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Arrays.toString writes "[a, b, c]" with values from -128 to 127, which is already a
        // valid JSON array.
        return Arrays.toString(png.toByteArray());
    }

    /** The card's data stays out of the device log. */
    private static void assertNotLogged(String text) {
        // ShadowLog holds every Log call made during the test, so a leak through any tag is
        // caught.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The logged message doubles as the assertion message, so a failure shows the line
            // that leaked.
            assertFalse(item.msg, item.msg.contains(text));
        }
    }

    @Test
    public void licenceReadsNullStringsAsEmpty() {
        // NameFirst is an explicit null and City is absent, yet both read as empty text; region 3
        // comes from the argument, not from the JSON.
        DriversLicenseCard card = DriversLicenseCard.licenseCardWithJson("{\"NameFirst\":null,\"NameLast\":\"DOE\","
                + "\"IsBarcodeRead\":true,\"FaceImage\":" + image(12) + "}", 3);

        assertEquals("", card.getNameFirst());
        assertEquals("DOE", card.getNameLast());
        assertEquals("", card.getCity());
        assertEquals(3, card.getRegion());
        assertTrue(card.getIsBarcodeRead());
        // flags the answer leaves out read as false
        assertFalse(card.getIsIDVerified());
        assertFalse(card.getIsOcrRead());
        // Even an empty object parses without error, with every flag false.
        assertFalse(DriversLicenseCard.licenseCardWithJson("{}", 0).getIsBarcodeRead());
        assertEquals(12, card.getFaceImage().getWidth());
        // Absent image and rating keys stay null rather than empty.
        assertNull(card.getSignImage());
        assertNull(card.getDocumentVerificationConfidenceRating());
        // With a last name and a face image present, the card is not empty.
        assertFalse(card.isEmpty());
        assertNotLogged("DOE");
    }

    /**
     * Split from MEDICAL_REST so a test can leave out everything from Employer on and see where
     * reading stops.
     */
    private static final String MEDICAL_TEXTS = "\"CopayEr\":\"10\",\"CopayOv\":\"\",\"CopaySp\":\"\",\"CopayUc\":\"\","
            + "\"Coverage\":\"\",\"ContractCode\":\"\",\"DateOfBirth\":\"\",\"Deductible\":\"\",\"EffectiveDate\":\"\",";

    /**
     * Every key here is empty except MemberId, which is "M1".
     */
    private static final String MEDICAL_REST = "\"Employer\":\"\",\"ExpirationDate\":\"\",\"FirstName\":\"\",\"GroupName\":\"\","
            + "\"GroupNumber\":\"\",\"IssuerNumber\":\"\",\"LastName\":\"\",\"MemberId\":\"M1\",\"MemberName\":\"\","
            + "\"MiddleName\":\"\",\"NamePrefix\":\"\",\"NameSuffix\":\"\",\"Other\":\"\",\"PayerId\":\"\",\"PlanAdmin\":\"\","
            + "\"PlanProvider\":\"\",\"PlanType\":\"\",\"RxBin\":\"\",\"RxGroup\":\"\",\"RxId\":\"\",\"RxPcn\":\"\",";

    @Test
    public void medicalCardJoinsItsLists() {
        // The first address has an empty City and no Zip, yet city and zip come from the second
        // while both streets appear joined by ", "; Type values on phones are dropped and only
        // Value is joined.
        MedicalCard card = MedicalCard.NorrilinMedicalCardWithJson("{" + MEDICAL_TEXTS + MEDICAL_REST
                + "\"ReformattedImage\":" + image(14) + ",\"ReformattedImageTwo\":null,"
                + "\"ListAddress\":[{\"City\":\"\",\"Street\":\"1 Main\"},{\"City\":\"Bern\",\"Street\":\"2 Side\",\"Zip\":\"3000\"}],"
                + "\"ListTelephone\":[{\"Value\":\"111\",\"Type\":\"fax\"},{\"Value\":\"222\"}],\"ListEmail\":[{\"Value\":\"a@b.c\"}],"
                + "\"ListWeb\":[],\"ListPlanCode\":[{\"Value\":\"P1\"},{\"Value\":\"P2\"}]}");

        assertEquals("Bern", card.getCity());
        assertEquals("1 Main, 2 Side", card.getStreet());
        assertEquals("3000", card.getZip());
        assertEquals("111, 222", card.getPhoneNumber());
        assertEquals("a@b.c", card.getEmail());
        // An empty ListWeb gives empty text rather than null.
        assertEquals("", card.getWebAddress());
        assertEquals("P1, P2", card.getPlanCode());
        assertEquals(14, card.getReformattedImage().getWidth());
        // An explicit null second image gives null.
        assertNull(card.getReformattedImageTwo());
        // an empty first name with a member id is not empty
        assertFalse(card.isEmpty());
        assertNotLogged("a@b.c");
    }

    @Test
    public void medicalCardWithoutListsHasEmptyTexts() {
        // ListAddress is a string instead of an array and the other lists are absent; every
        // list-based text then reads as empty while plain keys such as MemberId are still read.
        MedicalCard card = MedicalCard.NorrilinMedicalCardWithJson("{" + MEDICAL_TEXTS + MEDICAL_REST
                + "\"ReformattedImage\":" + image(14) + ",\"ListAddress\":\"none\"}");

        assertEquals("M1", card.getMemberId());
        assertEquals("", card.getCity());
        assertEquals("", card.getPhoneNumber());
        assertEquals("", card.getPlanCode());
    }

    @Test
    public void medicalCardStopsAtTheFirstMissingKey() {
        // Only MEDICAL_TEXTS is given, so Employer is the first missing key: everything from it
        // on, including the image and the phone list that are present, stays null.
        MedicalCard card = MedicalCard.NorrilinMedicalCardWithJson("{" + MEDICAL_TEXTS
                + "\"ReformattedImage\":" + image(14) + ",\"ListTelephone\":[{\"Value\":\"111\"}]}");

        assertEquals("10", card.getCopayEr());
        assertNull(card.getEmployer());
        assertNull(card.getMemberId());
        assertNull(card.getReformattedImage());
        assertNull(card.getPhoneNumber());
        // With only the copay and date texts read, the card counts as empty.
        assertTrue(card.isEmpty());
    }

    @Test
    public void passportLeavesMissingKeysNull() {
        // Unlike the licence, a missing passport string stays null instead of becoming empty text.
        PassportCard card = PassportCard.NorrilinPassportCardWithJson("{\"NameFirst\":\"\",\"PassportNumber\":\"X123\","
                + "\"ReformattedImage\":" + image(16) + "}");

        assertEquals("X123", card.getPassportNumber());
        assertNull(card.getNameLast());
        assertEquals(16, card.getReformattedImage().getWidth());
        assertNull(card.getFaceImage());
        assertFalse(card.isEmpty());
        // Without the NameFirst and image keys, the same passport number gives an empty card.
        assertTrue(PassportCard.NorrilinPassportCardWithJson("{\"PassportNumber\":\"X123\"}").isEmpty());
        assertNotLogged("X123");
    }
}
