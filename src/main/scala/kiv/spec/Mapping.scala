package kiv.spec

import kiv.expr._
import kiv.expr.OpXovConstrs.mkcachedxov
import kiv.expr.Type.mktupty
import kiv.module.Exprorproc
import kiv.printer.{Prepenv, Prepobj, Prettyprint}
import kiv.prog.Proc
import kiv.signature.{DefNewSig, GlobalSig, PrefixMap}
import kiv.util._
import kiv.util.Primitive.{contains_eq, detunion_eq}
import kiv.util.ScalaExtensions._

import scala.collection.mutable.HashMap

object Mapping {
   /**
    * Flexible variables get a capitalized name and static ones a lowercased name, so a mapped
    * variable can be turned into the other kind.
    */
   def toFlexVar(x : Xov) = mkcachedxov(Symbol(x.xovsym.name.capitalize),x.typ,true)
   def toStatVar(x : Xov) = mkcachedxov(Symbol(x.xovsym.name.toLowerCase),x.typ,false)

   /**
    * A conflict exists only if the global signature reports current entries other than x itself;
    * no entries, or just x, is fine.
    */
   def has_conflict(x : Xov) = {val bad = GlobalSig.bad_currents(x); bad != Nil && bad != List(x)}

   /**
    * Builds a Sigmap for the given variables: variables whose sort is mapped to a single sort
    * keep their name where possible, all others get fresh images in the actual signature.
    * If mk_current is set, the images are added as current entries to the global signature.
    */
   def adjust_varmaps_hmap(sortmap : Map[TyCo, MappedSort],
                           opmap : Map[Op, List[Exprorproc]],
                           procmap : Map[Proc, Proc],
                           varmap : HashMap[Xov, List[Xov]],
                           vars : List[Xov], genvars : List[Xov],
                           actvars : List[Xov],
                           mk_current : Boolean) : Sigmap = {
      val mappedvars = varmap.keys.toList.map(x => x.prefixvar)
      val mappedprefixvars = mappedvars.map(_.prefixvar)
      val allvars = detunion_eq(detunion_eq(mappedvars, vars), genvars)
      val genprefixmap = new PrefixMap(allvars,vars)

      // variables not mapped explicitly whose sort maps to a single sort keep their symbol
      val (okidmappedvarmapli, notokidmapped) = ListFct.PartitionMap((x : Xov) =>
         if (contains_eq(mappedprefixvars,x.prefixvar)) None else {
            val mappedtys = x.typ.ap_hmap(sortmap)
            val mappedx = mkcachedxov(x.xovsym, mktupty(mappedtys), x.flexiblep)
            // A variable keeps its symbol only if its sort maps to exactly one sort. When current
            // entries are made, its image must also not clash in the global signature; it is then
            // registered right away, so later variables see it.
            if (mappedtys.length == 1 && (!mk_current || has_conflict(mappedx)==false)) {
               if (mk_current) GlobalSig.add_current_entry(mappedx)
               Some((x, mappedx))
            }
            else None
                             }, vars)
      // The actual-side prefix map knows all explicit images and actual variables. It forbids the
      // symbols already used by the symbol-keeping images above, so fresh names never reuse them.
      val patvars = varmap.values.flatten.toList ::: actvars
      val forbs = okidmappedvarmapli map {_._2}
      val actprefixmap = new PrefixMap(patvars,forbs)
      val notokidmappedvarmapli =
         notokidmapped map {
            (x : Xov) =>
               {
                  val mappedtys = x.typ.ap_hmap(sortmap)
                  val patsymformappedvar =
                     if (mappedtys.length == 1)
                        // For a single target sort, prefer the symbol of the first explicit image
                        // of this variable's prefix variable; without an explicit mapping, keep
                        // the variable's own symbol.
                        varmap.get(x.prefixvar).fold(x.xovsym)(_.head.xovsym)
                     else x.xovsym
                  val mx = {
                     val mx = mkcachedxov(patsymformappedvar, mktupty(mappedtys), x.flexiblep)
                     // Reuse the symbol only if the prefix map does not already hold it. Then mark
                     // it forbidden, so no later variable in this loop takes it; otherwise a fresh
                     // variable is generated.
                     if (!actprefixmap.xovsyms.contains(patsymformappedvar) && (!mk_current || has_conflict(mx)==false)) {
                        actprefixmap.addforbidden(mx)
                        if (mk_current) GlobalSig.add_current_entry(mx)
                        mx
                     } else {
                        DefNewSig.new_xov(mx, actprefixmap, mk_current, false)
                     }
                  }
                  val mappedvars = {
                     // A sort mapped to several sorts needs one variable per component. They are
                     // copied from the images of a mapped variable of the same type, preferring
                     // one with the same flexibility.
                     if (mappedtys.length == 1) {List(mx)}
                     else
                        DefNewSig.new_xov_list({
                           val vs =
                              varmap.find({ case (x1, _) => x1.typ == x.typ && x1.flexiblep == x.flexiblep }) match {
                                 case Some((_, vs)) => vs
                                 case None => varmap.find({
                                    case (x1, _) => // fall back to a mapped variable of the same type, ignoring flexibility
                                       x1.typ == x.typ
                                 }) match {
                                    // Fails when no explicitly mapped variable has this type,
                                    // because there is nothing to copy the component names from.
                                    case None => throw Typeerror("apply mapping: No variable mapped for type " + Prettyprint.xpp(x.typ))
                                    case Some((_, vs)) =>
                                       // Only this fallback converts the borrowed images to the
                                       // flexibility of x.
                                       if (x.flexiblep) vs.map { v => toFlexVar(v) }
                                       else vs.map { v => toStatVar(v) }
                                 }
                              }
                           vs
                        }, actprefixmap, mk_current, false)
                  }
                  (x, mappedvars, mx)
               }
         }
      // varmap holds the list of component images. vartuplemap holds one tuple-typed variable per
      // source variable; for a single sort both hold the same variable.
      val allvarmaps =
         okidmappedvarmapli.map({ case (x, mx) => (x, List(mx)) }) :::
         notokidmappedvarmapli.map ({case (x, mxs, _) => (x, mxs)})
      val alltupmaps =
         okidmappedvarmapli ::: notokidmappedvarmapli.map ({case (x, _, mx) => (x, mx)})
      new Sigmap(sortmap = sortmap,
                 opmap = opmap,
                 procmap = procmap,
                 varmap = HashMap(allvarmaps:_*),
                 vartuplemap = HashMap(alltupmaps:_*),
                 genprefixmap = genprefixmap,
                 actprefixmap = actprefixmap)
      }

      def mkmapping(x : List[Symmap], y : List[Symren]) : Mapping =
         // The extended list is the symbol maps followed by the renamings converted to symbol
         // maps.
         Mapping(x, y, x:::y.map ({case a => a.symrentosymmap}))
}

case class Sigmap(sortmap : Map[TyCo, MappedSort],
                  opmap : Map[Op, List[Exprorproc]],
                  procmap : Map[Proc, Proc],
                  varmap : HashMap[Xov, List[Xov]],
                  vartuplemap : HashMap[Xov, Xov],
                  genprefixmap : PrefixMap,
                  actprefixmap : PrefixMap) {
   /**
    * The mutable varmaps and prefix maps are cloned so that the gen_and_add methods on the copy
    * leave this Sigmap unchanged. The immutable maps are shared.
    */
   def copyvars = Sigmap(sortmap, opmap, procmap,
      varmap.clone, vartuplemap.clone,
      genprefixmap.copy, actprefixmap.copy)
   /**
   Generates a fresh variable for x in the generic signature and fresh variables
   for mxs in the actual signature, and adds the resulting pair to the varmap.
   @param x the variable of the generic spec
   @param mxs the variables of the actual spec x is mapped to
   @return the added pair
   */
  def gen_and_add_varmap(x: Xov, mxs: List[Xov]):(Xov, List[Xov]) = {

    val newv = DefNewSig.new_xov(x.xovsym.name, x.typ, x.flexiblep, genprefixmap, false, false)

    val newmvs = DefNewSig.new_xov_list(mxs, actprefixmap, true, false)

    val vmap = (newv, newmvs)

    // Mutates varmap in place; an existing entry for newv is replaced.
    varmap+=vmap


    vmap
  }
   /**
   Picks a variable of type ty from the generic spec and variables of the mapped types
   from the actual spec (falling back to default names with a warning), then adds a
   fresh mapping for them.
   @param ty the type in the generic spec
   @return the added pair
   */
  def gen_and_add_varmap(ty: Type): (Xov, List[Xov]) = {

    val mtys = ty.ap_hmap(sortmap)

    // A missing variable is not an error here. A default-named variable is used and a warning
    // printed, unlike gen_and_add_actvars_for_types, which throws.
    val x = genprefixmap.get_var_of_type(ty, false).getOrElse({
      val name = Variables.defaultprefix(ty, false, true)
      val y = mkcachedxov(Symbol(name), ty, false)
      System.err.println("Warning: apply mapping found no variable of type " + ty + " found in generic spec. Using " + y + "")
      y
    })

    val mxs = mtys.map(ty =>
      actprefixmap.get_var_of_type(ty, false).getOrElse({
        val name = Variables.defaultprefix(ty, false, true)
        val y = mkcachedxov(Symbol(name), ty, false)
        System.err.println("Warning: apply mapping found no variable of type " + ty + " found in actual spec. Using " + y + "")
        y
      }))

    gen_and_add_varmap(x, mxs)
  }

  def gen_and_add_varmaps(xmxslist: List[(Xov, List[Xov])]) = xmxslist.map (_ match {case (x, mxs) => gen_and_add_varmap(x, mxs)})

  def gen_and_add_varmaps_for_types(tys: List[Type]): List[(Xov, List[Xov])] = tys.map(ty => gen_and_add_varmap(ty))
  def gen_and_add_varmaplists(tylis: List[List[Type]]) : List[List[(Xov, List[Xov])]] = tylis.map(gen_and_add_varmaps_for_types (_))

  def gen_and_add_actvars_for_types(tys: List[Type]) = {
    val mvs = tys.map(ty =>
         actprefixmap.get_var_of_type(ty,false).getOrElse(
            throw Typeerror("apply mapping: No variable of type " + ty + " found in actual spec")))
    gen_and_add_actvars(mvs)
  }

  def gen_and_add_actvars(mxs: List[Xov]) = DefNewSig.new_xov_list(mxs, actprefixmap,true,false)

  def get(x : Xov) : Option[List[Xov]] = varmap.get(x)
  def getOrElseError(x : Xov) : List[Xov] = varmap.getOrElse(x, throw Typeerror("Internal error in apply mapping: Variable " + x + " not mapped"))
  def get(x : Op) : Option[List[Exprorproc]] = opmap.get(x)
  def get(x : TyCo) : Option[MappedSort] = sortmap.get(x)
  def get(x : Proc) : Option[Proc] = procmap.get(x)
  def gettup(x : Xov) : Option[Xov] = vartuplemap.get(x)
}

import Mapping._
import kiv.latex.LatexSpecificationMapping

/**
 In order to define a mapping, one has to define a map for the symbols used in the enriched specification into corresponding symbols used in the base specification.
 Therefore, the basis of a mapping are so-called symbol maps, @see Symmap.
 Primarily, a mapping is just a list of Symmaps and Symrens.
 */
case class Mapping(symmaplist : List[Symmap], symrenlist : List[Symren], extsymmaplist : List[Symmap])
   extends KivType with LatexSpecificationMapping with MorphismFctMapping{
   /**
    * Evaluated once, on first access. Any symbol map that is not a var, sort, proc or op map
    * raises a Usererror then. With duplicate keys, the later entry wins.
    */
   lazy val (varmapli, sortmap, opmap, procmap, varmap) : (List[Varmap], Map[TyCo, MappedSort],  Map[Op, List[Exprorproc]],  Map[Proc, Proc],  HashMap[Xov, List[Xov]]) = {
      val (varmaps, restmapping) : (List[Varmap], List[Symmap]) = extsymmaplist.partitionType[Varmap]
      val (sortmaps, rest2) : (List[Sortmap], List[Symmap]) = restmapping.partitionType[Sortmap]
      val (procmaps, rest3) : (List[Procmap], List[Symmap]) = rest2.partitionType[Procmap]
      val (opmaps, rest4) : (List[Opmap], List[Symmap]) = rest3.partitionType[Opmap]
      if(rest4.nonEmpty)
         throw Usererror("Internal error: Unknown data in mapping")
      (varmaps,sortmaps.map(_.toPair).toMap, opmaps.map(_.toPair).toMap, procmaps.map(_.toPair).toMap, HashMap(varmaps.map(_.toPair):_*)) }

   /**
      Builds the Sigmap of this mapping for the given variables.
      @param    varstomap       List of variables to be mapped (intuitively: of the generic spec)
    * @param    genvars         Further variables of the generic spec
    * @param    actvars         Variables of the actual spec
      @return   the Sigmap
   */
   def toSigMap(varstomap: List[Xov],genvars: List[Xov],actvars: List[Xov]) : Sigmap =
      adjust_varmaps_hmap(sortmap, opmap, procmap, varmap, varstomap,genvars,actvars, false)

   // If we generate proofobligations, we have to add current variables in the global signature
   def toSigMap_proofobl(varstomap: List[Xov],genvars: List[Xov],actvars: List[Xov]) : Sigmap =
      adjust_varmaps_hmap(sortmap,opmap, procmap,varmap, varstomap,genvars, actvars,true)

   // Two mappings are equal if their symbol maps and symbol renamings are equal.
   override def equals(other: Any) = other match {
      // extsymmaplist is left out of the comparison; mkmapping derives it from the other two
      // lists.
      case x:Mapping => (this eq x) || (x.symmaplist == symmaplist && x.symrenlist == symrenlist)
      case _ => false;   }

     lazy val progopli =
         // Ops whose mapping includes at least one procedure.
         for(mp <- symmaplist; if(mp.opmapp && mp.mapexprorproclist.exists(_.isprocp))) yield mp.op

   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
      pe.prep_mapping(container, pos, this)
}
