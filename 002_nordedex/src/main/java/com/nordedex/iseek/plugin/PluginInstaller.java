package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class PluginInstaller {

    static final Logger logger = Logger.getLogger(PluginInstaller.class.getName());
    
    private static final Pattern CLOUD_PLUGIN_PATTERN = Pattern.compile("^(com.nordedex.plugins.cloud.)?CloudPlugin.*");
    private static final List<Pattern> CLOUD_PLUGIN_PATTERNS = Collections.singletonList(CLOUD_PLUGIN_PATTERN);

    public static final String GPLUGIN_EXTENSION = ".gplugin";
    private static final String PLUGIN_PROPERTIES_FILE_NAME = "plugin.properties";

    public static final String DELETE_ON_NEXT_STARTUP_PREFIX = "will_delete_on_next_startup_file_called_";
    public static final String MOVE_UP_ON_NEXT_STARTUP_PREFIX = "move_up_on_next_startup_";

    private PluginInstaller() {
        // No creating these
    }


    private static boolean isWritableDirectory(File file) {
        if(!FileUtilities.exists(file)) {
            return false;
        }
        if(!file.isDirectory()) {
            return false;
        }
        if(!file.canWrite()) {
            return false;
        }
        File testFile = new File(file, "testFileForWritingTo");
        try {
            FileUtilities.writeTextToFile(testFile, "x");
            testFile.delete();
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    static File getInstallFolder() {
        File a = LoadPlugins.getUserPluginsDirectory();
        File b = LoadPlugins.getDefaultPluginsDirectory();

        logger.fine(a.getAbsolutePath());
        logger.fine(b.getAbsolutePath());

        try {
            a.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            b.mkdirs();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if(isWritableDirectory(a)) {
            return a;
        }
        if(!b.isDirectory()) {
            throw new RuntimeException(b.getAbsolutePath() + " is not a directory");
        }
        if(!b.canWrite()) {
            throw new RuntimeException(b.getAbsolutePath() + " is not writeable");
        }
        return b;
    }

    /**
     * Called to do programmatic installs
     * @param file file to install
     * @throws IOException on error
     */
    public static void install(File file) throws IOException {
        InstallResult result = installPlugin(getInstallFolder(), file, false /* doesn't check integrity */);
        if(!result.succeeded) {
            throw new IOException("Failed to install " + file + ": " + result.details);
        }
        if(result.restartRequired){
            throw new IOException("restart required to install " + file);
        }
    }

    /**
     * Installs the plugin on the EDT
     */
    @SuppressWarnings({"SameParameterValue"})
    public static void installOnEventThread(final File file, final JComponent parentComponent) {
        Runnable runTask = new PluginInstallerClosure(file, parentComponent);

        if(SwingUtilities.isEventDispatchThread()) {
            runTask.run();
        }else {
            SwingUtilities.invokeLater(runTask);
        }
    }

    /**
     * Show the result of a plugin installation dialog
     */
    @SuppressWarnings({"SameParameterValue"})
    public static void showNotesDialog(PluginInstaller.InstallResult result, String message, JComponent dialogParent) {
        JTextPane notesText = new GTextPane();
        notesText.setContentType("text/html");
        notesText.setText(result.notes);
        notesText.setCaretPosition(0);
        notesText.scrollRectToVisible(new Rectangle(0,0));
        notesText.setEditable(false);
        notesText.addHyperlinkListener(new DefaultHyperlinkListener());
        JScrollPane notesPane = new JScrollPane(notesText,  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        notesPane.setPreferredSize(new Dimension(400,300));

        JPanel mainPane = new JPanel(new BorderLayout(5,5));
        mainPane.setOpaque(false);
        mainPane.add(notesPane, BorderLayout.CENTER);
        if( message.length() > 0 ) {
            mainPane.add(new JLabel("<html>"+message+"</html>"), BorderLayout.NORTH);
        }
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Plugin Notes", dialogParent, Dialogs.DialogIcon.NO_ICON), mainPane);

    }

    public static File getInProgressMarker(File installFolder) {
        return new File(installFolder, "installationInProgress");
    }

    public static InstallResult installWithoutTrustCheck(File file) {
        return installPlugin(getInstallFolder(), file, false /* checkFileIntegrity */);
    }

    /**
     * Attempt to install the plugin file to the given plugin directory
     * @param installFolder the plugins folder to install into
     * @param pluginFile a .jar, .zip or .gplugin file to install
     * @param checkFileIntegrity if true, prompt for confirmation that the plugin
     *        is from a 'trusted' source.
     * @return info about result of package installation
     */
    public static synchronized InstallResult installPlugin(File installFolder, File pluginFile, boolean checkFileIntegrity) {
        Utils.ensureInitialized();

        // Wait until plugins have loaded or failed to load, so that we know
        // the full set of plugins.  We will be removing an existing
        // one with the same name and we need to know exactly which that is.
        while (!PluginManager.isInitialized()) {
            ThreadUtilities.sleep(100);
        }

        if(!LoadPlugins.isPluginInstallationEnabled()) {
            return getInstallationDisabledResult();
        }

        if(checkFileIntegrity && !isCloudPlugin(pluginFile)) {
            String message = "<html><b>Only install plugins from a trusted source.</b><br><br>" +
                             "Like any program you install on your computer, plugins can access your data and potentially do harm. Only install this plugin if you trust its source.</html>";

            Dialogs.DialogAction installAction = new Dialogs.DialogAction("Install Plugin") {
                @Override
                public boolean performed(GDialog dialog) {
                    return true;
                }
            };
            Dialogs.DialogAction dialogResponse = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {
                    installAction,
                    Dialogs.CANCEL
                }, "Install Plugin",
                null, Dialogs.DialogIcon.INFORMATION), message, "installPluginCustomCode", "Don't show again");

            if(dialogResponse != installAction) {
                return new InstallResult("Canceled", "");
            }
        }


        File inProgress = getInProgressMarker(installFolder);
        inProgress.mkdirs();
        InstallResult result = installPluginFile(pluginFile, inProgress);

        return result;
    }

    //Only cloud plugins can be installed without any checks of the source
    static boolean isCloudPlugin(File pluginFile) {

        for(Pattern pattern : CLOUD_PLUGIN_PATTERNS) {
            if(pattern.matcher(pluginFile.getName()).matches()) {
                return true;
            }
        }
        return false;
    }

    public static InstallResult getInstallationDisabledResult() {
        return new InstallResult("Your system administrator has disabled plugin installation.", "If you are the system administrator, you can enable plugin installation by removing the 'enable-plugin-installation=false' line in Geneious.properties " + (SystemUtilities.isMac() ? "inside the Geneious application bundle." : "in the Geneious install location."));            
    }
    
    public static InstallResult getPluginDisabledResult(String pluginClassName) {
        return new InstallResult("Your system administrator has disabled installation of this plugin.", "If you are the system administrator, you can re-enable this plugin by removing '"+pluginClassName+"' from the 'disable-plugins=' line in Geneious.properties " + (SystemUtilities.isMac() ? "inside the Geneious application bundle." : "in the Geneious install location."));
    }


    private static synchronized InstallResult installPluginFile(final File pluginFile, final File pluginsDir) {
        Logs.info("install plugin " + pluginFile);

        try {

            InstallResult result;
            final String filenameLowercase  = pluginFile.getName().toLowerCase();

            if( !filenameLowercase.endsWith(".jar") && !filenameLowercase.endsWith(".zip") && !filenameLowercase.endsWith(GPLUGIN_EXTENSION) ) {
                // file does not have an extension of a zip compatible format
                result = new InstallResult("This file does not appear to be a "+ProductName.getName()+" plugin file.\n" +
                    "Files accepted are .gplugin, .jar and .zip", null);
            }else if( !isZipArchive( pluginFile )) {
                // the file might be recognised by it's extension but it might not be a valid zip file
                String filePrefix = readFilePrefix( pluginFile, 250 /*chars*/);
                if( filePrefix.length() > 200 ) {
                    filePrefix = filePrefix.substring(0, 200) + "...";
                }
                result = new InstallResult("This file does not appear to be a "+ProductName.getName()+" plugin file.\n" +
                    "It starts with the following data:" +
                    "\n\n" +
                    filePrefix.replace("<", "&lt;").replace(">","&gt;"), null);
            }else if( filenameLowercase.endsWith(".jar") ) {
                // Jars can be:
                // - a single .jar file
                // - a folder containing a single jar file.
                if( isInPluginNamedFolder(pluginFile) ) {
                    // jar file is in a folder named the plugin. install that folder
                    result = installFolderPlugin(pluginsDir, pluginFile);
                }else {
                    result = installJarFile2(pluginsDir, pluginFile);
                }
            }else if( filenameLowercase.endsWith(".zip") ) {
                result = installZipFile2(pluginsDir, pluginFile);
            }else if( isGPluginCollection(pluginFile) ) {
                return installGPluginCollection( pluginsDir, pluginFile);
            }
            else if( isPluginWrapperZip(pluginFile)){
                //If a .gplugin file contains a pluginWrapper.xml inside a folder with the plugin name
                //we need to use installZipFile2() rather than installJarFile2()
                result = installZipFile2(pluginsDir, pluginFile);
            }else{
                result = installJarFile2(pluginsDir, pluginFile);
            }

            if(!result.succeeded) {
                return result;
            }


            try {
                File tempFileOrDirectory = result.file;
                // Load the plugin from its temporary location to check that it can be loaded
                LoadPlugins.LoadResult loadResult = LoadPlugins.loadPlugin(tempFileOrDirectory, true);

                File targetFileOrDir = new File(tempFileOrDirectory.getParentFile().getParentFile(), tempFileOrDirectory.getName());

                //Remove the existing plugin with the same name
                String pluginName = loadResult.pluginName;
                if(!PluginManager.removePlugin(pluginName)) {
                    Logs.info("Could not unload old plugin: "+pluginName);
                    markForDeletionOnStartup(targetFileOrDir);
                    discardTempPlugin(tempFileOrDirectory);
                    result.restartRequired = true;
                    return result;
                }
                //delete old directory
                if(!FileUtilities.deleteFileOrDirectory(targetFileOrDir, true)) {
                    Logs.info("Could not delete old plugin directory: "+targetFileOrDir);
                    markForDeletionOnStartup(targetFileOrDir);
                    discardTempPlugin(tempFileOrDirectory);
                    result.restartRequired = true;
                    return result;
                }
                final boolean sourceWasPreviouslyThere = FileUtilities.exists(tempFileOrDirectory);
                final boolean targetWasPreviouslyThere = FileUtilities.exists(targetFileOrDir);
                if(!FileUtilities.renameToWithRetry(tempFileOrDirectory, targetFileOrDir)) {
                    if(sourceWasPreviouslyThere && !FileUtilities.exists(tempFileOrDirectory)) {
                        throw new RuntimeException("File " + tempFileOrDirectory + " was there, but disappeared during a failed rename. destinationPreviouslyExisted=" + targetWasPreviouslyThere + " destinationNowExists=" + FileUtilities.exists(targetFileOrDir) + " when trying to identify the cause of GEN-19527. This is now GEN-25060, since synchronization was added we've only ever seen this reported on a Windows 7 virtual machine. It's likely that buggy VM software is causing this.");
                    }
                    Logs.info("Could not rename temp plugin directory: "+tempFileOrDirectory+" to "+targetFileOrDir+" sourcePreviouslyExisted=" + sourceWasPreviouslyThere + " destinationPreviouslyExisted=" + targetWasPreviouslyThere + " sourceNowExists=" + FileUtilities.exists(tempFileOrDirectory) + " destinationNowExists=" + FileUtilities.exists(targetFileOrDir));
                    discardTempPlugin(tempFileOrDirectory);
                    result.restartRequired = true;
                    return result;
                }
                result.file = targetFileOrDir;
                LoadPlugins.LoadResult loadResult2;
                try {
                    loadResult2 = LoadPlugins.loadPlugin(targetFileOrDir, true);
                }
                catch (LoadPlugins.FailedToLoadPluginException e) {
                    //this is unexpected, because it should have loaded in the temp dir
                    throw new RuntimeException(e);
                }
                if(!PluginManager.addLoadedPlugin(loadResult2)) {
                    return getPluginDisabledResult(loadResult2.pluginName);
                }

                if(result.notes == null && loadResult2.notes != null) {
                    result.notes = loadResult2.notes;
                }
                return result;
            }
            catch (LoadPlugins.FailedToLoadPluginException e) {
                e.printStackTrace();
                String error = e.getMessage();
                String details = e.details;

                boolean couldDelete = FileUtilities.deleteFileOrDirectory(result.file, true);
                if(!couldDelete && details == null) {
                    details = "";
                    details += "\n\nAlso failed to delete the temporary file created: " + result.file;
                }
                return new InstallResult(error, details);
            }
        } catch( IOException e) {
            return new InstallResult(e.getMessage() == null ? "Unknown Error" : e.getMessage(), ErrorUtilities.getErrorDetails(e));
        } catch (InvalidGpluginException e) {
            return new InstallResult("Plugin file is invalid", e.getMessage());
        }
    }


    public static boolean isZipArchive(File file) { // Hopefully we don't get any tricky files that lead us falsely here
        return readFilePrefix(file, 4).startsWith("PK\u0003\u0004"); // This is always present on Jars and zip archives
    }

    /**
     * Returns as much data from the file is possible, up to a given size.
     * @param limit the number of characters to read.
     */
    private static String readFilePrefix(File file, int limit) {
        if(file.length() == 0){
            return "The file is empty";
        }
        try{
            FileReader reader = new FileReader(file);
            char[] buffer = new char[limit];
            int read;
            try {
                read = reader.read(buffer, 0, buffer.length);
            }finally {
                GeneralUtilities.attemptClose(reader);
            }
            if( read <= 0 ) {
                return "The file is empty";
            }else{
                return new String(buffer, 0, read);
            }
        }catch(IOException ex){
            return "Can't read file: " + ex.getMessage();
        }
    }

    private static void discardTempPlugin(File tempFile) {
        markForMoveUpOnStartup(tempFile);
        PluginManager.addPluginFile(tempFile);
    }

    public static class InvalidGpluginException extends Exception {
        public InvalidGpluginException(String message) {
            super(message);
        }
    }

    static boolean isPluginWrapperZip(File zip) throws IOException, InvalidGpluginException {
        ZipFile file = null;
        boolean hasTopLevelFiles = false;
        boolean hasJar = false;
        boolean containsWrapperXML = false;

        try{
            file = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = file.entries();

            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();

                if(entryName.contains("/") && entryName.endsWith("pluginWrapper.xml")){
                    containsWrapperXML = true;
                }
                if(entryName.contains("/") || entry.isDirectory()){
                    if (!entry.isDirectory()) {
                        String name = entryName.substring(entryName.indexOf("/") + 1);
                        if (!name.contains("/") && name.endsWith(".jar")) {
                            hasJar = true;
                        }
                    }
                }else{
                    if(entryName.equals(PLUGIN_PROPERTIES_FILE_NAME)){
                        return false;
                    }else{
                        hasTopLevelFiles = true;
                    }
                }
            }
        }finally{
            try {
                if(file != null)file.close();
            } catch (IOException ex) {
                //
            }
        }
        if(hasTopLevelFiles){
            throw new InvalidGpluginException("This gplugin file is invalid: It contains files in the root but doesn't contain a " +
                    PLUGIN_PROPERTIES_FILE_NAME + " file.\nPlease contact the author");
        }
        if(!hasJar && !containsWrapperXML){
            throw new InvalidGpluginException("This gplugin file is invalid: It doesn't contain a " +
                    PLUGIN_PROPERTIES_FILE_NAME + " file or a jar file.\nPlease contact the author");
        }
        return true;
    }

    /**
     * @param zip a file to check if it is a collection
     * @return true if and only if zip is a collection of at least one gplugin
     * @throws java.io.IOException if there is an error opening the file
     */
    static boolean isGPluginCollection(File zip) throws IOException {
        // if it just contains .gplugins, it's a collection
        ZipFile file = null;
        try{
            file = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = file.entries();
            boolean containedPlugins = false;

            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName().toLowerCase();

                if(!entryName.endsWith(GPLUGIN_EXTENSION)) {
                    return false;
                } else {
                    containedPlugins = true;
                }
            }

            return containedPlugins;
        }finally{
            try {
                if(file != null)file.close();
            } catch (IOException ex) {
                //
            }
        }
    }

    /**
     * Installs a zip file that contains several .gplugin files
     * @param pluginsDir plugin directory to install to
     * @param zipFile a zipfile containing plugins to be installed
     * @return the result of the operation
     * @throws IOException if the zip file can't be read
     */
    static InstallResult installGPluginCollection(File pluginsDir, File zipFile) throws IOException {
        Logs.info("installCollectionOfGPlugins(" + zipFile + ")");
        ZipFile zipFileZH = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = zipFileZH.entries();
        List<File> entriesToInstall = new ArrayList<File>();
        File tempDir = FileUtilities.createTempDir(true);

        try{
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if(!entryName.toLowerCase().endsWith(GPLUGIN_EXTENSION)) {
                    throw new IllegalArgumentException("This isn't a collection of gplugins");
                }
                File toInstall = resolveInsideFolder(tempDir, entryName);
                extractEntry(zipFileZH, entry, toInstall);
                entriesToInstall.add(toInstall);
            }

        }finally{
            try {
                zipFileZH.close();
            } catch (IOException ex) {
                //
            }
        }

        StringBuilder message = new StringBuilder();
        StringBuilder installedPluginNotes = new StringBuilder();
        installedPluginNotes.append("<html><body>The following ").append(entriesToInstall.size()).append(" plugins were installed: <br><ul>");
        List<String> pluginsWithNotes = new ArrayList<String>();

        boolean restartRequired = false;
        for(File entry : entriesToInstall) {
            final InstallResult result = installPluginFile(entry, pluginsDir);

            if(!result.succeeded) {
                return result;
            }
            String noExtension = FileUtilities.getFileNameWithoutExtension(entry);
            installedPluginNotes.append("<li>").append(noExtension).append("</li>");
            if(result.notes != null && result.notes.length() > 0) {
                pluginsWithNotes.add("<b>" + noExtension + "</b>:<br>" + extractNotesBody(result.notes));
            }

            if(result.message != null && result.message.length() > 0) {
                if(message.length() > 0) {
                    message.append("\n");
                }
                message.append(result.message);
            }
            if(result.restartRequired) {
                restartRequired = true;
            }
        }

        installedPluginNotes.append("</ul>");
        if(!pluginsWithNotes.isEmpty()) {
            installedPluginNotes.append(pluginsWithNotes.size());
            if(pluginsWithNotes.size() == 1) {
                installedPluginNotes.append(" plugin has");
            }else {
                installedPluginNotes.append(" plugins have");
            }
            installedPluginNotes.append(" additional notes:<br><ul>");
            for(String notes : pluginsWithNotes) {
                installedPluginNotes.append("<li>").append(notes).append("<br><br></li>");
            }
            installedPluginNotes.append("</ul>");
        }

        installedPluginNotes.append("</html>");

        //File is redundant here, because of the collection.
        InstallResult result = new InstallResult(null, installedPluginNotes.toString(), message.length() > 0 ? message.toString() : null);
        result.restartRequired = restartRequired;
        result.fromCollection = true;
        return result;
    }

    /**
     * Extracts a body fragment from plugin notes so they can be shown inside another html page.
     *
     * @param notes the notes of an installed plugin, either html or plain text
     * @return all text between <body></body>, or the text in a html tag if there is no body,
     * or the escaped text if the notes are not html.
     */
    static String extractNotesBody(String notes) {
        String html = "<html>";
        String body = "<body>";
        if(!notes.toLowerCase().startsWith(html)) {
            return escapeHtml(notes);
        }else {
            notes = notes.substring(html.length());
        }
        int htmlEnd = notes.toLowerCase().indexOf("</html>");
        if(htmlEnd >= 0) {
            notes = notes.substring(0, htmlEnd);
        }
        int bodyStart = notes.toLowerCase().indexOf(body);
        if(bodyStart >= 0) {
            notes = notes.substring(bodyStart + body.length());
            int want = notes.toLowerCase().indexOf("</body>");
            if(want > 0) {
                return notes.substring(0, want);
            }
            return notes;
        }
        return notes;
    }

    private static String escapeHtml(String notes) {
        return notes.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /**
     * If the file is 'extra.jar' inside a directory called 'extra', return true
     * @param file the plugin file to check
     * @return true if the plugin file is a jar file in a directory named after the plugin.
     */
    static boolean isInPluginNamedFolder(File file) {
        String parentName = file.getParentFile().getName();
        String filename = file.getName();
        String filenameNoExtension = filename.substring(0, filename.lastIndexOf('.'));
        if(parentName.equals(filenameNoExtension)) {
            return true;
        }
        if(filenameNoExtension.contains(".")) {
            filenameNoExtension = filenameNoExtension.substring(filenameNoExtension.lastIndexOf('.')+1, filenameNoExtension.length());
        }
        return parentName.equals(filenameNoExtension);
    }

    /**
     * Install a single Jar file to the plugins folder
     * @param pluginsFolder the plugins folder to install to
     * @param file a .jar file to install
     */
    static InstallResult installJarFile2(File pluginsFolder, File file) throws IOException {
        Logs.info("installJarFile(" + pluginsFolder + "," + file + ")");
        ZipFile f = new ZipFile(file);
        String targetPath = file.getName();
        try{
            ZipEntry entry = f.getEntry(PLUGIN_PROPERTIES_FILE_NAME);
            if(entry != null){
                InputStream inputStream = f.getInputStream(entry);
                Properties properties = new Properties();
                properties.load(inputStream);
                String property = properties.getProperty("plugin-name");
                if(property != null) {
                    targetPath = property + ".jar";
                }
            }else if(file.getName().endsWith(".gplugin")){
                throw new IllegalStateException("This plugin is not valid because it does not contain a " + PLUGIN_PROPERTIES_FILE_NAME + " file.\n\nPlease contact the author.");
            }
        }finally {
            try {
                f.close();
            }
            catch (IOException e) {
                //
            }
        }
        File target = resolveInsideFolder(pluginsFolder, targetPath);
        FileUtilities.copyFile(file, target, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
        return new InstallResult(target, null, null);
    }

    /**
     * Install the folder that contains the given jar file.
     * @param pluginsFolder the plugins folder to install to
     * @param jarFile a jar file contained in the folder to install.
     */
    static InstallResult installFolderPlugin(File pluginsFolder, File jarFile) throws IOException {
        Logs.info("installFolder(" + pluginsFolder + "," + jarFile + ")");
        File pluginFolder = jarFile.getParentFile();

        assert pluginFolder.isDirectory() : "folder plugin not in folder ?!";

        File targetFolder = new File(pluginsFolder + File.separator + pluginFolder.getName());
        if(!FileUtilities.exists(targetFolder)) {
            targetFolder.mkdirs();
        }

        // copies the directory recursively
        FileUtilities.copyDirectory(pluginFolder, targetFolder, true, ProgressListener.EMPTY);

        return new InstallResult(targetFolder, null, setExecutableFlagsForFolder(targetFolder));
    }

    private static String setExecutableFlagsForFolder(File folder) {
        assert folder.isDirectory() : "directory is not a directory!";
        String error = null;
        try {
            FileUtilities.setExecutableFlags(folder);
        } catch (IOException e) {
            e.printStackTrace();
            error = e.getMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();
            error = e.getMessage();
        }
        if(error != null) {
            return "Could not set file permissions on files in directory " + folder.getName() + ": " + error;
        }
        return null;
    }

    private static String setExecutableFlagsForFiles(List<File> files) {
        for(File file : files) {
            String error = null;

            try {
                FileUtilities.setExecutableFlags(file);
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (InterruptedException e) {
                e.printStackTrace();
                error = e.getMessage();
            }

            if(error != null) {
                return "Could not set file permissions on file " + file.getName() + ": " + error;
            }
        }
        return null;
    }

    public static class InstallResult {
        public final String message;
        public final String details;
        public final boolean succeeded;
        public File file;
        public String notes;
        public boolean restartRequired;
        public boolean fromCollection = false;

        public InstallResult( String message, String details) {
            this.details = details;
            this.message = message;
            succeeded = false;
            file = null;
            notes = null;
        }

        public InstallResult(File file, String notes, String message) {
            this.notes = notes;
            succeeded = true;
            this.file = file;
            this.message = message;
            this.details = null;
        }
    }

    /**
     * Install the plugin file from the zip file
     * @param pluginsFolder the plugins folder to install to
     * @param zipFile a zip file containing a plugin, either as a folder of the plugin name, or as a single jar file
     * @return a plugin installation result containing details of the installation process
     */
    static InstallResult installZipFile2(File pluginsFolder, File zipFile) throws IOException {
        Logs.info("installZipFile(" + pluginsFolder + "," + zipFile + ")");
        ZipFile file = new ZipFile(zipFile);
        List<File> extractedFiles = new ArrayList<File>();

        String notes = null;
        File pluginFolder = null;
        File singleJar = null;

        Enumeration<? extends ZipEntry> entries = file.entries();
        while(entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if(entry.getName().toLowerCase().contains("readme.txt") || entry.getName().toLowerCase().contains("readme.html")) {
                String text = StringUtilities.getTextFromInputStream(file.getInputStream(entry), true);
                notes = text.replace("\r\n", "\n");
            }
            if(!entry.getName().contains("/") && entry.getName().toLowerCase().endsWith(".jar")) {
                // single jar
                singleJar = new File(pluginsFolder, entry.getName());
            }
            if(entry.isDirectory()) {
                File directory = resolveInsideFolder(pluginsFolder, entry.getName());
                if(pluginFolder == null) {
                    String dirName = entry.getName();
                    int slashIndex = dirName.indexOf('/');
                    if(slashIndex > 0) {
                        dirName = dirName.substring(0, slashIndex);
                    }

                    // Don't install a new plugin over a wrapper plugin that is under development.
                    if(PluginManager.wrapperPluginManager != null && PluginManager.wrapperPluginManager.hasPlugin(dirName)) {
                        return new InstallResult("There is a wrapper plugin that you have under development called " +
                                dirName + " so you can't install a copy of it.<br><br>If you want to test the installer for your wrapper plugin, you can go to File->Create/Edit Wrapper Plugin... and either " +
                                "rename it or delete it first." + (!ProductName.isReleaseBuild() ? " Dev note: Or run with only bundled plugins." : ""), null);
                    }
                    pluginFolder = new File(pluginsFolder, dirName);
                }
                if(!FileUtilities.exists(directory)) {
                    directory.mkdirs();
                }
            }else {
                File destination = resolveInsideFolder(pluginsFolder, entry.getName());
                extractEntry(file, entry, destination);
                extractedFiles.add(destination);
            }
        }

        String error = setExecutableFlagsForFiles(extractedFiles);

        try{
            if(file != null)file.close();
        } catch (IOException ex) {
            //
        }

        if(singleJar != null) {
            return new InstallResult(singleJar, notes, error);
        }else if(pluginFolder != null) {
            return new InstallResult(pluginFolder, notes, error);
        }else {
            return new InstallResult("A plugin must contain either a folder of the plugin name, or a jar file", null);
        }
    }

    private static File resolveInsideFolder(File baseFolder, String name) throws IOException {
        File destination = new File(baseFolder, name);
        String basePath = baseFolder.getCanonicalPath();
        String destinationPath = destination.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if(!destinationPath.equals(basePath) && !destinationPath.startsWith(basePrefix)) {
            throw new IOException("The plugin file contains an entry outside of its folder: " + name);
        }
        return destination;
    }

    private static void extractEntry(ZipFile file, ZipEntry entry, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            destination.getParentFile().mkdirs();
            in = file.getInputStream(entry);
            out = new FileOutputStream(destination, false /* append */);

            int len;
            byte[] buf = new byte[1024];
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
        finally {
            try {
                if(in != null) {
                    in.close();
                }
            }catch(IOException ignore) {}

            try {
                if(out != null) {
                    out.close();
                }
            }catch(IOException ignore) {}
        }
    }

    /**
     * Tries to uninstall the plugin.
     * May show an error message to the user.
     *
     * @return true unless the uninstall succeeded.
     * In other words, true if a restart is required.
     */
    public static boolean uninstall(PluginDescriptor descriptor) {
        PluginLicenses.pluginUninstalled(descriptor.getPlugin());

        //remove the plugin before deleting files
        if(!PluginManager.removePlugin(descriptor.getClassName())) {
            //unable to unload plugin, leave this to next startup
            showUninstallFailure(descriptor.getFile());
            return true;
        }
        else {
            //the plugin is now removed so the files can be deleted
            return uninstallFile(descriptor.getFile());
        }
    }

    public static boolean uninstallFile(File file) {
        if(!FileUtilities.deleteFileOrDirectory(file, true)) {
            showUninstallFailure(file);
            return true;
        }
        //in case it was marked up, remove the move-up so it doesn't get moved on next startup.
        new File(file.getParentFile(), MOVE_UP_ON_NEXT_STARTUP_PREFIX + file.getName()).delete();
        return false;
    }

    private static void showUninstallFailure(File file) {
        if(!markForDeletionOnStartup(file)) {
            Dialogs.showMessageDialog("The plugin could not be uninstalled. This may be because you need to run " + Geneious.getName() + " as an administrator.", "Can't uninstall plugin");
        }
    }

    /**
     * Mark a file for deletion on next startup.  This will handle both plugin files and file plugins.
     * The normal reason is we were unable to delete it or unload it on the current startup.
     * @param file File (or folder) to delete
     * @return true if it was marked, false if it couldn't be marked (for some reason)
     */
    static boolean markForDeletionOnStartup(File file) {
        File marker = new File(file.getParent(), DELETE_ON_NEXT_STARTUP_PREFIX + file.getName());
        try {
            marker.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }



    private static void markForMoveUpOnStartup(File tempFile) {
        File marker = new File(tempFile.getParent(), MOVE_UP_ON_NEXT_STARTUP_PREFIX + tempFile.getName());
        try {
            marker.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
