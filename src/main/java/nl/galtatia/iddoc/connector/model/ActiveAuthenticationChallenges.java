/*
 * Parses the "value" array of a JSON response into a list of active authentication challenges,
 * passing the same clock skew to each entry.
 */
package nl.galtatia.iddoc.connector.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveAuthenticationChallenges {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    private List<ActiveAuthenticationChallengeImpl> challenges;

    private ActiveAuthenticationChallenges(@NonNull List<ActiveAuthenticationChallengeImpl> challenges) {
        this.challenges = challenges;
    }

    @NonNull
    public List<ActiveAuthenticationChallengeImpl> getChallenges() {
        // The caller receives the stored list itself, so changes made to it are seen by this
        // object.
        return challenges;
    }

    @Nullable
    public static ActiveAuthenticationChallenges fromJSON(@NonNull JSONObject object, long clockSkew) {
        try {
            List<ActiveAuthenticationChallengeImpl> challenges = new LinkedList<ActiveAuthenticationChallengeImpl>();
            // A missing "value" array, or an entry that is not an object, throws here. The catch
            // below then discards every challenge parsed so far and returns null.
            JSONArray jsonChallenges = object.getJSONArray("value");
            for (int i = 0; i < jsonChallenges.length(); i++) {
                challenges.add(ActiveAuthenticationChallengeImpl.fromJSON(jsonChallenges.getJSONObject(i), clockSkew));
            }
            return new ActiveAuthenticationChallenges(challenges);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Unable to deserialize AA challenges", e);
            return null;
        }
    }
}
