package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The team members whose faces the splash screen of beta builds shows. Their pictures are the png files in
 * the folder <code>resources/images/team</code> of the installation, named after the member; the names listed
 * one per line in <code>excluded.txt</code> in that folder are loaded but not shown in the rotation.
 */
public class TeamMembers {

    /**
     * One team member: name and picture.
     */
    public static final class Member {
        public final String name;
        public final BufferedImage image;
        public final boolean excluded;

        private Member(String name, BufferedImage image, boolean excluded) {
            this.name = name;
            this.image = image;
            this.excluded = excluded;
        }
    }

    private static final String PLACEHOLDER_NAME = "Team";
    private static final int PLACEHOLDER_SIZE = 64;

    private static final List<Member> members = new ArrayList<>();
    private static boolean loaded = false;

    private TeamMembers() {
    }

    /**
     * Reads the members from the installation's team folder. Only the first call reads; later calls do nothing.
     * When the folder holds no picture, a single placeholder member is used so there is always one to show.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        File folder = new File(new File(new File(System.getProperty("user.dir"), "resources"), "images"), "team");
        Set<String> excludedNames = readExcludedNames(new File(folder, "excluded.txt"));
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().substring(0, file.getName().length() - ".png".length());
                if (name.length() < 2) {
                    continue;
                }
                try {
                    BufferedImage image = ImageIO.read(file);
                    if (image != null) {
                        members.add(new Member(name, image, excludedNames.contains(name.toLowerCase(Locale.ROOT))));
                    }
                } catch (IOException e) {
                    Logs.fine("Could not read team member picture " + file + ": " + e.getMessage());
                }
            }
        }
        if (members.stream().allMatch(member -> member.excluded)) {
            members.add(0, new Member(PLACEHOLDER_NAME, createPlaceholderImage(), false));
        }
    }

    /**
     * @return the number of members, excluded ones included
     */
    public static synchronized int getMemberCount() {
        return members.size();
    }

    /**
     * @param index 0 to {@link #getMemberCount()} - 1
     * @return the member at that index; {@link #load()} must have been called
     */
    public static synchronized Member getMember(int index) {
        return members.get(index);
    }

    private static Set<String> readExcludedNames(File file) {
        Set<String> names = new HashSet<>();
        if (!file.isFile()) {
            return names;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    names.add(line.trim().toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException e) {
            Logs.fine("Could not read " + file + ": " + e.getMessage());
        }
        return names;
    }

    private static BufferedImage createPlaceholderImage() {
        BufferedImage image = new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.lightGray);
            g.fillOval(0, 0, PLACEHOLDER_SIZE - 1, PLACEHOLDER_SIZE - 1);
            g.setColor(Color.gray);
            g.drawOval(0, 0, PLACEHOLDER_SIZE - 1, PLACEHOLDER_SIZE - 1);
        } finally {
            g.dispose();
        }
        return image;
    }
}
