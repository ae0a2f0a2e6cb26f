/*
 * On macOS, lists processes with ps and keeps those whose line mentions FNPLicensingService. For
 * each one it looks up the parent PID and the UID that owns the parent. Services whose parent
 * belongs to the current user, to root, or to an unknown owner are sent kill. A failed kill, or a
 * service under another user, leads to a single warning, shown as a dialog in the client or as
 * printed lines on the command line. Every external command goes through runProcess, which
 * collects standard output on a separate thread until the process exits, and lookup failures are
 * logged and become null rather than being thrown.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.Platform;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * On macOS, finds running FNPLicensingService processes, kills those that belong to the current user (or whose owner
 * cannot be determined) and warns the user about the rest.
 */
@SuppressWarnings("RedundantSuppression")
public final class MacLicenseServiceCleaner {
    private static final String LOG_PREFIX = "macOS FNPLicensingService cleaner: ";
    /**
     * Set on the first warning, whether or not a dialog or console line is actually shown, so
     * every later call stays silent.
     */
    private static final AtomicBoolean dialogShown = new AtomicBoolean(false);

    /**
     * Checks for dangling license service processes and kills them as needed.
     */
    public static void checkDanglingServices() {
        if(!Platform.isMac()) {
            return;  // This class should only be used on macOS.
        }
        try {
            boolean showWarningNeeded = false;  // Whether the user should be shown warning due to an individual failing to terminate the process, or not be able to identify its user.
            boolean showWarningDueToUnrelatedUser = false;  // Whether the user should be shown warning due to one or multiple users having instances of the process running.

            for(MacLicenseServiceCleaner.LicensingServiceProcess process : listLicensingProcesses()) {
                // Ownership is judged from the parent process, so a service started by one of the
                // current user's processes counts as that user's.
                if(process.isCurrentUserOrUnknown()) {
                    if(!process.terminate()) {
                        showWarningNeeded = true;
                    }
                }
                else {
                    showWarningNeeded = true;
                    showWarningDueToUnrelatedUser = true;
                }
            }

            if(showWarningNeeded) {
                showWarning(showWarningDueToUnrelatedUser);
            }
        } catch(IOException | InterruptedException e) {
            // Only reported when assertions are enabled.
            assert false : new RuntimeException("Failed to cleanup dangling FNPLicensingService on macOS", e);
        }
    }

    private static void showWarning(boolean showWarningDueToUnrelatedUser) {
        boolean wasAlreadyShown = dialogShown.get();
        if(wasAlreadyShown) {
            return;
        }
        else {
            dialogShown.set(true);
        }

        final String title;
        final String body;
        if(showWarningDueToUnrelatedUser) {
            title = "Licensing service may not be available at this time";
            body = "Another user on this computer is running a copy of " + ProductName.getProductName() + ". " +
                    "Running multiple instances across different users is not supported on macOS due to resource conflicts.<br /><br />" +
                    "Please close " + ProductName.getProductName() + " on those user sessions and restart the program if your license activation fails.";
        }
        else {
            title = "Licensing service may not be available at this time";
            body = "Another program might be preventing " + ProductName.getProductName() + " from accessing your license information.\n" +
                    "Please try close some programs and restart " + ProductName.getProductName() + " to retry product activation.\n\n" +
                    "If the problem persists, consider contacting support.";
        }

        // A dialog appears only in a non-headless client, and only there do newlines in the body
        // become <br /> tags. On the command line the text is printed between blank lines, and in
        // any other mode nothing is shown.
        if(!Geneious.isHeadless() && Geneious.isClient()) {
            Dialogs.showMessageDialog("<html><b>" + title + "</b><br /><br />" + body.replace("\n", "<br />") + "</html>", "License Activation");
        } else if(Geneious.isCommandLine()) {
            StatusLogger.printLine("");
            StatusLogger.printLine("Warning: " + title + "\n" + body);
            StatusLogger.printLine("");
        }
    }

    private static List<LicensingServiceProcess> listLicensingProcesses() throws IOException, InterruptedException {
        // A failing ps yields an empty list, so nothing is killed and no warning is raised.
        ProcessResult processResult = runProcess("ps", "-e");
        if(processResult.getProcess().exitValue() != 0) {
            logWarning("Cannot list active processes, exit code: " + processResult.getProcess().exitValue());
            return new ArrayList<>();
        }

        // Matching is by substring over the whole ps line, so any process whose listed command
        // contains the name is included.
        List<String> lines = processResult.getOutputLines().stream()
                .filter(line -> line.contains("FNPLicensingService"))
                .collect(Collectors.toList());

        List<LicensingServiceProcess> result = new ArrayList<>();
        for(String l : lines) {
            // Lines whose first token is not a number are dropped. Later lookups may return null,
            // which the entry keeps as an unknown owner.
            Integer pid = parsePid(l);
            if(pid != null) {
                Integer ppid = lookupParentPid(pid);
                // The UID is looked up for the parent, not for the service itself. A null parent
                // PID gives a null owner.
                Integer ownerUid = lookupOwnerUid(ppid);
                result.add(new LicensingServiceProcess(pid, ownerUid));
            }
        }

        return result;
    }

    private static Integer lookupOwnerUid(Integer pid) throws IOException, InterruptedException {
        Integer result;
        if(pid == null) {
            result = null;
        }
        else {
            // The trailing = in uid= suppresses the header, so the first line is just the number,
            // possibly padded, and parseInteger trims it.
            ProcessResult processResult = runProcess("ps", "-o", "uid=", "-p", String.valueOf(pid));
            if(processResult.getProcess().exitValue() != 0) {
                logWarning("Failed to lookup process owner ID for PPID: \"" + pid + "\", exit code: " + processResult.getProcess().exitValue());
                return null;
            }

            List<String> lines = processResult.getOutputLines();
            if(lines.size() == 0) {
                result = null;
            }
            else {
                result = parseInteger(lines.get(0), "process owner UID");
            }
        }

        return result;
    }

    @SuppressWarnings({"SimplifiableConditionalExpression", "UnnecessaryLocalVariable"})
    private static Integer lookupParentPid(Integer pid) throws IOException, InterruptedException {
        // With -j, ps prints a header and then the process line. The third whitespace-separated
        // field of that line is taken as the PPID, so "user 412 1 ..." gives 1.
        ProcessResult processResult = runProcess("ps", "-j", "-p", String.valueOf(pid));
        if(processResult.getProcess().exitValue() != 0) {
            logWarning("Failed to lookup parent process of PID: \"" + pid + "\", exit code: " + processResult.getProcess().exitValue());
            return null;
        }

        List<String> lines = processResult.getOutputLines();
        if(lines.size() < 1) {
            return null;
        }  // Should have at least 2 lines: header + 1 result.

        // Splitting on a single space leaves empty strings where spaces repeat, and the filter
        // removes them so field positions line up.
        List<String> fields = Arrays.stream(lines.get(1).split(" "))  // There might be multiple spaces.
                .filter(f -> !f.isBlank())
                .collect(Collectors.toList());
        if(fields.size() < 3) {
            return null;
        }  // This line should have 3 fields: USER, PID, and PPID.
        String ppidString = fields.get(2);

        Integer ppid;
        try {
            ppid = Integer.parseInt(ppidString);
        } catch(NumberFormatException e) {
            logWarning("Failed to parse PPID string \"" + ppidString + "\".");
            ppid = null;
        }

        return ppid;
    }

    /**
     * -1 means the UID is not yet known. A UID is cached only after a successful parse, so a
     * failed lookup is retried on the next call.
     */
    private static final AtomicInteger cachedUid = new AtomicInteger(-1);

    private static Integer currentUserUid() throws IOException, InterruptedException {
        int localCachedUid = cachedUid.get();
        if(localCachedUid != -1) {
            return localCachedUid;
        }

        ProcessResult processResult = runProcess("id", "-u");
        if(processResult.getProcess().exitValue() != 0) {
            logWarning("Failed to lookup UID for current user, exit code: " + processResult.getProcess().exitValue());
            return null;
        }

        if(processResult.getOutputLines().size() == 0) {
            return null;
        }

        Integer uid = parseInteger(processResult.getOutputLines().get(0), "current user UID");
        if(uid != null) {
            cachedUid.set(uid);
        }
        return uid;
    }

    private static Integer parsePid(String line) {
        // The line is trimmed first so leading padding before the PID column does not make the
        // first token empty. For example, "  412 ?? 0:01.00 ..." gives 412.
        String pidString = line.trim().split(" ")[0].trim();

        Integer result;
        try {
            result = Integer.parseInt(pidString);
        } catch(NumberFormatException e) {
            result = null;
            logWarning("Failed to parse process ID string \"" + pidString + "\", ignoring this entry.");
        }

        return result;
    }

    private static void logWarning(String message) {
        Logs.warning(LOG_PREFIX + message);
    }

    private static Integer parseInteger(String input, String context) {
        Integer result;
        try {
            // Input is trimmed before parsing, so padded output such as " 501" parses. Anything
            // non-numeric is logged with its context and gives null.
            result = Integer.parseInt(input.trim());
        } catch(NumberFormatException e) {
            logWarning("Failed to parse " + context + ": \"" + input + "\"");
            result = null;
        }

        return result;
    }

    /**
     * Only standard output is collected. The caller waits for the process and then joins the
     * reader thread, so the list is no longer written to once it is returned.
     */
    private static ProcessResult runProcess(String... command) throws IOException, InterruptedException {
        ArrayList<String> lines = new ArrayList<>();
        Process process = new ProcessBuilder(command).start();
        Thread readingThread = new Thread(() -> {
            InputStream inputStream = process.getInputStream();
            Scanner scanner = new Scanner(inputStream);
            while(process.isAlive()) {
                while(scanner.hasNextLine()) {
                    lines.add(scanner.nextLine());
                }
            }
        });

        readingThread.start();
        process.waitFor();
        readingThread.join();
        return new ProcessResult(process, lines);
    }

    private MacLicenseServiceCleaner() {
    }

    private static class ProcessResult {
        private final List<String> outputLines;
        private final Process process;

        public ProcessResult(Process process, List<String> outputLines) {
            this.process = process;
            this.outputLines = outputLines;
        }

        public List<String> getOutputLines() {
            return outputLines;
        }

        public Process getProcess() {
            return process;
        }
    }

    private static class LicensingServiceProcess {
        private final int pid;
        private final Integer ownerUid;

        public LicensingServiceProcess(int pid, Integer ownerUid) {
            this.pid = pid;
            this.ownerUid = ownerUid;
        }

        /**
         * @return True if the call is considered successful.
         */
        public boolean terminate() throws IOException, InterruptedException {
            // kill is sent with its default signal. A nonzero exit code counts as failure, which
            // leads the caller to show the warning.
            ProcessResult processResult = runProcess("kill", String.valueOf(pid));
            if(processResult.getProcess().exitValue() != 0) {
                logWarning("Cannot dispose active FNPLicensingService, exit code: " + processResult.getProcess().exitValue());
                return false;
            }
            else {
                return true;
            }
        }

        public boolean isCurrentUserOrUnknown() throws IOException, InterruptedException {
            // The current user's UID is checked first. A parent owned by root or by an unknown
            // user is also treated as safe to terminate.
            return isOwnedByCurrentUser() ||
                    ownerUid == null ||  // No idea who owns it.
                    ownerUid == 0;  // The parent process is owned by root.
        }

        private boolean isOwnedByCurrentUser() throws IOException, InterruptedException {
            Integer currentUserUid = currentUserUid();
            final boolean result;
            if(currentUserUid == null) {
                result = true;  // We don't know the current user's UID.  Assume it is the current user.
            }
            else {
                // Objects.equals lets a null owner be compared without throwing, and a null owner
                // never equals a known UID.
                result = Objects.equals(ownerUid, currentUserUid);
            }
            return result;
        }
    }
}
