/*
 * Enumerates mutex, owner and reader-writer lock kinds, plus NO and EQUAL, as values of one
 * enumeration.
 */
package kiv.dataasm.assertions

class LockTyp

object LockTyp extends Enumeration {
  type LockTyp = Value
  //Mutexes Enumerations
  val SINGLEMUTEX, FUNMUTEX, STOREMUTEX = Value
  //Owners Enumerations

  val NO, SINGLEOWNER, FUNOWNER, STOREOWNER = Value

  //ReaderWriteLocks Enumerations
  val SINGLERWL, FUNRWL, STORERWL = Value

  val EQUAL = Value
}
