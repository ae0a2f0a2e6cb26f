package com.nordedex.iseek.standard.agents;

import static org.junit.Assert.assertEquals;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.ISeekBootstrap;
import com.nordedex.iseek.application.ISeekServiceManager;
import com.nordedex.plugins.local.LocalDatabasePlugin;
import com.nordedex.utilities.DataLocation;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.Test;

public class QueryAgentTest {

    @Test
    public void anAgentSavesWhatItFindsIntoItsFolder() throws Exception {
        ISeekBootstrap.initialise();
        LocalDatabasePlugin plugin = new LocalDatabasePlugin();
        plugin.initialize(Files.createTempDirectory("localDatabase").toFile(), null);
        WritableDatabaseService local = (WritableDatabaseService) plugin.getServices()[0];
        ISeekServiceManager.installService(local);
        // Two documents, and only one of them has a name containing "alpha".
        for (String name : new String[]{"alpha", "beta"}) {
            local.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "ACGT")), ProgressListener.EMPTY);
        }
        WritableDatabaseService hits = local.createChildFolder("Hits");

        // Matching "alpha" in all fields should find just the alpha document, so exactly one copy
        // should land in Hits.
        QueryAgent agent = new QueryAgent(Query.Factory.createFieldQuery(DocumentField.ALL, Condition.CONTAINS, "alpha"), local, hits, 60, false);
        agent.start();
        // The finally stops the agent even if the search throws, so no running agent is left
        // behind.
        try {
            agent.runSearch();
        } finally {
            agent.stop();
        }
        // An empty query string retrieves everything in the folder.
        List<AnnotatedPluginDocument> saved = hits.retrieve("");
        assertEquals(1, saved.size());
        assertEquals("alpha", saved.get(0).getName());
    }

    @Test
    public void anAgentsFileThatCannotBeReadIsNotOverwrittenOnShutdown() throws Exception {
        ISeekBootstrap.initialise();
        File file = DataLocation.getFile("agents.xml");
        // Truncated XML that cannot be parsed. Shutdown must leave it exactly as it was, not write
        // the manager's own list over it.
        Files.write(file.toPath(), "<agents><agent>".getBytes("UTF-8"));
        try {
            AgentManager.reload();
            AgentManager.shutdown();
            assertEquals("<agents><agent>", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } finally {
            // Removed afterwards so the broken file does not reach other tests that use the same
            // data location.
            file.delete();
        }
    }
}
