/*
 * Gathers what a specification exports: sorts and operations split into interpreted ones and
 * uninterpreted ones, plus datatypes, array instances and list instances, and the lemma bases of
 * the spec and its used specs. The companion apply builds the top spec's instance lemma base and
 * puts it first in allspecbases. It then recognizes instances of the predefined "array" and
 * "list-data" specs, along with free and generated datatypes. Extensionality lemmas of generated
 * datatypes are removed from the lemma bases. The case class merges these parts back into the sort
 * and operation sets.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase._
import kiv.project.Devgraph
import kiv.proof._
import kiv.signature.GlobalSig
import kiv.spec.{Datasortdef, EnrGenspecConstrs, Spec}
import kiv.util._
import kiv.util.ScalaExtensions.ListExtensions

case class ExportSpec(topspec : Spec,
                      allspecbases : List[Speclemmabase],
                      dvg : Devgraph,
                      uninterpretedSorts : Set[TyCo],
                      uninterpretedOps : Set[Op],
                      dataTypes : List[OldDatatype],
                      arrayInstances : List[ArrayInstance],
                      listInstances : List[ListInstance],
                      setInstances : List[SetInstance],
                      unconstrainedArrayInstances : List[UnconstrainedArrayInstance]){
  /**
   * Drops the head, which apply makes the top spec's own lemma base, so only the used specs' bases
   * remain.
   */
  def speclemmabases = allspecbases.tail
  /**
   * Instance lemma base of the first instance of the top spec; apply gives that entry exactly one
   * instance.
   */
  def base = allspecbases.head.speclbbases.head.instlbbase
  def specname = allspecbases.head.speclbname

  /**
   * Built as a set, so a sort named both uninterpreted and by an instance appears once.
   */
  def sorts : Set[TyCo] = uninterpretedSorts ++ dataTypes.flatMap(_.sortlist) ++ arrayInstances.map(_.sort) ++ setInstances.map(_.sort) ++
    unconstrainedArrayInstances.map(_.sort) ++ listInstances.map(_.sort)
  /**
   * Unconstrained arrays add only their read and write operations, not a constructor or size
   * operation.
   */
  def ops : Set[Op] = uninterpretedOps ++ dataTypes.flatMap(_.getOps) ++ arrayInstances.flatMap(_.getOps) ++ setInstances.flatMap(_.getOps) ++
    listInstances.flatMap(_.getOps) ++ unconstrainedArrayInstances.flatMap(array => Set(array.read, array.write))
}

object ExportSpec{
  /**
   * Builds the export in order: augment the base, collect array and list instances, collect free
   * and generated datatypes, then subtract interpreted symbols from the signature.
   */
  def apply(specname : String, topspec : Spec, base : Lemmabase, speclemmabases : List[Speclemmabase], dvg : Devgraph) : ExportSpec = {
    val instlemmabase = Speclemmabasefct.augment_base_to_instbase (specname, base, speclemmabases, topspec)
    val topspeclemmabase = new Speclemmabase (specname, List (instlemmabase) )
    val allspecbases = topspeclemmabase :: speclemmabases

    // Each instance of the spec named "array" must match the fixed array shape; getArrayInstance
    // throws Typeerror otherwise, and that aborts the whole export.
    val arrayInstances = allspecbases.find(_.speclbname == "array") match {
      case None => List()
      case Some(spb) => spb.speclbbases.map(getArrayInstance)
    }

    val listInstances = allspecbases.find(_.speclbname == "list-data") match {
      case None => List()
      case Some(spb) => spb.speclbbases.map(x => getListInstance(x.instlbname, x.instlbdatasortdefsbag))
    }

    // Each (datasortdef, spec name, instance name) triple comes from every instance that has
    // datasortdefs; instances whose bag is None add nothing.
    val freeDatatypesRaw : List[(Datasortdef, String, String)] = allspecbases.flatMap(spb => spb.speclbbases.flatMap (ilb =>
          if(ilb.instlbdatasortdefsbag.isEmpty) List()
          else ilb.instlbdatasortdefsbag.get.map(ds => (ds, spb.speclbname, ilb.instlbname))))

    val (generatedByDatatypesRaw, remextlems) = findGeneratedByDatatypes(allspecbases)
    // Drops any generated datatype that shares a sort with a free datatype, so the sort is not
    // described twice; a generated datatype over sorts {list, elem} is dropped when some free
    // definition has sort list.
    val generatedByDatatypesRaw2 = generatedByDatatypesRaw.filter(datatype => freeDatatypesRaw.map(_._1.polysort.tyco).toSet.intersect(datatype.sortlist.toSet).isEmpty)

    // Array and list sorts have their own instance descriptions, so any datatype touching them is
    // removed from dataTypes.
    val excludeSorts = arrayInstances.map(_.sort).toSet ++ listInstances.map(_.sort).toSet
    val dataTypes =
      (freeDatatypesRaw.map(t => new OldDatatype(t._1, t._2, t._3)) ++
        generatedByDatatypesRaw2).filter(datatype => excludeSorts.intersect(datatype.sortlist.toSet).isEmpty)

    // An instantiated spec takes its signature from its actual specs, combined into one union spec
    // when there is more than one.
    val signature = if (topspec.instantiatedspecp) {
      val aspecs = topspec.actualspeclist
      val aspec = if (aspecs.length == 1) aspecs.head else EnrGenspecConstrs.mk_unionspec("", aspecs, "")
      aspec.specsignature
    } else topspec.specsignature

    // Includes every generated datatype sort, also those filtered out above.
    val interpretedSorts = arrayInstances.map(_.sort) ++ listInstances.map(_.sort) ++ generatedByDatatypesRaw.map(_.sortlist).flatten.toSet
    // filterType[Op] keeps only the constructor and selector entries that are Op values.
    val interpretedOps = arrayInstances.flatMap(_.getOps) ++ listInstances.flatMap(_.getOps) ++
      dataTypes.flatMap(dt => dt.constructorlist.map(_.constrop) ++ dt.constructorlist.flatMap(_.selectors).flatten).filterType[Op]

    val uninterpretedSorts: Set[TyCo] = signature.sortlist.toSet -- interpretedSorts
    // Total and partial operations are joined first, then the interpreted ones are subtracted from
    // that union.
    val uninterpretedOps: Set[Op] = signature.oplist.toSet ++ signature.poplist.toSet -- interpretedOps

    // Removes the extensionality lemmas that findGeneratedByDatatypes reported, since those are
    // carried inside the datatype descriptions.
    val allspecbasesWithoutExt = SpeclemmabaseList.toSpeclemmabaseList(allspecbases).filterLinfos((linfo, specname, instname) =>
      !remextlems.contains(KIVLemmaName(specname, instname, linfo.lemmaname)))

    // Set instances and unconstrained array instances are always empty when built here.
    ExportSpec(topspec, allspecbasesWithoutExt, dvg, uninterpretedSorts, uninterpretedOps, dataTypes,
      arrayInstances, listInstances, List(), List())
  }


  /**
   * Returns one OldDatatype per generated-by lemma, with duplicates removed, and the names of
   * extensionality lemmas that belong to datatype sorts.
   */
  def findGeneratedByDatatypes(allspecbases : List[Speclemmabase]) : (List[OldDatatype], List[KIVLemmaName]) = {
    SpeclemmabaseList.toSpeclemmabaseList(allspecbases).extract((linfo, spn, in) => linfo)
    val genlinfos = SpeclemmabaseList.toSpeclemmabaseList(allspecbases).get_all_genlinfos_from_specbases
    // An extensionality entry whose lemma name is None is skipped; a named one becomes (sort tyco,
    // (qualified lemma name, lemma sequent)).
    val extlems = allspecbases.flatMap(spb => spb.speclbbases.flatMap(ilb => ilb.instlbextaxiomsbag match {
      case None => List()
      case Some(tynames) => tynames.flatMap {
        case (ty, Some(name)) => {
          List((ty.tyco, (KIVLemmaName(spb.speclbname, ilb.instlbname, name),
            LemmainfoList.toLemmainfoList(ilb.instlbbase.thelemmas).get_lemma(name).thelemma)))
        }
        case _ => List()
      }
    }))
    // If two entries share a tyco, the map keeps the later one.
    val extlemsMap = extlems.toMap

    val datatypes = genlinfos.map{case (specname, instname, linfo) =>
      val lemmaname = linfo.lemmaname
      // Every generated lemma's goal must be a Gengoal; the cast throws otherwise.
      val goal = linfo.lemmagoal.asInstanceOf[Gengoal]
      val sorts = goal.goalgen.gensortlist.map(_.toSort)
      // Function constructors come before constants, and none carries selectors.
      val constructors = (goal.goalgen.genfctlist ++ goal.goalgen.genconstlist).map(Constructor(_, None))
      // Gives one entry per sort in sort order: None for free datatypes, otherwise the lemma found
      // for that sort, if any.
      val extaxioms = if(goal.goalgen.freep) sorts.map(_ => None) //we don't need extensionality for free datatypes
      else sorts.map(s => extlemsMap.get(s))
      OldDatatype(specname, instname, sorts, constructors, goal.goalgen.freep, extaxioms)
    }

    val dtsorts = datatypes.flatMap(_.sortlist)

    // Named extensionality lemmas whose sort belongs to any generated datatype are dropped,
    // including those for free ones, whose datatypes keep None.
    val removeLemmas = extlems.filter(extlem => dtsorts.contains(extlem._1)).map(_._2._1)

    (datatypes.distinct, removeLemmas)
  }

  /**
   * Checks the instance against the array shape below and throws Typeerror at the first failed
   * check, returning an ArrayInstance only when all checks pass.
   */
  def getArrayInstance(instlb : Instlemmabase) : ArrayInstance = {
    // should have the following form:
//    spec array = data
//      sort poly
//      fun mkarray : nat => poly
//      fun # : poly => nat
//      pfun . [ . ] : poly, nat => poly
//      pfun . [ . , . ] : poly, nat, poly => poly
//      axiom array_ext: A = B <->
//        #(A) = #(B) & (ALL i: i < #(A) -> A[i] = B[i])
//    end

    val sig = instlb.instlbtopsigs.reduceLeft((a, b) => a.signature_union(b))

    // The union signature must have exactly one sort, two total operations and two partial
    // operations.
    if (sig.sortlist.length != 1)
      throw Typeerror("predefined array-spec does not define one sort")
    if (sig.oplist.length != 2)
      throw Typeerror("predefined array-spec does not define two total operations (mkarray and #)")
    if (sig.poplist.length != 2)
      throw Typeerror("predefined array-spec does not define partial operations (. [ . ] and . [ . , . ])")
    val arraysort = sig.sortlist.head
    if (arraysort.tycoarity != 0)
      throw Typeerror(List("predefined array-spec defines  polymorphic sort"))

    val arraytype = Type.mktyap(arraysort, List())

    // The two total operations can come in either order; mkarray is the one whose result is the
    // array type and the other is the size operation.
    val (mkarrayop, sizeop) = if (sig.oplist.head.typ.typ == arraytype) (sig.oplist.head, sig.oplist.tail.head)
    else (sig.oplist.tail.head, sig.oplist.head)

    // Likewise, write returns the array type and read is the other partial operation.
    val (writeop, readop) = if (sig.poplist.head.typ.typ == arraytype) (sig.poplist.head, sig.poplist.tail.head)
    else (sig.poplist.tail.head, sig.poplist.head)

    // Read must take exactly (array, nat).
    if (!readop.typ.funtypep || readop.typ.typelist.length != 2 || !readop.typ.typelist.head.sortp
      || readop.typ.typelist.head != arraytype || readop.typ.typelist.tail.head != GlobalSig.nat_type)
      throw Typeerror("predefined array-spec has array selector of illegal type.")
    // The element type is read's result type.
    val elemtype = readop.typ.typ

    // typeargs lists the argument types followed by the result, so write must be (array, nat,
    // elem) => array.
    if (!writeop.typ.funtypep || writeop.typ.typeargs != List(arraytype, GlobalSig.nat_type, elemtype, arraytype))
      throw Typeerror("predefined array-spec has array update of illegal type.")

    // The extensionality bag must hold exactly one entry.
    if (instlb.instlbextaxiomsbag.isEmpty || instlb.instlbextaxiomsbag.get.length != 1)
      throw Typeerror(List("predefined array-spec does not have a single extensionality axiom"))

    val extaxiomtyname = instlb.instlbextaxiomsbag.get.head

    if (extaxiomtyname._1.tyco != arraysort)
      throw Typeerror("predefined array-spec has extensionality axiom for other sort than arraysort.")

    if (extaxiomtyname._2.isEmpty)
      throw Typeerror("predefined array-spec has no extensionality axiom for arraysort.")

    val extaxiomlemname = extaxiomtyname._2.get

    // The axiom is looked up among the sequent lemmas of the instance base.
    val extaxiom = LemmainfoList.toLemmainfoList(instlb.instlbbase.theseqlemmas).get_lemma(extaxiomlemname).thelemma

    //A=B <-> sel(A, size) = sel(B, size) & all(i:: i<size -> sel(A, i) = sel(B, i)) )
    val (x, y, phi) = extaxiom match {
      // Accepts only a sequent with an empty antecedent and one succedent formula of the form x =
      // y <-> rhs, where x and y are variables.
      case Seq(List(), List(Ap(GlobalSig.equiv_op, List(Ap(InstOp(GlobalSig.eq_rop, _), List(xa: Xov, xb: Xov)), rhs)))) => (xa, xb, rhs)
      case _ => throw Typeerror("predefined array-spec has illegal extensionality axiom.")
    }
    new ArrayInstance(instlb.instlbname, arraysort, elemtype, mkarrayop, readop, writeop, sizeop,
      Some(KIVLemmaName("array", instlb.instlbname, extaxiomlemname), extaxiom))
  }

  /**
   * Checks the single datasortdef against the list shape below, throwing Typeerror on mismatch.
   */
  def getListInstance(instname : String, dssortdefsbag : Option[List[Datasortdef]]) : ListInstance = {
    //    spec list = data
    //      sort poly
    //      constr nil : poly
    //      constr # : poly, list => list
    //      selector head(# ) : poly
    //      selector tail(# ) : list
    //    end

    if (dssortdefsbag.isEmpty || dssortdefsbag.get.length != 1)
      throw Typeerror("predefined list-spec does not define a single free datatype")

    // The list sort must be non-polymorphic and have exactly two constructors.
    val dsdef = dssortdefsbag.get.head
    val listtype = dsdef.polysort
    val listsort = listtype.tyco
    if (listsort.tycoarity != 0)
      throw Typeerror("predefined list-spec defined polymorphic type")

    val cdefs = dsdef.constructordeflist
    if (cdefs.length != 2)
      throw Typeerror("predefined list-spec does not define two constructors")
    // Nil is the constructor without selectors; if the first has selectors, the second is taken as
    // nil and the next check rejects it if it also has them.
    val (nilcdef, conscdef) = if (cdefs.head.selectorlist.isEmpty) (cdefs.head, cdefs.tail.head) else (cdefs.tail.head, cdefs.head)
    // Cons must have two selectors, and the second must return the list type.
    if (nilcdef.selectorlist.nonEmpty || conscdef.selectorlist.length != 2 || conscdef.selectorlist.tail.head.selectorfct.typ.typ != listtype)
      throw Typeerror("predefined list-spec does not define list constructors")

    // The element type is the result type of cons's first selector.
    val elemtype = conscdef.selectorlist.head.selectorfct.typ.typ
    elemtype.tyco
    val nilop = nilcdef.constructorop
    val consop = conscdef.constructorop.asInstanceOf[Op]
    val headop = conscdef.selectorlist.head.selectorfct
    val tailop = conscdef.selectorlist.tail.head.selectorfct

    // No extensionality axiom is attached to list instances.
    ListInstance(instname, listsort, elemtype, nilop, consop, headop, tailop, None)
  }
}
