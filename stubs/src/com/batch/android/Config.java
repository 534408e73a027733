// Stand-in for Batch push SDK's Config (com.batch.android): holds the API key handed to Batch.setConfig.
package com.batch.android;

public class Config {
    private final String apiKey;

    public Config(String apiKey) { this.apiKey = apiKey; }

    /** Test-only: the key given. */
    public String getApiKey() { return apiKey; }
}
