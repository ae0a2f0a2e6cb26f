/*
 * Options panel holding two free-text fields of command-line options, one for nucleotide sequences
 * and one for protein sequences. Both fields report edits to the same listener. The getters return
 * each field's current text.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

class AlphabetSpecificOptions extends Options {

    /**
     * The field descriptions tell users this token is replaced with the plugin path at runtime;
     * this class only names it.
     */
    static final String PLUGIN_PATH_PLACEHOLDER = "[pluginPath]";

    private final StringOption nucleotideOption;
    private final StringOption proteinOption;

    /**
     * Both fields share one listener, so a change to either fires it. The defaults set the initial
     * text.
     */
    AlphabetSpecificOptions(SimpleListener changeListener, String defaultNucleotideOptions, String defaultProteinOptions) {
        nucleotideOption = addStringOption("nucleotide", "Nucleotide Only Options:", defaultNucleotideOptions, "Compulsory options for nucleotide sequences");
        nucleotideOption.addChangeListener(changeListener);
        nucleotideOption.setDescription("Command line options that are always present for nucleotide sequences. Maybe include " + PLUGIN_PATH_PLACEHOLDER + " which will get replaced at runtime with the path to the plugin (without trailing slash)");
        proteinOption = addStringOption("protein", "Protein Only Options:", defaultProteinOptions, "Compulsory options for protein sequences");
        proteinOption.addChangeListener(changeListener);
        proteinOption.setDescription("Command line options that are always present for protein sequences. Maybe include " + PLUGIN_PATH_PLACEHOLDER + " which will get replaced at runtime with the path to the plugin (without trailing slash)");
    }

    String getNucleotideOptions() {
        return nucleotideOption.getValue();
    }

    String getProteinOptions() {
        return proteinOption.getValue();
    }
}
