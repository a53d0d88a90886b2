package kiv.signature

import kiv.prog.Proc
import kiv.expr.{NumOp, Op, Xov}
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._
import kiv.util.StringFct
import kiv.expr.Outfixsym


trait CheckSigSignature { this: Signature =>

  /*3. Signature check routines. */
  /*****************************************************************************/

  /* signature_confls returns a triple (xsortsyms, (dupsyms, dupop-ops-list)) with
     - xsortsyms: all sorts occurring as sorts in ops, xovs and procs but are
                  not introduced via sortdeclaration
                  (only computed if checkopvarproc_sortsdefined is set)
     - dupsyms: all xov and fct symbols that have same name as procs or
                where introduced with a different type before.
     - dupop-ops-list: all op symbols that have conflicting declarations
     A signature is correct, if all three lists are nil.
  */
  def signature_confls(checkopvarproc_sortsdefined: Boolean): (List[Symbol], (List[Symbol], List[(Symbol, List[Op])])) = {
    val sortsyms = (sortlist ::: SigdefConstrs.predef_sig.sortlist) map (x => x.sortsym)
    val oplist = constlist.filterType[Op] ::: fctlist ::: prdlist ::: poplist
    val opsyms = oplist.map(x => x.opsym)
    // Ops with priority 16, or non-outfix priority-1 ops taking one argument, are left out here,
    // so a variable may share their name without being reported.
    val nonpostmethodopsyms = oplist.filterNot(x => x.prioint == 16 || (x.prioint == 1 && !Outfixsym.outfixsymp(x.opsym) && x.typ.typelist.length == 1)).map(x => x.opsym)

    val sortsymsofops = if (checkopvarproc_sortsdefined)
      FlatMap((x: NumOp) => x.typ.sorts_of_type, oplist) ::: FlatMap((x: Op) => x.typ.sorts_of_type, poplist) ::: FlatMap((x: Xov) => x.typ.sorts_of_type, varlist) ::: FlatMap((x: Proc) => x.proctype.sorts_of_proctype, proclist) map (x => x.sortsym)
    else Nil
    // Predefined sorts count as declared because they were added to sortsyms above.
    val xsortsyms = if (checkopvarproc_sortsdefined) distinct_eq(detdifference_eq(sortsymsofops, sortsyms)) else Nil
    val procsyms = distinct_eq(proclist map (x => x.procsym))
    val varsyms = {
      // Each variable also adds its name with trailing digits trimmed (x12 gives x), so a variable
      // x12 clashes with an op named x.
      val vpairs = varlist flatMap (v =>
        List(
          (v.xovsym, v.typ),
          (Symbol(StringFct.trim_final_digits(v.xovsym.name)), v.typ)))
      fsts(vpairs.distinct)
    }
    val dupvarsyms = get_duplicates_eq(varsyms)
    val dupprocsyms = get_duplicates_eq(procsyms)

    val illegalxovfcts_and_sortprocs = detunion_eq(detintersection_eq(varsyms, nonpostmethodopsyms),
      detintersection_eq(sortsyms, procsyms))

    val illegalopprocs = detintersection_eq(opsyms, procsyms)
    val dupsyms = detunion_eq(dupvarsyms, detunion_eq(dupprocsyms, detunion_eq(illegalxovfcts_and_sortprocs, illegalopprocs)))
    val dupopsyms = distinct_eq(get_duplicates_eq(opsyms))

    val dupsym_ops_list = dupopsyms flatMap
      (dupopsym => {
        val ops = oplist filter (op => op.opsym == dupopsym)
        val outfixp = Outfixsym.outfixsymp(dupopsym)
        // For "not", only declarations that are not a one-argument function type with priority -1
        // are reported.
        val allconflops = if (ops.isEmpty) Nil else (if (dupopsym.name == "not")
          ops.filter(op => op.prioint != -1 || !op.typ.funtypep || op.typ.typelist.length != 1) //special treatment of "not"
        else ops.head.confl_ops_loop(ops.tail, outfixp))
        // A symbol whose declarations are all pairwise overloadable yields no entry.
        if (allconflops.isEmpty) Nil else List((dupopsym, distinct_eq(allconflops)))
      })
    if (!xsortsyms.isEmpty || !dupsyms.isEmpty || !dupsym_ops_list.isEmpty) {
      val zz = 1
    }
    (xsortsyms, (dupsyms, dupsym_ops_list))
  }

}
