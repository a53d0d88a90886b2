/*
 * Collects, with their locations, the names a PreSpec introduces: theorem names, lemma-variant
 * names, strengthened-theorem names, declaration names, contract names, and theorem names listed
 * in the proof scopes of assertions. Those assertions come from specassertions and from
 * annotations in the program bodies of four declaration kinds. collectAllTheoremNames concatenates
 * the groups, and the private helpers walk from declaration to annotation to assertion to scope.
 */
package kiv.parser

trait TheoremNamesPreSpec {
  // Self-type: this can only be mixed into PreSpec, whose allPreTheorems, declarations, contracts
  // and specassertions are read below.
  this: PreSpec =>

    protected def collectAllTheoremNames: List[StringAndLocation] = {
      val namesFromTheorems = allPreTheorems.flatMap { theorem =>
        val theoremName = theorem.theoremname
        val variantNames = theorem.prelemmavariants.map(variant => variant.variantName)
        // Only contract theorems add a third name, the theorem they strengthen.
        val contractNames = theorem match {
          case contractTheorem: PreContractTheorem =>
            List(contractTheorem.theoremtostrengthen)
          case _ => List()
        }
        // For each theorem: its own name first, then the variant names, then any strengthened
        // theorem.
        theoremName :: (variantNames ++ contractNames)
      }
      val declarationNames = declarations.map(decl => decl.declname)
      val annotationTheoremNames = getAllTheoremNamesFromDecls(declarations)
      val specassertionTheoremNames = getAllTheoremNamesFromAssertions(specassertions)

      val contractTheoremNames = contracts.map(contract => contract.declname)

      // The result follows group order and is not deduplicated, so a name occurring twice appears
      // twice.
      namesFromTheorems ++ declarationNames ++ annotationTheoremNames ++ specassertionTheoremNames ++ contractTheoremNames
    }

    private def getAllTheoremNamesFromDecls(decls: List[PreDeclaration]): List[StringAndLocation] = {
      decls.flatMap(getAllTheoremNamesFromDecl)
    }

    private def getAllTheoremNamesFromDecl(decl: PreDeclaration): List[StringAndLocation] = {
      val assertions = getAllAssertionsFromDecl(decl)
      getAllTheoremNamesFromAssertions(assertions)
    }

    private def getAllAssertionsFromDecl(decl: PreDeclaration): List[PreAssertion] = {
      getAllAnnotationsFromDecl(decl).flatMap(_.assertions.assertionlist)
    }
    // Only these four declaration kinds carry a program body; any other kind yields no
    // annotations.
    private def getAllAnnotationsFromDecl(decl: PreDeclaration): List[PreAnnotated] = decl match{
      case PreASMDeclaration(_, _, _, _, _, progbody, _, _) => progbody.getAllPreAnnotations
      case PreAutomatonDeclaration(_, _, _, _, _, _, _, progbody) => progbody.getAllPreAnnotations
      case PreRegularDeclaration(_, PreProcdecl(_, _, progbody), _) => progbody.getAllPreAnnotations
      case PreExtDeclaration(_, PreProcdecl(_, _, progbody), _, _) => progbody.getAllPreAnnotations
      //the other declarations cannot contain annotations (which contain proofs)!
      case _ => List()
    }

    private def getAllTheoremNamesFromAssertions(assertions: List[PreAssertion]): List[StringAndLocation] = {
      assertions.flatMap{ 
        // Yields the scope names, then the names from the optional followup (recursively), then
        // the contract name last, because ++ binds tighter than :+.
        case PreApplyContractassert(scope, _, _, contractname, _, followup, _) =>
          getAllTheoremNamesFromAssertionScope(scope) ++
            getAllTheoremNamesFromAssertions(followup.toList) :+
            contractname
        case PreCallassert(scope, _) => getAllTheoremNamesFromAssertionScope(scope)
        case PreSkipCallassert(scope, _) => getAllTheoremNamesFromAssertionScope(scope)
        case PreWfassert(scope, _, _) => getAllTheoremNamesFromAssertionScope(scope)
        case PreStructassert(scope, _, _) => getAllTheoremNamesFromAssertionScope(scope)
        case PreInvassert(scope, _, _, _, _) => getAllTheoremNamesFromAssertionScope(scope)
        case PreCutassert(scope, _, _) => getAllTheoremNamesFromAssertionScope(scope)
        case _ => List()
      }
    }

    private def getAllTheoremNamesFromAssertionScope(scope: PreAssertionScope): List[StringAndLocation] = {
      scope match {
        // Only a proof scope lists theorem names; other scopes give none.
        case PreProofScope(_, theoremnames) => theoremnames
        case _ => List()
      }
    }

}
