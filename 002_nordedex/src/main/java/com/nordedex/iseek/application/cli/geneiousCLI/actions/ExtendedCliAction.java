/*
 * Marker interface that adds no members to those inherited from CliActionBase.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions;

public interface ExtendedCliAction extends CliActionBase {
}
