/*
 * Maps types through a sort map in which one sort may become several types. ap_hmap works on a
 * TyCo to MappedSort map and ap_mapping on a list of Sortmap. apply_mapping_simple requires a
 * single result, and split_type peels the argument lists off a function type.
 */
package kiv.spec

import kiv.expr.{Funtype, TyAp, TyCo, TyOv, Type}
import kiv.util.{Typeerror,Primitive}

trait ApplyMappingType {
	this: Type =>

	//does this (valid) type only describes non-empty sort and if yes, is it fully mapped?
	def mappedToSortsWithoutRestrEq(sortmap: Map[TyCo,MappedSort]): Boolean =
		// True when every sort in the type is unmapped or its mapped sort is simple.
		this.sorts_of_type.forall { so =>
			val optmso = sortmap.get(so)
			optmso.isEmpty || optmso.get.isSimple
		}

	def ap_hmap(hmap: Map[TyCo,MappedSort]): List[Type] = this match {
		case Funtype(argtys,resty) => {
			val margtys = Primitive.FlatMap((x: Type) => x.ap_hmap(hmap), argtys)
			val mrestys = resty.ap_hmap(hmap)
			// Argument types are flattened, and the result components become one tuple type; with
			// no argument types left, the result is just that tuple. Example: s1 -> s2 with s1
			// mapped to [a, b] and s2 to [c, d] gives a function from a and b to the tuple of c
			// and d.
			if (margtys.isEmpty) List(Type.mktupty(mrestys))
			else List(Type.mkfuntype(margtys,Type.mktupty(mrestys)))
		}
		case TyAp(tyco,argtypes) => {
			val margtypes = argtypes.map(aty => Type.mktupty(aty.ap_hmap(hmap)))
			val optmappedso = hmap.get(tyco)
			if (optmappedso.isEmpty) {
				if (margtypes == argtypes) List(this)
				else List(Type.mktyap(tyco,margtypes))
			} else {
				val mappedso = optmappedso.get
				//typevars that are introduced by mappedso
				val typesu = (mappedso.typevars zip margtypes).toMap
				mappedso.maptypelist.map(_.typesubst(typesu))
			}
		}
		case TyOv(name) => {
			List(this)
		}
	}

	def ap_mapping(sortmaplist: List[Sortmap]): List[Type] = this match {
		case Funtype(argtys,resty) => {
			val margtys = Primitive.FlatMap((x: Type) => x.ap_mapping(sortmaplist), argtys)
			val mrestys = resty.ap_mapping(sortmaplist)
			// Unlike ap_hmap, the result components are not tupled: there is one function type per
			// result component, all sharing the flattened arguments, and with no arguments only
			// the result types remain.
			if (margtys.isEmpty) mrestys
			else mrestys.map(resty2 => Type.mkfuntype(margtys,resty2))
		}
		case TyAp(tyco,argtypes) => {
			val optsmap = sortmaplist.find(_.polysort.tyco eq tyco)
			val margtypes = argtypes.map(aty => Type.mktupty(aty.ap_mapping(sortmaplist)))
			if (optsmap.isEmpty) {
				if (margtypes == argtypes) List(this)
				else List(Type.mktyap(tyco,margtypes))
			} else {
				val typesu = (optsmap.get.polysort.polysortvars zip margtypes).toMap
				optsmap.get.maptypelist.map(_.typesubst(typesu))
			}
		}
		case TyOv(name) => {
			List(this)
		}
	}

	/**
	 * Example: Funtype([a], Funtype([b], c)) gives ([[a], [b]], c); a non-function type t gives
	 * (Nil, t).
	 */
	def split_type: (List[List[Type]],Type) = {
		if (!this.funtypep) (Nil,this)
		else {
			val res = this.typ.split_type
			(this.typelist::res._1,res._2)
		}
	}

	def apply_mapping(mapping: Mapping) = this.ap_hmap(mapping.sortmap)

	/**
	 * Throws unless the type maps to exactly one type.
	 */
	def apply_mapping_simple(mapping: Mapping): Type = {
		val r = this.apply_mapping(mapping)
		if (r.length != 1)
			throw Typeerror("apply_mapping_simple can only map simple Exprs")
		else r.head
	}

}
