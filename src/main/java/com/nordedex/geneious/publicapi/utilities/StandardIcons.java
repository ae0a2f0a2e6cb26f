package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

/**
 * Icons used across the program, each loaded from the images named after it (e.g. folder16.png, folder24.png...,
 * see {@link IconUtilities#getIconsFromPrefix(String)}).
 */
public enum StandardIcons {
    agent,
    alias,
    alignment,
    cog,
    copy,
    cut,
    database,
    delete,
    document,
    documentWarning,
    downArrow,
    downPointer,
    edit,
    externalLink,
    filter,
    folder,
    info,
    leftArrow,
    nucleotideSearch,
    paste,
    platformClose,
    platformCloseRollover,
    play,
    plugin,
    plus,
    proteinSearch,
    redo,
    rightArrow,
    save,
    search,
    sort,
    structure,
    taskComplete,
    tools,
    trash,
    tree,
    undo,
    upArrow,
    upPointer,
    warning;

    public Icons getIcons() {
        return IconUtilities.getIconsFromPrefix(name());
    }
}
