/*
 * Jackson fills the fields through their annotations, with no setters; a field stays null when its
 * key is absent, and keys other than custom and env are dropped.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The invoker's client context, read from a JSON document such as {"custom": {...}, "env": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LambdaClientContext implements ClientContext {
    @JsonProperty("custom")
    private Map<String, String> custom;

    @JsonProperty("env")
    private Map<String, String> environment;

    @Override
    public Map<String, String> getCustom() {
        return custom;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return environment;
    }
}
