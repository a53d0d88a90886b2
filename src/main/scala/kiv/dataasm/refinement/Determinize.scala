package kiv.dataasm.refinement

import kiv.expr.ExceptionSpecification
import kiv.prog.{Apl, Assign, ExceptionHandler, Opdeclaration0, Prog}

/* The mixins of the determinization of programs in data-ASM refinements. Nothing outside reads a
   member of them yet: each names the class it is mixed into. */
trait DeterminizeProg { self: Prog => }
trait DeterminizeApl { self: Apl => }
trait DeterminizeAssign { self: Assign => }
trait DeterminizeExceptionHandler { self: ExceptionHandler => }
trait DeterminizeExceptionSpecification { self: ExceptionSpecification => }
trait DeterminizeOpdeclaration0 { self: Opdeclaration0 => }
