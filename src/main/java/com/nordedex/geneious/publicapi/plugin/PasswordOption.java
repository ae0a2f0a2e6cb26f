package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import org.jdom.Element;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A password, typed into a field that hides what is typed.
 */
public class PasswordOption extends Options.Option<String, JPasswordField> {
    private static final String REMEMBER_ATTRIBUTE = "rememberPassword";

    private final boolean rememberPassword;

    /**
     * @param rememberPassword true to keep the password in the user's preferences like other option values;
     *                         false to keep it only while the options exist
     */
    public PasswordOption(String name, String label, boolean rememberPassword) {
        super(name, label, "");
        this.rememberPassword = rememberPassword;
        setRestorePreferenceApplies(rememberPassword);
    }

    protected PasswordOption(Element element) throws XMLSerializationException {
        super(element);
        rememberPassword = Boolean.parseBoolean(element.getAttributeValue(REMEMBER_ATTRIBUTE));
        setRestorePreferenceApplies(rememberPassword);
    }

    @Override
    protected void addSettingsToXML(Element element) {
        element.setAttribute(REMEMBER_ATTRIBUTE, Boolean.toString(rememberPassword));
    }

    /**
     * @return the password entered, "" if none
     */
    public String getPassword() {
        String password = getValue();
        return password == null ? "" : password;
    }

    @Override
    public String getValueFromString(String valueAsString) {
        return valueAsString;
    }

    @Override
    public String getPossibleValues() {
        return "Any text";
    }

    @Override
    protected JPasswordField createComponent() {
        JPasswordField field = new JPasswordField(15);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                setValueFromComponent(new String(field.getPassword()));
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setValueFromComponent(new String(field.getPassword()));
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                setValueFromComponent(new String(field.getPassword()));
            }
        });
        return field;
    }

    @Override
    protected void setValueOnComponent(JPasswordField component, String value) {
        component.setText(value == null ? "" : value);
    }
}
