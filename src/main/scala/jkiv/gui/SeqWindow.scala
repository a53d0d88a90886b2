/*
 * Shows a sequent in a read-only SequentArea inside a dialog, with a comment label above it,
 * coloured from GlobalProperties keys. Highlight requests from the area go up to the parent panel
 * through invokeHighlightGlobal, and the parent sends them back through highlightGlobal. Typing q
 * or Q, or closing the window, runs the overridden dispose. That removes any associated free text,
 * then either hides a main window or unregisters the dialog from the parent before disposing it.
 */
package jkiv.gui

import util.{SequentArea, JKivScrollPane, JKivLabel}
import tree.TreePanPanel
import tree.treeobjects.Text
import jkiv.GlobalProperties
import kiv.expr.Expr
import kiv.util.MoreStringFct
import jkiv.database.Sequent
import java.awt.event.{FocusEvent, FocusAdapter, KeyEvent, KeyAdapter}
import java.awt.BorderLayout
import javax.swing.{JDialog, BorderFactory}

class SeqWindow(parent: TreePanPanel,
                title: String,
                comment: String,
                sequent: Sequent,
                goalIDx: Int,
                goalIDy: Int,
                lbl: String,
                assocText: Text) extends KivDialog(title) {

    def this(parent: TreePanPanel,
             title: String,
             comment: String,
             sequent: Sequent) = this(parent, title, comment, sequent, 0, 0, null, null)

    /**
     * Passes a null sequent, zero goal ids and a null label and text, so dispose never calls
     * removeFreeText for such a window.
     */
    def this(parent: TreePanPanel) = this(parent, "", "", null)

    val commentLbl = new JKivLabel(comment)
    commentLbl.setBorder(BorderFactory.createEmptyBorder(2,2,2,2))
    commentLbl.setForeground(GlobalProperties.getColor("InfoWindow.Comment.FG"))
    val infoArea = new SequentArea()
    infoArea.setSequent(sequent)
    infoArea.setForeground("InfoWindow.Info.FG")
    infoArea.setBackground("InfoWindow.Info.BG")
    // Highlights picked in this area are not applied locally; they go to the parent, which is
    // skipped when the parent is null.
    infoArea.globalHighlightCallback = (new_expr => this.invokeHighlightGlobal(new_expr))
    infoArea.setEditable(false)
    val infoPane = new JKivScrollPane(infoArea)
    getContentPane.setBackground(GlobalProperties.getColor("InfoWindow.BG"))
    getContentPane.setLayout(new BorderLayout(0, 0))
    getContentPane.add(commentLbl, BorderLayout.NORTH)
    getContentPane.add(infoPane, BorderLayout.CENTER)
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE)

    // Focus given to the dialog is passed on to the sequent area, as is any requestFocus call.
    addFocusListener(new FocusAdapter {
        override def focusGained(e: FocusEvent) = {
            infoArea.grabFocus()
        }
    })
    override def requestFocus() = infoArea.grabFocus()

    // pressing 'q' closes the window
    val kl = new KeyAdapter {
        override def keyTyped(e: KeyEvent) {
        	if (Character.toUpperCase(e.getKeyChar) == 'Q')
                dispose()
        }
    }
    // The same listener sits on the dialog, the area, the pane and both scroll bars, so the key
    // closes the window whichever of them has focus.
    addKeyListener(kl)
    infoArea.addKeyListener(kl)
    infoPane.addKeyListener(kl)
    infoPane.getVerticalScrollBar.addKeyListener(kl)
    infoPane.getHorizontalScrollBar.addKeyListener(kl)

    /**
     * Skips the overridden dispose: the free text stays, the parent keeps its reference, and even
     * a main window is destroyed instead of hidden.
     */
    def disposeNoRemove() = super.dispose()

    def setComment(comment: String) {
    	// Each newline becomes an HTML break so the label can show several lines; the constructor
    	// sets the comment as plain text instead.
    	commentLbl.setText("<html>" + MoreStringFct.escape_lsgt(comment).replaceAll("\n", "<br>") + "</html>")
    }

    /**
     * Switches from the InfoWindow colour keys used at construction to the SequentWindow keys.
     */
    def setColors() {
    	getContentPane.setBackground(GlobalProperties.getColor("SequentWindow.BG"))
        commentLbl.setForeground("SequentWindow.Comment.FG")
        infoArea.setForeground("SequentWindow.Info.FG")
        infoArea.setBackground("SequentWindow.Info.BG")
    }

    private var isMain = false

    def setIsMain(main: Boolean) = {
    	isMain = main
    }

    /**
     * A main window is only hidden and can be shown again, but its associated free text is removed
     * either way.
     */
    override def dispose() {
    	if (assocText != null)
            parent.removeFreeText(assocText)
        if (isMain)
            setVisible(false)
        else {
        	if (parent != null)
    			parent.removeInfoWindow(this)
        	super.dispose()
        }
    }

    def setSequent(sequent: Sequent) = infoArea.setSequent(sequent)

    def invokeHighlightGlobal(new_expr: Expr) = {
        if (parent != null)
            parent.highlightGlobal(new_expr)
    }

    def highlightGlobal(old_expr: Expr, new_expr: Expr) = {
        infoArea.applyGlobalHighlight(old_expr, new_expr)
    }
  
}
