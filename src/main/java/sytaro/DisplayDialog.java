/*
 * Shows a sequence of HTML pages in a dialog, one card each in a CardLayout, with every page in a
 * read-only editor pane inside a scroll pane. showDialog builds the cards, places the dialog at
 * x,y and shows it. A click or Enter moves to the next card, and the dialog is disposed after the
 * last one. Relative links in the HTML resolve against ScriptRunner.getCurrentDir(). A dialog
 * without a title is undecorated, and dragging a page moves the dialog.
 */
package sytaro;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;

public class DisplayDialog extends JDialog
{
	private static final long serialVersionUID = -2338011202211731266L;
	
	private List<String> imagesToDisplay = new ArrayList<String>();
	private List<JEditorPane> instructionTextAreas = new ArrayList<JEditorPane>();
	/**
	 * Index of the card that next() will show; it starts at 1 because card 0 is visible first.
	 */
	private int nextImageIndex = 1;
	private int x = 0;
	private int y = 0;
	private int width;
	private int height;
	private CardLayout cardLayout;
	boolean undecorated = false;
	private Point mMouseClickPoint = null;
	private String dialogTitle = null;
	private ScriptRunner scriptRunner = null;

	public ScriptRunner getScriptRunner()
	{
		return scriptRunner;
	}

	public void setScriptRunner(ScriptRunner scriptRunner)
	{
		this.scriptRunner = scriptRunner;
	}

	/**
	 * The constructors without a title make an undecorated dialog; the position defaults to 0,0.
	 */
	public DisplayDialog(int width, int height)
	{
		super();
		this.width = width;
		this.height = height;
		undecorated = true;
	}

	public DisplayDialog(int x, int y, int width, int height)
	{
		super();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.undecorated = true;
	}
	
	/**
	 * A null title gives an undecorated dialog, and any other title gives a decorated one with
	 * that title.
	 */
	public DisplayDialog(String dialogTitle, int width, int height)
	{
		super();
		
		this.width = width;
		this.height = height;
		this.dialogTitle = dialogTitle;

		if (dialogTitle != null) {
			this.dialogTitle = dialogTitle;
			this.undecorated = false;
		}
		else {
			this.undecorated = true;
		}
	}

	public DisplayDialog(String dialogTitle, int x, int y, int width, int height)
	{
		super();
		
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		if (dialogTitle != null) {
			this.dialogTitle = dialogTitle;
			this.undecorated = false;
		}
		else {
			this.undecorated = true;
		}
	}
	
	/**
	 * Each string is HTML shown as one page; an empty list leaves no cards, and then Enter
	 * disposes the dialog at once.
	 */
	public void showDialog(List<String> images)
	{
		this.imagesToDisplay = images;
		this.nextImageIndex = 1;
		
		createGui();
		setLocation(x, y);
		setVisible(true);
	}
	
	public void hideDialog()
	{
		this.setVisible(false);
	}
	
	public void disposeDialog()
	{
		this.setVisible(false);
		dispose();
	}
	
    private void createGui() {
    	if (dialogTitle != null) {
    		this.setTitle(dialogTitle);
    	}
    	else {
    		this.setTitle("Display");
    	}
    	// Swing allows this only while the dialog is not displayable; a hidden dialog that is shown
    	// again keeps the setting it has.
    	if (!isDisplayable()) {
    		this.setUndecorated(undecorated);
    	}
		// These dialog-level listeners are added on every createGui call and never removed.
		addWindowListener(new WindowEventHandler());
		addKeyListener(new CommandListKeyListener());
		addMouseListener(new CommandListMouseListener());
        
        cardLayout = new CardLayout();
        // The cards of an earlier showDialog are dropped.
        getContentPane().removeAll();
        instructionTextAreas.clear();
        getContentPane().setLayout(cardLayout);
        
        // One key listener and one mouse listener instance serve all the pages.
        KeyListener keyListener = new CommandListKeyListener();
		MouseListener mouseListener = new CommandListMouseListener();
        
        int count = 0;
        
		for (String image : imagesToDisplay) {
			JEditorPane instructionTextArea = new JEditorPane("text/html", ""); 
			// Makes HTML without its own font settings use the font set on the next line.
			instructionTextArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE); 
			instructionTextArea.setFont(new Font("Arial", Font.PLAIN, 12)); 
			instructionTextArea.setEditable(false);
			instructionTextArea.addKeyListener(keyListener);
			instructionTextArea.addMouseListener(mouseListener);
			instructionTextArea.setText(image);
			instructionTextArea.setBorder(null);

			try {
				HTMLDocument doc = (HTMLDocument)instructionTextArea.getDocument();
				File currentDir = new File(ScriptRunner.getCurrentDir());
				// Relative URLs in the page, such as image sources, resolve against the current
				// script directory.
				doc.setBase(currentDir.toURI().toURL());
			}
			catch (Exception e) {
				// On failure the page shows the exception message instead of its HTML.
				instructionTextArea.setText(e.getMessage());
			}
			
			instructionTextAreas.add(instructionTextArea);
			
			JScrollPane scrollPane = new JScrollPane(instructionTextArea);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setPreferredSize(new Dimension(width, height));
			scrollPane.setBorder(null);
			// Cards are named "0", "1" and so on in list order; the first one added is shown
			// first.
			getContentPane().add(""+count++, scrollPane);
			
			// Enable moving of dialog by mouse dragging
	        instructionTextArea.addMouseListener(new MouseAdapter() {
	            // The press point is in pane coordinates; dragging then moves the dialog by the
	            // offset from it.
	            public void mousePressed( MouseEvent mouseEvent ) {
                    mMouseClickPoint = mouseEvent.getPoint();
	            }
	            
	            public void mouseReleased( MouseEvent mouseEvent ) {
	            	if (mMouseClickPoint != null) {	            		
	                    Point mMouseEndClickPoint = mouseEvent.getPoint();
	                    int mouseDiffX = mMouseEndClickPoint.x-mMouseClickPoint.x;
	                    int mouseDiffY = mMouseEndClickPoint.y-mMouseClickPoint.y;
	                    
                        setLocation(getLocation().x+mouseDiffX, getLocation().y+mouseDiffY);
	                    mMouseClickPoint=null;
	            	}
	            }
	        });
				
	        instructionTextArea.addMouseMotionListener( new MouseMotionListener() {
	            public void mouseDragged( MouseEvent mouseEvent ) {
	            	if (mMouseClickPoint != null) {	            		
	                    Point mMouseEndClickPoint = mouseEvent.getPoint();
	                    int mouseDiffX = mMouseEndClickPoint.x-mMouseClickPoint.x;
	                    int mouseDiffY = mMouseEndClickPoint.y-mMouseClickPoint.y;
	                    
                        // The pane moves with the dialog, so the press point stays under the
                        // cursor and the dialog follows the mouse.
                        setLocation(getLocation().x+mouseDiffX, getLocation().y+mouseDiffY);
	            	}
	            }
	            
	            public void mouseMoved( MouseEvent mouseEvent ) {
	            }
	        });
		}
			
		// Sizes the dialog to the scroll panes' preferred size of width by height.
		pack();
    }
    
    /**
     * With three pages, the first two clicks show cards 1 and 2 and raise the index to 3, and the
     * third click disposes the dialog.
     */
    private void displayNextImage()
    {
    	if (nextImageIndex >= imagesToDisplay.size()) {
			disposeDialog();
    	}
    	else {
    		cardLayout.next(getContentPane());
    		// Moves focus so the next Enter reaches the new page's key listener.
    		instructionTextAreas.get(nextImageIndex).requestFocus();
    		nextImageIndex++;
    	}
    }
	
	class WindowEventHandler extends WindowAdapter
	{
		/**
		 * Closing the window disposes the dialog rather than only hiding it.
		 */
		public void windowClosing(WindowEvent evt)
		{
			disposeDialog();
		}
	}

	protected JButton createButton(Container parent, String label) {
		JButton button = new JButton(label);
		// The parent must implement ActionListener, or the cast throws ClassCastException.
		button.addActionListener((ActionListener) parent);
		return button;
	}
	

	class CommandListMouseListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent mouseEvent)
		{
		}
		
		public void mouseReleased(MouseEvent mouseEvent)
		{
		}
		
		/**
		 * Any click on a page or on the dialog advances one page.
		 */
		public void mouseClicked(MouseEvent mouseEvent)
		{
			displayNextImage();
		}
	}


    class CommandListKeyListener implements KeyListener
	{
    	public void keyPressed(KeyEvent evt)
    	{
    	}
    	
    	public void keyReleased(KeyEvent evt)
    	{
    		// Only Enter advances; it acts on key release, and other keys are ignored.
    		int key = evt.getKeyCode();
    		
    		if (key == KeyEvent.VK_ENTER) {
    			displayNextImage();
    		}
        }
    	
    	public void keyTyped(KeyEvent evt)
    	{
    	}
	}
}
