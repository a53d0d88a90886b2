package kiv.proofreuse

import kiv.prog.Proc
import kiv.expr.Expr
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.util.KivType

/**Sammelt die Information eines Prozedurenaufrufes
   auf einen call-Knoten.*/
case class Callinfo(callname: Proc, // Prozedurname
                    callno: Int, // Aufrufzaehlung fuer die Prozedur callname
                    recursivep: Boolean, // True: rekursiver (headrec-)Call
                    callinput: List[Expr], // Werte aller prozeduren-ein- und Phasenausgabeparameter beim Aufruf.
                    lastcallp: Boolean // Letzter Call im Prozedurenrumpf? (dh. kein Call in allen Branches ueber diesem)
                    ) extends KivType with Serializable {
  import kiv.printer.Prettyprint._

  /**Druckaufbereitung ueber das Prepenv.*/
   override def prep (container: Any, pos: Int, pe : Prepenv): Prepobj = pe.prep_callinfo(container, pos, this)
}
