package kiv.dataasm.refinement

import kiv.expr.ExceptionSpecification
import kiv.prog.{Apl, Assign, ExceptionHandler, Opdeclaration0, Prog}

/* The mixins of the linearization of programs in data-ASM refinements. Nothing outside reads a
   member of them yet: each names the class it is mixed into. */
trait LinearizeProg { self: Prog => }
trait LinearizeApl { self: Apl => }
trait LinearizeAssign { self: Assign => }
trait LinearizeExceptionHandler { self: ExceptionHandler => }
trait LinearizeExceptionSpecification { self: ExceptionSpecification => }
trait LinearizeOpdeclaration0 { self: Opdeclaration0 => }
