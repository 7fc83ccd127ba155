package com.teltario.dictionary;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reads a page's wikitext from a MediaWiki API.
 *
 * The API's address is the setting {@link #sApiUrl}: Wiktionary's by default, or the system
 * property "wiki.api" when it is set as the class loads (java -Dwiki.api=...). Tests and runs
 * may assign sApiUrl at any time, for example to the address WikiStubServer.start returns.
 */
public class SimpleWikiHelper {
    public static final String DEFAULT_API_URL = "https://en.wiktionary.org/w/api.php";
    public static String sApiUrl = System.getProperty("wiki.api", DEFAULT_API_URL);

    private static final int TIMEOUT_MS = 10000;

    /** The request failed: no connection, an HTTP status other than 200, or an API error. */
    public static class ApiException extends Exception {
        public ApiException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public ApiException(String detailMessage) {
            super(detailMessage);
        }
    }

    /** The answer was not the JSON a query for revisions gives. */
    public static class ParseException extends Exception {
        public ParseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Asks the API for the latest revision of the page (action=query, prop=revisions,
     * rvprop=content, format=json) and returns its wikitext, or null when the API reports the
     * page missing.
     */
    public static String getPageContent(String title, boolean expandTemplates)
            throws ApiException, ParseException {
        String body;
        HttpURLConnection conn = null;
        try {
            String url = sApiUrl + "?action=query&prop=revisions&rvprop=content&format=json"
                    + "&titles=" + URLEncoder.encode(title, "UTF-8")
                    + (expandTemplates ? "&rvexpandtemplates=true" : "");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "MyDictionary/1.0");
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ApiException("Invalid response from server: " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            body = out.toString("UTF-8");
        } catch (IOException e) {
            throw new ApiException("Problem communicating with API", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            JSONObject response = new JSONObject(body);
            if (response.has("error")) {
                throw new ApiException("API error: " + response.getJSONObject("error").optString("info"));
            }
            JSONObject pages = response.getJSONObject("query").getJSONObject("pages");
            JSONObject page = pages.getJSONObject(pages.keys().next());
            if (page.has("missing") || page.has("invalid")) {
                return null;
            }
            return page.getJSONArray("revisions").getJSONObject(0).getString("*");
        } catch (JSONException | RuntimeException e) {
            throw new ParseException("Problem parsing API response", e);
        }
    }
}
