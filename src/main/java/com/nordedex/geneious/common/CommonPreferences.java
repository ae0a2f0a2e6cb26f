package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

/**
 * Display settings used in several parts of the program, kept with the user-editable settings.
 */
public final class CommonPreferences {

    private static final String HIDE_UNREAD_INDICATOR_KEY = "ServiceTree.hideUnreadIndicator";

    private CommonPreferences() {
    }

    /**
     * @return true if folders holding unread documents are not to be marked as such (the user turned it off)
     */
    public static boolean isUnreadIndicatorHidden() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent(HIDE_UNREAD_INDICATOR_KEY, false);
    }
}
