package kiv.latex

import kiv.expr.NumOp
import kiv.prog.Proc
import kiv.spec.{Constructordef, Mapping, Selector, Spec, Symmap, Symren, Theorem, TheoremList}

/** LaTeX texts of specification names. */
object LatexSpecification {

  def latexs(names: List[String]): List[String] = names.map(LatexSym.latex)
}

/* The LaTeX mixins of the parts of a specification. Nothing outside reads a member of them yet:
   each names the class it is mixed into. */
trait LatexSpecificationSpec { self: Spec => }
trait LatexSpecificationSelector { self: Selector => }
trait LatexSpecificationSymmap { self: Symmap => }
trait LatexSpecificationSymren { self: Symren => }
trait LatexSpecificationConstructordef { self: Constructordef => }
trait LatexSpecificationTheorem { self: Theorem => }
trait LatexSpecificationTheoremList { self: TheoremList => }
trait LatexSpecificationMapping { self: Mapping => }
trait LatexSpecificationProc { self: Proc => }
trait LatexSpecificationNumOp { self: NumOp => }
