/*
 * Table model listing a unit's theorems by name and one-line sequent, read-only. The theorems are
 * kept in a mutable buffer that update reconciles against a fresh lemma list, matching entries by
 * name. Theorems whose names are gone are dropped, new names get a TheoremView, and existing ones
 * are updated in place, so rows keep their view objects. The lookups by index and name read the
 * same buffer, and the action getters wrap unit-level commands for menus.
 */
package jkiv.database

import scala.language.postfixOps

import jkiv._
import jkiv.gui.util.ExtAbstractTableModel
import kiv.communication._
import kiv.lemmabase.Lemmainfo0

import scala.collection.mutable.ListBuffer

class TheoremBase(val unit : UnitData) extends ExtAbstractTableModel {
   private val theorems : ListBuffer[TheoremView] = ListBuffer[TheoremView]()

   /**
    * Returns null rather than throwing when the index is at or past the end.
    */
   def getTheorem(index: Int): TheoremView = if( index < theorems.length ) theorems(index) else null
   def getTheorem(name: String): TheoremView = theorems.find( thm => thm.name == name ).getOrElse(null)
   def getTheoremOpt(name: String): Option[TheoremView] = theorems.find( thm => thm.name == name )
   def getTheorems = theorems
   def getTheoremIndex( name: String ) = theorems.indexWhere( thm => thm.name == name)

   private val columnNames : Array[String] = Array("Name", "Sequent")

   def getColumnCount(): Int = columnNames length

   def getRowCount(): Int = theorems size

   override def getColumnName(col: Int): String = columnNames (col)

   /**
    * Column 0 is the name; column 1 is the sequent flattened to one line.
    */
   def getValueAt(row: Int, col: Int): Object = {
      val theorem = theorems(row)

      col match {
         case 0 => theorem.name
         case 1 => theorem.oneLineSequent
      }
   }

   override def getColumnClass(col: Int): Class[_] = classOf[String]

   override def isCellEditable(row: Int, col: Int): Boolean = false

   def getActionSave : KivAction = new KivAction("Save", new SaveUnitCommand())
   def getActionEditFile : KivAction = new KivAction("Edit File", new EditSequentsFileCommand(None))
   def getActionLoadTheorems : KivAction = new KivAction("Load", new LoadTheoremsCommand())
   def getActionReloadUnitFull : KivAction = new KivAction("Load", new ReloadUnitFullCommand(None))
   def getActionViewDepGraph : KivAction = new KivAction("View Dep Graph", new ViewDependencyGraphCommand())
   def getActionReplayAllProofs : KivAction = new KivAction("Replay All Proofs", new ReplayAllProofsCommand(false,false))
   def getActionReplayInvalidProofs : KivAction = new KivAction("Replay Invalid Proofs", new ReplayAllProofsCommand(true,false))

   def update(lemmas:List[Lemmainfo0]) = {
      //Remove all theorems who no longer exist
      val remove = theorems.filter( thm => !lemmas.exists( elem => elem.lemmaname == thm.name) )
      // Removal looks up each theorem's current position, so earlier removals shifting the buffer
      // do not matter.
      remove.foreach( thm => theorems.remove(theorems.indexOf(thm)))

      //Partition in theorems that have to be added and updated
      val (add, update) = lemmas.partition( thm => ! theorems.exists( _.name == thm.lemmaname))
      add.foreach( thm => theorems += new TheoremView(thm, this))
      // find cannot be empty here, because only names already in the buffer were put into update.
      update.foreach( thm => theorems.find( elem => elem.name == thm.lemmaname).get.update(thm))
      this.fireTableDataChanged()
   }

}
