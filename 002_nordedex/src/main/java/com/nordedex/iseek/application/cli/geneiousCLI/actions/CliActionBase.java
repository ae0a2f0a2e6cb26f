package com.nordedex.iseek.application.cli.geneiousCLI.actions;

/**
 * Empty marker interface for geneious CLI actions, extended by ExtendedCliAction.
 */
public interface CliActionBase {
}
