/*
 * Reads the AWS settings the app ships in res/raw/aws_config.json.
 */
package com.amazon.atozm.auth;

import android.content.res.Resources;

import com.amazon.atozm.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Holds static members only; the private constructor keeps it from being instantiated.
 */
public final class AuthConfigReader {
    private AuthConfigReader() {
    }

    /**
     * Opens the raw resource and parses it as UTF-8 JSON; the reader is closed on every path. A
     * top-level value that is not a JSON object makes getAsJsonObject throw.
     */
    public static AwsConfig readAwsConfig(Resources resources) throws IOException {
        try (Reader reader = new InputStreamReader(resources.openRawResource(R.raw.aws_config), StandardCharsets.UTF_8)) {
            return new AwsConfig(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public static final class AwsConfig {
        public final JsonObject json;

        AwsConfig(JsonObject json) {
            this.json = json;
        }

        /**
         * A missing key gives null; a key with a JSON null value makes getAsString throw.
         */
        public String getKinesisStreamName() {
            return json.has("kinesis_stream_name") ? json.get("kinesis_stream_name").getAsString() : null;
        }

        /**
         * Same rule as the stream name: missing gives null.
         */
        public String getApplicationId() {
            return json.has("application_id") ? json.get("application_id").getAsString() : null;
        }
    }
}
