/*
 * Instantiates a pattern program under a metavariable match by recursing over the program
 * constructs. Each Pat* node becomes its concrete counterpart, built from instantiated
 * subprograms, tests, assignments, declarations and parameter lists. Program and
 * parallel-assignment metavariables take their instance from the match, and concrete leaves pass
 * through. Procedures, mover types, fairness options and throw types are copied without
 * instantiation. The ten interleaving-parallel pattern kinds all map onto IntPar and differ only
 * in a boolean flag and a precedence value.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.prog._
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

trait ApplyPatMatchPatProg {
  this: PatProg =>
  def apply_patmatch(subst: MVMatch): Prog = {
    this match {
      // A literal parallel assignment. Each assignment is instantiated on its own, including the
      // type check done by PatAssign.
      case PatParasg1(patassignlist1) => {
        Parasg1(patassignlist1.map(_.apply_patmatch(subst)))
      }

      // A parallel-assignment metavariable sits between two literal assignment lists. Its instance
      // is destructured as a Parasg1, and its assignments are spliced in between. Example: [x :=
      // a], mv, [y := b] with mv bound to Parasg1([z := c]) gives Parasg1([x := a', z := c, y :=
      // b']).
      case PatParasg3(patassignlist1, parasgmv, patassignlist2) => {
        val sasglist1 = patassignlist1.map(_.apply_patmatch(subst))
        val sasglist2 = patassignlist2.map(_.apply_patmatch(subst))
        val Parasg1(assignlist) = orl(Mv.getMatchingParasg(subst, parasgmv),
          throw Typeerror(List("apply_patmatch: No instance for " + parasgmv.parasgmvsym.name)))
        Parasg1(sasglist1 ::: assignlist ::: sasglist2)
      }

      // A bare parallel-assignment metavariable is replaced by its instance as a whole.
      case v: Parasgmv => {
        orl(Mv.getMatchingParasg(subst, v),
          throw Typeerror(List("apply_patmatch: No instance for " + v.parasgmvsym.name)))
      }

      case PatComp(patprog1, patprog2) => {
        val sprog1 = patprog1.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        Comp(sprog1, sprog2)
      }

      // The else branch is optional; mapping it keeps None as None, so a missing else stays
      // missing.
      case PatIf0(patbxp, patprog1, optpatprog2) => {
        val sbx = patbxp.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val soptprog2 = optpatprog2.map(_.apply_patmatch(subst))
        If0(sbx, sprog1, soptprog2)
      }

      case PatItlif0(patbxp, patprog1, optpatprog2) => {
        val sbx = patbxp.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val soptprog2 = optpatprog2.map(_.apply_patmatch(subst))
        Itlif0(sbx, sprog1, soptprog2)
      }

      case PatWhile(patbxp, patprog) => {
        val sbx = patbxp.apply_patmatch(subst)
        val sprog = patprog.apply_patmatch(subst)
        While(sbx, sprog)
      }

      case PatItlwhile(patbxp, patprog) => {
        val sbx = patbxp.apply_patmatch(subst)
        val sprog = patprog.apply_patmatch(subst)
        Itlwhile(sbx, sprog)
      }

      case PatLoop(patprog, patcxp) => {
        val sprog = patprog.apply_patmatch(subst)
        val scx = patcxp.apply_patmatch(subst)
        Loop(sprog, scx)
      }

      // The called procedure is kept as written. Only the parameter list is instantiated, and
      // PatApl requires every out parameter to become a variable.
      case PatCall(proc, patapl) => {
        val spl = patapl.apply_patmatch(subst)
        Call(proc, spl)
      }

      // Like PatCall, but patcxp is instantiated as well and passed as Bcall's third argument.
      case PatBcall(proc, patapl, patcxp) => {
        val spl = patapl.apply_patmatch(subst)
        val scx = patcxp.apply_patmatch(subst)
        Bcall(proc, spl, scx)
      }

      // The declaration list goes through PatVdl, so it may contain a declaration-list
      // metavariable that expands to several declarations.
      case PatLet(patvdl, patprog) => {
        val svrdl = patvdl.apply_patmatch(subst)
        val sprog = patprog.apply_patmatch(subst)
        Let(svrdl, sprog)
      }

      case PatItllet(patvdl, patprog) => {
        val svrdl = patvdl.apply_patmatch(subst)
        val sprog = patprog.apply_patmatch(subst)
        Itllet(svrdl, sprog)
      }

      // A program metavariable takes its instance from the match; orl falls back to a Typeerror
      // naming it.
      case v: Progmv =>
        orl(Mv.getMatchingProg(subst, v),
          throw Typeerror(List("apply_patmatch: No instance for " + v.progmvsym.name)))

      // Skip and Abort, and Pblocked further down, hold no metavariables and are returned
      // unchanged.
      case Skip =>
        Skip

      case Abort =>
        Abort

      // The four components are instantiated independently. The chosen variables go through PatVl,
      // so each of them is a variable or comes from a variable-list instance.
      case PatChoose(patchoosevl, patsimplebxp, patprog, patprog2) => {
        val svl = patchoosevl.apply_patmatch(subst)
        val sbx = patsimplebxp.apply_patmatch(subst)
        val sprog = patprog.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        Choose(svl, sbx, sprog, sprog2)
      }

      case PatItlchoose(patchoosevl, patsimplebxp, patprog, patprog2) => {
        val svl = patchoosevl.apply_patmatch(subst)
        val sbx = patsimplebxp.apply_patmatch(subst)
        val sprog = patprog.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        Itlchoose(svl, sbx, sprog, sprog2)
      }

      // patoptrgfair is passed through without instantiation, so it has to be concrete already in
      // the pattern.
      case PatForall(patforallvl, patsimplebxp, patprog, patoptrgfair) => {
        val svl = patforallvl.apply_patmatch(subst)
        val sbx = patsimplebxp.apply_patmatch(subst)
        val sprog = patprog.apply_patmatch(subst)
        Forall(svl, sbx, sprog, patoptrgfair)
      }

      case Pblocked =>
        Pblocked

      case PatPstar(patprog) => {
        val sprog = patprog.apply_patmatch(subst)
        Pstar(sprog)
      }

      case PatWhen(patprog) => {
        val sprog = patprog.apply_patmatch(subst)
        When(sprog)
      }

      // The fifth IntPar argument is true for the Ipar kinds and false for the Nfipar kinds. The
      // sixth follows the kind's suffix: none gives PrecSame, l gives PrecLeft, r gives PrecRight,
      // lb gives PrecLeftBlocked and rb gives PrecRightBlocked. Example: PatNfiparlb yields
      // IntPar(..., false, PrecLeftBlocked).
      case PatIpar(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, true, PrecSame)
      }

      case PatIparl(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, true, PrecLeft)
      }

      case PatIparr(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, true, PrecRight)
      }

      case PatIparlb(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, true, PrecLeftBlocked)
      }

      case PatIparrb(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, true, PrecRightBlocked)
      }

      // The five Nfipar kinds mirror the five Ipar kinds above, with the fifth IntPar argument set
      // to false.
      case PatNfipar(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, false, PrecSame)
      }

      case PatNfiparl(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, false, PrecLeft)
      }

      case PatNfiparr(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, false, PrecRight)
      }

      case PatNfiparlb(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, false, PrecLeftBlocked)
      }

      case PatNfiparrb(patlbl1, patprog1, patlbl2, patprog2) => {
        val slb1 = patlbl1.apply_patmatch(subst)
        val sprog1 = patprog1.apply_patmatch(subst)
        val slb2 = patlbl2.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        IntPar(slb1, sprog1, slb2, sprog2, false, PrecRightBlocked)
      }

      // Rpar, Spar, Apar, Por and Itlpor each keep their own constructor; only their two
      // subprograms are instantiated, left before right.
      case PatRpar(patprog1, patprog2) => {
        val sprog1 = patprog1.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        Rpar(sprog1, sprog2)
      }

      case PatSpar(patprog1, patprog2) => {
        val sprog1 = patprog1.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        Spar(sprog1, sprog2)
      }

      case PatApar(patprog1, patprog2) => {
        val sprog1 = patprog1.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        Apar(sprog1, sprog2)
      }

      case PatAwait(patsimplebxp) => {
        val sbxp = patsimplebxp.apply_patmatch(subst)
        Await(sbxp)
      }

      case PatPor(patprog1, patprog2) => {
        val sprog1 = patprog1.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        Por(sprog1, sprog2)
      }

      case PatItlpor(patprog1, patprog2) => {
        val sprog1 = patprog1.apply_patmatch(subst)
        val sprog2 = patprog2.apply_patmatch(subst)
        Itlpor(sprog1, sprog2)
      }

      // The mover type is copied unchanged; only the test and the body are instantiated.
      case PatAtomic(patmovertype, patsimplebxp, patprog) => {
        val sbxp = patsimplebxp.apply_patmatch(subst)
        val sprog = patprog.apply_patmatch(subst)
        Atomic(patmovertype, sbxp, sprog)
      }

      case PatExprprog(patfma) => {
        val sfma = patfma.apply_patmatch(subst)
        Exprprog(sfma)
      }

      // PatCP already wraps a concrete program, which is returned as it is, with no instantiation.
      case PatCP(prog) =>
        prog

      /* Exceptions */

      case PatThrow0(patop, typ) =>
        // The thrown operation is instantiated, while typ is copied as written in the pattern.
        Throw0(patop.apply_patmatch(subst), typ)

      // The handler list goes through PatEhl, so a handler-list metavariable is replaced by its
      // whole instance.
      case PatTryCatch(patprog, patehl) =>
        TryCatch(patprog.apply_patmatch(subst), patehl.apply_patmatch(subst))
    }
  }
}
