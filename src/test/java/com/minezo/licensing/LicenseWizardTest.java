/*
 * Drives LicenseUI through a JWizard panel without showing a window. It clicks buttons and fills
 * fields found in the panel's component tree, then checks the page title, header message and
 * button states after each step. The validator stub answers VALID_VERIFY_SIGNATURE for every
 * licence, so whether a licence is accepted turns on its signature against the public key given to
 * LicenseUI.
 */
package com.minezo.licensing;

import com.minezo.jwizard.JWizard;
import com.minezo.licensing.LicenseValidator.LicenseValidationResult;

import java.awt.Component;
import java.awt.Container;
import java.security.KeyPair;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;

import junit.framework.TestCase;

/**
 * The licence-entry wizard, driven without a display.
 */
public class LicenseWizardTest extends TestCase {

    /** The first component below c of the given class, with the given text if text is not null. */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // The cast to AbstractButton runs only when text is given, so text must be null when
            // searching for other kinds of component.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            // The search goes depth first in component order, so the first match in the tree wins.
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public void testLicenceEntry() throws Exception {
        KeyPair kp = Tools.generateKeyPair();
        LicenseValidator validator = new LicenseValidator() {
            public void modifyLicense(License license) {
            }

            public LicenseValidationResult validate(License l) {
                return LicenseValidationResult.VALID_VERIFY_SIGNATURE;
            }
        };
        LicenseUI ui = new LicenseUI("Test Product", kp.getPublic(), "<html><body><p>Terms.</p></body></html>", validator);
        // Constructing JWizard calls setView and then validationChanged, so the buttons reflect
        // the first page straight away.
        JWizard wizard = new JWizard(ui);
        AbstractButton next = find(wizard, AbstractButton.class, "Next >");
        AbstractButton finish = find(wizard, AbstractButton.class, "Finish");

        // the agreement must be seen and accepted
        assertEquals("License Agreement", ui.getPageTitle());
        // Next turns on only once the box is ticked and the agreement has been scrolled to the
        // bottom; ticking alone is not enough.
        assertFalse(next.isEnabled());
        find(wizard, JCheckBox.class, null).setSelected(true);
        assertFalse(next.isEnabled());
        ui.licenseAgreementScrolledToBottom();
        assertTrue(next.isEnabled());
        assertFalse(finish.isEnabled());
        next.doClick();
        assertEquals("License Key/XML", ui.getPageTitle());

        JTextArea text = find(wizard, JTextArea.class, null);
        // Setting the text alone updates the message and buttons, without any button being
        // pressed.
        text.setText("not a licence");
        assertEquals("The license text you entered cannot be parsed successfully.", ui.getMessage());
        assertFalse(finish.isEnabled());

        // Signed with the private key matching the UI's public key, the licence is accepted, and
        // getLicense returns the same licence when compared by saved text.
        License l = new License("Test Product", "1");
        l.addAtom(new LicenseAtom("licensedUser", "Ann", true, false));
        l.sign(kp.getPrivate());
        text.setText(l.save(false, true));
        assertEquals("This license is valid!", ui.getMessage());
        assertTrue(finish.isEnabled());
        assertEquals(l.save(false, true), ui.getLicense().save(false, true));

        // Re-signing with an unrelated key makes the licence fail although the validator answers
        // valid, so the check against the public key decides.
        l.sign(Tools.generateKeyPair().getPrivate());
        text.setText(l.save(false, true));
        assertEquals("The license you entered is not valid.", ui.getMessage());
        assertFalse(finish.isEnabled());
    }
}
