/*
 * Immutable record of one replay step that pairs the new sequent and goal info with the old
 * sequent and history, tagged by a type string and a message. Each set method returns a copy with
 * one field replaced, so earlier references keep their values.
 */
package kiv.proofreuse

import kiv.latex.LatexReuseReplayinfo
import kiv.util.KivType
import kiv.proof.{Goalinfo, History, Seq}

case class Replayinfo(replaytype : String, replaymessage : String, replaynewseq : Seq, replaynewgoalinfo : Goalinfo, replayoldseq : Seq, replayoldhistory : History)
 extends KivType with LatexReuseReplayinfo  {
 def replayinfop = true
 /**
  * Only the named field changes; the other five are passed through in constructor order.
  */
 def setReplaytype(x : String) : Replayinfo = Replayinfo(x, replaymessage, replaynewseq, replaynewgoalinfo, replayoldseq, replayoldhistory)
 def setReplaymessage(x : String) : Replayinfo = Replayinfo(replaytype, x, replaynewseq, replaynewgoalinfo, replayoldseq, replayoldhistory)
 def setReplaynewseq(x : Seq) : Replayinfo = Replayinfo(replaytype, replaymessage, x, replaynewgoalinfo, replayoldseq, replayoldhistory)
 def setReplaynewgoalinfo(x : Goalinfo) : Replayinfo = Replayinfo(replaytype, replaymessage, replaynewseq, x, replayoldseq, replayoldhistory)
 def setReplayoldseq(x : Seq) : Replayinfo = Replayinfo(replaytype, replaymessage, replaynewseq, replaynewgoalinfo, x, replayoldhistory)
 def setReplayoldhistory(x : History) : Replayinfo = Replayinfo(replaytype, replaymessage, replaynewseq, replaynewgoalinfo, replayoldseq, x)
}
