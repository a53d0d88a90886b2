package kiv.spec

import kiv.expr.{InstOp, Op, TyOv, Type, Xov}
import kiv.module.{Exprorproc, Isexpr}
import kiv.printer.Prettyprint.lformat
import kiv.signature.{Currentsig, GlobalSig, Signature}
import kiv.signature.Currentsig.cursig_list
import kiv.util.Typeerror
import kiv.util.ScalaExtensions._
import kiv.util.Primitive.{FlatMap, FlatMapCopy}

trait ApplyMappingSignature {
	this: Signature =>

	//this mapping is pretty permissive: if mappings for sorts and operations are missing it is assumed
	//that the sort/op is identically mapped to itself
	//fipxme: not automatic polymorphic types for sorts without mappings

	def apply_mapping(mapping: Mapping,avars: List[Xov]): Signature = {
		val sortmaps = for(asort <- this.sortlist) yield {
			val optsmap = mapping.sortmap.get(asort)
			//note: default should be non-restricted polymorphic type
			if (optsmap.isEmpty) {
				// An unmapped sort maps to its own polymorphic form, with true restriction and
				// true congruence.
				val polysort = asort.toPolysort
				MappedSort(polysort.typeargs.asInstanceOf[List[TyOv]],List(polysort),GlobalSig.true_op,GlobalSig.true_op)
			}
			else optsmap.get
		}
		val mappedops = for(anop <- this.oplist:::this.poplist) yield {
			val optmappedops = mapping.opmap.get(anop)
			//note: the default is that the operation is mapped to itself; this allows also to get more
			//      permissive signatures than necessary for operations that are not used in vcs for
			//      verification anyway
			if (optmappedops.isEmpty) {
				// An unmapped operation is kept only if its type is unchanged by the sort mapping.
				if (anop.typ.ap_hmap(mapping.sortmap) == List(anop.typ)) List(Isexpr(anop.toInstOp))
				//fixme: it would be better if always one mapping would be verifiable but this
				//involves additional restrictions on the interpretations of generated sorts
				else {
					throw Typeerror(List(lformat("apply-mapping-signature:No mapping found for operation ~A~%",anop)))
				}
			} else optmappedops.get
		}
		val mappedprocs =
			for(aproc <- this.proclist) yield {
				val optmproc = mapping.procmap.get(aproc)
				//default is identical mapping
				if (optmproc.isEmpty && (aproc.proctype.ap_hmap(mapping.sortmap) == aproc.proctype))
					aproc
				else {
					if (optmproc.isEmpty)
						throw Typeerror(List(lformat("apply-mapping-signature:No mapping found for procedure ~A~%",aproc)))
					else optmproc.get
				}
			}
		// The operations and procedures of the result are those occurring in the mapped
		// expressions, collected via cursig.
		val opsandvsandprocs = cursig_list((x: List[Exprorproc],sht: Currentsig) => cursig_list((e: Exprorproc,c: Currentsig) => e.cursig(c),x,sht),mappedops,Currentsig.empty_currentsig)
		val mapoplist = opsandvsandprocs.totaloplist
		val mappoplist = opsandvsandprocs.partialoplist
		val mapproclist = (mappedprocs ::: opsandvsandprocs.proclist).distinct
		// The sorts are all sorts occurring in the target types of every sort mapping.
		val sos = FlatMap((t: Type) => t.sorts_of_type, FlatMapCopy((ms: MappedSort) => ms.maptypelist, sortmaps)).distinct
		// The result carries no variables.
		Signature(sos,mapoplist,mapproclist,Nil,mappoplist)
	}

	/**
	 * The signature mapped without checks: the sorts of the mapped types, the operations and
	 * procedures of the mapped symbols (a symbol without a mapping stays when the mapping keeps its
	 * type, else it is left out), no variables.
	 */
	def apply_mapping_raw(mapping: Mapping): Signature = {
		val sos = this.sortlist.flatMap(asort => asort.toPolysort.ap_hmap(mapping.sortmap).flatMap(_.sorts_of_type)).distinct
		val mappedops = (this.oplist:::this.poplist).map(anop => mapping.opmap.getOrElse(anop,
			if (anop.typ.ap_hmap(mapping.sortmap) == List(anop.typ)) List(Isexpr(anop.toInstOp)) else Nil))
		val opsandprocs = cursig_list((x: List[Exprorproc],sht: Currentsig) => cursig_list((e: Exprorproc,c: Currentsig) => e.cursig(c),x,sht),mappedops,Currentsig.empty_currentsig)
		val procs = this.proclist.flatMap(aproc => mapping.procmap.get(aproc) match {
			case Some(mproc) => List(mproc)
			case None => if (aproc.proctype.ap_hmap(mapping.sortmap) == aproc.proctype) List(aproc) else Nil
		})
		Signature(sos,opsandprocs.totaloplist,(procs ::: opsandprocs.proclist).distinct,Nil,opsandprocs.partialoplist)
	}

	def apply_mapping_topsig(mapping: Mapping,avars: List[Xov]): Signature = {
		// Renamings take precedence over mappings, and mappings over identity. Mapped sorts
		// contribute no sorts of their own here.
		val sos = this.sortlist.flatMap(asort => {
			//symrens overrule mappings and mappings overrule identical mappings
			val optren = mapping.symrenlist.find(symren => symren.sortrenp && (symren.sort eq asort))
			if (optren.isEmpty) {
				val optsmap = mapping.sortmap.get(asort)
				if (optsmap.isEmpty) List(asort) else Nil
			} else optren.get.asInstanceOf[Sortren].rentype.sorts_of_type
		}).distinct
		//beautifying flatten of maplist
		val mapops0 = (this.oplist:::this.poplist).flatMap(anop => {
			//first compute ops from symren
			val optren = mapping.symrenlist.find(symren => (symren.oprenp || symren.extoprenp) && (symren.op eq anop))
			if (!optren.isEmpty) {
				optren.get match {
					case Opren(_,renop,_) => List(renop)
					case Extopren(_,renoplist,_) =>  renoplist
					case _ => ???
				}
			} else {
				//Now take ops from mapping
				val optmap = mapping.opmap.get(anop)
				if (optmap.nonEmpty) {
					val mapres = optmap.get
					// An operation mapping contributes only when it is a single instantiated
					// operation whose type equals its raw operation's type; anything else
					// contributes nothing.
					if (mapres.length == 1 && mapres.head.isexprp && mapres.head.expr.instopp &&
						 mapres.head.expr.asInstanceOf[InstOp].typ == mapres.head.expr.asInstanceOf[InstOp].rawop.typ)
						List(mapres.head.expr.rawop)
					else Nil
					//only consider the expression part (no need to consider mappings to procedures here)
				}
				else {
					//fixme: would like to use the ap-hmap method in case op is mapped to itself (which
					//      usually is not explicitly specified)
					if (anop.typ.ap_hmap(mapping.sortmap) == List(anop.typ)) List(anop)
					else throw Typeerror(List(lformat("apply-mapping-signature:No mapping found for operation ~A~%",anop)))
				}
			}
		}).distinct.filterType[Op]
		//remove predefined ops
		val mapops = mapops0.filterNot(GlobalSig.is_predef_op(_))
		// Total and partial operations go into separate lists of the signature.
		val (mapoplist,mappoplist) = mapops.partition(_.totalopp)
		val mapproclist =
			this.proclist.flatMap(aproc => {
				val optren = mapping.symrenlist.find(symren => symren.procrenp && (symren.proc eq aproc))
				if(!optren.isEmpty) {
					optren.get match {
						case Procren(_,renproc,_) => List(renproc)
						case _ => ???
					}
				} else {
				//fixme: check mapping record, is there anything?
					val optmap = mapping.procmap.get(aproc)
					// Explicitly mapped procedures contribute nothing.
					if (optmap.nonEmpty) {
						//fixme: test for identical mappings?
						Nil
					}
					else {
						if (aproc.proctype.ap_hmap(mapping.sortmap) == aproc.proctype) List(aproc)
						else
							throw Typeerror(List(lformat("apply-mapping-signature:No mapping found for procedure ~A~%",aproc)))
					}
				}
			}).distinct
		Signature(sos,mapoplist,mapproclist,Nil,mappoplist)
	}

}
