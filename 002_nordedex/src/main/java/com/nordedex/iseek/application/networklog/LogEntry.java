/*
 * Pairs one network log request with its response, and supplies Jackson deserializers that rebuild
 * each half from a JSON tree. Both deserializers read fields by name, turn a JSON null body into a
 * Java null, and collect headers into a map from name to a list of values. The @JsonCreator
 * constructor lets Jackson build a whole entry from its "request" and "response" properties.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;
import com.nordedex.obfuscation.DontObfuscateClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both fields are mutable through setters, and either may be null, for example when the no-arg
 * constructor is used and nothing is set.
 */
public class LogEntry implements DontObfuscateClassName {

    private NetworkLogRequest request;
    private NetworkLogResponse response;

    public LogEntry() {

    }

    /**
     * When "request" or "response" is absent from the JSON, Jackson passes null for that argument
     * by default, so getResponse must be null-checked.
     */
    @JsonCreator
    public LogEntry(
            @JsonProperty("request") NetworkLogRequest request,
            @JsonProperty("response") NetworkLogResponse response
    ) {
        this.request = request;
        this.response = response;
    }

    public NetworkLogRequest getRequest() {
        return request;
    }

    public void setRequest(NetworkLogRequest request) {
        this.request = request;
    }


    public NetworkLogResponse getResponse() {
        return response;
    }

    public void setResponse(NetworkLogResponse response) {
        this.response = response;
    }

    public static class NetworkLogRequestDeserializer extends JsonDeserializer<NetworkLogRequest> implements DontObfuscateClassName  {
        public NetworkLogRequest parseRequest(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole request object is read into a tree first, so its fields can be looked up
            // in any order.
            JsonNode node2 = p.getCodec().readTree(p);

            // Every field except "headers" must be present. JsonNode.get returns null for a
            // missing name, so the chained asInt or asText call then throws a
            // NullPointerException.
            int requestId = node2.get("requestId").asInt();
            String url = node2.get("url").asText();
            String method = node2.get("method").asText();
            String stackTrace = node2.get("stackTrace").asText();
            long startTime = node2.get("startTime").asLong();
            String requestBody = node2.get("requestBody").asText();
            // asText on a JSON null gives the text "null". That text, in any letter case, becomes
            // a Java null body, so {"requestBody": null} and {"requestBody": "NULL"} both give
            // null.
            requestBody = "null".equalsIgnoreCase(requestBody) ? null : requestBody;
            boolean isPeriodicPollingRequest = node2.get("isPeriodicPollingRequest").asBoolean();

            // Each header name maps to the text of each element of its array, so "Accept":
            // ["a","b"] becomes Accept=[a, b]. A scalar value has no elements and gives an empty
            // list. Without "headers" the map stays empty.
            Map<String, List<String>> headers = new HashMap<>();
            JsonNode headersNode = node2.get("headers");

            if(headersNode != null) {
                headersNode.fieldNames().forEachRemaining(s -> {
                    List<String> headerValues = new ArrayList<>();

                    headersNode.get(s).forEach(headerNode -> headerValues.add(headerNode.asText()));

                    headers.put(s, headerValues);
                });
            }

            return new NetworkLogRequest(requestId, url, method, stackTrace, startTime, requestBody, isPeriodicPollingRequest, headers);
        }

        @Override
        public NetworkLogRequest deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {
            return parseRequest(jp, ctxt);
        }
    }

    public static class NetworkLogResponseDeserializer extends JsonDeserializer<NetworkLogResponse> implements DontObfuscateClassName  {

        public NetworkLogResponse parseResponse(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.getCodec().readTree(p);

            // The response fields are required in the same way as the request fields; only
            // "headers" may be missing.
            int requestId = node.get("requestId").asInt();
            String responseBody = node.get("responseBody").asText();
            // The same rule applies here: a JSON null body, or the text "null" in any case,
            // becomes null.
            responseBody = "null".equalsIgnoreCase(responseBody) ? null : responseBody;
            int status = node.get("status").asInt();
            String statusText = node.get("statusText").asText();
            long endTime = node.get("endTime").asLong();

            Map<String, List<String>> headers = new HashMap<>();
            JsonNode headersNode = node.get("headers");

            if(headersNode != null) {
                headersNode.fieldNames().forEachRemaining(s -> {
                    List<String> headerValues = new ArrayList<>();

                    headersNode.get(s).forEach(headerNode -> headerValues.add(headerNode.asText()));

                    headers.put(s, headerValues);
                });
            }

            return new NetworkLogResponse(requestId, responseBody, status, statusText, endTime, headers);
        }

        @Override
        public NetworkLogResponse deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {
            return parseResponse(jp, ctxt);
        }
    }

}
