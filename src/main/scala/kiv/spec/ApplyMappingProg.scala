/*
 * Maps programs under a Sigmap in two variants. ap_simplehmap_prog maps within each construct;
 * ap_hmap_prog also lets mapped tests, bounds, labels, actions and call arguments produce a
 * program, which mkcompoundb1 puts in front of the rebuilt construct. Both recurse through the
 * ..._pexpr methods and return this where no part changed, mostly tested by reference. Calls,
 * bounded calls and lets are wrapped by mk_t_f_let in any declarations that mapping their
 * parameters returned.
 */
package kiv.spec

import kiv.expr.{Expr, PExpr, Type, Xov}
import kiv.expr.ExprConstrs.mktuple
import kiv.instantiation.Substlist
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint.xpp
import kiv.util.Typeerror
import kiv.util.Primitive.{FlatMapCopy, smapcar}
import kiv.util.Basicfuns.el2xl
import kiv.spec.ApplyMapping.mkcompoundb1

trait ApplyMappingProg {
	this: Prog =>

	//hmap with "no" blowup
	def ap_simplehmap_prog(hmap: Sigmap): PExpr = this match {
		// Each assignment may expand into one per component, so the list can grow. Example: x := t
		// with x mapped to [x1, x2] becomes x1 := t1, x2 := t2 inside the same parallel
		// assignment.
		case Parasg1(assignlist) => {
			val mvdassignlist = assignlist.map(_.ap_simplehmap(hmap))
			val mvds = mvdassignlist.flatMap(_._1)
			val massignlist = mvdassignlist.flatMap(_._2)
			// Structural equality decides whether the original program is kept.
			if(assignlist == massignlist) this
			else Parasg1(massignlist)
		}
		// Binary programs are rebuilt with both mapped parts through the instance's BinaryProg
		// method.
		case bprg:BinaryProg => {
			val sprg1 = bprg.prog1.ap_simplehmap_pexpr(hmap)
			val sprg2 = bprg.prog2.ap_simplehmap_pexpr(hmap)
			bprg.BinaryProg(sprg1,sprg2)
		}
		case ai: AnyIf => {
			val sbxp = ai.bxp.ap_simplehmap_pexpr(hmap)
			val sprg1 = ai.prog1.ap_simplehmap_pexpr(hmap)
			val soptprg2 = ai.optprog2.map(_.ap_simplehmap_pexpr(hmap))
			ai.AnyIf(sbxp,sprg1,soptprg2)
		}
		// The thrown operation must map to a single partial operation, and the exception type's
		// components are packed into one tuple type.
		case Throw0(op,ty) => {
			//hmap throws and split catches
			val sop = op.ap_hmap_partialop(hmap)
			val stys = ty.ap_hmap(hmap.sortmap)
			if (sop eq op) this
			else Throw0(sop, Type.mktupty(stys))
		}
		// Handlers are mapped one by one; an operation handler needs a single partial operation,
		// and unchanged handlers are kept as the same objects.
		case TryCatch(prog,handlers) => {
			val rprog = prog.ap_simplehmap_pexpr(hmap)
			val shandlers = smapcar((h: ExceptionHandler) => h match {
				case OpHandler(op,prg) => {
					val sprg = prg.ap_simplehmap_pexpr(hmap)
					val sop = op.ap_hmap_partialop(hmap)
					if ((op eq sop) && (prg eq sprg)) h
					else OpHandler(sop,sprg)
				}
				case DefaultHandler(prg) => {
					val sprg = prg.ap_simplehmap_pexpr(hmap)
					if (prg eq sprg) h
					else DefaultHandler(sprg)
				}
			}, handlers)
			if ((handlers eq shandlers) && prog == rprog) this
			else TryCatch(rprog,shandlers)
		}
		// The matched variable must map to exactly one variable, and only the first term of each
		// mapped pattern is used.
		case MatchProg(matchvar,matchcases) => {
			val smatchvars = matchvar.ap_hmap_xov(hmap)
			val smatchcasesraw =
				matchcases.map(mcase => {
					val smatchpats = mcase.matchPat.ap_simplehmap(hmap)
					val sprg = mcase.prog.ap_simplehmap_pexpr(hmap)
					(smatchpats,sprg)
				})
			if(smatchvars.length != 1)
				throw Typeerror(List(s"apply simple mapping: mapping pattern matched variable ${matchvar.xovsym.name} to tuple not yet supported"))
			val smatchcases = smatchcasesraw.map(mcr => MatchCase(mcr._1.head,mcr._2))
			MatchProg(smatchvars.head, smatchcases)
		}
		case aw: AnyWhile => {
			val sbxp = aw.bxp.ap_simplehmap_pexpr(hmap)
			val sprg = aw.prog.ap_simplehmap_pexpr(hmap)
			aw.AnyWhile(sbxp,sprg)
		}
		case up: UnaryProg => {
			val sprg = up.prog.ap_simplehmap_pexpr(hmap)
			up.UnaryProg(sprg)
		}
		//can only map nat to nat in Loop
		case Loop(prog,cxp) =>{
			// The loop counter must still be a single expression whose type is nat_type by
			// reference, otherwise this is a Typeerror.
			val sprg = prog.ap_simplehmap_pexpr(hmap)
			val scxps = cxp.ap_simplehmap(hmap)
			if (scxps.length != 1 || (scxps.head.typ ne GlobalSig.nat_type))
			//fixme: is this ok? and then should we map to Comp or to Nd(nat)-loop (which is actually more difficult)
				throw Typeerror("apply-mapping-loop-simple: nat not mapped to nat")
			if ((prog eq sprg) && (cxp eq scxps.head)) this
			else Loop(sprg,scxps.head)
		}
		// Mapping the argument list may return variable declarations svds; mk_t_f_let wraps the
		// call in them.
		case Call(proc,apl) => {
			val sproc = proc.ap_hmap(hmap)
			val (svds,sapl) = apl.ap_simplehmap(hmap)
			(this.mk_t_f_let(svds,if ((proc eq sproc) && (apl eq sapl)) this
															  else Call(sproc,sapl)))
		}
		//fixme: handle no beautifying let
		case Bcall(proc,apl,cxp) => {
			// Follows Call, and the bound expression must also stay a single nat expression.
			val sproc = proc.ap_hmap(hmap)
			val (svds,sapl) = apl.ap_simplehmap(hmap)
			val scxps = cxp.ap_simplehmap(hmap)
			if (scxps.length != 1 || (scxps.head.typ ne GlobalSig.nat_type))
				throw Typeerror("apply-mapping-bcall-simple: nat not mapped to nat")
			this.mk_t_f_let(svds,if ((proc eq sproc) && (apl eq sapl) && (cxp eq scxps.head)) this
														 else Bcall(sproc,sapl,scxps.head))
		}
		// Each declaration may expand into several and may return extra declarations, which go
		// into an enclosing let built by mk_t_f_let. The original let is kept only when the body
		// and the declaration list are the same objects.
		case let: AnyLet => {
			val vdsvds = let.vdl.map(_.ap_simplehmap(hmap))
			val svds = vdsvds.flatMap(_._1)
			val svdl = vdsvds.flatMap(_._2)
			val sprg = let.prog.ap_simplehmap_pexpr(hmap)
			this.mk_t_f_let(svds,
				 if ((let.prog eq sprg) && (let.vdl eq svdl)) this
				 else let.AnyLet_noeqcheck(svdl,sprg))
		}
		// Skip, Abort and Pblocked contain nothing to map.
		case Skip | Abort | Pblocked => this
		// Each label must map to exactly one term; with any other count the single-case match
		// throws a MatchError.
		case IntPar(lbl1,prog1,lbl2,prog2,fair,precedence) => {
			val slbl11 = lbl1.ap_simplehmap(hmap) match {case List(sl) => sl}
			val sprg1 = prog1.ap_simplehmap_pexpr(hmap)
			val slbl21 = lbl2.ap_simplehmap(hmap) match {case List(sl) => sl}
			val sprg2 = prog2.ap_simplehmap_pexpr(hmap)
			if ((lbl1 eq slbl11) && (prog1 eq sprg1) && (lbl2 eq slbl21) && (prog2 eq sprg2))
				this
			else IntPar(slbl11,sprg1,slbl21,sprg2,fair,precedence)
		}
		// The await condition must map to exactly one formula.
		case Await(bxp) => {
			val sbxp1 = bxp.ap_simplehmap(hmap) match {case List(b) => b}
			if (bxp eq sbxp1)
				this
			else Await(sbxp1)
		}
		case Atomic(movertype, bxp, prog) => {
			val sbxp1 = bxp.ap_simplehmap(hmap) match {case List(b) => b}
			val sprg = prog.ap_simplehmap_pexpr(hmap)
			if ((bxp eq sbxp1) && (prog eq sprg))
				this
			else Atomic(movertype,sbxp1,sprg)
		}
		case Exprprog(fma) => {
			val rfma = fma.ap_simplehmap_fma(hmap)
			if (fma eq rfma) this
			else Exprprog(rfma)
		}
		// Precalls cannot be mapped and always give a Typeerror.
		case _: Precall =>
			throw Typeerror(List("apply-mapping on precall"))
		// Bound variables are flattened to their components, the test must map to exactly one
		// formula, and both programs are mapped.
		case choose: AnyChoose => {
			val svl = FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), choose.choosevl)
			val sbxp1 = choose.simplebxp.ap_simplehmap(hmap) match {case List(b) => b}
			val sprg = choose.prog.ap_simplehmap_pexpr(hmap)
			val sprg2 = choose.prog2.ap_simplehmap_pexpr(hmap)
			choose.AnyChoose(svl,sbxp1,sprg,sprg2)
		}
		// Like AnyChoose without a second program; orgf is kept unchanged.
		case Forall(forallvl,bxp,prog,orgf) => {
			val svl = FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), forallvl)
			val sbxp1 = bxp.ap_simplehmap(hmap) match {case List(b) => b}
			val sprg = prog.ap_simplehmap_pexpr(hmap)
			if ((bxp eq sbxp1) && (prog eq sprg) && forallvl == svl)
				this
			else Forall(svl,sbxp1,sprg,orgf)
		}
		// Assertions are mapped one by one, and the mapped terms of an action are packed with
		// mktuple, so an action mapped to several terms becomes one tuple term.
		case Annotated(label,optaction,al,optprog) => {
			val sal = smapcar((a: Assertion) => a.ap_simplehmap(hmap), al)
			val sact = if (optaction.isEmpty) None else Some(mktuple(optaction.get.ap_simplehmap(hmap)))
			val soptprog = if (optprog.isEmpty) None else Some(optprog.get.ap_simplehmap_pexpr(hmap))
			if ((optprog.orNull eq soptprog.orNull) && (sal eq al) && (optaction.orNull eq sact.orNull)) this
			else Annotated(label,sact,sal,soptprog)
		}
		// The substitution list's variables and terms are flattened to their components, and the
		// procedure goes through hmap.
		case Labeled3(label,proc,optaction,substlist,optprog) => {
			val ssubstlist = new Substlist(FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), substlist.suvarlist),
				substlist.sutermlist.flatMap(_.ap_simplehmap(hmap)))
			val sact = if (optaction.isEmpty) None else Some(mktuple(optaction.get.ap_simplehmap(hmap)))
			val sprog = if (optprog.isEmpty) None else Some(optprog.get.ap_simplehmap_pexpr(hmap))
			val sproc = proc.ap_hmap(hmap)
			if ((optprog.orNull eq sprog.orNull) && ssubstlist == substlist && (optaction.orNull eq sact.orNull) &&
				(sproc eq proc)) this
			else Labeled3(label,sproc,sact,ssubstlist,sprog)
		}
		case ReturnProg(retlabel,retexpr) => {
			val sexp = retexpr.map(_.ap_simplehmap_pexpr(hmap))
			if (retexpr.orNull eq sexp.orNull) this
			else ReturnProg(retlabel,sexp)
		}
		// The optional result variable must map to exactly one variable.
		case ReturnAsg(optxov,body) => {
			val soptxov = optxov match {
				case None => None
				case Some(x: Xov) => {
					val xs = x.ap_hmap_xov(hmap)
					if (1 != xs.length) throw Typeerror(List("apply simple mapping on ReturnAsg: mapping to tuple not yet supported"))
					if (x eq xs.head) optxov
					else Some(xs.head)
				}
			}
			val sbody = body.ap_simplehmap_pexpr(hmap)
			if ((optxov.orNull eq soptxov.orNull) && (body eq sbody)) this
			else ReturnAsg(soptxov,sbody)
		}
	}

	def ap_hmap_prog(hmap: Sigmap): PExpr = this match {
		case Parasg1(assignlist) => {
			val mvdassignlist = assignlist.map(_.ap_hmap(hmap))
			val mvds = mvdassignlist.flatMap(_._1)
			val massignlist = mvdassignlist.flatMap(_._2)
			if(assignlist == massignlist) this
			else Parasg1(massignlist)
		}
		// Compositions are matched explicitly here, while the simple variant handles them through
		// BinaryProg.
		case Comp(prg1,prg2) => {
			val sprg1 = prg1.ap_hmap_pexpr(hmap)
			val sprg2 = prg2.ap_hmap_pexpr(hmap)
			if ((prg1.eq(sprg1)) && (prg2.eq(sprg2))) this
			else Comp(sprg1,sprg2)
		}
		case ai: AnyIf => {
			val sbxp = ai.bxp.ap_hmap_pexpr(hmap)
			val sprg1 = ai.prog1.ap_hmap_pexpr(hmap)
			val soptprg2 = ai.optprog2.map(_.ap_hmap_pexpr(hmap))
			ai.AnyIf(sbxp,sprg1,soptprg2)
		}
		case Throw0(op,ty) => {
			//hmap throws and split catches
			val sop = op.ap_hmap_partialop(hmap)
			val stys = ty.ap_hmap(hmap.sortmap)
			if (sop eq op) this
			else Throw0(sop, Type.mktupty(stys))
		}
		case TryCatch(prog,handlers) => {
			val rprog = prog.ap_hmap_pexpr(hmap)
			val shandlers = smapcar((h: ExceptionHandler) => h match {
				case OpHandler(op,prg) => {
					val sprg = prg.ap_hmap_pexpr(hmap)
					val sop = op.ap_hmap_partialop(hmap)
					if ((op eq sop) && (prg eq sprg)) h
					else OpHandler(sop,sprg)
				}
				case DefaultHandler(prg) => {
					val sprg = prg.ap_hmap_pexpr(hmap)
					if (prg eq sprg) h
					else DefaultHandler(sprg)
				}
			}, handlers)
			if ((handlers eq shandlers) && prog == rprog) this
			else TryCatch(rprog,shandlers)
		}
		case MatchProg(matchvar,matchcases) => {
			val smatchvars = matchvar.ap_hmap_xov(hmap)
			val smatchcasesraw =
				matchcases.map(mcase => {
					// A pattern whose mapping yields a program is a Typeerror.
					val (optp,smatchpats) = mcase.matchPat.ap_hmap(hmap)
					if (optp.nonEmpty) throw Typeerror(List(s"apply mapping: pattern ${xpp(mcase.matchPat)} cannot be mapped to a program"))
					val sprg = mcase.prog.ap_hmap_pexpr(hmap)
					(smatchpats,sprg)
				})
			if(smatchvars.length != 1)
				throw Typeerror(List(s"apply mapping: mapping pattern matched variable ${xpp(matchvar)} to tuple not yet supported"))
			val smatchcases = smatchcasesraw.map(mcr => MatchCase(mcr._1.head,mcr._2))
			MatchProg(smatchvars.head, smatchcases)
		}
		case aw: AnyWhile => {
			val sbxp = aw.bxp.ap_hmap_pexpr(hmap)
			val sprg = aw.prog.ap_hmap_pexpr(hmap)
			aw.AnyWhile(sbxp,sprg)
		}
		case up: UnaryProg => {
			val sprg = up.prog.ap_hmap_pexpr(hmap)
			up.UnaryProg(sprg)
		}
		//can only map nat to nat in Loop
		case Loop(prog,cxp) =>{
			val sprg = prog.ap_hmap_pexpr(hmap)
			// A program produced by the loop bound is placed in front of the whole loop by
			// mkcompoundb1.
			val (optp,scxps) = cxp.ap_hmap(hmap)
			if (scxps.length != 1 || (scxps.head.typ ne GlobalSig.nat_type))
			//fixme: is this ok? and then should we map to Comp or to Nd(nat)-loop (which is actually more difficult)
				throw Typeerror("apply-mapping-loop-: nat not mapped to nat")
			mkcompoundb1(optp,if ((prog eq sprg) && (cxp eq scxps.head)) this
							  else Loop(sprg,scxps.head))
		}
		case Call(proc,apl) => {
			val sproc = proc.ap_hmap(hmap)
			// A program from the arguments comes before the let-wrapped call.
			val (optp,svds,sapl) = apl.ap_hmap(hmap)
			mkcompoundb1(optp,this.mk_t_f_let(svds,if ((proc eq sproc) && (apl eq sapl)) this
															  else Call(sproc,sapl)))
		}
		//fixme: handle no beautifying let
		case Bcall(proc,apl,cxp) => {
			val sproc = proc.ap_hmap(hmap)
			val (optp,svds,sapl) = apl.ap_hmap(hmap)
			val (p,scxps) = cxp.ap_hmap(hmap)
			if (scxps.length != 1 || (scxps.head.typ ne GlobalSig.nat_type))
				throw Typeerror("apply-mapping-bcall-: nat not mapped to nat")
			// Order: the argument program, then the bound program, then the let-wrapped call; with
			// both present the result is Comp(pa, Comp(pb, call)).
			mkcompoundb1(optp,mkcompoundb1(p,this.mk_t_f_let(svds,if ((proc eq sproc) && (apl eq sapl) && (cxp eq scxps.head)) this
														 else Bcall(sproc,sapl,scxps.head))))
		}
		case let: AnyLet => {
			val vdsvds = let.vdl.map(_.ap_hmap(hmap))
			val svds = vdsvds.flatMap(_._1)
			val svdl = vdsvds.flatMap(_._2)
			val sprg = let.prog.ap_hmap_pexpr(hmap)
			this.mk_t_f_let(svds,
					   if ((let.prog eq sprg) && (let.vdl eq svdl)) this
					   else let.AnyLet_noeqcheck(svdl,sprg))
		}
		case Skip | Abort | Pblocked => this
		case IntPar(lbl1,prog1,lbl2,prog2,fair,precedence) => {
			// Each label must map to exactly one term, else the pattern throws a MatchError.
			// Programs from both labels come before the parallel program, the first label's
			// program outermost.
			val (optp1,List(slbl11)) = lbl1.ap_hmap(hmap)
			val sprg1 = prog1.ap_hmap_pexpr(hmap)
			val (optp2,List(slbl21)) = lbl2.ap_hmap(hmap)
			val sprg2 = prog2.ap_hmap_pexpr(hmap)
			mkcompoundb1(optp1,mkcompoundb1(optp2,if ((lbl1 eq slbl11) && (prog1 eq sprg1) && (lbl2 eq slbl21) && (prog2 eq sprg2))
												  this
											  else IntPar(slbl11,sprg1,slbl21,sprg2,fair,precedence)))
		}
		// Other parallel programs have only their two branches mapped; this case and AnyPor appear
		// only in the full variant.
		case par: AnyPar => {
			val sprg1 = par.prog1.ap_hmap_pexpr(hmap)
			val sprg2 = par.prog2.ap_hmap_pexpr(hmap)
			par.AnyPar(sprg1,sprg2)
		}
		case Await(bxp) => {
			// The condition must map to one formula, and its program, if any, goes before the
			// await.
			val (optp,List(sbxp1)) = bxp.ap_hmap(hmap)
			mkcompoundb1(optp,if (bxp eq sbxp1) this
							  else Await(sbxp1))
		}
		case por: AnyPor => {
			val sprg1 = por.prog1.ap_hmap_pexpr(hmap)
			val sprg2 = por.prog2.ap_hmap_pexpr(hmap)
			por.AnyPor(sprg1,sprg2)
		}
		case Atomic(movertype, bxp, prog) => {
			val (optp,List(sbxp1)) = bxp.ap_hmap(hmap)
			val sprg = prog.ap_hmap_pexpr(hmap)
			mkcompoundb1(optp,if ((bxp eq sbxp1) && (prog eq sprg)) this
							  else Atomic(movertype,sbxp1,sprg))
		}
		case Exprprog(fma) => {
			val rfma = fma.ap_hmap_fma(hmap)
			if (fma eq rfma) this
			else Exprprog(rfma)
		}
		case _: Precall =>
			throw Typeerror(List("apply-mapping on precall"))
		case choose: AnyChoose => {
			val svl = FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), choose.choosevl)
			// The program from the test goes before the whole rebuilt choose.
			val (optp,List(sbxp1)) = choose.simplebxp.ap_hmap(hmap)
			val sprg = choose.prog.ap_hmap_pexpr(hmap)
			val sprg2 = choose.prog2.ap_hmap_pexpr(hmap)
			mkcompoundb1(optp,choose.AnyChoose(svl,sbxp1,sprg,sprg2))
		}
		case Forall(forallvl,bxp,prog,orgf) => {
			val svl = FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), forallvl)
			val (optp,List(sbxp1)) = bxp.ap_hmap(hmap)
			val sprg = prog.ap_hmap_pexpr(hmap)
			mkcompoundb1(optp,if ((bxp eq sbxp1) && (prog eq sprg) && forallvl == svl)
						       this
					   else Forall(svl,sbxp1,sprg,orgf))
		}
		case Annotated(label,optaction,al,optprog) => {
			val sal = smapcar((a: Assertion) => a.ap_hmap(hmap), al)
			// Only the action can yield a program here, and it goes in front of the annotated
			// program; assertions keep just their mapped formulas.
			val (optp,sact) = if (optaction.isEmpty) (None,None) else {
				val soptpsact = optaction.get.ap_hmap(hmap)
				(soptpsact._1,Some(mktuple(soptpsact._2)))
			}
			val soptprog = if (optprog.isEmpty) None else Some(optprog.get.ap_hmap_pexpr(hmap))
			mkcompoundb1(optp,if ((optprog.orNull eq soptprog.orNull) && (sal eq al) && (optaction.orNull eq sact.orNull))
						       this
					   else Annotated(label,sact,sal,soptprog))
		}
		case Labeled3(label,proc,optaction,substlist,optprog) => {
			// The substitution terms are turned into variables with el2xl and mapped as variables
			// here, whereas the simple variant maps them as terms.
			val ssubstlist = new Substlist(FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), substlist.suvarlist),
				el2xl(substlist.sutermlist).flatMap(_.ap_hmap_xov(hmap)))
			val (optp,sact) = if (optaction.isEmpty) (None,None) else {
				val soptpsact = optaction.get.ap_hmap(hmap)
				(soptpsact._1,Some(mktuple(soptpsact._2)))
			}
			val sprog = if (optprog.isEmpty) None else Some(optprog.get.ap_hmap_pexpr(hmap))
			val sproc = proc.ap_hmap(hmap)
			mkcompoundb1(optp,if ((optprog.orNull eq sprog.orNull) && ssubstlist == substlist && (optaction.orNull eq sact.orNull) &&
				(sproc eq proc)) this
				else Labeled3(label,sproc,sact,ssubstlist,sprog))
		}
		case ReturnProg(retlabel,retexpr) => {
			val sexp = retexpr.map(_.ap_hmap_pexpr(hmap))
			if (retexpr.orNull eq sexp.orNull) this
			else ReturnProg(retlabel,sexp)
		}
		// ReturnAsg always gives a Typeerror in the full variant, while the simple variant maps
		// it.
		case _: ReturnAsg =>
			throw Typeerror(List("apply mapping on ReturnAsg"))
	}

}
