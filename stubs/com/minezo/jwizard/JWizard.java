/*
 * Stand-in for the missing com.minezo.jwizard library: only the members that this project calls,
 * with the constructor that show() needs.
 */
package com.minezo.jwizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Displays a {@link Wizard}: a header with the page title and message, the current page, and
 * Back, Next, Finish and Cancel buttons. The panel itself needs no display; show() puts it in a
 * dialog.
 */
public class JWizard extends JPanel {

    private static final long serialVersionUID = 1L;

    private Wizard wizard;
    private JLabel lblTitle = new JLabel();
    private JLabel lblMessage = new JLabel();
    private JPanel pagePanel = new JPanel(new BorderLayout());
    private JButton btnPrevious = new JButton("< Back");
    private JButton btnNext = new JButton("Next >");
    private JButton btnFinish = new JButton("Finish");
    private JButton btnCancel = new JButton("Cancel");

    /**
     * Builds the view of a wizard. The wizard's setView is called before any other of its members.
     * @param wizard The wizard to display.
     */
    public JWizard(Wizard wizard) {
        super(new BorderLayout());
        if (wizard == null)
            throw new NullPointerException("wizard");

        this.wizard = wizard;
        wizard.setView(this);

        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD));
        JPanel header = new JPanel(new GridLayout(2, 1));
        header.add(lblTitle);
        header.add(lblMessage);

        pagePanel.add(wizard.getCurrentPageControl(), BorderLayout.CENTER);

        btnPrevious.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPage(JWizard.this.wizard.previousPageControl());
            }
        });
        btnNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPage(JWizard.this.wizard.nextPageControl());
            }
        });
        btnFinish.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JWizard.this.wizard.finish();
                close();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JWizard.this.wizard.cancel();
                close();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnPrevious);
        buttons.add(btnNext);
        buttons.add(btnFinish);
        if (wizard.isCancelable())
            buttons.add(btnCancel);

        add(header, BorderLayout.NORTH);
        add(pagePanel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        validationChanged();
    }

    /**
     * Shows a wizard in a dialog.
     * @param wizard The wizard to show.
     * @param parent The component the dialog belongs to, or <code>null</code>.
     * @param modal If true, this returns once the dialog has closed.
     * @exception java.awt.HeadlessException Thrown if there is no display.
     */
    public static void show(Wizard wizard, Component parent, boolean modal) {
        final JWizard view = new JWizard(wizard);
        final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(parent),
                                           wizard.getWizardTitle(), modal);

        view.pagePanel.setPreferredSize(wizard.getPreferredPageSize());
        view.pagePanel.setMinimumSize(wizard.getMinimumPageSize());
        view.pagePanel.setMaximumSize(wizard.getMaximumPageSize());

        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                view.wizard.cancel();
                dialog.dispose();
            }
        });
        dialog.setContentPane(view);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Refreshes the header and the buttons from the wizard's state.
     */
    public void validationChanged() {
        lblTitle.setText(wizard.getPageTitle());
        lblMessage.setText(wizard.getMessage());
        btnPrevious.setEnabled(wizard.canPrevious());
        btnNext.setEnabled(wizard.canNext());
        btnFinish.setEnabled(wizard.canFinish());
        btnCancel.setEnabled(wizard.canCancel());
    }

    private void showPage(JComponent page) {
        if (page != null) {
            pagePanel.removeAll();
            pagePanel.add(page, BorderLayout.CENTER);
            pagePanel.revalidate();
            pagePanel.repaint();
        }
        validationChanged();
    }

    private void close() {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null)
            w.dispose();
    }
}
