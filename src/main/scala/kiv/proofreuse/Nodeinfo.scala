/*
 * Immutable record of one proof-tree node: sequent, history, goal info, tree path and the integer
 * nodefromrule. Each set method returns a new Nodeinfo with one field replaced, leaving the
 * receiver unchanged.
 */
package kiv.proofreuse

import kiv.util.{Fileerror, KivType}
import kiv.proof.{Goalinfo, History, Seq, Treepath}

case class Nodeinfo(nodeseq : Seq,
                    nodehist : History,
                    nodegoalinfo : Goalinfo,
                    treepath : Treepath,
                    nodefromrule : Int) extends KivType {
   /**
    * Always throws Fileerror, so no Nodeinfo can be saved through convertSave.
    */
   override def convertSave: (String, List[Any]) = throw new Fileerror(List("Cannot save Nodeinfo"))
   def nodeinfop = true
   def setNodeseq(x : Seq) : Nodeinfo = Nodeinfo(x, nodehist, nodegoalinfo, treepath, nodefromrule)
   def setNodehist(x : History) : Nodeinfo = Nodeinfo(nodeseq, x, nodegoalinfo, treepath, nodefromrule)
   def setNodegoalinfo(x : Goalinfo) : Nodeinfo = Nodeinfo(nodeseq, nodehist, x, treepath, nodefromrule)
   def setTreepath(x : Treepath) : Nodeinfo = Nodeinfo(nodeseq, nodehist, nodegoalinfo, x, nodefromrule)
   def setNodefromrule(x : Int) : Nodeinfo = Nodeinfo(nodeseq, nodehist, nodegoalinfo, treepath, x)
}
