package jkiv.database

import java.beans.{PropertyChangeSupport, PropertyChangeListener}

/**
 * A wrapper-class for objects to give them Observer-behaviour.
 * This class itself is not an Observable to avoid having two observer-interfaces
 * accessible to the hosted object.
 */
class ObservableObject[T](private var obj: T, private val propName: String) {
  private val pcs = new PropertyChangeSupport(this)

  def addObserver(pcl: PropertyChangeListener) = pcs.addPropertyChangeListener(propName, pcl)
  def deleteObserver(pcl: PropertyChangeListener) = pcs.removePropertyChangeListener(propName, pcl)
  def deleteObservers() = pcs.getPropertyChangeListeners foreach (l => pcs.removePropertyChangeListener(l))

  def get = obj
  def set(newObj: T) = {
    val oldObj = obj
    obj = newObj
    // PropertyChangeSupport sends no event when old and new values are equal and non-null, so
    // setting the same value again notifies nobody.
    pcs.firePropertyChange(propName, oldObj, newObj)
  }
}
