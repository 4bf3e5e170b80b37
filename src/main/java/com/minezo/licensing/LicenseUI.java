package com.minezo.licensing;

import com.minezo.jwizard.JWizard;
import com.minezo.jwizard.Wizard;
import com.minezo.jwizard.WizardPage;
import com.minezo.licensing.LicenseValidator.LicenseValidationResult;

import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.PublicKey;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.xml.stream.XMLStreamException;

/**
 * Displays/prompts for a license.
 *
 */
public class LicenseUI implements Wizard {
    /**
     * Outcome for failures that happen before the validator runs, kept apart from
     * LicenseValidationResult.
     */
    private enum LicenseResult {
        PARSE_ERROR;
    }

    /**
     * Shows a modal wizard to the user which prompts for a license to be
     * entered.
     * @param displayName The product name shown to the user.
     * @param key A public key that can be used for verifying the license
     * signature.
     * @param licenseAgreement The license agreement, presented as HTML.
     * @param validator A {@link LicenseValidator} which will validate the
     * license entered by the user.
     * @return The {@link LicenseUI} that was shown; use {@link #getLicense()}
     * to obtain the entered license.
     */
    public static LicenseUI prompt(String displayName, PublicKey key,
                                   String licenseAgreement,
                                   LicenseValidator validator) {
        LicenseUI u = new LicenseUI(displayName, key, licenseAgreement,
                                    validator);
        // The last argument requests the modal display. Afterwards getLicense may still return
        // null if nothing usable was entered.
        JWizard.show(u, null, true);
        return u;
    }

    /**
     * Constructs a {@link LicenseUI} object that can be used for prompting the
     * user to enter a license.
     * @param displayName The product name shown to the user.
     * @param key A public key that can be used for verifying the license
     * signature.
     * @param licenseAgreement The license agreement, presented as HTML.
     * @param validator A {@link LicenseValidator} which will validate the
     * license entered by the user.
     */
    public LicenseUI(String displayName, PublicKey key,
                     String licenseAgreement,
                     LicenseValidator validator) {
        init(displayName, key, licenseAgreement, validator);
    }

    /**
     * Marks the license agreement as seen and updates the wizard's state.
     */
    public void licenseAgreementScrolledToBottom() {
        // Once set, stays true for the life of this wizard. viewer must already have been provided
        // through setView.
        licenseSeen = true;
        viewer.validationChanged();
    }

    /**
     * Checks the arguments and sets up the wizard pages.
     */
    private void init(String displayName, PublicKey key,
                      String licenseAgreement, LicenseValidator validator) {
        if (displayName == null) {
            throw new NullPointerException("displayName");
        }

        if (key == null) {
            throw new NullPointerException("key");
        }

        if (licenseAgreement == null) {
            throw new NullPointerException("licenseAgreement");
        }

        if (validator == null) {
            throw new NullPointerException("validator");
        }

        productDisplayName = displayName;
        this.key = key;
        this.licenseAgreement = licenseAgreement;
        this.validator = validator;

        // Only the page objects are created here; their Swing components are built on the first
        // getControl call.
        wpAgreement = new WPLicenseAgreement();
        wpLicenseCode = new WPEnterLicense();
        licenseSeen = false;
    }

    public boolean canCancel() {
        return true;
    }

    public boolean canFinish() {
        // Finishing needs the code page and a VALID result. A signature that still needs checking
        // has already been turned into VALID or a failure by testLicenseCode.
        if ((wpLicenseCode.equals(page))
            && (LicenseValidationResult.VALID.equals(licenseResult))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canNext() {
        if (wpAgreement.equals(page)) {
            // Both conditions are required: ticking the box is not enough until the agreement has
            // been scrolled to its end at least once. licenseSeen is never reset, so going back to
            // this page keeps it.
            if (licenseSeen && wpAgreement.chkAccept.isSelected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean canPrevious() {
        if (wpLicenseCode.equals(page)) {
            return true;
        } else {
            return false;
        }
    }

    public void cancel() {
        // Nothing to do on cancel
    }

    public void finish() {
        // Nothing to do on finish
    }

    public JComponent getCurrentPageControl() {
        // The agreement page comes first. Until this is first called, page is null, so canFinish,
        // canNext and canPrevious all return false and the message and title are empty.
        if (page == null) {
            page = wpAgreement;
        }

        return page.getControl();
    }

    public String getMessage() {
        if (wpAgreement.equals(page)) {
            if (wpAgreement.chkAccept.isSelected()) {
                if (!licenseSeen) {
                    return "You must scroll to the bottom of the license in order to continue.";
                } else {
                    return "Press Next to proceed to the license code page.";
                }
            } else {
                return "Please read this license agreement. If you accept its terms, check the box below and the press 'Next' to proceed.";
            }
        } else if (wpLicenseCode.equals(page)) {
            if ((licenseResult == null) && (licenseResultInternal == null)) {
                return "Enter the text or the XML license or license key below.";
            } else if (LicenseResult.PARSE_ERROR.equals(licenseResultInternal)) {
                return "The license text you entered cannot be parsed successfully.";
            } else if (licenseResult.equals(LicenseValidationResult.PRODUCT_MISMATCH)) {
                return "The license text you entered is not valid for this product.";
            } else if (licenseResult.equals(LicenseValidationResult.VERSION_MISMATCH)) {
                return "The license text you entered is not valid for this version of "
                       + productDisplayName + ".";
            } else if (licenseResult.equals(LicenseValidationResult.NOT_SIGNED)
                       || licenseResult.equals(LicenseValidationResult.SIGNATURE_NOT_VALID)) {
                return "The license you entered is not valid.";
            } else if (licenseResult.equals(LicenseValidationResult.VALID)) {
                return "This license is valid!";
            } else {
                return "The validity of the license you entered cannot be determined.";
            }
        } else {
            return "";
        }
    }

    public String getPageTitle() {
        if (wpAgreement.equals(page)) {
            return "License Agreement";
        } else if (wpLicenseCode.equals(page)) {
            return "License Key/XML";
        } else {
            return "";
        }
    }

    /**
     * Larger of both pages' preferred sizes in each direction, so either page fits.
     */
    public Dimension getPreferredPageSize() {
        Dimension d = wpAgreement.getControl().getPreferredSize();
        Dimension d2 = wpLicenseCode.getControl().getPreferredSize();

        d.width = Math.max(d.width, d2.width);
        d.height = Math.max(d.height, d2.height);

        return d;
    }

    /**
     * Smaller of both maxima, so neither page is stretched past what it allows.
     */
    public Dimension getMaximumPageSize() {
        Dimension d = wpAgreement.getControl().getMaximumSize();
        Dimension d2 = wpLicenseCode.getControl().getMaximumSize();

        d.width = Math.min(d.width, d2.width);
        d.height = Math.min(d.height, d2.height);

        return d;
    }

    /**
     * Larger of both minima, so neither page is squeezed below what it needs.
     */
    public Dimension getMinimumPageSize() {
        Dimension d = wpAgreement.getControl().getMinimumSize();
        Dimension d2 = wpLicenseCode.getControl().getMinimumSize();

        d.width = Math.max(d.width, d2.width);
        d.height = Math.max(d.height, d2.height);

        return d;
    }

    public String getWizardTitle() {
        return productDisplayName + " License Manager";
    }

    public boolean isCancelable() {
        return true;
    }

    /**
     * Moves to the next page of the wizard.
     * @return The license code page control if the wizard can advance,
     * <code>null</code> otherwise.
     */
    public JComponent nextPageControl() {
        if (canNext()) {
            page = wpLicenseCode;
            return page.getControl();
        } else {
            return null;
        }
    }

    /**
     * Moves to the previous page of the wizard.
     * @return The license agreement page control if the wizard can go back,
     * <code>null</code> otherwise.
     */
    public JComponent previousPageControl() {
        if (canPrevious()) {
            page = wpAgreement;
            return page.getControl();
        } else {
            return null;
        }
    }

    /**
     * Provides the wizard with a reference to the JWizard which is displaying
     * this wizard.
     * @param view the JWizard which is displaying this wizard.
     */
    public void setView(JWizard view) {
        viewer = view;
    }

    /**
     * Gets the license from this wizard.
     * @return The last {@link License} entered by the user that could be
     * parsed and, where required, had its signature verified, or
     * <code>null</code> if there is none.
     */
    public License getLicense() {
        return license;
    }

    private class WPEnterLicense implements WizardPage, DocumentListener {
        private JComponent control;
        private GroupLayout layout;
        private JTextArea txtLicense;

        /**
         * Gets the component which displays the contents of this wizard page.
         * @return The component which displays the content of this wizard page.
         */
        public JComponent getControl() {
            if (control == null) {
                createControl();
            }

            return control;
        }

        private void createControl() {
            control = new JPanel(true);
            layout = new GroupLayout(control);
            layout.setAutoCreateContainerGaps(false);
            layout.setAutoCreateGaps(false);
            control.setLayout(layout);

            JLabel l = new JLabel("License key/text");
            txtLicense = new JTextArea("<paste license key or XML license here>",
                                       10, 10);
            // The listener is attached after the placeholder text is set, so the placeholder
            // itself is never validated. Validation starts with the first edit.
            txtLicense.getDocument().addDocumentListener(this);
            txtLicense.setLineWrap(false);
            txtLicense.setToolTipText("Paste the entire text of the license key or XML license here.");
            JScrollPane scrlLicense = new JScrollPane(txtLicense);

            layout.setVerticalGroup(layout.createSequentialGroup()
                                    .addComponent(l)
                                    .addGap(5)
                                    .addComponent(scrlLicense));
            layout.setHorizontalGroup(layout.createParallelGroup()
                                      .addComponent(l)
                                      .addComponent(scrlLicense));

            // Sizes the scroll pane to the text area's 10-row, 10-column viewport instead of the
            // length of the pasted text.
            scrlLicense.setPreferredSize(txtLicense.getPreferredScrollableViewportSize());
        }

        /**
         * Gives notification that there was a change to the document.
         * @param e The document change event.
         */
        public void changedUpdate(DocumentEvent e) {
            try {
                // Attribute changes also revalidate. All three callbacks pass the whole document,
                // never only the changed part, so each edit re-parses the full text.
                testLicenseCode(e.getDocument().getText(0,
                                                        e.getDocument()
                                                        .getLength()));
            } catch (BadLocationException ex) {
                // We can safely ignore this because we are getting the entire
                // length of the document.
            }
        }

        /**
         * Gives notification that there was a change to the document.
         * @param e The document change event.
         */
        public void insertUpdate(DocumentEvent e) {
            try {
                testLicenseCode(e.getDocument().getText(0,
                                                        e.getDocument()
                                                        .getLength()));
            } catch (BadLocationException ex) {
                // We can safely ignore this because we are getting the entire
                // length of the document.
            }
        }

        /**
         * Gives notification that there was a change to the document.
         * @param e The document change event.
         */
        public void removeUpdate(DocumentEvent e) {
            try {
                testLicenseCode(e.getDocument().getText(0,
                                                        e.getDocument()
                                                        .getLength()));
            } catch (BadLocationException ex) {
                // We can safely ignore this because we are getting the entire
                // length of the document.
            }
        }

        /**
         * Parses the given license and then attempts to validate.
         * @param licenseText The text of the license.
         */
        private void testLicenseCode(String licenseText) {
            try {
                License l = null;
                // Cleared on each attempt so an earlier parse error does not outlive a text that
                // now parses. licenseResult is not cleared and keeps the previous outcome until a
                // new validation replaces it.
                licenseResultInternal = null;

                // Try to parse the license
                try {
                    l = License.fromString(licenseText);
                } catch (XMLStreamException e) {
                    licenseResultInternal = LicenseResult.PARSE_ERROR;
                    return;
                }

                // The validator may adjust the license before judging it. Both calls run for every
                // text that parses, that is, on nearly every edit.
                validator.modifyLicense(l);
                licenseResult = validator.validate(l);

                // Only VALID_VERIFY_SIGNATURE triggers the signature check, and only a successful
                // check turns it into VALID, the one result canFinish accepts. Every path below
                // replaces VALID_VERIFY_SIGNATURE, so it never stays stored. Any other validator
                // result is kept as returned.
                if (licenseResult.equals(LicenseValidationResult.VALID_VERIFY_SIGNATURE)) {
                    // Gotta check signature now
                    if (l.getSignature() == null) {
                        licenseResult = LicenseValidationResult.NOT_SIGNED;
                        return;
                    }

                    // Any exception from verification counts as an invalid signature, the same as
                    // a false result.
                    try {
                        if (!l.verify(key)) {
                            licenseResult = LicenseValidationResult.SIGNATURE_NOT_VALID;
                            return;
                        }
                        licenseResult = LicenseValidationResult.VALID;
                    } catch (Exception e) {
                        licenseResult = LicenseValidationResult.SIGNATURE_NOT_VALID;
                        return;
                    }
                }
                // Reached for every validator result except the early returns above, so the stored
                // license may also carry a mismatch result. A parse error, missing signature or
                // failed verification leaves the previous license in place.
                license = l; // This will be returned.
            } finally {
                // Runs on every outcome, early returns included, so the wizard re-reads its
                // buttons and message. setView must have been called before the first edit.
                viewer.validationChanged();
            }
        }
    }

    private class WPLicenseAgreement implements WizardPage,
                                                AdjustmentListener,
                                                ItemListener {
        private JComponent control;
        private GroupLayout layout;
        private JEditorPane txtLicense;
        private JCheckBox chkAccept;
        private JScrollPane scrollLicense;

        /**
         * Creates the license agreement page.
         */
        public WPLicenseAgreement() {
            super();
        }

        /**
         * Gets the form element to display.
         * @return The form element to display.
         */
        public JComponent getControl() {
            if (control == null) {
                createControl();
            }

            return control;
        }

        private void createControl() {
            control = new JPanel(true);
            layout = new GroupLayout(control);
            layout.setAutoCreateContainerGaps(false);
            layout.setAutoCreateGaps(false);
            control.setLayout(layout);

            txtLicense = new JEditorPane("text/html",
                                         licenseAgreement);
            txtLicense.setEnabled(true);
            txtLicense.setEditable(false);
            scrollLicense = new JScrollPane(txtLicense);
            scrollLicense.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
            scrollLicense.getVerticalScrollBar().addAdjustmentListener(this);

            chkAccept = new JCheckBox("I accept the terms of the license agreement.");
            chkAccept.addItemListener(this);

            // The checkbox font's line height is the layout unit. With a 16-pixel line the
            // agreement asks for 480 by 240 pixels, and the gap above the checkbox is 8 pixels.
            final int hSpace = chkAccept.getFontMetrics(chkAccept.getFont())
                               .getHeight();
            txtLicense.setPreferredSize(new Dimension(30
                                                      * hSpace,
                                                      15
                                                      * hSpace));

            layout.setVerticalGroup(
                    layout.createSequentialGroup().addComponent(scrollLicense)
                    .addGap(hSpace / 2).addComponent(chkAccept));
            layout.setHorizontalGroup(layout.createParallelGroup()
                                      .addComponent(scrollLicense)
                                      .addComponent(chkAccept));
        }

        /**
         * Callback for when license agreement scroll bar changes.
         * @param e The adjustment event.
         */
        public void adjustmentValueChanged(AdjustmentEvent e) {
            JScrollBar sb = (JScrollBar) e.getAdjustable();

            // At the bottom once the visible window reaches the maximum, e.g. value 400 plus
            // visible amount 100 against maximum 500. Later events at the bottom only set the same
            // flag and refresh again.
            if ((sb.getValue() + sb.getVisibleAmount()) >= sb.getMaximum()) {
                licenseAgreementScrolledToBottom();
            }
        }

        public void itemStateChanged(ItemEvent e) {
            // Ticking or clearing the box changes canNext and the message, so the wizard is told
            // to query them again.
            viewer.validationChanged();
        }
    }

    private String licenseAgreement;

    private WPLicenseAgreement wpAgreement;
    private WPEnterLicense wpLicenseCode;
    private WizardPage page;
    private JWizard viewer;
    private boolean licenseSeen;
    private String productDisplayName;
    private PublicKey key;
    private LicenseValidator validator;
    private LicenseValidationResult licenseResult;
    private LicenseResult licenseResultInternal;
    private License license;
}
