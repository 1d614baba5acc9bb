/*
 * Reads assets/gbsettings.json on the first lookup and keeps its gbsettings.sections object in a
 * static for every later call. Each getter fetches one section by id and reads a single field from
 * it. A missing section becomes an empty object, so an unknown id gives a null type and false
 * flags rather than an error. The first call needs GBApplication.onCreate to have run, and a
 * missing or malformed file throws IllegalStateException.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Settings {

    private static JSONObject sSections;

    private static JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("gbsettings.json")) {
                // The \A delimiter makes the whole stream a single token, so next() returns the
                // entire file.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("gbsettings.json can't be read", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = getSection(sectionId).optString("type", null);
        // A type string that names no ModuleType constant throws IllegalArgumentException from
        // valueOf.
        return type != null ? SettingsConstants.ModuleType.valueOf(type) : null;
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
    }
}
