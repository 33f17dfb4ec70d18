/*
 * Converts between JSON objects and UpdateManifest using Moshi. The constructor resolves a name
 * table and one delegate adapter per value type, each adapter shared by every field of that type,
 * and the name table's positions drive the switch in fromJson. fromJson accepts keys in any order,
 * ignores unknown ones and throws at once on an explicit null. After the object closes, it throws
 * for the first of the nine fields still unset, so every field is required. toJson writes all nine
 * keys in one fixed order and rejects a null manifest.
 */
package com.mad.app.update;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import com.squareup.moshi.internal.Util;

/** Generated Moshi adapter for {@link UpdateManifest}. */
public final class UpdateManifestJsonAdapter extends JsonAdapter<UpdateManifest> {
    /**
     * selectName returns a key's position in this list, 0 to 8, or -1 for any other key; the case
     * labels in fromJson depend on this order, so adding or reordering names needs matching case
     * changes.
     */
    private final JsonReader.Options options;
    private final JsonAdapter<Integer> intAdapter;
    /**
     * Serves all five string fields: latestVersionName, apkUrl, apkSha256, releaseNotes and
     * releaseDate.
     */
    private final JsonAdapter<String> stringAdapter;
    private final JsonAdapter<Long> longAdapter;
    private final JsonAdapter<Boolean> booleanAdapter;
    public static final int $stable = 8;

    public UpdateManifestJsonAdapter(Moshi moshi) {
        super();
        this.options =
                JsonReader.Options.of(
                        "latestVersionCode",
                        "latestVersionName",
                        "apkUrl",
                        "apkSizeBytes",
                        "apkSha256",
                        "minSupportedVersionCode",
                        "forceUpdate",
                        "releaseNotes",
                        "releaseDate"
                );
        // The primitive int, long and boolean types are requested here; the name passed with each
        // adapter is that of the first field that uses it.
        this.intAdapter = moshi.adapter(Integer.TYPE, Util.NO_ANNOTATIONS, "latestVersionCode");
        this.stringAdapter = moshi.adapter(String.class, Util.NO_ANNOTATIONS, "latestVersionName");
        this.longAdapter = moshi.adapter(Long.TYPE, Util.NO_ANNOTATIONS, "apkSizeBytes");
        this.booleanAdapter = moshi.adapter(Boolean.TYPE, Util.NO_ANNOTATIONS, "forceUpdate");
    }

    @Override
    public UpdateManifest fromJson(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        Integer latestVersionCode = null;
        Long apkSizeBytes = null;
        Integer minSupportedVersionCode = null;
        String latestVersionName = null;
        String apkUrl = null;
        Boolean forceUpdate = null;
        String apkSha256 = null;
        String releaseNotes = null;
        String releaseDate = null;
        // Reads members until the object has none left; if a key appears twice, the later value
        // replaces the earlier one.
        while (jsonReader.hasNext()) {
            switch (jsonReader.selectName(this.options)) {
                // For an unknown key, both its name and its whole value, even a nested object or
                // array, are skipped. For example, in {"latestVersionCode": 42, "extra": [1]} the
                // first key selects 0 and "extra" selects -1.
                case -1:
                    jsonReader.skipName();
                    jsonReader.skipValue();
                    break;
                case 0:
                    latestVersionCode = this.intAdapter.fromJson(jsonReader);
                    // A JSON null for a present key fails here with unexpectedNull, before the
                    // remaining members are read.
                    if (latestVersionCode == null) {
                        throw Util.unexpectedNull(
                                "latestVersionCode", "latestVersionCode", jsonReader
                        );
                    }
                    break;
                case 1:
                    latestVersionName = this.stringAdapter.fromJson(jsonReader);
                    if (latestVersionName == null) {
                        throw Util.unexpectedNull(
                                "latestVersionName", "latestVersionName", jsonReader
                        );
                    }
                    break;
                case 2:
                    apkUrl = this.stringAdapter.fromJson(jsonReader);
                    if (apkUrl == null) {
                        throw Util.unexpectedNull("apkUrl", "apkUrl", jsonReader);
                    }
                    break;
                case 3:
                    apkSizeBytes = this.longAdapter.fromJson(jsonReader);
                    if (apkSizeBytes == null) {
                        throw Util.unexpectedNull("apkSizeBytes", "apkSizeBytes", jsonReader);
                    }
                    break;
                case 4:
                    apkSha256 = this.stringAdapter.fromJson(jsonReader);
                    if (apkSha256 == null) {
                        throw Util.unexpectedNull("apkSha256", "apkSha256", jsonReader);
                    }
                    break;
                case 5:
                    minSupportedVersionCode = this.intAdapter.fromJson(jsonReader);
                    if (minSupportedVersionCode == null) {
                        throw Util.unexpectedNull(
                                "minSupportedVersionCode", "minSupportedVersionCode", jsonReader
                        );
                    }
                    break;
                case 6:
                    forceUpdate = this.booleanAdapter.fromJson(jsonReader);
                    if (forceUpdate == null) {
                        throw Util.unexpectedNull("forceUpdate", "forceUpdate", jsonReader);
                    }
                    break;
                case 7:
                    releaseNotes = this.stringAdapter.fromJson(jsonReader);
                    if (releaseNotes == null) {
                        throw Util.unexpectedNull("releaseNotes", "releaseNotes", jsonReader);
                    }
                    break;
                case 8:
                    releaseDate = this.stringAdapter.fromJson(jsonReader);
                    if (releaseDate == null) {
                        throw Util.unexpectedNull("releaseDate", "releaseDate", jsonReader);
                    }
                    break;
                default:
                    break;
            }
        }
        // A key that never appeared leaves its local variable null; the checks run in declaration
        // order, and the first missing field throws missingProperty naming it.
        jsonReader.endObject();
        if (latestVersionCode == null) {
            throw Util.missingProperty("latestVersionCode", "latestVersionCode", jsonReader);
        }
        // Each value is unboxed only after its null check, so the unboxing itself cannot throw.
        int latestVersionCodeValue = latestVersionCode.intValue();
        if (latestVersionName == null) {
            throw Util.missingProperty("latestVersionName", "latestVersionName", jsonReader);
        }
        if (apkUrl == null) {
            throw Util.missingProperty("apkUrl", "apkUrl", jsonReader);
        }
        if (apkSizeBytes == null) {
            throw Util.missingProperty("apkSizeBytes", "apkSizeBytes", jsonReader);
        }
        long apkSizeBytesValue = apkSizeBytes.longValue();
        if (apkSha256 == null) {
            throw Util.missingProperty("apkSha256", "apkSha256", jsonReader);
        }
        if (minSupportedVersionCode == null) {
            throw Util.missingProperty(
                    "minSupportedVersionCode", "minSupportedVersionCode", jsonReader
            );
        }
        int minSupportedVersionCodeValue = minSupportedVersionCode.intValue();
        if (forceUpdate == null) {
            throw Util.missingProperty("forceUpdate", "forceUpdate", jsonReader);
        }
        boolean forceUpdateValue = forceUpdate.booleanValue();
        if (releaseNotes == null) {
            throw Util.missingProperty("releaseNotes", "releaseNotes", jsonReader);
        }
        if (releaseDate == null) {
            throw Util.missingProperty("releaseDate", "releaseDate", jsonReader);
        }
        // Arguments follow the constructor's order, which matches the order of the options list.
        return new UpdateManifest(
                latestVersionCodeValue,
                latestVersionName,
                apkUrl,
                apkSizeBytesValue,
                apkSha256,
                minSupportedVersionCodeValue,
                forceUpdateValue,
                releaseNotes,
                releaseDate
        );
    }

    @Override
    public void toJson(JsonWriter jsonWriter, UpdateManifest updateManifest) throws IOException {
        // Keys are written in the same order as the options list, each through the same shared
        // adapter used for reading.
        if (updateManifest != null) {
            jsonWriter.beginObject();
            jsonWriter.name("latestVersionCode");
            this.intAdapter.toJson(jsonWriter, Integer.valueOf(updateManifest.getLatestVersionCode()));
            jsonWriter.name("latestVersionName");
            this.stringAdapter.toJson(jsonWriter, updateManifest.getLatestVersionName());
            jsonWriter.name("apkUrl");
            this.stringAdapter.toJson(jsonWriter, updateManifest.getApkUrl());
            jsonWriter.name("apkSizeBytes");
            this.longAdapter.toJson(jsonWriter, Long.valueOf(updateManifest.getApkSizeBytes()));
            jsonWriter.name("apkSha256");
            this.stringAdapter.toJson(jsonWriter, updateManifest.getApkSha256());
            jsonWriter.name("minSupportedVersionCode");
            this.intAdapter.toJson(jsonWriter, Integer.valueOf(updateManifest.getMinSupportedVersionCode()));
            jsonWriter.name("forceUpdate");
            this.booleanAdapter.toJson(jsonWriter, Boolean.valueOf(updateManifest.getForceUpdate()));
            jsonWriter.name("releaseNotes");
            this.stringAdapter.toJson(jsonWriter, updateManifest.getReleaseNotes());
            jsonWriter.name("releaseDate");
            this.stringAdapter.toJson(jsonWriter, updateManifest.getReleaseDate());
            jsonWriter.endObject();
            return;
        }
        // A null manifest is rejected; writing null values needs a nullSafe wrapper around this
        // adapter.
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    }

    @Override
    public String toString() {
        // The capacity 36 is the exact length of the result: 21 characters for
        // "GeneratedJsonAdapter(", 14 for "UpdateManifest" and 1 for ")".
        StringBuilder text = new StringBuilder(36).append("GeneratedJsonAdapter(").append("UpdateManifest").append(")");
        return text.toString();
    }
}
