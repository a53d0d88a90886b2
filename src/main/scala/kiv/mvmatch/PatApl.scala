package kiv.mvmatch

import kiv.signature.CurrentsigPatApl
import kiv.util.KivType

/** A pattern for the actual parameters of a call: value, var and out parameters. */
case class PatApl(patavalueparams : List[PatPExpr], patavarparams : List[PatExpr], pataoutparams : List[PatExpr])
  extends KivType with ApplyPatMatchPatApl with CompApplyPatMatchPatApl with CompPatMatchingPatApl with CurrentsigPatApl
