/*
 * Models a procedure call stack as a list, plus an empty-stack constant.
 */
package kiv.proofreuse

import kiv.prog.Proc
import kiv.util.KivType

case class Callstack(callproclist: List[Proc]) extends KivType with Serializable {  // oberstes Element = letzter Call
  
}

object Callstack {
  val empty_callstack = Callstack(List())
}
