package kiv.communication

import kiv.proof._
import kiv.rule.Fmapos

//Datastructures for the communiction between kivmain and the proveride
case class Sequent(text : String, sequent : Seq, markings : List[Marking], contextTree : ContextNode)

/**
 * abbreviate_rgi_labsubst defaults to false, so callers may leave it out.
 */
case class Goal(sequent : Seq, differences : List[Fmapos], abbreviate_rgi_labsubst : Boolean = false)
