/*
 * Table model listing signature entries under four columns, with a name filter. handleScala
 * replaces both the full list and the shown list; searchString and setAllEntries rebuild only the
 * shown list from the full one, and each fires a table refresh.
 */
package jkiv.database

import scala.language.postfixOps

import jkiv.gui.util.ExtAbstractTableModel
import kiv.communication.SigData

class SignatureView() extends ExtAbstractTableModel {
   private val columnNames : Array[String] = Array("Name", "Specification", "Kind", "Type")
   private var sigEntries = List[SigData]()
   private var allEntries = List[SigData]()

   def handleScala(ses : List[SigData]) {
      allEntries = ses
      sigEntries = ses
      fireTableDataChanged()
   }

   override def getColumnName(col: Int) : String = columnNames(col)

   def getColumnCount() : Int = columnNames.size

   def getRowCount() : Int = sigEntries size

   def getValueAt(row: Int, col: Int) : Object = {
      val sigEntry = sigEntries(row)

      col match {
         case 0 => sigEntry.name
         case 1 => sigEntry.spec
         case 2 => sigEntry.kind
         case 3 => sigEntry.typ
      }
   }

   def searchString( setString : String) {
      // Case-sensitive substring match on the name only; an empty search string keeps every entry.
      sigEntries = allEntries.filter(_.name contains setString)
      fireTableDataChanged()
   }

   def setAllEntries() {
     sigEntries = allEntries
     fireTableDataChanged()
   }
 }
