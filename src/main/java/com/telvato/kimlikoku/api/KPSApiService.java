/*
 * Sends one identity verification request to a remote service off the main thread and hands the
 * outcome to a callback on the main thread. The caller builds a VerificationRequest, passes it
 * with a host name, key and callback to the task, and starts it. doInBackground posts the fields
 * as JSON with a bearer key, reads the JSON reply and turns it into a VerificationResult, and
 * onPostExecute passes that result on. Network and parse errors are not thrown to the caller; each
 * becomes a result with success false.
 */
package com.telvato.kimlikoku.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Each instance carries one request and, like any AsyncTask, can be executed only once, so each
 * new verification needs a new instance.
 */
public class KPSApiService extends AsyncTask<Void, Void, KPSApiService.VerificationResult> {

    private static final String TAG = "KPSApiService";

    /**
     * May end with or without a slash; doInBackground adds one before appending the API path.
     */
    private final String hostname;
    /**
     * Sent as a bearer token; it must not be null, because its length is logged before the request
     * is built.
     */
    private final String apiKey;
    private final VerificationRequest request;
    private final VerificationCallback callback;

    /**
     * Called on the main thread from onPostExecute; a null callback means the result is dropped.
     */
    public interface VerificationCallback {
        void onResult(VerificationResult result);
    }

    public static class VerificationResult {
        public final boolean success;
        /**
         * Read from the reply only when success is true; every failure path sets it to false.
         */
        public final boolean verified;
        /**
         * Holds the server's message or a fixed default, extended with the server's error object
         * on failure, or the exception text when the call itself failed.
         */
        public final String message;

        public VerificationResult(boolean success, boolean verified, String message) {
            this.success = success;
            this.verified = verified;
            this.message = message;
        }
    }

    public static class VerificationRequest {
        public final String tcno;
        public final String ad;
        public final String soyad;
        public final String dogumTarihi;
        public final String seriNo;
        public final String cinsiyet; // Gender (optional)
        public final String anneAdi; // Mother's name (optional)
        public final String babaAdi; // Father's name (optional)
        public final String refId; // Reference ID (optional)
        public final String kimlikOn; // Base64 ID front image (optional)
        public final String kimlikArka; // Base64 ID back image (optional)

        public VerificationRequest(String tcno, String ad, String soyad, String dogumTarihi, 
                                  String seriNo) {
            // Every shorter constructor chains to the full one with null for what it omits; later,
            // null and empty optional fields are both left out of the body.
            this(tcno, ad, soyad, dogumTarihi, seriNo, null, null, null, null, null, null);
        }

        public VerificationRequest(String tcno, String ad, String soyad, String dogumTarihi, 
                                  String seriNo, String refId) {
            this(tcno, ad, soyad, dogumTarihi, seriNo, null, null, null, refId, null, null);
        }

        public VerificationRequest(String tcno, String ad, String soyad, String dogumTarihi, 
                                  String seriNo, String cinsiyet, String refId) {
            this(tcno, ad, soyad, dogumTarihi, seriNo, cinsiyet, null, null, refId, null, null);
        }

        public VerificationRequest(String tcno, String ad, String soyad, String dogumTarihi, 
                                  String seriNo, String cinsiyet, String anneAdi, 
                                  String babaAdi, String refId) {
            this(tcno, ad, soyad, dogumTarihi, seriNo, cinsiyet, anneAdi, babaAdi, refId, null, null);
        }

        /**
         * Stores values as given with no checks; the two image fields are expected to be Base64
         * text already.
         */
        public VerificationRequest(String tcno, String ad, String soyad, String dogumTarihi, 
                                  String seriNo, String cinsiyet, String anneAdi, 
                                  String babaAdi, String refId, String kimlikOn, String kimlikArka) {
            this.tcno = tcno;
            this.ad = ad;
            this.soyad = soyad;
            this.dogumTarihi = dogumTarihi;
            this.seriNo = seriNo;
            this.cinsiyet = cinsiyet;
            this.anneAdi = anneAdi;
            this.babaAdi = babaAdi;
            this.refId = refId;
            this.kimlikOn = kimlikOn;
            this.kimlikArka = kimlikArka;
        }
    }

    /**
     * Only stores its arguments; no network work happens until the task is executed.
     */
    public KPSApiService(String hostname, String apiKey, VerificationRequest request, 
                        VerificationCallback callback) {
        this.hostname = hostname;
        this.apiKey = apiKey;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Runs on a worker thread and always returns a result, never null, so onPostExecute always has
     * something to pass on.
     */
    @Override
    protected VerificationResult doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            Log.d(TAG, "========== KPS API CALL START ==========");
            
            // Ensure trailing slash and append API path
            String base = hostname;
            // A hostname of "h" or "h/" both give "h/api/tc_dogrulama/verify", so callers need not
            // care about the trailing slash.
            if (!base.endsWith("/")) {
                base += "/";
            }
            String posturl = base + "api/tc_dogrulama/verify";
            
            Log.d(TAG, "📍 Full Endpoint: " + posturl);
            Log.d(TAG, "🔑 API Key Length: " + apiKey.length());

            URL url = new URL(posturl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            // Required before getOutputStream can be used to write the body.
            conn.setDoOutput(true);
            // Both limits are 15 seconds; when one expires the call throws, and the catch below
            // turns that into a failure result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            Log.d(TAG, "📤 Request Headers:");
            Log.d(TAG, "  - Content-Type: application/json");
            Log.d(TAG, "  - Accept: application/json");
            Log.d(TAG, "  - Authorization: Bearer ***");

            // Build JSON request body
            JSONObject jsonRequest = new JSONObject();
            // The five base fields are put without checks; Android's JSONObject removes the key
            // when the value is null, so a null field is simply absent from the body.
            jsonRequest.put("tcno", request.tcno);
            jsonRequest.put("ad", request.ad);
            jsonRequest.put("soyad", request.soyad);
            jsonRequest.put("dogum_tarihi", request.dogumTarihi);
            jsonRequest.put("seri_no", request.seriNo);
            
            // Add optional fields if provided
            if (request.cinsiyet != null && !request.cinsiyet.isEmpty()) {
                jsonRequest.put("cinsiyet", request.cinsiyet);
            }
            if (request.anneAdi != null && !request.anneAdi.isEmpty()) {
                jsonRequest.put("anne_adi", request.anneAdi);
            }
            if (request.babaAdi != null && !request.babaAdi.isEmpty()) {
                jsonRequest.put("baba_adi", request.babaAdi);
            }
            if (request.refId != null && !request.refId.isEmpty()) {
                jsonRequest.put("ref_id", request.refId);
            }
            
            // Add ID photos if provided
            if (request.kimlikOn != null && !request.kimlikOn.isEmpty()) {
                jsonRequest.put("kimlik_on", request.kimlikOn);
                Log.d(TAG, "  - kimlik_on: [base64 image, length: " + request.kimlikOn.length() + "]");
            }
            if (request.kimlikArka != null && !request.kimlikArka.isEmpty()) {
                jsonRequest.put("kimlik_arka", request.kimlikArka);
                Log.d(TAG, "  - kimlik_arka: [base64 image, length: " + request.kimlikArka.length() + "]");
            }

            String requestBody = jsonRequest.toString();
            
            // Personal data is masked in the log, like the key.
            Log.d(TAG, "📦 Request Body:");
            Log.d(TAG, "  - tcno: ***");
            Log.d(TAG, "  - ad: ***");
            Log.d(TAG, "  - soyad: ***");
            Log.d(TAG, "  - dogum_tarihi: ***");
            Log.d(TAG, "  - seri_no: ***");
            // Uses the same null-and-empty tests as the body, so the log lists exactly the keys
            // that were sent.
            if (request.cinsiyet != null && !request.cinsiyet.isEmpty()) {
                Log.d(TAG, "  - cinsiyet: " + request.cinsiyet);
            }
            if (request.anneAdi != null && !request.anneAdi.isEmpty()) {
                Log.d(TAG, "  - anne_adi: ***");
            }
            if (request.babaAdi != null && !request.babaAdi.isEmpty()) {
                Log.d(TAG, "  - baba_adi: ***");
            }
            if (request.refId != null && !request.refId.isEmpty()) {
                Log.d(TAG, "  - ref_id: " + request.refId);
            }
            if (request.kimlikOn != null && !request.kimlikOn.isEmpty()) {
                Log.d(TAG, "  - kimlik_on: [base64 image, length: " + request.kimlikOn.length() + "]");
            }
            if (request.kimlikArka != null && !request.kimlikArka.isEmpty()) {
                Log.d(TAG, "  - kimlik_arka: [base64 image, length: " + request.kimlikArka.length() + "]");
            }
            
            // The full JSON is never logged: it holds personal data, and at times images
            if ((request.kimlikOn != null && !request.kimlikOn.isEmpty()) || 
                (request.kimlikArka != null && !request.kimlikArka.isEmpty())) {
                Log.d(TAG, "📦 Full JSON: [contains base64 images, too large to log]");
            } else {
                Log.d(TAG, "📦 Full JSON: [contains personal data, not logged]");
            }

            // Opening the output stream starts the connection, so every header and timeout must
            // already be set above this line.
            OutputStream os = conn.getOutputStream();
            byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
            os.close();

            Log.d(TAG, "✉️ Request sent, waiting for response...");

            // Read response
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            
            Log.d(TAG, "📥 Response Code: " + responseCode);
            Log.d(TAG, "📥 Response Message: " + responseMessage);
            Log.d(TAG, "📥 Response Headers:");
            for (String key : conn.getHeaderFields().keySet()) {
                Log.d(TAG, "  - " + key + ": " + conn.getHeaderField(key));
            }
            
            BufferedReader br;
            // getInputStream throws for error statuses, so a 422, for example, is read from the
            // error stream and its JSON body is still parsed below.
            if (responseCode >= 200 && responseCode < 300) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                Log.d(TAG, "✅ Reading SUCCESS response stream");
            } else {
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
                Log.d(TAG, "❌ Reading ERROR response stream");
            }

            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are trimmed and joined with no separator; this keeps valid JSON intact because
            // whitespace between tokens carries no meaning.
            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }
            br.close();

            String responseBody = sb.toString();
            Log.d(TAG, "📄 Raw Response Body: " + responseBody);

            // A body that is not a JSON object, such as an HTML error page, throws here and ends
            // in the catch branch.
            JSONObject jsonResponse = new JSONObject(responseBody);
            // The outcome is decided by the body's success flag, not by the HTTP status; a missing
            // flag counts as false.
            boolean success = jsonResponse.optBoolean("success", false);
            String message = jsonResponse.optString("message", "Bilinmeyen hata");
            
            Log.d(TAG, "🔍 Parsed Response:");
            Log.d(TAG, "  - success: " + success);
            Log.d(TAG, "  - message: " + message);

            if (success) {
                boolean verified = jsonResponse.optBoolean("verified", false);
                Log.d(TAG, "  - verified: " + verified);
                Log.d(TAG, "========== KPS API CALL SUCCESS ==========");
                return new VerificationResult(true, verified, message);
            } else {
                // Append error details to the message
                if (jsonResponse.has("errors")) {
                    JSONObject errors = jsonResponse.getJSONObject("errors");
                    Log.d(TAG, "  - errors: " + errors.toString());
                    message = message + "\n" + errors.toString();
                }
                Log.d(TAG, "========== KPS API CALL FAILED ==========");
                return new VerificationResult(false, false, message);
            }

        } catch (Exception e) {
            // Any exception becomes success false and verified false, with a fixed prefix followed
            // by the exception message, which reads "null" when the exception carries none.
            Log.e(TAG, "========== KPS API CALL EXCEPTION ==========");
            Log.e(TAG, "❌ Exception Type: " + e.getClass().getName());
            Log.e(TAG, "❌ Exception Message: " + e.getMessage());
            e.printStackTrace();
            return new VerificationResult(false, false, "Bağlantı hatası: " + e.getMessage());
        } finally {
            // Runs after every return and after the catch; conn is still null when the failure
            // happened before the connection was opened.
            if (conn != null) {
                conn.disconnect();
                Log.d(TAG, "🔌 Connection closed");
            }
        }
    }

    /**
     * Called on the main thread with the value from doInBackground; AsyncTask skips it when the
     * task was cancelled.
     */
    @Override
    protected void onPostExecute(VerificationResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
