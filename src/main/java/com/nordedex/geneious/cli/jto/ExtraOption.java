package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A value for one option, read from a JSON file of extra options: a plain value, documents (files to import),
 * or for a repeated group of options one list of extra options per group.
 */
public class ExtraOption {

    @JsonProperty(required = true)
    private String name;

    @JsonProperty
    private Object value;

    @JsonProperty
    private List<String> inputDocumentFiles;

    @JsonProperty
    private List<List<ExtraOption>> multipleOptionValues;

    /**
     * @return the option's name, or for options inside child options a path of names joined by "."
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value as text (JSON numbers and booleans included), or null if no value was given
     */
    @Nullable
    public String getValueAsString() {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * @return files whose documents are the value of the option, or null
     */
    @Nullable
    public List<String> getInputDocumentFiles() {
        return inputDocumentFiles;
    }

    /**
     * @return for a repeated group of options, the options of each group; else null
     */
    @Nullable
    public List<List<ExtraOption>> getMultipleOptionValues() {
        return multipleOptionValues;
    }
}
