package kiv.dataasm.reductions

import kiv.dataasm._
import kiv.dataasm.reductions.AtomicityInference._
import kiv.expr._
import kiv.printer.Prettyprint.xformat
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.spec.{DataASMReductionOption, DataASMSpec7, SophisticatedReductions}
import kiv.util.ScalaExtensions._
import kiv.util.{Typeerror, Usererror}
import kiv.util.Primitive.{detdifference_eq, detintersection_eq}

/**
  * A class for inferring atomicity of PExprs with respect to the data_asm modifies framework. It can infer
  * the mover type of expressions via pattern matching, using previously inferred mover types of subprograms and given
  * mover type patterns.
  */
class AtomicityInference(private val moverPatterns : List[MoverPattern], private val threadid : Xov, private val options : List[DataASMReductionOption]) {
  /**
   * This enables the combined guard for If0 and is passed to every combineAtomicSeq.
   */
  private val sophisticatedp = options.contains(SophisticatedReductions)

  lazy val readExprMoverPatterns: List[ReadExpressionMoverPattern] =
    moverPatterns.filterType[ReadExpressionMoverPattern]
  lazy val writeExprMoverPatterns: List[WriteExpressionMoverPattern] =
    moverPatterns.filterType[WriteExpressionMoverPattern]
  lazy val atomicMoverPatterns: List[AtomicMoverPattern] =
    moverPatterns.filterType[AtomicMoverPattern]
  lazy val callMoverPatterns: List[CallMoverPattern] =
    moverPatterns.filterType[CallMoverPattern]

  /**
    * Computes the mover type of an expression using pattern matching on the given mover patterns and, if no
    * pattern matches, on the structure of the expression.
    * Throws a Usererror if the kind of the expression is unknown.
    * @param expr An Expr
    * @param isWrite Indicates whether the expression is evaluated in a write context (lhs of an assignment)
    * @return The mover type of the expression
    */
  def exprMoverType(expr: Expr, isWrite: Boolean): AtomicMoverType = {
    val directMovertypes =
      if(isWrite) {
        writeExprMoverPatterns.flatMap(_.matches(expr))
      } else {
        readExprMoverPatterns.flatMap(_.matches(expr))
      }
    // If any pattern for the context matches, its type is final and the structural rules below are
    // skipped.
    val atomicType = AtomicMoverType.least_upper_bound(directMovertypes)

    if(atomicType.isDefined) atomicType.get
    else expr match {
      // A variable with no matching pattern is NoMover. Ownership patterns added by
      // withLocalVariableOwnership make local variables both-movers.
      case _ : Xov => NoMover
      case _ : InstOp => BothMover
      case ap : Ap =>
        val newmovertype = exprMoverType(ap.fct, isWrite)
        // The list always holds the function's own type, so it is never empty. The function and
        // all arguments are evaluated in the same read or write context.
        val movertypes = newmovertype :: (ap.termlist map (x => exprMoverType(x, isWrite)))
        AtomicMoverType.greatest_lower_bound(movertypes).get
      case _ => throw Usererror(xformat("Unknown expr ~A in AtomicityInference.exprMoverType.", expr))
    }

  }

  /**
   * Only plain expressions have a mover type; programs and PAps raise a Typeerror.
   */
  def readMoverType(pexpr : PExpr) : AtomicMoverType = pexpr match {
    case e : Expr => exprMoverType(e, isWrite = false)
    case p : Prog => throw Typeerror(xformat("Error while calculating read mover type of expression: pexpr ~A is a Prog.", p))
    case ap : PAp => throw Typeerror(xformat("Error while calculating read mover type of expression: pexpr ~A is a PAp.", ap))
  }
  def writeMoverType(pexpr : PExpr) : AtomicMoverType = pexpr match {
    case e : Expr => exprMoverType(e, isWrite = true)
    case p : Prog => throw Typeerror(xformat("Error while calculating read mover type of expression: pexpr ~A is a Prog.", p))
    case ap : PAp => throw Typeerror(xformat("Error while calculating read mover type of expression: pexpr ~A is a PAp.", ap))
  }

  /**
   * This yields only Some(BothMover) or None, never another mover type. A call without parameters
   * gives Some(BothMover).
   */
  private def moverType(apl: Apl): Option[AtomicMoverType] = {
    val movertypes = (apl.avalueparamsAsExprs map (x => List(readMoverType(x)))) ++
        ((apl.avarparams ++ apl.aoutparams) map { p => List(readMoverType(p), writeMoverType(p)) })
    if(movertypes.flatten.forall(_ == BothMover)) Some(BothMover) else None
  }

  def moverType(vdecl : Vdecl) : AtomicMoverType = vdecl match {
    case vardecl : Vardecl =>
      // A Vardecl is matched against atomic patterns as a single assignment of its term. A
      // non-Expr term raises a Typeerror.
      val letAsg = Parasg1(List(Asg(vardecl.vari, vardecl.term match {
        case expr : Expr => expr
        case e => throw Typeerror(xformat("Error while calculating mover type of Vdecl: term ~A is not an Expr.", e))
      })))
      //check wether there is a special pattern for this Vardecl, otherwise use standard reduction
      AtomicMoverType.least_upper_bound(atomicMoverPatterns.flatMap(_.matches(letAsg))) getOrElse {
        readMoverType(vardecl.term)
      }
    // A random declaration reads nothing, so it is a both-mover.
    case _ : Rvardecl => BothMover
  }

  def withLocalVariableOwnership(vars: List[Xov]) : AtomicityInference = {
    // This returns a new instance and leaves this one unchanged. Its pattern lists are filtered
    // again from the extended list.
    new AtomicityInference(moverPatterns ::: vars.flatMap(AtomicityInference.ownershipMoverPattern), threadid, options)
  }
  def withLocalVariableOwnership(decl: Opdeclaration0, fullstate: List[Xov]) : AtomicityInference = {
    val fpl = decl.declprocdecl.fpl
    // Value parameters are always local. Var and out parameters count as local only if they are
    // not part of fullstate.
    val localVars = fpl.fvalueparams ::: detdifference_eq(fpl.fvarparams ::: fpl.foutparams, fullstate)
    withLocalVariableOwnership(localVars)
  }

  /*
  Checks if a program can be classified as an atomic block using pattern matching on the mover type.
   */
  def inferIfAtomic(prog : PExpr) : Option[Atomic] =
    AtomicMoverType.least_upper_bound(atomicMoverPatterns flatMap (_.matches(prog))) map {
      case mvType => prog match {
        case Atomic(progMvType, guard, pprog) =>
          Atomic(AtomicMoverType.least_upper_bound(progMvType, mvType), guard, pprog)
        case _ => Atomic(mvType, GlobalSig.true_op, prog)
      }
    }

  /**
    * Converts programs into atomic blocks by using pattern matching. Also, it reduces the size of atomic programs by
    * pulling the atomic declaration towards the root of the program. If a block is declared atomic, this method does
    * neither verify that this declaration is valid, nor that it is maximal.
    *
    * @param prog The program to be converted into an atomic program
    * @param decls a map of procedure declarations
    * @param sameStepAdditionalMoverType An atomic mover type that should be added to the resulting atomic block if possible,
    *                                without changing the reduction by more than one atomic step. E.g. Itlpor(a,b)
    *                                is allowed as prog in this method, which is not allowed in an atomic block.
    *                                If sameStepAdditionalMoverType is set, it has to guarantee the resulting program to be
    *                                inside the same atomic block, before pulling the Atomic-declaration towards the root.
    *                                Note, that sameStepAdditionalMoverType doesn't do anything when prog is a subprogram
    *                                that would result in a valid atomic block even without sameStepAdditionalMoverType.
    *                                In this case, an additional sameStepAdditionalMoverType would only have effects outside prog.
    *                                sameStepAdditionalMoverType should be called by constructs that contain either-or semantics.
    * @return An expression that contains as many inferred Atomic-annotations as possible.
    */
  def inferAtomicBlocks(prog : PExpr, decls : Map[Proc, Procdecl], calls : Calls, sameStepAdditionalMoverType: Option[AtomicMoverType] = None) : PExpr = {
    // Branches that must finish the current atomic block use the first helper. The either-or
    // constructs pass the additional type on with the second.
    val recursiveCallWithoutAdditionalMoverType = inferAtomicBlocks(_: PExpr, decls, calls, None)
    val recursiveCallWithAdditionalMoverType = inferAtomicBlocks(_: PExpr, decls, calls, sameStepAdditionalMoverType)
    // Atomic mover patterns take precedence over all structural rules below.
    inferIfAtomic(prog) getOrElse {
      prog match {
        //generate Atomic if possible
        case Skip | Abort => Atomic(BothMover, GlobalSig.true_op, prog)
        case Labeled3(l, p, o, s, Some(b0)) =>
          val b = recursiveCallWithAdditionalMoverType(b0)
          b match {
            case Atomic(mv, g, b2) =>
              Atomic(mv, g, Labeled3(l, p, o, s, Some(b2)))
            case n => Labeled3(l, p, o, s, Some(n))
          }
        case Annotated(Some(l), a, as, Some(b0)) =>
          val b = recursiveCallWithAdditionalMoverType(b0)
          b match {
            case Atomic(mv, g, b2) =>
              Atomic(mv, g, Annotated(Some(l), a, as, Some(b2)))
            case n => Annotated(Some(l), a, as, Some(n))
          }
        case Atomic(movertype, guard, prog) =>
          // The declared type is joined with the inferred inner type, and only then met with the
          // additional type.
          val recursiveResult = recursiveCallWithoutAdditionalMoverType(prog) // no both-assertions, since we're already in an atomic block
          recursiveResult match {
            case Atomic(childProgMovertype, _, childProg) =>
              Atomic(
                AtomicMoverType.greatest_lower_bound(
                  AtomicMoverType.least_upper_bound(movertype, childProgMovertype) ::
                    sameStepAdditionalMoverType.toList).get,
                guard,
                childProg
              )
            case other =>
              Atomic(
                AtomicMoverType.greatest_lower_bound(
                  movertype :: sameStepAdditionalMoverType.toList).get,
                guard,
                prog)
          }
        case comp: Comp =>
          // Leading annotations that carry no program are split off. If the first real statement
          // becomes atomic, they are folded into its block; otherwise they stay in front of it.
          val (annotations, flattened) = comp.flatten_comp span { x => x.annotatedp && x.optProg.isEmpty }

          if(flattened.isEmpty) throw Usererror(xformat("Unexpected annotation at the end of program ~A in inferAtomicBlocks.", prog))
          //Only the first program in the composition can use sameStepAdditionalMoverType,
          // since the other programs have to complete the atomic block
          val newheads: List[PExpr] = recursiveCallWithAdditionalMoverType(flattened.head) match {
            case Atomic(movertype, guard, prog) => List(Atomic(movertype, guard, ProgFct.mk_comp(annotations :+ prog)))
            case other => annotations :+ other
          }
          //For the rest of the composition, complete composition
          val atomicstatements = newheads ++ flattened.tail.map(recursiveCallWithoutAdditionalMoverType)
          // Each sublist is either a run of Atomic blocks or a single non-atomic statement. Only
          // the all-Atomic runs are merged; a lone non-atomic statement fails the equality check
          // and is kept as it is.
          val atomicblocks = splitAtomicBlocks(atomicstatements).flatMap { atomicblock =>
            val filtered = atomicblock.filterType[Atomic]
            if (filtered == atomicblock)
              combineAtomicBlock(filtered)
            else atomicblock
          }
          ProgFct.mk_comp(atomicblocks)

        case Parasg1(assignlist1) =>
          val movertypes = assignlist1 flatMap {
            case asg : Asg =>
              // Left and right sides are taken as returned by shift_var_term_back, so the write
              // pattern sees the shifted left side.
              val (lhs, rhs) = asg.vari.shift_var_term_back(asg.termAsExpr, true)
              writeMoverType(lhs) :: readMoverType(rhs) :: Nil
            case Casg(v,t) => writeMoverType(v) :: readMoverType(t) :: Nil
            // A random assignment only writes, so it has no read type.
            case Rasg(v) => writeMoverType(v) :: Nil
          }
          // A parallel assignment always becomes an Atomic block with guard true.
          Atomic(AtomicMoverType.greatest_lower_bound(movertypes ++ sameStepAdditionalMoverType.toList).get,
            GlobalSig.true_op,
            prog
          )

        case If0(bxp, first, optsecond) =>
          val atomicfirst = recursiveCallWithoutAdditionalMoverType(first)
          // A missing else branch is inferred as Skip, so a one-armed If can still become atomic.
          // The result keeps optsecond empty.
          val second = optsecond.getOrElse(Skip)
          val atomicsecond = recursiveCallWithoutAdditionalMoverType(second)
          val testmover = AtomicMoverType.greatest_lower_bound({
            readMoverType(bxp) :: sameStepAdditionalMoverType.toList
          }.toList).get
          val restmover = AtomicMoverType.combineNondet(atomicfirst, atomicsecond)
          AtomicMoverType.combineSeq(testmover, restmover) match {
            case None => If0(bxp, atomicfirst, if(optsecond.isDefined) Some(atomicsecond) else None)
            case Some(movertype) =>
              // These destructurings assume that combineNondet yields a type only when both
              // branches are Atomic. Otherwise they throw a MatchError.
              val Atomic(_, firstguard, newfirst) = atomicfirst
              val Atomic(_, secondguard, newsecond) = atomicsecond
              // bxp must be an Expr only on this path; the non-atomic result accepts any PExpr.
              if (!bxp.exprp) throw Typeerror(xformat("Invalid If in inferAtomicBlocks: bxp ~A is no Expr.", bxp))
              val simpleBxp: Expr = bxp.toExpr
              val newIf = If0(bxp, newfirst, if(optsecond.isDefined) Some(newsecond) else None)
              // The shared branch guard can be lifted unchanged only if it mentions no variable of
              // the test, because it is evaluated before the test.
              if(firstguard==secondguard && detintersection_eq(firstguard.free, simpleBxp.free).isEmpty){
                Atomic(movertype, firstguard, newIf)
              } else if (sophisticatedp && testmover.movesRight) {
                // combined guard: (bxp && firstguard) || (!bxp && secondguard)
                val combinedGuard = FormulaFct.mk_t_f_dis_simp(
                  FormulaFct.mk_t_f_con(simpleBxp, firstguard),
                  FormulaFct.mk_t_f_con(simpleBxp.negate, secondguard)
                )
                Atomic(movertype, combinedGuard, newIf)
              } else {
                If0(bxp, atomicfirst, if(optsecond.isDefined) Some(atomicsecond) else None)
              }
          }


        case Itlif(bxp, first, second) =>
          val testmover = AtomicMoverType.greatest_lower_bound({
            readMoverType(bxp) :: sameStepAdditionalMoverType.toList
          }.toList).get
          // Only one branch runs, so the test is in the same step as whichever branch runs.
          val atomicfirst = inferAtomicBlocks(first, decls, calls, Some(testmover)) //since itlif is either-or, the test mover type is applied to its children
          val atomicsecond = inferAtomicBlocks(second, decls, calls, Some(testmover))
          AtomicMoverType.combineNondet(atomicfirst, atomicsecond) match {
            case Some(movertype) =>
              val Atomic(_, firstguard, newfirst) = atomicfirst
              val Atomic(_, secondguard, newsecond) = atomicsecond
              if (firstguard == secondguard) {
                // The branches' types already include the test's type, so the test is not
                // sequenced again here.
                Atomic(movertype, firstguard, If(bxp, newfirst, newsecond))
              } else Itlif(bxp, atomicfirst, atomicsecond)
            case None =>
              if (Reduced.isSimpleAtomic(atomicfirst) && Reduced.isSimpleAtomic(atomicsecond)) {
                // Non-combinable but simple branches are still wrapped, as NoMover with guard
                // true.
                Atomic(NoMover, GlobalSig.true_op, If(bxp, atomicfirst, atomicsecond))
              } else
                Itlif(bxp, atomicfirst, atomicsecond)
          }

        case Let(vdl, prog1) =>
          val vdlmovertype = AtomicMoverType.greatest_lower_bound((vdl map moverType) ++ sameStepAdditionalMoverType.toList).get
          val letvars = (vdl map (vdecl => vdecl.vari)).toSet
          //The call to inferAtomicBlocks itself can't produce statements of the type (Let vdl in ...),
          // which could be changed by applying the vdlmovertype.
          // Thus, it is save to use newAtomicityInference for this call.
          val newAtomicityInference = withLocalVariableOwnership(vdl map (_.vari))
          val atomicprog = newAtomicityInference.inferAtomicBlocks(prog1, decls, calls, None)
          AtomicMoverType.combineSeq(vdlmovertype, AtomicMoverType(atomicprog)) match {
            case Some(movertype) =>
              val Atomic(_, guard, newprog) = atomicprog
              //Only Vardecls and Rvardecls that occur free in the guard have to be considered
              val intervars = (guard.free.toSet intersect letvars)
              val relevantvdl = vdl filter { vdecl => intervars contains vdecl.vari }
              val (substvars, substterms) = (relevantvdl.filterType[Vardecl] map (X => (X.vari, X.termAsExpr))).unzip
              val quants = relevantvdl.filterType[Rvardecl] map (_.vari)
              val newguard = FormulaFct.mk_t_f_all(
                quants,
                guard.subst(substvars, substterms, false, false)
              )

              Atomic(movertype, newguard, Let(vdl, newprog))

            case None =>
              //This is needed, since the Itllet might be a subprogram (Let ... (Let .... (Asg) ...))
              Let(vdl, atomicprog)
          }

        case Itllet(vdl, prog1) =>
          val vdlmovertypes = AtomicMoverType.greatest_lower_bound((vdl map moverType) ++ sameStepAdditionalMoverType.toList).get
          val letvars = (vdl map (vdecl => vdecl.vari)).toSet
          val newAtomicityInference = withLocalVariableOwnership(vdl map (_.vari))
          // Unlike Let, the declarations' mover type is passed into the body as the additional
          // type. So the body's own type already includes it, and it is not combined again below.
          val atomicprog = newAtomicityInference.inferAtomicBlocks(prog1, decls, calls, Some(vdlmovertypes))
          AtomicMoverType(atomicprog) match {
            case Some(movertype) =>
              val Atomic(_, guard, newprog) = atomicprog
              //Only Vardecls and Rvardecls that occur free in the guard have to be considered
              val intervars = (guard.free.toSet intersect letvars)
              val relevantvdl = vdl filter { vdecl => intervars contains vdecl.vari }
              val (substvars, substterms) = (relevantvdl.filterType[Vardecl] map (X => (X.vari, X.termAsExpr))).unzip
              val quants = relevantvdl.filterType[Rvardecl] map (_.vari)
              val newguard = FormulaFct.mk_t_f_all(
                quants,
                guard.subst(substvars, substterms, false, false)
              )
              // An atomic Itllet is rebuilt as a plain Let.
              Atomic(movertype, newguard, Let(vdl, newprog))
            case None =>
              //This is needed, since the Itllet might be a subprogram (Let ... (Let .... (Asg;Asg2) ...))
              if(Reduced.isSimpleAtomic(atomicprog)){
                Atomic(NoMover, GlobalSig.true_op, Let(vdl, atomicprog))
              } else Itllet(vdl, atomicprog)
          }

        case Choose(vl, bxp, prog1, prog2) =>
          // The chosen variables are owned locally both in the test and in the branches.
          val newAtomicityInference = withLocalVariableOwnership(vl)
          val bxpmovertype =
            AtomicMoverType.greatest_lower_bound(
              newAtomicityInference.readMoverType(bxp) ::
                sameStepAdditionalMoverType.toList
            ).get
          val atomicprog1: PExpr = newAtomicityInference.inferAtomicBlocks(prog1, decls, calls, None)
          val atomicprog2: PExpr = newAtomicityInference.inferAtomicBlocks(prog2, decls, calls, None)
          val restmovertype = AtomicMoverType.combineNondet(atomicprog1, atomicprog2)
          AtomicMoverType.combineSeq(bxpmovertype, restmovertype) match {
            case Some(movertype) =>
              val Atomic(_, firstguard1, newfirst1) = atomicprog1
              val Atomic(_, secondguard1, newsecond1) = atomicprog2
              if (firstguard1 == secondguard1 && detintersection_eq(firstguard1.free, bxp.free).isEmpty){
                Atomic(movertype, firstguard1, Choose(vl, bxp, newfirst1, newsecond1))
              } else if (newsecond1.abortp && secondguard1.truep) { //No need to consider prog2, if it aborts.
                val intervars = firstguard1.free intersect vl
                val newguard =
                  if(intervars.isEmpty) firstguard1
                  else FormulaFct.mk_t_f_all(intervars, FormulaFct.mk_t_f_imp(bxp, firstguard1))
                Atomic(movertype, newguard, Choose(vl, bxp, newfirst1, newsecond1))
              } else {
                Choose(vl, bxp, atomicprog1, atomicprog2)
              }
            case None => Choose(vl, bxp, atomicprog1, atomicprog2)
          }
        case Itlchoose(vl, bxp, prog1, prog2) =>
          val newAtomicityInference = withLocalVariableOwnership(vl)
          val bxpmovertype =
            AtomicMoverType.greatest_lower_bound(
              newAtomicityInference.readMoverType(bxp) ::
              sameStepAdditionalMoverType.toList
            ).get
          // The test's mover type is pushed into both branches, so combineNondet alone decides the
          // result. An atomic result is rebuilt as Choose, not Itlchoose.
          val atomicprog1: PExpr = newAtomicityInference.inferAtomicBlocks(prog1, decls, calls, Some(bxpmovertype))
          val atomicprog2: PExpr = newAtomicityInference.inferAtomicBlocks(prog2, decls, calls, Some(bxpmovertype))
          AtomicMoverType.combineNondet(atomicprog1, atomicprog2) match {
            case Some(movertype) =>
              val Atomic(_, firstguard1, newfirst1) = atomicprog1
              val Atomic(_, secondguard1, newsecond1) = atomicprog2
              if (firstguard1 == secondguard1 && detintersection_eq(firstguard1.free, bxp.free).isEmpty){
                Atomic(movertype, firstguard1, Choose(vl, bxp, newfirst1, newsecond1))
              } else if (newsecond1.abortp && secondguard1.truep) {
                val intervars = firstguard1.free intersect vl
                val newguard =
                  if(intervars.isEmpty) firstguard1
                  else FormulaFct.mk_t_f_all(intervars, FormulaFct.mk_t_f_imp(bxp, firstguard1))
                Atomic(movertype, newguard, Choose(vl, bxp, newfirst1, newsecond1))
              } else {
                Itlchoose(vl, bxp, atomicprog1, atomicprog2)
              }
            case None =>
              if(Reduced.isSimpleAtomic(atomicprog1) && Reduced.isSimpleAtomic(atomicprog2)) {
                Atomic(NoMover, GlobalSig.true_op, Choose(vl, bxp, atomicprog1, atomicprog2))
              } else Itlchoose(vl, bxp, atomicprog1, atomicprog2)
          }

        case call @ Call(proc, apl) =>
          val movertypes = moverPatterns.filterType[CallMoverPattern] flatMap {p => p.matches(call)}

          AtomicMoverType.least_upper_bound(movertypes) match {
            case Some(movertype0) =>
              val movertype = AtomicMoverType.greatest_lower_bound(movertype0 :: sameStepAdditionalMoverType.toList).get
              // This then is rule (Proc)
              val procdecl = decls(proc)
              val guard = procdecl.prog match {
                case Atomic(_, progGuard, _) => progGuard
                case _ => GlobalSig.true_op
              }
              Atomic(
                movertype,
                guard.subst(procdecl.fpl.allparams, apl.allparamsAsExprs, false, false),
                call
              )
            case _ =>
              val paramMoverTypeLists = moverType(apl)
              val movertypes = paramMoverTypeLists :: sameStepAdditionalMoverType.toList.map(Some(_))
              // When all parameters are both-movers and the additional type is BothMover or
              // absent, the call is a both-mover with guard true, whatever its body is.
              AtomicMoverType.greatest_lower_bound_opt(movertypes) match {
                case Some(BothMover) => Atomic(BothMover, GlobalSig.true_op, call)
                case _ =>
                  decls.get(proc) match {
                    // Calls to procedures without a declaration are left unchanged.
                    case None => prog
                    case Some(procdecl) =>
                      procdecl.prog match {
                        case Atomic(mvtp, guard, _) => // lift from body using rule (Proc)
                          liftCallAtomicBlock(call, guard, mvtp, procdecl.fpl, sameStepAdditionalMoverType, calls)
                        // A single-step body not marked atomic is lifted as NoMover, which can
                        // only be weakened by the additional type.
                        case bodyprog if Utils.isSinglestep(bodyprog) =>
                          // body is a single step operation, but not (yet) marked atomic. Continue as if marked atomic
                          // with NoMover: can't get better, but we might get worse.
                          liftCallAtomicBlock(call, GlobalSig.true_op, NoMover, procdecl.fpl, sameStepAdditionalMoverType, calls)
                        case _ => prog
                      }
                  }
              }
          }

        case While(bxp, prog) =>
          val atomicprog = recursiveCallWithoutAdditionalMoverType(prog)
          val bxpmovertype =
            AtomicMoverType.greatest_lower_bound(
              readMoverType(bxp) ::
                sameStepAdditionalMoverType.toList
            ).get
          // The loop test is sequenced with the body before iterating. If either step yields None,
          // the loop stays non-atomic, though its body may still contain atomic blocks.
          val testprogmovertype = AtomicMoverType.combineSeq(
            bxpmovertype,
            AtomicMoverType(atomicprog)
          )
          val loopmovertype = testprogmovertype.flatMap(AtomicMoverType.combineIter)
          loopmovertype match {
            case Some(movertype) =>
              val Atomic(_, guard1, newprog1) = atomicprog
              Atomic(movertype, guard1, While(bxp, newprog1))
            case None => While(bxp, atomicprog)
          }

        case Por(prog1, prog2) =>
          val atomicprog1 = recursiveCallWithAdditionalMoverType(prog1) //either-or -> additionalMoverType can be applied to both subprograms
          val atomicprog2 = recursiveCallWithAdditionalMoverType(prog2) //either-or -> additionalMoverType can be applied to both subprograms
          AtomicMoverType.combineNondet(atomicprog1, atomicprog2) match {
            case Some(movertype) =>
              val Atomic(_, firstguard1, newfirst1) = atomicprog1
              val Atomic(_, secondguard1, newsecond1) = atomicprog2
              // The merged guard is the disjunction, since either branch may run.
              val newguard = FormulaFct.mk_t_f_dis(firstguard1, secondguard1)
              Atomic(movertype, newguard, Por(newfirst1, newsecond1))
            case None => Por(atomicprog1, atomicprog2)
          }

        case Itlpor(prog1, prog2) =>
          val atomicprog1 = recursiveCallWithAdditionalMoverType(prog1) //either-or -> additionalMoverType can be applied to both subprograms
          val atomicprog2 = recursiveCallWithAdditionalMoverType(prog2) //either-or -> additionalMoverType can be applied to both subprograms
          AtomicMoverType.combineNondet(atomicprog1, atomicprog2) match {
            case Some(movertype) =>
              val Atomic(_, firstguard1, newfirst1) = atomicprog1
              val Atomic(_, secondguard1, newsecond1) = atomicprog2
              val newguard = FormulaFct.mk_t_f_dis(firstguard1, secondguard1)
              // An atomic Itlpor is rebuilt as a plain Por.
              Atomic(movertype, newguard, Por(newfirst1, newsecond1))
            case None =>
              if(Reduced.isSimpleAtomic(atomicprog1) && Reduced.isSimpleAtomic(atomicprog2)) {
                Atomic(NoMover, GlobalSig.true_op, Por(atomicprog1, atomicprog2))
              } else Itlpor(atomicprog1, atomicprog2)
          }

        // Any other program constructs are rejected.
        case _ => throw Usererror(List(xformat("Invalid program ~A in AtomicityInference", prog)))
      }
    }
  }

  /**
    * Justification of the lifting of Atomic blocks out of calls: Rule (Proc) guarantees the validity of declaring
    * the call atomic - but only if the modifies declaration of the procedure is exactly the same as the modifies declaration
    * of the actual call. Without checking for this equality, an Inc(that - smaller mpdifies - than this) would
    * mistakenly be marked Atomic [...] by checking that {true} x:=that [...] is valid in the caller.
    * The restriction that the additionalMoverType has to be both, is needed since calls shouldn't are only allowed to
    * be not inside an atomic block, when global variables are involved. If the validity of this atomic block is
    * checked within the caller, global variables have already been replaced by the corresponding parameters.
    */
  private def liftCallAtomicBlock(call: Call, declGuard: Expr, declMovertype: AtomicMoverType, declFpl: Fpl, sameStepAdditionalMoverType: Option[AtomicMoverType], calls: Calls): Atomic = {
    val Call(proc, apl) = call
    val (callerSideApl, _) = calls.splitParameters(call)
    val movertype = AtomicMoverType.greatest_lower_bound(declMovertype :: sameStepAdditionalMoverType.toList).get
    val result = Atomic(
      movertype,
      declGuard.subst(declFpl.allparams, apl.allparamsAsExprs, false, false),
      call
    )
    // Value parameters are only read, while var and out parameters are both read and written. Any
    // non-both type among them makes this false.
    val callerBoth = moverType(callerSideApl) match {
    case Some(BothMover) => true
    case _ => false
    }
    // The lifted block is returned only when every caller-side parameter is a both-mover and any
    // additional mover type is BothMover. A non-both additional type is reported first, even if
    // the parameters are fine. Calls outside the machines are accepted without the parameter
    // check.
    if(
      !callerBoth
        || sameStepAdditionalMoverType.isDefined && !sameStepAdditionalMoverType.contains(BothMover)
    ) {
      if (
        sameStepAdditionalMoverType.isDefined && !sameStepAdditionalMoverType.contains(BothMover)
      ) {
        throw Usererror(
          xformat(
            "The call ~A has additional mover type ~A",
            call,
            sameStepAdditionalMoverType.get)
        )
      } else if (calls.isCallOutsideMachines(proc)) {
        result // calls to global_operations whose atomicity value could only be inferred should
          // work too.
      } else {
        val valuemovers = callerSideApl.avalueparams.map { p =>
          (p, readMoverType(p))
        }
        val refoutmovers = (callerSideApl.avarparams ++ callerSideApl.aoutparams).map { e =>
          (e, writeMoverType(e))
        }
        throw Usererror(
          xformat(
            "The caller-side-checked parameters of the call ~A are not both-movers: ~A",
            call,
            (valuemovers ++ refoutmovers).filter(_._2 != BothMover))
        )
      }
    } else result
  }

  /**
    * Splits a list of statements into sublists of statements, where each list only contains Atomic-statements
    * or a single non-atomic statement. This is the immediate neighbourhood of the non-atomic statement.
    * combineAtomicBlock is later applied to these sublists.
    */
  private def splitAtomicBlocks(statements: List[PExpr]): List[List[PExpr]] = {
    if(statements.isEmpty) Nil else {
      val next = statements.head match {
        case _ : Atomic => statements takeWhile (_.isInstanceOf[Atomic])
        case _ => statements.head :: Nil
      }
      val rest = statements drop next.size
      next :: splitAtomicBlocks(rest)
    }
  }

  /**
    * Combines a list of Atomic statements into as few Atomic statements as possible: a leading sequence of
    * right-movers, both-movers and left-movers is merged into one Atomic block via AtomicMoverType.combineAtomicSeq,
    * which is then combined with the (recursively combined) rest if possible.
    * @return A list of Atomic statements where adjacent blocks have been combined where possible
    */
  private def combineAtomicBlock(statements: List[Atomic]): List[Atomic]  = {
    if(statements.size <= 1) statements else {
      /*
      We only combine programs according to the atomic canonical reduction theorem.
       */
      val (rightmovers, rest1) = statements span {x => x.movertype == RightMover}
      val (bothmovers, rest2) = rest1 span {x => x.movertype == BothMover}
      val (leftmovers, rest3) = rest2 span {x => x.movertype == LeftMover}

      val movers = rightmovers ::: bothmovers ::: leftmovers

      if(movers.nonEmpty) {
        // Each pairwise merge inside the R*B*L* prefix is assumed to succeed. If combineAtomicSeq
        // returned None here, .get would throw.
        val atomic = movers.reduce((x,y) => AtomicMoverType.combineAtomicSeq(x, y, threadid, sophisticatedp).get)
        val recursive = combineAtomicBlock(rest3)
        if(recursive.isEmpty) List(atomic) else {
          AtomicMoverType.combineAtomicSeq(atomic, recursive.head, threadid, sophisticatedp) match {
            case Some(newatomic) => newatomic :: recursive.tail
            case None => atomic :: recursive
          }
        }
      } else {
        // This branch is reached only when the head is none of RightMover, BothMover or LeftMover.
        // statements has at least two elements here, so rest is non-empty and rest.head is
        // defined.
        val nonemover = statements.head
        val rest = combineAtomicBlock(statements.tail)
        AtomicMoverType.combineAtomicSeq(nonemover, rest.head, threadid, sophisticatedp) match {
          case Some(newfirst) => newfirst :: rest.tail
          case None => nonemover :: rest
        }
      }
    }
  }
}

object AtomicityInference {

  trait MoverPattern
  
  abstract class ExpressionMoverPattern(final val expr : Expr, final val binding : Map[Xov,Expr], final val movertype : AtomicMoverType) extends MoverPattern {
    /**
     * A match yields the pattern's mover type, whatever substitution is found.
     */
    def matches(e : Expr) : Option[AtomicMoverType] = {
      e.opt_acmatch_expr(expr, binding) match {
        case Some(_) =>
          Some(movertype)
        case _ => None
      }
    }
  }

  case class ReadExpressionMoverPattern(_expr : Expr, _binding : Map[Xov,Expr], _movertype : AtomicMoverType)
      extends ExpressionMoverPattern(_expr, _binding, _movertype)
  case class WriteExpressionMoverPattern(_expr : Expr, _binding : Map[Xov,Expr], _movertype : AtomicMoverType)
      extends ExpressionMoverPattern(_expr, _binding, _movertype)
  case class CallMoverPattern(proc : Proc, movertype : AtomicMoverType) extends MoverPattern {
    def matches(p : Call) : Option[AtomicMoverType] = {
      p match {
        case Call(`proc`, _) => Some(movertype)
        case _ => None
      }
    }
  }
  case class AtomicMoverPattern(atomic : Atomic, movertype : AtomicMoverType) extends MoverPattern {
    def matches(p : PExpr) : Option[AtomicMoverType] = {
      val Atomic(_, patternGuard, patternProg) = atomic
      val atomicMatch = p match {
        // An Atomic program matches if its body equals the pattern body modulo assertions and its
        // guard equals the pattern guard, or the pattern guard is true.
        case Atomic(_, progGuard, pprog) if pprog.equal_mod_assertions(patternProg) &&
          (patternGuard == progGuard || patternGuard == GlobalSig.true_op) => true
        case _ => false
      }
      //if the pattern guard is \true, it matches programs, that aren't explicitly marked as atomic, too
      if (
        atomicMatch ||
          p.equal_mod_assertions(patternProg) && Utils.isSinglestep(p) && patternGuard == GlobalSig.true_op
      ) Some(movertype) else None
    }
  }

  // these functions define how patterns are translated into MoverPatterns, they could also be used by other
  // synchronization reductions.

  def invariantMoverPattern(threadid : Option[Xov], exprs: List[InvariantExpression]): List[MoverPattern] = {
    // When a thread id is given, reading it is a both-mover.
    threadid.map(threadid => ReadExpressionMoverPattern(threadid, Map(threadid -> threadid), BothMover)).toList ++
    exprs.map(expr =>
      ReadExpressionMoverPattern(
        expr.expr,
        expr.bound.toMap,
        BothMover))
  }

  /**
   * A locally owned variable is a both-mover for both reading and writing.
   */
  def ownershipMoverPattern(variable: Xov): List[MoverPattern] = {
    val pattern = ReadExpressionMoverPattern(variable,
      Map(variable -> variable),
      BothMover
    )
    val pattern2 = WriteExpressionMoverPattern(variable,
      Map(variable -> variable),
      BothMover
    )
    pattern :: pattern2 :: Nil
  }

  def ownershipMoverPattern(ownership : List[ExprOwnedBy]) : List[MoverPattern] = {
    ownership flatMap { owned =>
        // Each owned expression gets a read and a write pattern, with guardedstate bound to
        // itself.
        val binding = Map(owned.guardedstate -> owned.guardedstate)
        val pattern = ReadExpressionMoverPattern(
          owned.ownee,
          binding,
          BothMover
        )
        val pattern2 = WriteExpressionMoverPattern(
          owned.ownee,
          binding,
          BothMover
        )
        List(pattern, pattern2)
    }
  }

  def ownershipMoverPattern(dataasm : DataASMSpec7) : List[MoverPattern] = {
    // Both declared and established ownership hierarchies contribute patterns.
    val ownedExprs = dataasm.dataasmtype.exprownershiphierarchy ::: dataasm.dataasmtype.establishedexprownershiphierarchy
    ownershipMoverPattern(ownedExprs)
  }

}
