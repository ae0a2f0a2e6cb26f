package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons and images by name. An image is looked for as a file at that path, then in the program's
 * resources/images folder, then as a class path resource under /images. An image that is found nowhere is a
 * plain placeholder of the size its name gives (e.g. 24 pixels for "find24.png").
 */
public final class IconUtilities {

    private static final int[] PREFIX_SIZES = {16, 24, 32, 48, 64};
    private static final int DEFAULT_PLACEHOLDER_SIZE = 16;
    private static final Pattern SIZE_IN_NAME = Pattern.compile("(\\d+)(?:\\.[A-Za-z]+)?$");
    private static final Color PLACEHOLDER_FILL = new Color(0x9E, 0x9E, 0x9E, 0x60);
    private static final Color PLACEHOLDER_BORDER = new Color(0x75, 0x75, 0x75, 0xC0);

    private static final Map<String, Icons> iconsByNames = new HashMap<>();
    private static final Map<String, Image> imagesByName = new HashMap<>();
    /** The names each Icons made here was made from, for {@link #getIconsName(Icons)}. */
    private static final Map<Icons, String> namesByIcons = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Icon, String> iconUrls = new HashMap<>();

    private IconUtilities() {
    }

    /**
     * @param imageNames the same picture in several sizes, e.g. "find16.png", "find24.png"
     * @return icons of those images; missing ones are placeholders
     */
    public static Icons getIcons(String... imageNames) {
        String key = String.join(",", imageNames);
        return getCachedIcons(key, key, () -> {
            List<Icon> loaded = new ArrayList<>();
            for (String name : imageNames) {
                BufferedImage image = loadImage(name);
                loaded.add(new ImageIcon(image != null ? image : createPlaceholder(sizeFromName(name))));
            }
            return loaded;
        });
    }

    /**
     * @param prefix the start of the image names, e.g. "find" for find16.png, find24.png, find32.png...
     * @return icons of the images in the standard sizes that exist; placeholders if none does
     */
    public static Icons getIconsFromPrefix(String prefix) {
        return getCachedIcons(prefix + "*", prefix, () -> {
            List<Icon> loaded = new ArrayList<>();
            for (int size : PREFIX_SIZES) {
                BufferedImage image = loadImage(prefix + size + ".png");
                if (image != null) {
                    loaded.add(new ImageIcon(image));
                }
            }
            if (loaded.isEmpty()) {
                for (int size : new int[]{16, 24, 32}) {
                    loaded.add(new ImageIcon(createPlaceholder(size)));
                }
            }
            return loaded;
        });
    }

    /**
     * @param key  what the icons are cached under
     * @param name what {@link #getIconsName(Icons)} gives for them
     */
    private static Icons getCachedIcons(String key, String name, Supplier<List<Icon>> loader) {
        synchronized (iconsByNames) {
            Icons icons = iconsByNames.get(key);
            if (icons == null) {
                icons = new Icons(loader.get().toArray(new Icon[0]));
                iconsByNames.put(key, icons);
                namesByIcons.put(icons, name);
            }
            return icons;
        }
    }

    /**
     * @return the image of that name, or a placeholder if there is none
     */
    public static Image getImage(String imageName) {
        synchronized (imagesByName) {
            Image image = imagesByName.get(imageName);
            if (image == null) {
                image = loadImage(imageName);
                if (image == null) {
                    image = createPlaceholder(sizeFromName(imageName));
                }
                imagesByName.put(imageName, image);
            }
            return image;
        }
    }

    /**
     * @return the names the icons were made from by this class, or "" for icons made elsewhere
     */
    public static String getIconsName(Icons icons) {
        String name = icons != null ? namesByIcons.get(icons) : null;
        return name != null ? name : "";
    }

    /**
     * @return an image of the icon
     */
    public static BufferedImage createImageFromIcon(Icon icon) {
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Makes a faded, mostly grey version of icons, to show something unavailable.
     *
     * @param colorFraction how much of the original colour to keep, from 0 (all grey) to 1 (all colour)
     * @param alpha         the opacity of the result, from 0 (invisible) to 1 (opaque)
     */
    public static Icons createGrayedOutIcons(Icons icons, double colorFraction, float alpha) {
        List<Icon> grayed = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        Icon original = icons.getOriginalIcon();
        List<Icon> sources = new ArrayList<>();
        sources.add(icons.getIcon16());
        sources.add(icons.getIcon24());
        sources.add(icons.getIcon32());
        sources.add(original);
        for (Icon source : sources) {
            if (source == null || heights.contains(source.getIconHeight())) {
                continue;
            }
            heights.add(source.getIconHeight());
            BufferedImage image = createImageFromIcon(source);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    int argb = image.getRGB(x, y);
                    int a = Math.round(((argb >>> 24) & 0xff) * alpha);
                    int r = (argb >> 16) & 0xff;
                    int g = (argb >> 8) & 0xff;
                    int b = argb & 0xff;
                    int gray = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                    r = (int) Math.round(gray + (r - gray) * colorFraction);
                    g = (int) Math.round(gray + (g - gray) * colorFraction);
                    b = (int) Math.round(gray + (b - gray) * colorFraction);
                    image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            }
            grayed.add(new ImageIcon(image));
        }
        return new Icons(grayed.toArray(new Icon[0]));
    }

    /**
     * @return a URL of a PNG image of the icon, for use in HTML
     */
    public static String createIconUrl(Icon icon) {
        synchronized (iconUrls) {
            String url = iconUrls.get(icon);
            if (url == null) {
                try {
                    File file = FileUtilities.createTempFile("icon", ".png", true);
                    ImageIO.write(createImageFromIcon(icon), "png", file);
                    url = file.toURI().toURL().toString();
                } catch (IOException e) {
                    Logs.warning("Failed to write icon image: " + e.getMessage());
                    return "";
                }
                iconUrls.put(icon, url);
            }
            return url;
        }
    }

    /**
     * @return an HTML img tag showing the icons at the size
     */
    public static String createIconHtmlTag(Icons icons, int size) {
        Icon icon = icons.getIcon(size);
        if (icon == null) {
            return "";
        }
        return "<img src=\"" + createIconUrl(icon) + "\" width=\"" + icon.getIconWidth() + "\" height=\"" + icon.getIconHeight() + "\">";
    }

    /**
     * Forgets the image files made by {@link #createIconUrl(Icon)}, e.g. because the folder they were in changed.
     */
    static void clearIconUrlCache() {
        synchronized (iconUrls) {
            iconUrls.clear();
        }
    }

    private static BufferedImage loadImage(String name) {
        try {
            File file = new File(name);
            if (file.isFile()) {
                return ImageIO.read(file);
            }
            File resource = new File(new File(new File(System.getProperty("user.dir"), "resources"), "images"), name);
            if (resource.isFile()) {
                return ImageIO.read(resource);
            }
            URL url = IconUtilities.class.getResource("/images/" + name);
            if (url != null) {
                return ImageIO.read(url);
            }
        } catch (IOException e) {
            Logs.fine("Failed to read image " + name + ": " + e.getMessage());
        }
        return null;
    }

    private static int sizeFromName(String name) {
        Matcher matcher = SIZE_IN_NAME.matcher(name);
        if (matcher.find()) {
            try {
                int size = Integer.parseInt(matcher.group(1));
                if (size >= 8 && size <= 512) {
                    return size;
                }
            } catch (NumberFormatException e) {
                // too many digits to be a size
            }
        }
        return DEFAULT_PLACEHOLDER_SIZE;
    }

    /**
     * A plain grey square with a border, standing in for a missing image.
     */
    private static BufferedImage createPlaceholder(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int arc = Math.max(2, size / 4);
            g.setColor(PLACEHOLDER_FILL);
            g.fillRoundRect(1, 1, size - 2, size - 2, arc, arc);
            g.setColor(PLACEHOLDER_BORDER);
            g.drawRoundRect(1, 1, size - 3, size - 3, arc, arc);
        } finally {
            g.dispose();
        }
        return image;
    }
}
