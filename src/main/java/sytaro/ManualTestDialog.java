/*
 * Builds a Swing dialog in which a tester reads an HTML instruction and types a result. For each
 * step the owner calls setInstruction, then showDialog. The answer comes back through the
 * responder call that the pressed button makes, each passing the result field's text. The modal
 * flag given to the constructor decides whether showDialog blocks the caller until the dialog is
 * hidden. Closing the window is passed to the responder's disposeManualTestDialog rather than
 * handled here.
 */
package sytaro;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.html.HTMLDocument;

/**
 * Shows the instruction of a manual test step with a field for its result, and hands the answer
 * given with the Pass, Fail and Fail all buttons to the responder. Closing the window disposes
 * it.
 */
public class ManualTestDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 5187204915733086301L;

	private ManualResponseInterface responder;
	private JEditorPane instructionTextArea;
	private JTextField resultTextField;
	private JButton passButton;
	private JButton failButton;
	private JButton failAllButton;

	public ManualTestDialog(ManualResponseInterface responder, boolean modal)
	{
		super();
		this.responder = responder;
		// Set before the dialog is first shown, since a modal Swing dialog's setVisible(true)
		// blocks until it is hidden.
		setModal(modal);
		createGui();
	}

	public void showDialog()
	{
		setVisible(true);
	}

	/**
	 * Only hides the window, so it can be shown again for a later step; disposeDialog also
	 * releases it.
	 */
	public void hideDialog()
	{
		this.setVisible(false);
	}

	public void disposeDialog()
	{
		this.setVisible(false);
		dispose();
	}

	/**
	 * Shows the instruction and empties the result field for the new step.
	 */
	public void setInstruction(String html)
	{
		// Emptied first so the previous step's answer does not carry over into this one.
		resultTextField.setText("");
		try {
			HTMLDocument doc = (HTMLDocument)instructionTextArea.getDocument();
			File currentDir = new File(ScriptRunner.getCurrentDir());
			// Relative paths in the HTML, such as img sources, resolve against the current
			// script directory.
			doc.setBase(currentDir.toURI().toURL());
			instructionTextArea.setText(html);
		}
		catch (Exception e) {
			// If the base URL or the HTML fails, the exception message takes the place of the
			// instruction.
			instructionTextArea.setText(e.getMessage());
		}
	}

	public String getResult()
	{
		return resultTextField.getText();
	}

	private void createGui()
	{
		this.setTitle("Manual test");
		addWindowListener(new WindowEventHandler());
		getContentPane().setLayout(new BorderLayout());

		instructionTextArea = new JEditorPane("text/html", "");
		// Makes the HTML pane use the component font set on the next line instead of its own
		// default font.
		instructionTextArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		instructionTextArea.setFont(new Font("Arial", Font.PLAIN, 12));
		instructionTextArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(instructionTextArea);
		scrollPane.setPreferredSize(new Dimension(500, 300));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel resultPanel = new JPanel(new BorderLayout());
		resultPanel.add(new JLabel("Result: "), BorderLayout.WEST);
		resultTextField = new JTextField();
		resultPanel.add(resultTextField, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		passButton = createButton(buttonPanel, "Pass");
		failButton = createButton(buttonPanel, "Fail");
		failAllButton = createButton(buttonPanel, "Fail all");
		resultPanel.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(resultPanel, BorderLayout.SOUTH);

		// Sizes the window from its parts: the 500 by 300 scroll pane above the result field and
		// the button row.
		pack();
	}

	private JButton createButton(JPanel panel, String label)
	{
		JButton button = new JButton(label);
		button.addActionListener(this);
		panel.add(button);
		return button;
	}

	public void actionPerformed(ActionEvent evt)
	{
		// The field is read at the moment of the click, so the responder gets exactly what was
		// typed then.
		String result = resultTextField.getText();
		// Buttons are told apart by identity with the fields saved in createGui, not by their
		// labels.
		if (evt.getSource() == passButton) {
			responder.handlePassResponse(result);
		}
		else if (evt.getSource() == failButton) {
			responder.handleFailResponse(result);
		}
		else if (evt.getSource() == failAllButton) {
			responder.handleFailAllResponse(result);
		}
	}

	class WindowEventHandler extends WindowAdapter
	{
		/**
		 * Sends a close from the window frame to the responder instead of hiding the window here;
		 * DialogTest expects the step to fail in this case.
		 */
		public void windowClosing(WindowEvent evt)
		{
			responder.disposeManualTestDialog();
		}
	}
}
