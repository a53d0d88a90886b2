package kiv.spec

import kiv.expr.{Expr, NumOp, Op, PExpr}
import kiv.module.{Exprorproc, Isexpr}
import kiv.prog.Apl
import kiv.prog.ProgConstrs.mkcall
import kiv.util.Typeerror
import kiv.util.Primitive.FlatMapCopy

trait ApplyMappingNumOp {
	this: NumOp =>

	/**
	 * Only for operations mapped to exactly one expression; that expression's rawop is returned as
	 * the Op.
	 */
	def ap_hmap_op_simple(hmap: Sigmap): Op = {
		val r = ap_hmap_op(hmap)
		if (r._1.isDefined || r._2.length != 1 || !r._2.head.instopp ||
			!r._2.head.rawop.opp)
			throw Typeerror("ap_hmap_op_simple can only map simple Ops")
		else r._2.head.rawop.asInstanceOf[Op]
	}

	//ap-hmap-op yields two values, optprg and term
	//this is to make it possible to map ops to procedure calls (which are programs, therefore first argument!)
	def ap_hmap_op(hmap: Sigmap): (Option[PExpr],List[Expr]) = {
		// Only an Op can have an entry in hmap; any other NumOp falls back to its instantiated
		// self.
		val optmappedop = this match {
			case op: Op => hmap.get(op)
			case _ => None
		}
		//if undefined use operation itself
		val mapops:List[Exprorproc] = if (optmappedop.isDefined) {
			optmappedop.get
		} else List(Isexpr(toInstOp))
		def helpfun(mapop: Exprorproc): (Option[PExpr],List[Expr]) = {
			if (mapop.isexprp)
				(None,List(mapop.expr))
			else {
				// A procedure can only stand for a constant here; it has no way to receive
				// arguments outside an application.
				if (!mapop.argtypelist.isEmpty)
					throw Typeerror(List(s"Internal error: Non-constant operation ${opsym.name} mapped to a procedure outside an application"))
				//fixme: this could be precomputed in hmap (for the case that no actual parameters exist)
				//introduce new variables
				val newvars = hmap.gen_and_add_actvars_for_types(mapop.tartypelist)
				(Some(mkcall(mapop.proc,Apl(Nil,Nil,newvars))),newvars)
			}
		}
		// Programs are chained in mapping order, so two procedure mappings give Comp(call1,
		// call2). The expressions are concatenated in the same order.
		val progexprlist = mapops.map(helpfun)
		(progexprlist.foldLeft(None: Option[PExpr])((prg,pa) => kiv.spec.ApplyMapping.mkcompound(prg,pa._1)),
			FlatMapCopy((pa: (Option[PExpr],List[Expr])) => pa._2, progexprlist))
	}

	/**
	 * A partial operation must map to exactly one plain operation, never to a program or a tuple.
	 */
	def ap_hmap_partialop(hmap: Sigmap): Op = {
		val (prg,mappedops) = ap_hmap_op(hmap)
		if (prg.isDefined)
			throw Typeerror("Illegal mapping of partial opertation " + opsym.name)
		if (mappedops.length != 1 || !mappedops.head.instopp ||
			!mappedops.head.rawop.opp)
			throw Typeerror("Illegal mapping of partial opertation " + opsym.name)
		mappedops.head.rawop.asInstanceOf[Op]
	}
}
