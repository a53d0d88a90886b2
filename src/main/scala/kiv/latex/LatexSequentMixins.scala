package kiv.latex

import kiv.lemmabase.{Lemmabase, LemmainfoList}
import kiv.prog.Assign
import kiv.rule.Rulearg
import kiv.spec.Gen

/* LaTeX mixins of the objects of sequents, proofs and theorem bases. Nothing outside reads a
   member of them yet: each names the class it is mixed into. */
trait LatexSequentAssign { self: Assign => }
trait LatexSequentGen { self: Gen => }
trait LatexPrintRulearg { self: Rulearg => }
trait LatexHistoryLemmabase { self: Lemmabase => }
trait LatexHistoryLemmainfoList { self: LemmainfoList => }
