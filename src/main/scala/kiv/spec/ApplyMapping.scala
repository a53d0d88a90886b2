/*
 * Carries a signature mapping (a Sigmap, here hmap) over to expressions, programs and restriction
 * formulas. One sort may map to several types, so one term can turn into a list of component
 * terms, and a mapped operation can also yield a program that has to run first. Restriction
 * formulas are built recursively over types: restr_for_type dispatches to restr_for_sort or
 * restr_for_funtype, and restr_for_funtype calls restr_for_type again for argument and result
 * types. The gen_and_add_* calls both generate fresh variables and record them in hmap, so their
 * order decides which variables appear where. The mkcompound helpers join optional programs into
 * Comp chains.
 */
package kiv.spec

import kiv.expr._
import kiv.expr.FormulaPattern.{Eq, Imp, Ite}
import kiv.prog.{Asg, Comp}
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint.lformat
import kiv.util.Typeerror
import kiv.util.Primitive._
import kiv.simplifier.Csimpseq

object ApplyMapping {

	/**
	 * Pair of an optional program that must run before the terms, and the list of component terms
	 * that one expression maps to.
	 */
	type MapResult = (Option[PExpr], List[Expr])

	/**
	 * Turns mapped terms into distinct variables. A variable not yet in already_used stays as it
	 * is. Any other term, including a repeated variable, gets a fresh actual variable from hmap
	 * plus an assignment of the term to that variable. Each chosen variable joins already_used
	 * before the recursion, so later repeats are caught. Example: [x, x, f(y)] with already_used
	 * empty gives ([x, x1, z], [x1 := x, z := f(y)]), where x1 and z are the fresh variables.
	 */
	def split_varparams_vars(maptermlist: List[Expr],
							 already_used: List[Xov], hmap: Sigmap): (List[Xov],List[Asg]) =
	(maptermlist: @unchecked) match {
	case Nil => (Nil,Nil)
	case (xov:Xov)::rest if !contains_eq[Expr](already_used,xov) => {
		val (vps,asgs) = split_varparams_vars(rest,xov::already_used,hmap)
		(xov::vps,asgs)
	}
	case mapterm::rest => {
		//alternativly we can also skip identity assignments, assigning to a new variable is ok here
		val newx = if(mapterm.xovp) hmap.gen_and_add_actvars(List(mapterm.asInstanceOf[Xov]))
		else hmap.gen_and_add_actvars_for_types(List(mapterm.typ))  //fixme: handle error if not exactly one var
		// Only the head of the generated list is used, both as the resulting parameter and as the
		// target of the assignment.
		val (vps,asgs) = split_varparams_vars(rest, newx.head::already_used,hmap)
		(newx.head::vps,Asg(newx.head,mapterm)::asgs)
	}
	}

	//mkcompound creates Comp(prgbag1,prgbag2) if both actual, prgbag1/prgbag2 if one only actual, None otherwise
	def mkcompound(prgbag1: Option[PExpr], prgbag2: Option[PExpr]): Option[PExpr] =
		if (prgbag1.isEmpty) prgbag2
		else if (prgbag2.isEmpty) prgbag1
		else Some(Comp(prgbag1.get,prgbag2.get))

	/**
	 * Right fold of mkcompound: None entries drop out and the rest nest to the right. For example,
	 * [None, Some(p), Some(q), Some(r)] gives Some(Comp(p, Comp(q, r))), and an empty or all-None
	 * list gives None.
	 */
	def mk_compound(prgbags: List[Option[PExpr]]): Option[PExpr] = prgbags match {
		case Nil => None
		case pb::pbs => mkcompound(pb,mk_compound(pbs))
	}

	/**
	 * Puts an optional program in front of prg2; with None, prg2 comes back unchanged, so callers
	 * can pass optional leading programs through without checks.
	 */
	def mkcompoundb1(prgbag1: Option[PExpr], prg2: PExpr) =
		if (prgbag1.isEmpty) prg2
		else Comp(prgbag1.get,prg2)

	/**
	 * Mirror of mkcompoundb1: appends the optional program after prg1.
	 */
	def mkcompoundb2(prg1: PExpr, prgbag2: Option[PExpr]) =
		if (prgbag2.isEmpty) prg1
		else Comp(prg1,prgbag2.get)

	/**
	 * Restriction formula for a value of sort obj with type arguments typelist, described by the
	 * component variables in vmap._2. The result is true_op if the sort is unmapped or its
	 * restriction is true_op. Otherwise it is the restriction body with its lambda parameters
	 * replaced by those variables and the mapped sort's type variables instantiated from typelist.
	 * A nontrivial restriction with vmap None is a Typeerror.
	 */
	def restr_for_sort(obj: TyCo, typelist: List[Type], vmap: Option[(Xov,List[Xov])], hmap: Sigmap): Expr = {
		val optmappedso = hmap.get(obj)
		if (optmappedso.isEmpty)
			GlobalSig.true_op
		else {
			val mso = optmappedso.get
			val restr = mso.restrexpr
			if (restr == GlobalSig.true_op) restr
			else {
				if (vmap.isDefined) {
					val rawrestr = restr.lambdaexpr.subst(restr.vl, vmap.get._2, true, false)
					// The type variables are zipped with typelist, so any surplus on either side
					// is ignored.
					rawrestr.typesubst((mso.typevars zip typelist).toMap)
				} else throw Typeerror(List(lformat("no variable found for sort ~A", obj)))
			}
		}
	}

	/**
	 * A sort counts as trivial when it is unmapped or its mapped equality is true_op;
	 * restr_for_funtype then needs no congruence part for it.
	 */
	def has_trivial_congruence_sort(obj: TyCo, hmap: Sigmap): Boolean = {
		val optmappedso = hmap.get(obj)
		optmappedso.isEmpty || optmappedso.get.eqexpr == GlobalSig.true_op
	}

	/**
	 * Checks only the argument types in typelist; the result type is not inspected here.
	 */
	def has_trivial_congruence_funtype(obj: Type, hmap: Sigmap): Boolean = {
		obj.typelist.forall(ty => has_trivial_congruence_type(ty, hmap))
	}

	/**
	 * Type variables count as trivial, function types recurse into their argument types, and
	 * anything else is decided by its type constructor.
	 */
	def has_trivial_congruence_type(obj: Type, hmap: Sigmap): Boolean = {
		if (obj.funtypep)
			has_trivial_congruence_funtype(obj, hmap)
		else if (obj.tyovp)
			true
		else
			has_trivial_congruence_sort(obj.tyco, hmap)
	}

	/**
	 * True when every sort occurring in funty is unmapped or has both restriction and equality
	 * equal to true_op; restr_for_funtype then returns true_op at once.
	 */
	def has_trivial_restriction_and_congruence_funtype(funty: Type, hmap: Sigmap): Boolean = {
		funty.sorts_of_type.forall(so => {
			val optmappedso = hmap.get(so)
			if (optmappedso.isEmpty)
				true
			else
				optmappedso.get.restrexpr == GlobalSig.true_op && optmappedso.get.eqexpr == GlobalSig.true_op
		})
	}

	/**
	 * Restriction for a value of function type whose components are optvmap._2, with optvmap._1
	 * the variable they represent. It is the conjunction of two parts. restr1: applying every
	 * component to arguments that satisfy the argument restrictions gives results that satisfy the
	 * result restriction. restr2: arguments equal under the mapped equalities give results equal
	 * under them. Fresh variables for the result and then for the arguments are generated through
	 * hmap, and restr2 uses a second, separate set of argument variables.
	 */
	def restr_for_funtype(funty: Type, optvmap: Option[(Xov,List[Xov])], hmap: Sigmap): Expr = {
		import FormulaFct._
		if (has_trivial_restriction_and_congruence_funtype(funty, hmap))
			return GlobalSig.true_op
		if (optvmap.isEmpty)
			throw Typeerror(List(lformat("Type ~A is mapped, but variables are missing for some sorts",funty)))
		// Fresh variables standing for the result; they are later replaced by applications of the
		// function components.
		val resmap = hmap.gen_and_add_varmap(funty.typ)
		val resrestr = restr_for_type(funty.typ, Some(resmap), hmap)
		val argmaps1 = hmap.gen_and_add_varmaps_for_types(funty.typelist)
		// Pairs each argument type with its fresh variables and builds its restriction
		// recursively, so nested function types give nested formulas.
		val argrestrs1 = Map2((argty: Type, argmap: (Xov,List[Xov])) => restr_for_type(argty, Some(argmap), hmap), funty.typelist, argmaps1)
		val argrestr1 = mk_t_f_conjunction(argrestrs1)
		val argvs1 = argmaps1.flatMap(_._2)
		val restr1 = {
			if (resrestr == GlobalSig.true_op)
				resrestr
			else {
				//fixme: the following look like the appls could be precomputed
				val appls = optvmap.get._2.map(resv => Ap(resv, argvs1))
				// Replaces the result variables with those applications, position by position.
				val tarrestr = resrestr.subst(resmap._2, appls, true, false)
				// A nontrivial result restriction needs at least one argument variable to quantify
				// over; otherwise this is a Typeerror.
				if (argvs1==Nil)
					throw Typeerror(List("No argument vars in restr-for-funtype"))
				// The implication is dropped when the argument restrictions are just true_op.
				All(argvs1, if (argrestr1 == GlobalSig.true_op) tarrestr else Imp(argrestr1, tarrestr))
			}
		}
		val restr2 = {
			if (has_trivial_congruence_type(funty, hmap))
				GlobalSig.true_op
			else {
				// Second, independent argument variables, so that the congruence can compare two
				// argument tuples.
				val argmaps2 = hmap.gen_and_add_varmaps_for_types(funty.typelist)
				val argrestrs2 = Map2((argty: Type, argmap: (Xov,List[Xov])) => restr_for_type(argty, Some(argmap), hmap), funty.typelist, argmaps2)
				val argrestr12 = mk_t_f_conjunction(argrestr1 :: argrestrs2)
				// Equations between the representative variables of both tuples; ap_hmap_ap then
				// turns each one into its mapped equality formulas.
				val eqxiyis = Map2((x: (Xov,List[Xov]),y: (Xov,List[Xov])) => Eq(x._1, y._1), argmaps1, argmaps2)
				val argeqs = FlatMapCopy((eqxiyi: Expr) => eqxiyi.ap_hmap_ap(hmap)._2, eqxiyis)
				val ap1 = Ap(optvmap.get._1, argmaps1.map(v => v._1))
				val ap2 = Ap(optvmap.get._1, argmaps2.map(v => v._1))
				// The same for the two applications of the represented function variable, giving
				// the mapped equalities of the results.
				val reseqs = Eq(ap1, ap2).ap_hmap_ap(hmap)._2
				val qvars = argmaps1.flatMap(_._2) ::: argmaps2.flatMap(_._2)
				// Only the component variables of both tuples are quantified; the representative
				// variables in ._1 are not in qvars.
				All(qvars, mk_t_f_imp(mk_t_f_conjunction(argrestr12::argeqs), mk_t_f_conjunction(reseqs)))
			}
		}
		mk_t_f_conjunction(List(restr1,restr2))
	}

	/**
	 * Dispatches on the kind of type; type variables carry no restriction.
	 */
	def restr_for_type(obj: Type, optvmap: Option[(Xov,List[Xov])], hmap: Sigmap): Expr =
		if (obj.funtypep)
			restr_for_funtype(obj,optvmap,hmap)
		else if (obj.tyovp)
			GlobalSig.true_op
		else restr_for_sort(obj.tyco,obj.typeargs,optvmap,hmap)

	/**
	 * maptermlist holds the mapped test, then-branch and else-branch lists in that order. The test
	 * must map to a single term, and both branches must map to lists of equal length and types.
	 * The result has one Ite per position: test [b], then [a1, a2] and else [c1, c2] give [Ite(b,
	 * a1, c1), Ite(b, a2, c2)].
	 */
	def ap_simplemapping_ite(maptermlist: List[List[Expr]]): List[Expr] = {
		val testlist = maptermlist(0)
		val test = testlist.head
		val thenlist = maptermlist(1)
		val elselist = maptermlist(2)
		if (testlist.length == 1 && thenlist.length == elselist.length &&
			thenlist.map(_.typ) == elselist.map(_.typ))
			Map2((thenelem:Expr,elseelem:Expr) => Ite(test,thenelem,elseelem), thenlist, elselist)
		else throw Typeerror(List(lformat("Error in apply-mapping-ite-simple with thenlist = ~A and elselist = ~A",thenlist,elselist)))
	}

	/**
	 * Maps an equation on sort so whose two sides are already mapped and concatenated in
	 * stermlist. With so mapped to len types (1 if unmapped), stermlist must hold 2*len terms, and
	 * the first half is the left side. The sides must agree in type position by position, and the
	 * result is the conjunction of the component equations. Example: [a1, a2, b1, b2] gives a1 =
	 * b1 and a2 = b2.
	 */
	def ap_simplehmap_foleq(so: TyCo, typelist: List[Type], stermlist: List[Expr], hmap: Sigmap) = {
		val optmappedso = hmap.get(so)
		val len = if (optmappedso.nonEmpty) optmappedso.get.maptypelist.length else 1
		if (stermlist.length != 2*len)
			throw Typeerror(List(lformat("~A are not the right number of arguments in equation",stermlist)))
		val lhs = stermlist.take(len)
		val rhs = stermlist.drop(len)
		if (Forall2((x:Type,y:Type) => x == y, lhs.map(_.typ), rhs.map(_.typ)))
			List(FormulaFct.mkrawconjunction(Map2((a:Expr,b:Expr) => Eq(a,b),lhs,rhs)))
		else throw Typeerror(List(lformat("~A do not have the right types as arguments of (multi) equation",stermlist)))
	}

	def ap_simplehmap_holeq(obj: Expr, ty: Type, stermlist: List[Expr], hmap: Sigmap) = {
		val (argtylis,finalrestype) = ty.split_type
		// The sort that decides the split is the final result type once all argument lists are
		// peeled off; a type variable there means no mapping applies.
		val optmappedso = if (finalrestype.tyovp) None else hmap.sortmap.get(finalrestype.tyco)
		val (len,tysubst) = optmappedso match {
			case Some(sort) => (sort.maptypelist.length, (sort.typevars zip finalrestype.typeargs).toMap)
			case None => (1,Map[TyOv,Type]())
		}
		// With one component and both sides unchanged, the original equation is kept and only the
		// type substitution is applied to it.
		if (len == 1 && stermlist.head == obj.term1 && stermlist(1) == obj.term2) {
			List(obj.typesubst(tysubst))
		} else {
			if (stermlist.length != 2*len)
				throw Typeerror(List(lformat("~A are not the right number of arguments in equation",stermlist)))
			val lhs = stermlist.take(len)
			val rhs = stermlist.drop(len)
			if (Forall2((x:Type,y:Type) => x == y, lhs.map(_.typ), rhs.map(_.typ)))
				// The result sort's type variables are instantiated after the conjunction is
				// built.
				List(FormulaFct.mkrawconjunction(Map2((a:Expr,b:Expr) => Eq(a,b),lhs,rhs)).typesubst(tysubst))
			else throw Typeerror(List(lformat("~A do not have the right types as arguments of (multi) equation",stermlist)))
		}
	}

	/**
	 * mapprgtermlist holds the mapped function components first, the mapped new value components
	 * last, and the mapped arguments in between; the arguments are flattened into one list. After
	 * the type checks, each function component is paired with the value component at the same
	 * position, and all pairs share the argument list. Example: f mapped to [f1, f2], argument [a]
	 * and value [v1, v2] give modfuns of f1 with a and v1 and of f2 with a and v2. mapprg is
	 * returned unchanged.
	 */
	def ap_hmap_modfun(fct: Expr, mapprgtermlist: List[MapResult], mapprg: Option[PExpr]) = {
		val mapfunlist = mapprgtermlist.head._2
		val mapreslist = mapprgtermlist.last._2
		val arglist = FlatMapCopy((mr: MapResult) => mr._2, mapprgtermlist.tail.init)
		val funtyli = mapfunlist.map(_.typ)
		//funtys must all be funtypes
		if (!funtyli.forall(_.funtypep))
			throw Typeerror(List(lformat("Not all of the types ~A of mapped function ~A ~\n                                  are function types in function modification", funtyli, fct)))
		//all funtys must have the same argument types
		if (!funtyli.tail.map(_.typelist).forall(_ == funtyli.head.typelist))
			throw Typeerror(List(lformat("Types ~A of mapped function ~A do not all have ~\n                                              same argument types in function modification", funtyli, fct)))
		//mapped terms must have argument types of funty
		if (funtyli.head.typelist != arglist.map(_.typ))
			throw Typeerror(List(lformat("Types ~A of mapped arguments ~A do not have argument ~\n                                                    types ~A of mapped function ~A in function modification",
				arglist.map(_.typ), arglist, funtyli.head.typelist, fct)))
		//maptermlist must have result types of funty
		if (funtyli.map(_.typ) != mapreslist.map(_.typ))
			throw Typeerror(List(lformat("Types ~A of mapped modification arguments do not have ~\n                                                    result types ~A of mapped function ~A in ~\n                                                    function modification",
				mapreslist.map(_.typ), funtyli.map(_.typ), fct)))
		(mapprg,Map2((a:Expr,b:Expr) => Exprfuns.mkrawmodfun(a,arglist,b), mapfunlist, mapreslist))
	}

	/**
	 * Same construction as ap_simplehmap_ite, but mapprg is passed through unchanged beside the
	 * terms.
	 */
	def ap_hmap_ite(mapprgtermlist: List[MapResult], mapprg: Option[PExpr]) = {
		val testlist = mapprgtermlist(0)._2
		val test = testlist.head
		val thenlist = mapprgtermlist(1)._2
		val elselist = mapprgtermlist(2)._2
		if (testlist.length == 1 && thenlist.length == elselist.length &&
			thenlist.map(_.typ) == elselist.map(_.typ))
			(mapprg,Map2((thenelem:Expr,elseelem:Expr) => Ite(test,thenelem,elseelem), thenlist, elselist))
		else throw Typeerror(List(lformat("Error in apply-mapping-ite with thenlist = ~A and elselist = ~A",thenlist,elselist)))
	}

	/**
	 * When the sort has a nontrivial mapped equality, its lambda body is instantiated with the
	 * mapped terms, then with the sort's type arguments; the terms' types must equal the lambda
	 * parameters' types. Otherwise the equation is split into component equations as in
	 * ap_simplehmap_foleq.
	 */
	def ap_hmap_foleq(so: TyCo, typelist: List[Type], mapprg: Option[PExpr], maptermlist: List[Expr], hmap: Sigmap) = {
		import FormulaFct._
		val optmappedso = hmap.get(so)
		if (optmappedso.isDefined && !optmappedso.get.eqexpr.truep) {
			val mso = optmappedso.get
			val eqfma = mso.eqexpr
			val vars = eqfma.vl
			val body = eqfma.lambdaexpr
			val tysubst = (mso.typevars zip typelist).toMap
			if (vars.map(_.typ) != maptermlist.map(_.typ))
				throw Typeerror(List(lformat("Different sorts in ~A and ~A",vars,maptermlist)))
			else
				(mapprg, List(body.subst_expr_reduce(vars,maptermlist,true,false).typesubst(tysubst)))
		} else {
			val len = if (optmappedso.isDefined) optmappedso.get.maptypelist.length else 1
			if (maptermlist.length != 2*len)
				throw Typeerror(List(lformat("~A are not the right number of arguments in equation",maptermlist)))
			val lhs = maptermlist.take(len)
			val rhs = maptermlist.drop(len)
			if (Forall2((x:Type,y:Type) => x == y,lhs.map(_.typ), rhs.map(_.typ)))
				(mapprg, List(mkrawconjunction(Map2((a:Expr,b:Expr) => Eq(a,b),lhs,rhs))))
			else throw Typeerror(List(lformat("~A do not have the right types as arguments of (multi) equation",maptermlist)))
		}
	}

	/**
	 * Turns a composition into nested diamonds with the default exception specification, one per
	 * non-Comp part. Comp(p1, Comp(p2, p3)) with e gives Diae(p1, Diae(p2, Diae(p3, e))).
	 * Left-nested compositions come out the same way, because prog1 is split too.
	 */
	def make_split_dia(p: PExpr, e: Expr): Expr =
		if (p.compp) make_split_dia(p.prog1, make_split_dia(p.prog2, e))
		else Diae(p, e, ExceptionSpecification.default_dia)

	/**
	 * A mapping is simple when it has no program operations and every sort mapping has true_op as
	 * both equality and restriction; other kinds of symbol map do not affect the test.
	 */
	def is_simple_mapping(symmaplist: List[Symmap], progops: List[Op]) = {
		progops.isEmpty &&
		symmaplist.forall(symmap =>
			if (symmap.sortmapp) symmap.eqexpr == GlobalSig.true_op && symmap.restrexpr == GlobalSig.true_op
			else true)
	}

	/**
	 * The same test as is_simple_mapping, made on an already built Sigmap.
	 */
	def is_simple_hmap(hmap: Sigmap, progops: List[Op]) = {
		progops.isEmpty &&
		hmap.sortmap.forall(sortmap => sortmap._2.eqexpr == GlobalSig.true_op && sortmap._2.restrexpr == GlobalSig.true_op)
	}

	/**
	 * Maps an optional simplifier residuum. The expression goes through
	 * apply_mapping_lambdaresiduum, and each used rule goes through apply_mapping_axiom. Every
	 * sequent that comes back is wrapped again, so one rule may turn into several rules or none.
	 */
	def apply_mapping_optresiduum(optresiduum: Option[(Expr,List[Csimpseq])],
								  mapp: Mapping,
								  genvars: List[Xov], actvars: List[Xov]) = {
		if (optresiduum.isEmpty) None
		else {
			val newresiduum = optresiduum.get._1.
			apply_mapping_lambdaresiduum(mapp,genvars,actvars)
			val usedrules = optresiduum.get._2
			val newusedrules =
				usedrules.flatMap(cs => cs.thecsimpseq.apply_mapping_axiom(mapp,genvars,actvars).map(x => Csimpseq(x)))
			Some((newresiduum,newusedrules))
		}
	}
}
