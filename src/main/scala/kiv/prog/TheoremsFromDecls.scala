/*
 * Turns the contracts of external procedure declarations into theorems and unites them with an
 * existing theorem list. add_theorems_from_decls selects the Extdeclaration entries, and
 * theoremsFromExtDecl keeps only their contract properties. theoremFromContract then builds each
 * theorem: createProg wraps the call in an induction annotation for struct and wf contracts, and
 * createContainer picks the box, diamond or rely-guarantee modality that fits the contract kind.
 */
package kiv.prog

import kiv.expr.Expr
import kiv.expr.ExceptionSpecification
import kiv.expr.ExprConstrs
import kiv.proof.TreeConstrs
import kiv.signature.GlobalSig
import kiv.spec.Property
import kiv.spec.Theorem
import kiv.util.Basicfuns
import kiv.util.Primitive
import kiv.util.ScalaExtensions.ListExtensions

import scala.language.postfixOps

object TheoremsFromDecls {

  def add_theorems_from_decls(thmlist: List[Theorem], decllist: List[Anydeclaration]): List[Theorem] = try {
    val ExtDecls = decllist.filterType[Extdeclaration]
    // Without external declarations the input list is returned unchanged.
    if (ExtDecls isEmpty) return thmlist

    val theoremsFromContracts = Primitive.detunionmap(theoremsFromExtDecl _)(ExtDecls)
    Primitive.detunion(theoremsFromContracts, thmlist)
  } catch {
    // Any failure, including the IllegalArgumentException for an unknown contract kind, is
    // reported through print_error_fail, and the trailing empty list only gives this branch the
    // declared result type.
    case e: Throwable => {
      Basicfuns.print_error_fail(e.getMessage)
      List(); // just make the compiler happy
    }
  }

  private def theoremsFromExtDecl(extDecl: Extdeclaration): List[Theorem] = {
    val proc = extDecl.declprocdecl.proc
    val fpl = extDecl.declprocdecl.fpl
    // The call passes the formal parameters themselves as actual parameters, so the theorem speaks
    // of the declared parameter names.
    val apl: Apl = new Apl(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams)
    val properties = extDecl.declpropertylist
    val contracts = filterContracts(properties)
    contracts.map(contract => theoremFromContract(contract, proc, apl))
  }

  def filterContracts(properties: List[Property]): List[Property] =
    properties.filter(property => {
      property.partialcontractp || property.totalcontractp || property.totalstructcontractp || property.totalwfcontractp || property.partialrgicontractp || property.totalrgicontractp
    })

  /**
   *
   * A theorem created from the contract of the procedure 'foo'
   * with no precondition and postcondition 'true' looks like this:
   * {{{foo() dia(true)}}}
   *
   * A theorem created from the contract of a recursive procedure 'bar'
   * with a precondition 'precond' and postcondition 'postcond' looks like this:
   * {{{precond -> dia('$struct bar; bar()', postcond)}}}
   */
  def theoremFromContract(contract: Property, proc: Proc, apl: Apl): Theorem = {
    val theoremname: String = contract.name
    // A precondition equal to true_op is dropped, which leaves an empty antecedent as in the foo
    // example above.
    val ant = if (contract.precond == GlobalSig.true_op) Nil else List(contract.precond)
    val prog = createProg(contract, proc, apl)
    val container = createContainer(contract, prog)
    val suc = List(container)
    val theoremseq = TreeConstrs.mkseq(ant, suc)
    val theoremcomment = "Axiom was automatically created from Contract"
    Theorem(theoremname, theoremseq, Nil, theoremcomment)
  }

  def createProg(contract: Property, proc: Proc, apl: Apl): Prog = {
    if (contract.partialcontractp || contract.totalcontractp || contract.partialrgicontractp || contract.totalrgicontractp)
      Call(proc, apl)
    else if (contract.totalstructcontractp || contract.totalwfcontractp) {
      // The assertion is scoped to the proof of this contract alone and carries the contract's
      // structbound, for the wf kind as well as the struct kind.
      val inductAssertion: Assertion = if (contract.totalstructcontractp) StructAssertion(ProofScope(List(contract.name)), contract.structbound)
      else WfAssertion(ProofScope(List(contract.name)), contract.structbound)
      val inductAnnotation = new Annotated(None, None, List(inductAssertion), None)
      // The annotation is composed in front of the call, which gives the '$struct bar; bar()'
      // form.
      Comp(inductAnnotation, Call(proc, apl))
    } else throw new IllegalArgumentException("Unknown contract Type: " + contract.getClass)
  }

  def createContainer(contract: Property, prog: Prog): Expr = {
    // Partial contracts get a box, and the three total kinds get an sdia. The rely-guarantee kinds
    // use rg modalities over prog.vars with the contract's rely, guar and inv, and the rg diamond
    // also takes true_op in one extra position.
    if (contract.partialcontractp) ExprConstrs.mkbox(prog, contract.postcond, ExceptionSpecification.default_dia)
    else if (contract.totalcontractp || contract.totalstructcontractp || contract.totalwfcontractp) ExprConstrs.mksdia(prog, contract.postcond, ExceptionSpecification.default_dia)
    else if (contract.partialrgicontractp) ExprConstrs.mkrgbox(prog.vars, contract.rely, contract.guar, contract.inv, prog, contract.postcond, ExceptionSpecification.default_dia)
    else if (contract.totalrgicontractp) ExprConstrs.mkrgdia(prog.vars, contract.rely, contract.guar, contract.inv, GlobalSig.true_op, prog, contract.postcond, ExceptionSpecification.default_dia)
    else throw new IllegalArgumentException("Unknown contract Type: " + contract.getClass)
  }

}
