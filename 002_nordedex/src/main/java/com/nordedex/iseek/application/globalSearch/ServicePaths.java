/*
 * Builds display strings and colours for services in the service tree. buildPathLabel walks up the
 * parent chain and collects an HTML-escaped label for each service that has a parent, so the root
 * itself is left out. It reverses the labels to read from the root to the leaf and shortens a
 * leading shared-database label. When skipRoot is set and there are more than four labels, it
 * collapses the middle into an ellipsis.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.databaseservice.ColorableService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ServicePaths {
    public static final String SEPARATOR = "\u203a";

    public static String buildPathLabel(GeneiousService geneiousService, boolean skipRoot) {
        List<String> labels = new ArrayList<>();
        while (geneiousService != null && geneiousService.getParentService() != null) {
            labels.add(StringUtilities.escapeHtmlCharacters(getServiceLabel(geneiousService)));
            geneiousService = geneiousService.getParentService();
        }
        Collections.reverse(labels);
        if (labels.size() > 0 && labels.get(0).startsWith("Shared Database")) {
            labels.remove(0);
            labels.add(0, "Shared");
        }

        // Example: [A, B, C, D, E, F]: i stays 2 while removals shrink the list, so C and then D
        // are removed until two labels remain after index 2, and inserting "..." gives [A, B, ...,
        // E, F].
        if (skipRoot && labels.size() > 4) {
            // Keep the first two and the last two labels
            int i = 2;
            while (i < labels.size() - 2) {
                labels.remove(i);
            }
            labels.add(2, "...");
        }

        return StringUtilities.join(" " + SEPARATOR + " ", labels);
    }

    public static String getServiceLabel(GeneiousService geneiousService) {
        // Falls back to the plain name when the service has no tree label.
        String serviceTreeLabel = geneiousService.getServiceTreeLabel(false, false);
        if (serviceTreeLabel != null) {
            return serviceTreeLabel;
        }
        return geneiousService.getName();
    }

    public static Optional<Color> getServiceColor(GeneiousService service) {
        if (service instanceof ColorableService) {
            // A null colour becomes an empty Optional.
            return Optional.ofNullable(((ColorableService)service).getColor(false));
        }
        return Optional.empty();
    }
}
