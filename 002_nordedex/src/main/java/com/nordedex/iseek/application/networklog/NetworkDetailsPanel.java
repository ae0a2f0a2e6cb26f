/*
 * Shows the details of one logged request and its response in a tabbed panel. An http-style call
 * gets Headers, Payload, Response and Stack Trace tabs. A websocket message, meaning a URL
 * starting with "ws", gets one message tab plus Stack Trace. On each setDetails call the tab set
 * is rebuilt if needed, and every text tab it shows gets a fresh read-only text area. Each text
 * area gets a toolbar with a Copy button and a case-insensitive literal find, with next and
 * previous navigation. The close button hides the panel and then runs the callback given to the
 * constructor.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GScrollPane;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Displays the details for a single network request.
 */
public class NetworkDetailsPanel extends GPanel {
    /**
     * These are the regex metacharacters escaped in the find text so it matches literally; for
     * example "a.b" becomes "a\.b".
     */
    private static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
    /**
     * The four tab panels are kept for the panel's lifetime and re-added whenever the tab set
     * switches between the http and websocket layouts.
     */
    private final NetworkHeadersPanel headersTab;
    private final JPanel payloadTab;
    private final JPanel responseTab;
    private final JPanel stackTraceTab;
    private final JTabbedPane tabPanel;

    public NetworkDetailsPanel(Runnable runWhenClosed) {
        setLayout(new BorderLayout());

        tabPanel = new JTabbedPane();
        add(tabPanel, BorderLayout.CENTER);

        // The headers panel sits inside a scroll pane, which NetworkHeadersPanel looks up as an
        // ancestor to reset the scroll position.
        headersTab = new NetworkHeadersPanel();
        tabPanel.add("Headers", new GScrollPane(headersTab));

        payloadTab = new JPanel();
        tabPanel.add("Payload", payloadTab);

        responseTab = new JPanel();
        tabPanel.add("Response", responseTab);

        stackTraceTab = new JPanel();
        tabPanel.add("Stack Trace", stackTraceTab);

        JPanel togglePanel = new JPanel();
        add(togglePanel, BorderLayout.NORTH);

        togglePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton closeButton = new JButton(StandardIcons.platformCloseRollover.getIcons().getIcon16());
        togglePanel.add(closeButton);
        closeButton.addActionListener(e -> {
            setVisible(false);
            runWhenClosed.run();
        });

    }

    public void setDetails(NetworkLogRequest networkRequest, @Nullable NetworkLogResponse networkResponse) {
        String url = networkRequest.getUrl();
        boolean isWebsocket = url.startsWith("ws");
        if(isWebsocket) {
            setDetailsForWebsocket(networkRequest, networkResponse);
        }else {
            setDetailsForRest(networkRequest, networkResponse);
        }
        // Tab contents were removed and replaced, so layout and painting are requested again.
        revalidate();
        repaint();
    }

    private void setDetailsForRest(NetworkLogRequest networkRequest, NetworkLogResponse networkResponse) {
        // A first tab not titled "Headers" means a websocket layout is installed. The four http
        // tabs are then re-added, with the headers panel in a new JScrollPane.
        if(!tabPanel.getTitleAt(0).equalsIgnoreCase("Headers")) {
            tabPanel.removeAll();
            tabPanel.add("Headers", new JScrollPane(headersTab));
            tabPanel.add("Payload", payloadTab);
            tabPanel.add("Response", responseTab);
            tabPanel.add("Stack Trace", stackTraceTab);
        }
        headersTab.replaceHeadersWith(networkRequest, networkResponse);
        setStackTrace(networkRequest.getStackTrace());
        setRequestPayload(networkRequest);
        setResponsePayload(networkResponse);
    }

    private void setDetailsForWebsocket(NetworkLogRequest networkRequest, NetworkLogResponse networkResponse) {
        // A non-null request body marks an outgoing message, whose text is in the request.
        // Otherwise the message is incoming and its text comes from the response.
        boolean isSend = networkRequest.getRequestBody() != null;
        String tabHeading = (isSend ? "Outgoing" : "Incoming") + " Websocket Message";

        // Tabs are rebuilt only when the heading changes. Going from an incoming to an outgoing
        // message swaps the response tab for the payload tab, and an http layout is always
        // replaced.
        if(!tabPanel.getTitleAt(0).contains(tabHeading)) {
            tabPanel.removeAll();

            JPanel messageTabPanel = isSend ? payloadTab : responseTab;
            tabPanel.add(tabHeading, messageTabPanel);
            tabPanel.add("Stack Trace", stackTraceTab);
        }

        if(isSend) {
            setRequestPayload(networkRequest);
        }else {
            setResponsePayload(networkResponse);
        }

        setStackTrace(networkRequest.getStackTrace());
    }

    private void setResponsePayload(@Nullable NetworkLogResponse networkResponse) {
        // Clearing first drops the previous text area and toolbar, since each call adds new ones.
        // A null response or a null body shows the placeholder text.
        responseTab.removeAll();
        JTextArea responseTaireas = new JTextArea();
        responseTaireas.setEditable(false);
        String responseBody = networkResponse == null ? null : networkResponse.getResponseBody();
        if(responseBody == null) {
            responseTaireas.setText("No Response body.");
        }else{
            responseTaireas.setText(responseBody);
        }


        responseTab.setLayout(new BorderLayout());
        GScrollPane scrollPane = new GScrollPane(responseTaireas);
        responseTab.add(scrollPane, BorderLayout.CENTER);

        createControlToolbarForTab(responseTab, responseTaireas);
        // The scroll reset is queued rather than run at once, so it takes effect after the new
        // scroll pane has been added, leaving the view at the top-left corner.
        ThreadUtilities.invokeLater(()->{
            scrollPane.getVerticalScrollBar().setValue(0);
            scrollPane.getHorizontalScrollBar().setValue(0);
        });
    }

    /**
     * Adds the find and copy bar at the NORTH edge of the given tab, so the tab must already use a
     * BorderLayout and the text area must already hold its final text.
     */
    private void createControlToolbarForTab(JPanel tabPanel, JTextArea textOfTab) {
        JPanel textFilterToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel countLabel = new JLabel("");
        
        JButton nextFilterButton = new JButton(StandardIcons.downPointer.getIcons().getIcon16());
        nextFilterButton.setEnabled(false);
        JButton prevFilterButton = new JButton(StandardIcons.upPointer.getIcons().getIcon16());
        prevFilterButton.setEnabled(false);

        JTextField textFilterField = new JTextField(16);
        textFilterField.putClientProperty("JTextField.placeholderText", "Find...");
        textFilterField.putClientProperty("JTextField.showClearButton", true);
        textFilterField.putClientProperty("JTextField.leadingIcon", StandardIcons.filter.getIcons().getIcon16());

        // The text is captured once, lowercased, when the toolbar is built. Matches are searched
        // in this copy, and their offsets are used to select text in the area.
        String lowerCaseText = textOfTab.getText().toLowerCase();

        // Keeps the current match list, the index of the selected match, and the last escaped
        // filter, shared by the key, button and document handlers below.
        var listener = new DocumentListener() {
            private List<MatchResult> matches = Collections.emptyList();
            private int filteredIndex = 0;
            private String lastFilter = "";
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateFilter();
            }

            // Does nothing with fewer than two matches. Otherwise it wraps around, so with 3
            // matches index 2 moves to 0.
            void nextFilter() {
                if(matches.size() <= 1) {
                    return;
                }
                filteredIndex++;
                if(filteredIndex >= matches.size()) {
                    filteredIndex = 0;
                }
                updateTextArea();
            }

            // Wraps the other way, so with 3 matches index 0 moves to 2.
            void prevFilter() {
                if(matches.size() <= 1) {
                    return;
                }
                filteredIndex--;
                if(filteredIndex < 0) {
                    filteredIndex = matches.size() - 1;
                }
                updateTextArea();
            }

            private void updateFilter() {
                // The input is lowercased and escaped, so typing "Id(" searches the lowercase text
                // for "id\(" and finds every literal "id(" in any case.
                lastFilter = textFilterField.getText().toLowerCase();
                lastFilter = SPECIAL_REGEX_CHARS.matcher(lastFilter).replaceAll("\\\\$0");
                if(lastFilter.isBlank()) {
                    setFilterResults(Collections.emptyList());
                }else {
                    try {
                        List<MatchResult> matches = Pattern.compile(lastFilter)
                                .matcher(lowerCaseText)
                                .results()
                                .collect(Collectors.toList());
                        setFilterResults(matches);
                    }catch (PatternSyntaxException e) {
                        Logs.info("Network log's find feature failed to parse: '" + textFilterField.getText() + "', error: " + e.getMessage());
                        setFilterResults(Collections.emptyList());
                    }




                }
            }

            private void updateTextArea() {
                // The counter is 1-based, so the second of five matches shows "2/5".
                countLabel.setText((filteredIndex + 1) + "/" + matches.size());
                //scroll to filteredIndex and highlight filter
                MatchResult matchResult = matches.get(filteredIndex);
                textOfTab.select(matchResult.start(), matchResult.end());
                // Forces the selection to show while keyboard focus stays in the find field.
                textOfTab.getCaret().setSelectionVisible(true);
            }

            private void setFilterResults(List<MatchResult> matches) {
                this.matches = matches;
                // Navigation is only enabled when there is more than one match to move between.
                nextFilterButton.setEnabled(this.matches.size() > 1);
                prevFilterButton.setEnabled(this.matches.size() > 1);

                // A new result list always starts at its first match. An empty list clears the
                // counter for a blank filter, or shows "No matches" and hides the selection
                // otherwise.
                if(!this.matches.isEmpty()) {
                    filteredIndex = 0;
                    updateTextArea();
                }else {
                    if(lastFilter.isBlank()) {
                        countLabel.setText("");
                    }else{
                        countLabel.setText("No matches");
                        textOfTab.getCaret().setSelectionVisible(false);
                    }
                }
            }
        };

        textFilterField.getDocument().addDocumentListener(listener);
        // Escape clears the field, which fires a document event and resets the results.
        // Shift+Enter is tested before plain Enter; otherwise Shift+Enter would move forward.
        textFilterField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    textFilterField.setText("");
                }
                else if(e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
                    listener.prevFilter();
                }
                else if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    listener.nextFilter();
                }
            }
        });
        nextFilterButton.addActionListener(e -> listener.nextFilter());
        prevFilterButton.addActionListener(e -> listener.prevFilter());

        textFilterToolbar.add(countLabel);
        textFilterToolbar.add(prevFilterButton);
        textFilterToolbar.add(nextFilterButton);
        textFilterToolbar.add(textFilterField);


        JPanel copyButtonToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton copyButton = new JButton("Copy Text");
        // Copies the whole text of the tab, not only the selected match.
        copyButton.addActionListener(e -> Utils.copyToClipboard(textOfTab.getText()));
        copyButton.setIcon(StandardIcons.copy.getIcons().getIcon16());
        copyButtonToolbar.add(copyButton);


        JPanel titleLine = new JPanel(new BorderLayout());
        titleLine.add(textFilterToolbar, BorderLayout.EAST);
       titleLine.add(copyButtonToolbar, BorderLayout.WEST);
        tabPanel.add(titleLine, BorderLayout.NORTH);
    }

    /**
     * The old contents are cleared before the null check, so a null request leaves the payload tab
     * empty, with no text area or toolbar.
     */
    private void setRequestPayload(NetworkLogRequest networkRequest) {
        payloadTab.removeAll();
        JTextArea payloadTextArea = new JTextArea();
        payloadTextArea.setEditable(false);
        if(networkRequest == null) {
            return;
        }
        String requestBody = networkRequest.getRequestBody();
        if(requestBody != null) {
            payloadTextArea.setText(requestBody);
        }else {
            payloadTextArea.setText("No Request Body.");
        }
        payloadTab.setLayout(new BorderLayout());
        GScrollPane scrollPane = new GScrollPane(payloadTextArea);
        payloadTab.add(scrollPane, BorderLayout.CENTER);

        createControlToolbarForTab(payloadTab, payloadTextArea);
        ThreadUtilities.invokeLater(()->{
            scrollPane.getVerticalScrollBar().setValue(0);
            scrollPane.getHorizontalScrollBar().setValue(0);
        });
    }

    /**
     * stackTrace must not be null. Tab characters are removed, so "\tat x" is shown as "at x".
     */
    private void setStackTrace(String stackTrace) {
        stackTraceTab.removeAll();
        JTextArea stackTraceTextArea = new JTextArea();
        stackTrace = stackTrace.replaceAll("\t", "");
        stackTraceTextArea.setText(stackTrace);
        stackTraceTextArea.setEditable(false);
        stackTraceTab.setLayout(new BorderLayout());
        GScrollPane scrollPane = new GScrollPane(stackTraceTextArea);
        stackTraceTab.add(scrollPane, BorderLayout.CENTER);

        createControlToolbarForTab(stackTraceTab, stackTraceTextArea);
        ThreadUtilities.invokeLater(()->{
            scrollPane.getVerticalScrollBar().setValue(0);
            scrollPane.getHorizontalScrollBar().setValue(0);
        });
    }
}
