/*
 * Stand-in for the missing com.minezo.jwizard library: only the members that this project calls.
 */
package com.minezo.jwizard;

import javax.swing.JComponent;

/**
 * One page of a {@link Wizard}.
 */
public interface WizardPage {

    /**
     * Gets the component which displays the contents of this page.
     * @return The component which displays the contents of this page.
     */
    public JComponent getControl();
}
