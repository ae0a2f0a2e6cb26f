package com.nordedex.iseek.application.cli.geneiousCLI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beust.jcommander.ParameterException;
import com.nordedex.geneious.common.StatusLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CliRunnerTest {

    /**
     * Captures System.out for one run. finally restores the original stream even if run throws,
     * and the buffer is read only after that.
     */
    private static String runPrinting(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            StatusLogger.initialize();
            CliRunner runner = new CliRunner(args);
            runner.keepLicensedActions();
            runner.run();
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void helpIsPrintedWithoutALicence() throws Exception {
        String printed = runPrinting("--help");
        assertTrue(printed, printed.contains("Usage: geneious"));
        assertTrue(printed, printed.contains("--operation"));
        assertTrue(printed, printed.contains("Use [--examples] to see examples"));
    }

    @Test
    public void examplesArePrintedWithoutALicence() throws Exception {
        String printed = runPrinting("--examples");
        assertTrue(printed, printed.startsWith("Examples:"));
        assertTrue(printed, printed.contains("geneious -i reads1.fastq reads2.fastq --operation de_novo_assemble -o output.bam"));
    }

    @Test
    public void listingOperationsNeedsALicence() throws Exception {
        try {
            // No licence is installed, so --list finds no supported command.
            new CliRunner("--list").run();
            fail("listed operations without a licence");
        } catch (NoCommandsFoundException expected) {
            assertTrue(expected.getMessage().contains("No supported commands were found"));
        }
    }

    @Test
    public void commandsAreCheckedBeforeAnythingRuns() {
        // messages[i] belongs to commands[i]. "--advanced" alone fails because it names no input.
        String[][] commands = {{"frobnicate"}, {"--advanced"}, {"-i", "no-such-input.fasta"}};
        String[] messages = {"Unrecognised command: [frobnicate]", "No input files were detected", "do not exist: [no-such-input.fasta]"};
        for (int i = 0; i < commands.length; i++) {
            try {
                // The constructor alone is expected to throw, before anything runs.
                new CliRunner(commands[i]);
                fail("accepted " + String.join(" ", commands[i]));
            } catch (ParameterException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(messages[i]));
            }
        }
    }

    @Test
    public void noCommandMeansHelp() {
        // No arguments become --help, and "--advanced" alone gets --help appended. Any other
        // command is left as it is.
        assertArrayEquals(new String[]{"--help"}, CliLauncherWrapper.addHelpIfNoArgs(new String[0]));
        assertArrayEquals(new String[]{"--advanced", "--help"}, CliLauncherWrapper.addHelpIfNoArgs(new String[]{"--advanced"}));
        assertArrayEquals(new String[]{"--list"}, CliLauncherWrapper.addHelpIfNoArgs(new String[]{"--list"}));
    }
}
