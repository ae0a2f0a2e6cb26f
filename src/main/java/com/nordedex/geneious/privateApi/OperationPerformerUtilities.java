package com.nordedex.geneious.privateApi;

/**
 * Lets code outside the application run a document operation the way the user would from the main window: its
 * options dialog first, then the operation, its results saved. The program installs the performer at start-up
 * ({@code OperationPerformerImplementation.setImplementation()}).
 */
public final class OperationPerformerUtilities {

    /**
     * Runs operations on behalf of {@link OperationPerformerUtilities}.
     */
    public interface OperationPerformer {
        void showOptionsAndRunOperation(OperationPerformerConfig config);
    }

    private static volatile OperationPerformer performer;

    private OperationPerformerUtilities() {
    }

    /**
     * Installs the program's performer; done once at start-up.
     */
    public static void setPerformer(OperationPerformer newPerformer) {
        performer = newPerformer;
    }

    /**
     * Shows the operation's options and, unless the user cancels, runs it.
     *
     * @throws IllegalStateException if the program has not installed its performer
     */
    public static void showOptionsAndRunOperation(OperationPerformerConfig config) {
        OperationPerformer current = performer;
        if (current == null) {
            throw new IllegalStateException("No operation performer has been installed");
        }
        current.showOptionsAndRunOperation(config);
    }
}
