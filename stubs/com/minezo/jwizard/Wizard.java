/*
 * Stand-in for the missing com.minezo.jwizard library: only the members that this project calls.
 */
package com.minezo.jwizard;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * The pages and the state of a wizard that a {@link JWizard} displays.
 */
public interface Wizard {

    public boolean canCancel();

    public boolean canFinish();

    public boolean canNext();

    public boolean canPrevious();

    /** Called when the user cancels the wizard or closes its window. */
    public void cancel();

    /** Called when the user presses Finish. */
    public void finish();

    /** The page shown first. */
    public JComponent getCurrentPageControl();

    /** The message shown in the header, below the page title. */
    public String getMessage();

    public String getPageTitle();

    public Dimension getPreferredPageSize();

    public Dimension getMaximumPageSize();

    public Dimension getMinimumPageSize();

    public String getWizardTitle();

    /** True if the wizard has a Cancel button. */
    public boolean isCancelable();

    /**
     * Moves to the next page.
     * @return The control of the next page, or <code>null</code> to stay on this page.
     */
    public JComponent nextPageControl();

    /**
     * Moves to the previous page.
     * @return The control of the previous page, or <code>null</code> to stay on this page.
     */
    public JComponent previousPageControl();

    /**
     * Provides the wizard with the JWizard which displays it, before any other member is called.
     * @param view The JWizard which displays this wizard.
     */
    public void setView(JWizard view);
}
