/*
 * Rebuilds a DataASMRefinementSpec6 from a positional array of loaded field values. convertLoad
 * pairs a field count with a converter function that casts each array slot to its expected type in
 * a fixed order. The converter then derives the available submachines from the loaded spec list
 * and passes everything, in constructor order, to DataASMRefinementSpec6.
 */
package kiv.spec

import kiv.expr.Expr

object DataASMRefinementSpec5 {
  /**
   * The 26 equals the number of slots the function reads, indices 0 to 25. An array shorter than
   * that fails with an index error, and a slot holding a value of the wrong class fails its cast.
   */
  def convertLoad(): (Int, Array[Any] => Any) = (26, (fields: Array[Any]) => {val specname = fields(0).asInstanceOf[String]
                                                  val exportspec = fields(1).asInstanceOf[DataASMSpec7]
                                                  val importspec = fields(2).asInstanceOf[DataASMSpec7]
                                                  // Because of erasure, casts to List check only that
                                                  // the value is a List, not its element type. A wrong
                                                  // element type surfaces later, where an element is
                                                  // used.
                                                  val procmapping = fields(3).asInstanceOf[List[ProcOrProgMapping]]
                                                  val abstraction = fields(4).asInstanceOf[Expr]
                                                  val internalequivalence = fields(5).asInstanceOf[Option[Expr]]
                                                  val crashrestriction = fields(6).asInstanceOf[Option[Expr]]
                                                  val csignature = fields(7).asInstanceOf[kiv.signature.Csignature]
                                                  val obligations = fields(8).asInstanceOf[List[Theorem]]
                                                  val theoremlist = fields(9).asInstanceOf[List[Theorem]]
                                                  val contracttheoremlist = fields(10).asInstanceOf[List[ContractTheorem]]
                                                  val lemmavariantlist = fields(11).asInstanceOf[List[kiv.lemmabase.LemmaVariant]]
                                                  val gentheoremlist = fields(12).asInstanceOf[List[Theorem]]
                                                  // This value is used twice: as stored, and as the
                                                  // source for the derived submachines below.
                                                  val speclist = fields(13).asInstanceOf[List[Spec]]
                                                  val decllist = fields(14).asInstanceOf[List[kiv.prog.Anydeclaration]]
                                                  val annotations = fields(15).asInstanceOf[List[LabelAssertions2]]
                                                  val labassertions = fields(16).asInstanceOf[List[LabelRangedAssertions0]]
                                                  val speccomment = fields(17).asInstanceOf[String]
                                                  val specparamsignature = fields(18).asInstanceOf[kiv.signature.Signature]
                                                  val specparamaxioms = fields(19).asInstanceOf[List[kiv.proof.Seq]]
                                                  val specparamdecls = fields(20).asInstanceOf[List[kiv.prog.Anydeclaration]]
                                                  val specsignature = fields(21).asInstanceOf[kiv.signature.Signature]
                                                  val specgens = fields(22).asInstanceOf[List[Gen]]
                                                  val specaxioms = fields(23).asInstanceOf[List[kiv.proof.Seq]]
                                                  val specdecls = fields(24).asInstanceOf[List[kiv.prog.Anydeclaration]]
                                                  // Slot 25 is the last field read. Its index must
                                                  // stay one below the count returned with the
                                                  // function.
                                                  val speclabels = fields(25).asInstanceOf[List[LabelVars1]]
                                                  // submachines are not stored; they are recomputed from the loaded specs
                                                  val availablesubmachines_direct = speclist.flatMap(kiv.parser.Machine.spec2machine)
                                                  // The arguments follow the array order, except that
                                                  // the derived submachines are inserted directly
                                                  // after speclist.
                                                  DataASMRefinementSpec6(specname, exportspec, importspec, procmapping, abstraction, internalequivalence, crashrestriction, csignature, obligations, theoremlist, contracttheoremlist, lemmavariantlist, gentheoremlist, speclist, availablesubmachines_direct, decllist, annotations, labassertions, speccomment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)})
}
