package net.elrenor.gobrowserkiosklockdown.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.elrenor.gobrowserkiosklockdown.pojo.AuthentAllHttpAccess;

/**
 * Turns a reply of the activation server into its pojo. The activation code and context the
 * callers pass are not needed to read the reply.
 */
public class ResponseParser {

    private static final String TAG = "ResponseParser";

    public ResponseParser(String activationCode, Context context) {
    }

    /**
     * Returns an AuthentAllHttpAccess, or null when the body is not JSON of that shape.
     */
    public Object parseResponse(int activationId, String body) {
        Log.i(TAG, "reply for activation " + activationId + ": " + body);
        try {
            return new Gson().fromJson(body, AuthentAllHttpAccess.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
