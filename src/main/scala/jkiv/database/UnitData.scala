/*
 * Holds the client-side state of one unit: its theorem table, observable modified and proved-state
 * flags, and list models of the units it uses and the units that use it. Observers register on
 * either flag through PropertyChangeListeners, and setModified or setProvedState notify them
 * through ObservableObject. handleunitsummary refreshes the proved state and both dependency lists
 * at once. The proved-state action getters return null for the transition that does not apply.
 */
package jkiv.database

import javax.swing.DefaultListModel
import jkiv._
import kiv.communication._
import kiv.project.{Specname, Unitname}

object UnitData {
   /**
    * Placeholder unit with an empty spec name, no direct proof and isRealUnit false.
    */
   val dummyUnit : UnitData = new UnitData(new Specname(""), false, false)
}

class UnitData (val unitname : Unitname,
                var hasProof : Boolean, //Does the unit directly have a proof
                val isRealUnit : Boolean = true //Do instantiate things
                ) {

   /**
    * Passes this unit in, so the theorem table is built while the unit is still being constructed.
    */
   val theorembase : TheoremBase = new TheoremBase(this)

   private val modified : ObservableObject[Boolean] = new ObservableObject[Boolean](false, "MODIFIED")
   private val provedstate : ObservableObject[Boolean] = new ObservableObject[Boolean](false, "PROVEDSTATE")

   private val used : DefaultListModel[Unitname] = new DefaultListModel[Unitname]()
   private val users : DefaultListModel[Unitname] = new DefaultListModel[Unitname]()

   def isInstantiated : Boolean = isRealUnit
   def inProvedState : Boolean = provedstate.get

   def addObserverModified(pcl : java.beans.PropertyChangeListener) = {
      modified.addObserver(pcl)
   }

   def deleteObserverModified(pcl : java.beans.PropertyChangeListener) {
      modified.deleteObserver(pcl)
   }

   def isModified : Boolean = {
      modified.get
   }

   def setModified(mod : Boolean) {
      modified.set(mod)
   }

   def addObserverStatus(pcl : java.beans.PropertyChangeListener) = {
      provedstate.addObserver(pcl)
   }

   def deleteObserverStatus(pcl : java.beans.PropertyChangeListener) {
      provedstate.deleteObserver(pcl)
   }

   def setProvedState(newprovedstate : Boolean) {
      provedstate.set(newprovedstate)
   }

   def getUsedUnits = used
   def getUsersOfUnit = users

   def getActionEnterProvedState : KivAction = {
      // Null when already in proved state; callers must check before use.
      if (inProvedState) null else new KivAction("Enter Proved State", new EnterProvedStateCommand(unitname))
   }
   def getActionLeaveProvedState : KivAction  = {
      if (!inProvedState) null else new KivAction("Leave Proved State", new LeaveProvedStateCommand(unitname))
   }

   def getActionViewProvedStateInfo = new KivAction("View Proved State Info", new viewProvedstateInfoCommand())

   /**
    * The dependency lists are cleared and refilled rather than replaced, so views holding these
    * list models see the new contents.
    */
   def handleunitsummary(provedstate : Boolean,
                         _used:List[Unitname],
                         _users:List[Unitname]) {

      setProvedState(provedstate)

      used.clear()
      _used.foreach( (x:Unitname) => used.addElement(x))
      users.clear()
      _users.foreach( (x:Unitname) => users.addElement(x))
   }
}
