/*
 * Loads tip strings from a general properties file plus one chosen by operating system, then steps
 * through them forwards or backwards, saving the current index in user preferences so the position
 * survives restarts. loadTips must run first, off the event dispatch thread; nextTip and
 * previousTip throw otherwise. All three are synchronized on the class and share the static tips
 * list and currentTip.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

public class Tips {

    private static final String tipNumberKey = "tipNumber";
    private static final List<String> tips = new ArrayList<String>();
    private static final AtomicBoolean tipsLoaded = new AtomicBoolean(false);
    /**
     * Defaults to -1 when nothing is stored, so the first nextTip lands on index 0.
     */
    private static int currentTip = getPreferences().getInt(tipNumberKey, -1);

    public synchronized static void loadTips() {
        // tips should only be accessed from a single background thread
        Utils.assertNotEventDispatchThread();
        
        // Repeat calls return early, so the tips are never added twice.
        if(tipsLoaded.get()) {
            return;
        }

        String tipsFolder = "resources"+ File.separator+"tips"+File.separator;
        String operatingSystemFileName = SystemUtilities.isWindows() ? "windowsTips.properties" : (SystemUtilities.isMac() ? "macTips.properties" : "otherPlatformTips.properties");
        
        List<File> filesToLoad = new ArrayList<>();
       
        filesToLoad.add(new File(tipsFolder + "generalTips.properties"));
        filesToLoad.add(new File(tipsFolder + operatingSystemFileName));

        for(File fileToLoad : filesToLoad) {
            tips.addAll(loadTipsFrom(fileToLoad));
        }
        tipsLoaded.set(true);
    }

    public synchronized static String nextTip() {
        if(!tipsLoaded.get()) {
            throw new IllegalStateException("Tips haven't been loaded");
        }
        if(tips.isEmpty()) {
            return "";
        }
        // Wraps around, e.g. with 5 tips and currentTip 4, (4+1) % 5 = 0.
        currentTip = (currentTip+1) % tips.size();
        getPreferences().putInt(tipNumberKey, currentTip);
        return tips.get(currentTip);
    }

    public synchronized static String previousTip() {
        if(!tipsLoaded.get()) {
            throw new IllegalStateException("Tips haven't been loaded");
        }
        if(tips.isEmpty()) {
            return "";
        }
        currentTip--;
        // Also resets a saved index that is out of range because fewer tips loaded this time, e.g.
        // with 5 tips, going back from 0 gives -1, which becomes 4.
        if(currentTip < 0 || currentTip >= tips.size()) {
            currentTip = tips.size()-1;
        }
        getPreferences().putInt(tipNumberKey, currentTip);
        return tips.get(currentTip);
    }

    private static List<String> loadTipsFrom(File file) {
        List<String> tips = new ArrayList<>();
        Properties properties = new Properties();
        try(InputStream inputStream = new FileInputStream(file)) {
            properties.load(inputStream);
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Properties iterates in hash order, not file order, so tip order can differ from the
        // file.
        for(Map.Entry<Object, Object> entry : properties.entrySet()) {
            tips.add(((String)entry.getValue()).replace("$majorVersion$", Geneious.getMajorVersion().toString()));
        }
        return tips;
    }

    /**
     * @return The preferences for this class
     */
    private static Preferences getPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Tips.class);
    }
}
