package kiv.rule

import kiv.expr._
import kiv.instantiation._
import kiv.simplifier._

  //Jedes instlist ist (genau) eine Moeglichkeit, instlhs auf simpleft zu matchen.
  //Zusaetzlich wurde die Kongruenzregel und das Simpset benutzt.
case class InstResult(instlist : Instlist,
                      instlhs : Expr,
                      restlhs : Option[Expr],
                      usedsimps : List[Csimprule])
