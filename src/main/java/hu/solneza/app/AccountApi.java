package hu.solneza.app;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/** Posts JSON with the account's token to the site's app API and gives back the JSON reply. */
final class AccountApi {
    static final String BASE = "https://www.solneza.hu/__app/api/";

    static final class ApiException extends Exception {
        final boolean expired;

        ApiException(String message, boolean expired) {
            super(message);
            this.expired = expired;
        }
    }

    /** An error status becomes an ApiException with the server's message; 401 means the session has ended. */
    JSONObject call(String endpoint, String token, JSONObject payload) throws Exception {
        Connection connection = Jsoup.connect(BASE + endpoint).method(Connection.Method.POST).timeout(20000)
                .ignoreContentType(true).ignoreHttpErrors(true)
                .header("Content-Type", "application/json; charset=utf-8").requestBody(payload.toString());
        if (token != null) connection.header("Authorization", "Bearer " + token);
        Connection.Response response = connection.execute();
        String body = response.body();
        int code = response.statusCode();
        if (code >= 400) {
            JSONObject error = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            throw new ApiException(message(error, code == 401 ? "Lejárt a belépésed. Lépj be újra." : "A szerver hibát jelzett (" + code + ")."), code == 401);
        }
        return new JSONObject(body);
    }

    static String message(JSONObject value, String fallback) {
        String message = value.optString("message").trim();
        return message.isEmpty() ? fallback : message;
    }
}
