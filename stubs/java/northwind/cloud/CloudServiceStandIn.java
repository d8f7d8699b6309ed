// Stand-in for the cloud service at cloud.northwind.example, which cannot be reached from here.
// The build's JVM settings point that host at 127.0.0.1 and trust this stand-in's certificate.
package northwind.cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The cloud service on https://127.0.0.1:443 under /CSSNService/CardProcessor/. Its licence
 * server refuses every key and every activation. Card processing answers "not authorized" until
 * a test calls setAuthorized(true); then it reads the uploaded card images and barcode text and
 * answers with the card they hold.
 */
public class CloudServiceStandIn {

    private static final String BASE = "/CSSNService/CardProcessor/";
    private static final String B = "(true|false)";
    private static final Pattern LICENCE_BARCODE_SIDE = Pattern.compile("ProcessDLDuplexBS/(-?\\d+)/" + B + "/(-?\\d+)/" + B + "/" + B + "/" + B + "/(\\d+)/(\\d+)/(\\d+)");
    private static final Pattern LICENCE = Pattern.compile("ProcessDLDuplex/(-?\\d+)/" + B + "/(-?\\d+)/" + B + "/" + B + "/" + B + "/(\\d+)/(\\d+)/(\\d+)");
    private static final Pattern MEDICAL = Pattern.compile("ProcessMedInsuranceCard/" + B + "/(\\d+)/(\\d+)/" + B);
    private static final Pattern PASSPORT = Pattern.compile("ProcessPassport/" + B + "/" + B + "/" + B + "/(\\d+)/(\\d+)/" + B);
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static final String[] MEDICAL_TEXT_KEYS = {"CopayEr", "CopayOv", "CopaySp", "CopayUc", "Coverage",
            "ContractCode", "DateOfBirth", "Deductible", "EffectiveDate", "Employer", "ExpirationDate", "FirstName",
            "GroupName", "GroupNumber", "IssuerNumber", "LastName", "MemberId", "MemberName", "MiddleName",
            "NamePrefix", "NameSuffix", "Other", "PayerId", "PlanAdmin", "PlanProvider", "PlanType", "RxBin",
            "RxGroup", "RxId", "RxPcn"};
    private static final String[] MEDICAL_LIST_KEYS = {"ListAddress", "ListTelephone", "ListEmail", "ListWeb", "ListPlanCode"};
    private static final String[] PASSPORT_TEXT_KEYS = {"Address2", "Address3", "Country", "CountryLong", "DateOfBirth",
            "DateOfBirth4", "End_POB", "ExpirationDate", "ExpirationDate4", "IssueDate", "IssueDate4", "NameFirst",
            "NameFirst_NonMRZ", "NameLast", "NameLast_NonMRZ", "NameMiddle", "Nationality", "NationalityLong",
            "PassportNumber", "PersonalNumber", "Sex"};
    /** AAMVA data elements and the licence card's keys they fill. */
    private static final String[][] AAMVA_ELEMENTS = {{"DCS", "NameLast"}, {"DAC", "NameFirst"}, {"DCT", "NameFirst"},
            {"DAD", "NameMiddle"}, {"DCU", "NameSuffix"}, {"DBB", "DateOfBirth"}, {"DBD", "IssueDate"},
            {"DBA", "ExpirationDate"}, {"DAQ", "license"}, {"DAG", "Address"}, {"DAI", "City"}, {"DAJ", "State"},
            {"DAK", "Zip"}, {"DBC", "Sex"}};

    private static HttpsServer server;
    private static volatile boolean authorized = false;

    /** Starts the stand-in once; later calls do nothing while it runs. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = System.getProperty("standin.password", "northwind").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/cloud.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE, CloudServiceStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        authorized = false;
    }

    /** Whether card processing accepts the calls' licence keys; it starts refusing them. */
    public static void setAuthorized(boolean accept) {
        authorized = accept;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(BASE.length());
        byte[] body = readAll(exchange.getRequestBody());
        String key = licenceKey(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, Object> answer;
        if (call.equals("GetLicenseDetails") && exchange.getRequestMethod().equals("GET")) {
            answer = licenceDetails(key);
        } else if (call.startsWith("ActivateLicenseKey/") && exchange.getRequestMethod().equals("GET")) {
            answer = activation(call.substring("ActivateLicenseKey/".length()));
        } else if (exchange.getRequestMethod().equals("POST")) {
            answer = process(call, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else {
            answer = null;
        }
        byte[] response = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    /** The key of an "Authorization: LicenseKey <Base64>" header, or null. */
    private static String licenceKey(String header) {
        if (header == null || !header.startsWith("LicenseKey "))
            return null;
        try {
            return new String(Base64.getDecoder().decode(header.substring("LicenseKey ".length()).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, Object> licenceDetails(String key) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        for (String flag : new String[]{"AccountStatus", "AddressVerification", "BarcodeAllowed", "DriversLicenseAllowed",
                "InsuranceAllowed", "IsLicenseKeyActivated", "PassportAllowed"}) {
            answer.put(flag, false);
        }
        for (String text : new String[]{"BarcodeProcesses", "CompanyName", "CustomerName", "DriversLicenseProcesses",
                "Email", "InsuranceProcesses", "PassportProcesses", "SoftwareProvider"}) {
            answer.put(text, "");
        }
        answer.put("ResponseCodeAuthorization", "-1");
        answer.put("ResponseMessageAuthorization", key == null ? "No licence key was sent." : "The licence key '" + key + "' is not valid.");
        answer.put("WebResponseCode", "1");
        answer.put("WebResponseDescription", "");
        return answer;
    }

    private static Map<String, Object> activation(String key) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("IsLicenseKeyActivated", false);
        answer.put("IsLicenseKeyActivatedDesc", "The licence key '" + key + "' could not be activated.");
        answer.put("WebResponseCode", 1);
        answer.put("WebResponseDescription", "");
        return answer;
    }

    private static Map<String, Object> process(String call, String contentType, byte[] body) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        String processingCode;
        Map<String, byte[]> parts;
        if (LICENCE_BARCODE_SIDE.matcher(call).matches()) {
            processingCode = "ResponseCodeProcBarcode";
            parts = multipart(contentType, body);
        } else if (LICENCE.matcher(call).matches()) {
            processingCode = "ResponseCodeProcState";
            answer.put("ResponseCodeAutoDetectState", "1");
            answer.put("ResponseCodeAutoDetectStateDesc", "");
            parts = multipart(contentType, body);
        } else if (MEDICAL.matcher(call).matches()) {
            processingCode = "ResponseCodeProcMedicalCard";
            parts = multipart(contentType, body);
        } else if (PASSPORT.matcher(call).matches()) {
            processingCode = "ResponseCodeProcPassport";
            parts = new HashMap<String, byte[]>();
            parts.put("file", body);
        } else {
            return null;
        }

        if (!authorized) {
            answer.put("ResponseCodeAuthorization", "-1");
            answer.put("ResponseMessageAuthorization", "Not authorized: the licence key does not allow card processing.");
            answer.put(processingCode, "");
            answer.put(processingCode + "Desc", "");
            answer.put("WebResponseCode", "1");
            answer.put("WebResponseDescription", "");
            return answer;
        }

        byte[] front = parts.get("file");
        byte[] second = parts.get("file2");
        boolean noFront = front == null || front.length == 0;
        answer.put("ResponseCodeAuthorization", "1");
        answer.put("ResponseMessageAuthorization", "");
        answer.put(processingCode, noFront ? "-1" : "1");
        answer.put(processingCode + "Desc", noFront ? "The front image of the card is empty." : "");
        answer.put("WebResponseCode", "1");
        answer.put("WebResponseDescription", "");
        if (call.startsWith("ProcessMedInsuranceCard")) {
            for (String key : MEDICAL_TEXT_KEYS) {
                answer.put(key, "");
            }
            for (String key : MEDICAL_LIST_KEYS) {
                answer.put(key, new Object[0]);
            }
        } else if (call.startsWith("ProcessPassport")) {
            for (String key : PASSPORT_TEXT_KEYS) {
                answer.put(key, "");
            }
        } else {
            answer.put("IsBarcodeRead", false);
            answer.put("IsIDVerified", false);
            answer.put("IsOcrRead", false);
        }
        if (!noFront)
            answer.put("ReformattedImage", front);
        if (call.startsWith("ProcessDLDuplexBS/")) {
            readBarcode(second == null ? "" : new String(second, StandardCharsets.UTF_8), answer);
        } else if (second != null && second.length > 0) {
            answer.put("ReformattedImageTwo", second);
        }
        return answer;
    }

    /** Fills the licence card's keys from the AAMVA element lines of the barcode's text. */
    private static void readBarcode(String barcode, Map<String, Object> answer) {
        for (String line : barcode.split("[\\r\\n\\u001e]+")) {
            // the licence subfile starts with "DL", on the header's line or on its own
            line = line.replaceFirst("^(ANSI .*?)?DL(?=D[A-Z]{2})", "");
            for (String[] element : AAMVA_ELEMENTS) {
                if (line.startsWith(element[0])) {
                    String value = line.substring(3).trim();
                    if (element[0].equals("DBC"))
                        value = value.equals("1") ? "M" : value.equals("2") ? "F" : value;
                    answer.put(element[1], value);
                    answer.put("IsBarcodeRead", true);
                }
            }
        }
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher boundary = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (boundary == null || !boundary.find())
            return parts;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                int contentStart = headersEnd + 4;
                byte[] content = new byte[next - 2 - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
