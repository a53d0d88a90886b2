package jkiv.gui.unitwindow

import java.awt.{BorderLayout, Component, Dimension, GridLayout, Rectangle, Toolkit}
import java.awt.event.{MouseEvent, MouseListener}
import javax.swing.{BorderFactory, JList, ListCellRenderer, ListModel}
import javax.swing.border.TitledBorder
import javax.swing.event.{TableModelEvent, TableModelListener}
import kiv.compat.CollectionConverters._

import jkiv.GlobalProperties
import jkiv.communication.GUICommunication
import jkiv.database.{TheoremView, TheoremBase, UnitData}
import jkiv.gui.util.{AbstractTableFilter, ExtListModel, ExtTableModel, JKivLabel, JKivList, JKivPanel, JKivScrollPane, SimplifierManager, TableList}
import scala.reflect.ClassTag

object SimplifierPanel extends Serializable {
	class RuleListPopupListener() extends TheoremPopupListener {
		override def getSelectedTheorem(e: MouseEvent) = {
			val list = e.getSource.asInstanceOf[JList[AnyRef]]
			val model = list.getModel.asInstanceOf[ExtListModel]
			val theorembase = model.getDataBase.asInstanceOf[TheoremBase]
			val saveIndices = list.getSelectedIndices
			val viewRow = list.getSelectedIndex

			var stillMultiple = false

			// Nothing is selected yet, so the row under the pointer is selected before the menu
			// reads the selection.
			if(viewRow == -1)
				list.setSelectedIndex(list.locationToIndex(e.getPoint))

			// Exactly one row is selected. A right-click elsewhere moves the selection to the
			// clicked row, so the menu acts on what was clicked.
			if(saveIndices.size == 1) {
				if(list.getSelectedIndex != list.locationToIndex(e.getPoint))
					list.setSelectedIndex(list.locationToIndex(e.getPoint))
			}
			else {
				// Several rows (or none) are selected. A click outside them collapses the
				// selection to the clicked row. A click inside keeps the multiple selection for
				// the menu.
				if(!saveIndices.contains(list.locationToIndex(e.getPoint))) {
					list.setSelectedIndex(list.locationToIndex(e.getPoint))
					stillMultiple = false
				}
				else stillMultiple = true
			}

			val viewRowFinal = list.getSelectedIndex
			// getSelectedIndex gives the lowest selected row, so the clicked row is kept
			// separately for the multi-selection case.
			val viewRowFinalMult = list.locationToIndex(e.getPoint)

			// The list shows a filtered view, so view rows must be mapped back to row numbers in
			// the theorem base.
			val selrow = model.convertRowIndexToBaseModel(viewRowFinal)
			TheoremPopupListener.setRulePanelSelected(true)
			if(!stillMultiple)
				theorembase.getTheorem(selrow)
			else {
				TheoremPopupListener.setMultSelected(true)
				// In the multi-selection case the popup gets all selected names, and the returned
				// theorem is the one under the pointer.
				val selectedObjects = javaListToScalaList(list.getSelectedValuesList)
				TheoremPopupListener.getSelectedNames(selectedObjects.map(_.toString))
				theorembase.getTheorem(model.convertRowIndexToBaseModel(viewRowFinalMult))
			}
		}
	}
}

class SimplifierPanel extends JKivPanel {
	private var unit = GUICommunication.currentUnit.getValue
	// Für jedes Teilfenster
	val bothSimp: RuleListGUI[AnyRef] = new RuleListGUI[AnyRef](unit.theorembase, "Local and Global Simplifier Rules") {
		override def filterTheorem(theorem: TheoremView) = theorem.isGoodForBothColumn
	}

	// Farben
	bothSimp.changeColor("Simplifier.FG","Simplifier.BG","Simplifier.Slct.FG","Simplifier.Slct.BG")
	bothSimp.changeColor("Simplifier.Frame.BG","Simplifier.Frame.FG","Local and Global Simplifier Rules")

	val localSimp: RuleListGUI[AnyRef] = new RuleListGUI[AnyRef](unit.theorembase, "Local Simplifier Rules") {
		override def filterTheorem(theorem: TheoremView) = theorem.isGoodForLocalColumn
	}

	val globalSimp: RuleListGUI[AnyRef] = new RuleListGUI[AnyRef](unit.theorembase, "Global Simplifier Rules") {
		override def filterTheorem(theorem: TheoremView) = theorem.isGoodForGlobalColumn
	}

	localSimp.changeColor("Simplifier.FG","Simplifier.BG","Simplifier.Slct.FG","Simplifier.Slct.BG")
	localSimp.changeColor("Simplifier.Frame.BG","Simplifier.Frame.FG","Local Simplifier Rules")

	globalSimp.changeColor("Simplifier.FG","Simplifier.BG","Simplifier.Slct.FG","Simplifier.Slct.BG")
	globalSimp.changeColor("Simplifier.Frame.BG","Simplifier.Frame.FG","Global Simplifier Rules")

	val nonSimp: RuleListGUI[AnyRef] = new RuleListGUI[AnyRef](unit.theorembase, "Possible Simplifier Rules") {
		override def filterTheorem(theorem: TheoremView) = theorem.isGoodForNoneColumn
	}

	nonSimp.changeColor("Simplifier.FG","Simplifier.BG","Simplifier.Slct.FG","Simplifier.Slct.BG")
	nonSimp.changeColor("Simplifier.Frame.BG","Simplifier.Frame.FG","Possible Simplifier Rules")

	// Layout setzen
	setLayout(new BorderLayout())

	val rulePanel = new JKivPanel
	rulePanel.setLayout(new BorderLayout)
	rulePanel.setBackground("UnitSummaryPanel.TheoremBase.BG")

	private val sm = new SimplifierManager(rulePanel)
	sm.add(bothSimp, bothSimp.label)
	sm.add(globalSimp, globalSimp.label)
	sm.add(localSimp, localSimp.label)
	sm.add(nonSimp, nonSimp.label)

	// Panel height follows the screen height; outside 500..900 a fixed height of 850 is used
	val screenSize = Toolkit.getDefaultToolkit().getScreenSize()
	val screenHeight = screenSize.getHeight
	/**
	 * Screens from 500 to 900 pixels high get their height minus 50 (768 gives 718). Other heights
	 * get 850, and heights under 500 also print a warning.
	 */
	val panelHeight = if(screenHeight > 900 || screenHeight < 500) {
		if(screenHeight < 500)
			System.err.println("Is Screenheight really " + screenHeight + "??")
		850
	} else (screenHeight - 50).toInt

	// Only the height counts here; the width comes from BorderLayout stretching the center
	// component.
	rulePanel.setPreferredSize(new Dimension(0, panelHeight))

	val mainPanel = new JKivPanel
	mainPanel.setBackground("UnitSummaryPanel.BG")

	mainPanel.setLayout(new BorderLayout())
	mainPanel.add(rulePanel, BorderLayout.CENTER)

	setBorder(new javax.swing.border.CompoundBorder(BorderFactory.createRaisedBevelBorder,
		BorderFactory.createEmptyBorder(3, 3, 3, 3)))

	add(mainPanel, BorderLayout.CENTER)

	setBackground("UnitSummaryPanel.BG")

	/**
	 * Method to call to switch the whole GUI to another unit.
	 *
	 * @param u new unit
	 */
	def switchUnit(u: UnitData) {
		// Set the unit before updating, because the cell renderer reads it for tool tips.
		unit = u
		updateGUI()
	}

	private def updateGUI() { updateThmLists() }

	private def updateThmLists() {
		val thmbase = unit.theorembase
		bothSimp.setTheoremBase(thmbase)
		localSimp.setTheoremBase(thmbase)
		globalSimp.setTheoremBase(thmbase)
		nonSimp.setTheoremBase(thmbase)
		sm.showRules()
	}

	// Klasse für die Listenanzeige der auszuwählenden Regeln
	/**
	 * Labeled <code>JKivPanel</code> that contains a <code>JKivList</code>.
	 *
	 */
	class ListGUI[T <: AnyRef](val label: String)(implicit evidence: ClassTag[T]) extends JKivPanel {
		val liste = new JKivList[T]()
		liste.setFont("KIV")
		val listScrollPane = new JKivScrollPane(liste)
		setLayout(new GridLayout(1, 1))
		setBorder(BorderFactory.createTitledBorder(label))
		add(listScrollPane)
		private var borderC: String = null

		/**
		 * Constructs a new <code>ListGUI</code> with a
		 * label and a specified <code>ListModel</code>.
		 *
		 * @param label non-null string with label text
		 * @param listmodel <code>ListModel</code>
		 */
		def this(label: String, listmodel: ListModel[T])(implicit tag: ClassTag[T]) = {
			this(label)
			liste.setModel(listmodel)
		}

		/**
		 * Set the ListModel in the JList.
		 *
		 * @param listmodel
		 */
		def setListModel(listmodel: ListModel[T]) { liste.setModel(listmodel) }

		def setVisibleRowCount(prefRows: Int) { liste.setVisibleRowCount(prefRows) }
		def ensureSelectionIsVisible(row: Int) { liste.ensureIndexIsVisible(row) }
		def addSelectionInterval(anchor: Int, lead: Int) { liste.addSelectionInterval(anchor, lead) }

		def addGlobalMouseListener(l: MouseListener) {
			addMouseListener(l)
			liste.addMouseListener(l)
		}

		def addListMouseListener(l: MouseListener) {liste.addMouseListener(l) }

		/**
		 * Change the colors of the <code>JKivList</code>.
		 *
		 * @param colorFG foreground color of list
		 * @param colorBG background color of list
		 */
		def changeColor(colorFG: String, colorBG: String) {
			liste.setForeground(colorFG)
			liste.setBackground(colorBG)
		}

		/**
		 * Change the colors of the <code>JKivList</code>.
		 *
		 * @param colorFG foreground color of list
		 * @param colorBG background color of list
		 * @param colorSlcFG foreground color of list's selected fields
		 * @param colorSlcBG background color of list's selected fields
		 */
		def changeColor(colorFG: String, colorBG: String, colorSlcFG: String, colorSlcBG: String) {
			liste.setForeground(colorFG)
			liste.setBackground(colorBG)
			liste.setSelectionForeground(colorSlcFG)
			liste.setSelectionBackground(colorSlcBG)
		}

		/**
		 * Changes the border around the Panel as well as the title above it.
		 *
		 * @param frameC
		 * @param borderC
		 * @param label
		 */
		def changeColor(frameC: String, borderC: String, label: String) {
			// frameC becomes the panel background, and borderC colours both the line and the
			// title. This replaces the plain titled border set in the constructor.
			this.borderC = borderC
			val borderCol = GlobalProperties.getColor(borderC)
			val bord: TitledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderCol), label)
			bord.setTitleColor(borderCol)
			bord.setTitleFont(GlobalProperties.getFont("Label"))
			setBorder(bord)
			setBackground(frameC)
		}
	}

	/**
	 * Provides a <code>JKivList</code> for the different Simplifier.
	 *
	 */
	abstract class RuleListGUI[T <: AnyRef](var thmbase: TheoremBase, _label: String)(implicit evidence: ClassTag[T]) extends ListGUI[T](_label) with TableModelListener {

		// Filter to determine candidates for list
		protected def filterTheorem(theorem: TheoremView): Boolean

		private val tableModel = {
			// The renderer is set while the table model is built, so the list already has it when
			// the model is attached.
			liste.setCellRenderer(new TheoremCellRenderer[T]())
			new AbstractTableFilter(thmbase) {
				protected def filterRow(model: ExtTableModel, row: Int) = {
					val base = model.getDataBase.asInstanceOf[TheoremBase]
					val theorem = base.getTheorem(row)
					// Each of the four lists filters the same theorem base through its own
					// subclass filter, giving each column its own rows.
					RuleListGUI.this.filterTheorem(theorem)
				}
			}
		}

		/*
		 * List model backed by this table model.
		 */
		private val tab: ListModel[T] = new TableList[T](tableModel, 0)

		// Generate JKivList from tab
		setListModel(tab)
		tableModel.addTableModelListener(this)

		// Context menu on the list
		addListMouseListener(new SimplifierPanel.RuleListPopupListener())

		/**
		 * Rebinds to the current base; src is not used.
		 */
		def notify(src: TheoremBase) { tableModel.setModel(thmbase) }

		def setTheoremBase(thmbase: TheoremBase) {
			// if theorem base has changed update the view ontop
			if (this.thmbase != thmbase) {
				this.thmbase = thmbase
				if (tableModel != null) {
					// The listener is detached during the swap so tableChanged does not sort and
					// select rows while the model is half replaced.
					tableModel.removeTableModelListener(this)
					tableModel.setModel(thmbase)
					tableModel.addTableModelListener(this)
				}
				// Runs only when the base really changed; updateThmLists calls showRules again
				// anyway.
				sm.showRules()
			}
		}

		/**
		 * This fine-grained notification tells listeners the exact range
		 * of cells, rows, or columns that changed.
		 *
		 * @param e
		 */
		def tableChanged(e: TableModelEvent) {
			// New ordering
			tableModel.sort(thmbase)
			// Refresh the rule display
			sm.showRules()
			// if a theorem has just become visible, make it visible in the rulepanel
			if(e.getType() == 1 /*TableModelEvent.INSERT*/) {
				// Newly inserted rows are selected and scrolled into view so that a theorem which
				// just qualified becomes visible.
				val first: Int = e.getFirstRow
				val last: Int = e.getLastRow
				addSelectionInterval(first, last)

				// for forcing update
				val bounds: Rectangle = liste.getBounds
				// Repaints at once so the new selection is drawn before scrolling to it.
				liste.paintImmediately(bounds)
				ensureSelectionIsVisible(first)
			}
		}

		class TheoremCellRenderer[T] extends JKivLabel with ListCellRenderer[T] {
			/**
			 * Renders the value's text, with the theorem's sequent as tool tip.
			 *
			 * @param list the <code>JList</code> we're painting
			 * @param value the value returned by <code>list.getModel().getElementAt(index)</code>
			 * @param index the cells index
			 * @param isSelected true if the speculated cell is selected
			 * @param cellHasFocus	true if the specified cell has the focus
			 * @return A component whose  <code>paint()</code> method will render the
			 * specified value.
			 */
			def getListCellRendererComponent(list: JList[_ <: T], value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component = {
				val text = value.toString
				setText(text)

				if (isSelected) {
					setBackground(list.getSelectionBackground)
					setForeground(list.getSelectionForeground)
				} else {
					setBackground(list.getBackground)
					setForeground(list.getForeground)
				}

				setEnabled(list.isEnabled)
				setOpaque(list.isOpaque)
				setFont(list.getFont)

				// Set tool tip if unit is selected
				val tip = if(unit != null && value != null) {
					// The tool tip looks up the theorem by its displayed name in the current unit.
					// A null tip clears any earlier tool tip.
					val thm = unit.theorembase.getTheorem(text)
					if(thm != null)
						thm.multiLineSequent
					else null
				} else null

				setToolTipText(tip)

				this
			}
		}
	}
}
