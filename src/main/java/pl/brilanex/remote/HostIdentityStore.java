package pl.brilanex.remote;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's identity as the portal hands it over, kept in the app's private preferences.
 */
public final class HostIdentityStore {
    public final SharedPreferences preferences;

    public HostIdentityStore(Context context) {
        preferences = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
    }

    /**
     * Returns id, secret, password and name, or null while none is stored.
     */
    public JSONObject loadIdentity() throws JSONException {
        final String stored = preferences.getString("identity", null);
        return stored == null ? null : new JSONObject(stored);
    }

    public String getCertificateBase64() {
        return preferences.getString("certificate", "");
    }

    public void saveIdentity(JSONObject message) {
        final JSONObject identity = ScreenShareManager.buildJson("id", message.optString("id"), "secret", message.optString("secret"),
                "password", message.optString("password"), "name", message.optString("name"));
        preferences.edit().putString("identity", identity.toString()).putString("certificate", message.optString("certificate")).apply();
    }
}
