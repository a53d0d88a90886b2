package kiv.lemmabase

import kiv.fileio.Directory
import kiv.printer.Prettyprint._
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.util.KivType
import kiv.expr.Op
import kiv.util.Primitive
import kiv.spec.Datasortdef
import kiv.rule.ElimFctSpeclemmabase
import kiv.heuristic.CutFctSpeclemmabase
import InstlemmabaseList._

object SpeclemmabaseList {
/**
 * Lets a plain List[Speclemmabase] call the methods below directly.
 */
implicit def toSpeclemmabaseList(Speclemmabaselist:List[Speclemmabase]):SpeclemmabaseList = SpeclemmabaseList(Speclemmabaselist)
}; 
import SpeclemmabaseList._

case class SpeclemmabaseList(Speclemmabaselist:List[Speclemmabase]) extends  BeginProofSpeclemmabaseList with SpeclemmabaseFctSpeclemmabaseList with kiv.spec.SpecFctSpeclemmabaseList {

    def filterLinfos(pred: Lemmainfo0 => Boolean) : List[Speclemmabase] = {
        // Lemmas for which the predicate holds are kept. The spec and instance names are ignored
        // here; the other overload supplies them.
        val f : (Lemmainfo0 => List[Lemmainfo0]) = linfo => if (pred(linfo)) List(linfo) else Nil
        val g : (Lemmabase, String , String) => Lemmabase = (base, specname, instname) => base.flatMapBase(f)
        Speclemmabaselist.map(_.mapBases(g))
   }

   def filterBases(pred: ((String, String) => Boolean)): List[Speclemmabase] = {
     val g : (Lemmabase, String, String) => Lemmabase = {
       (base, specname, instname) =>
       if (pred (specname, instname))
         // A true predicate empties this base rather than keeping it. The base itself stays in the
         // list with no lemmas, so its spec and instance names remain visible.
         base.copy (thelemmas = Nil) /* Remove all lemmas. */
       else
         base
     }

     Speclemmabaselist.map (_.mapBases (g) )
   }

   def mapBases(f: Lemmabase => Lemmabase): List[Speclemmabase] = {
      // Adapts a name-blind function to the three-argument form, so both overloads share one
      // traversal.
      val g = (base : Lemmabase, specname : String, instname : String) => f(base)
      mapBases(g)
   }

  /**
   * Every method here builds new lists via copy; the receiving list and its bases are left
   * unchanged.
   */
  def mapBases(f: (Lemmabase, String, String) => Lemmabase): List[Speclemmabase] =
     Speclemmabaselist.map( _.mapBases(f) )

  def mapIBases(f: Instlemmabase => Instlemmabase) : List[Speclemmabase] =
      Speclemmabaselist.map(_.mapIBases(f) )

   def flatMapLinfos(f: Lemmainfo0 => List[Lemmainfo0]) : List[Speclemmabase] = {
    val g = (base: Lemmabase, specname: String, instname: String) => base.flatMapBase(f)
    Speclemmabaselist.map(_ mapBases g)
   }

  def flatMapLinfos(f: (Lemmainfo0, String, String) => List[Lemmainfo0]) : List[Speclemmabase] = {
    val g = (base : Lemmabase, specname : String, instname : String) => base.flatMapBase(f(_, specname, instname))
    Speclemmabaselist.map(_ mapBases g)
  }

  def filterLinfos(pred : (Lemmainfo0, String, String) => Boolean) : List[Speclemmabase] = {
    val g = (base : Lemmabase, specname : String, instname : String) =>
      base.flatMapBase(linfo => if (pred(linfo, specname, instname)) List(linfo) else Nil)

    Speclemmabaselist.map(_ mapBases g)
  }

  /**
   * Filters the contained speclemmabases' infos according to a predicate with four parameters.
   * The first parameter is the lemma directory of the base.
   * The second parameter is the lemma's information.
   * The third parameter is the name of the abstract specification.
   * The fourth parameter is the name of the instantiated specification.
   * @param pred The predicate.
   * @return The filtered base lists.
   */
  def filterLinfos2(pred : (Directory, Lemmainfo0, String, String) => Boolean) : List[Speclemmabase] = {
    val g =
      (base : Lemmabase, specname : String, instname : String) =>
        base.flatMapBase(linfo =>
          if (pred(base.lemmadir, linfo, specname, instname)) List(linfo) else Nil)
    Speclemmabaselist.map(_ mapBases g)
  }

  def all_datasortdefs_speclemmabases : List[Datasortdef] =
     Primitive.detunionmap((x: Speclemmabase) => x.all_datasortdefs_speclemmabase, Speclemmabaselist)

  def constr_rewrites(constrs: List[Op]) =
     Speclemmabaselist.flatMap(_.constr_rewrites(constrs))

  def extract[A](f : (Lemmainfo0, String, String) => A) : List[A] =
    Speclemmabaselist.flatMap(_.extract(f))
}

/**
 * Contains all lemmabases of a specification.
 * @param speclbname Name of the specification the lemmabases belong to.
 * @param speclbbases The single lemmabases.
 */
case class Speclemmabase(speclbname : String,
                         speclbbases : List[Instlemmabase])
    extends KivType
    with SpeclemmabaseFctSpeclemmabase
    with ElimFctSpeclemmabase
    with CutFctSpeclemmabase
{
    def all_datasortdefs_speclemmabase: List[Datasortdef] =
      // An instance whose datasortdef bag is None contributes nothing, not a failure.
      Primitive.detunionmap((ilb : Instlemmabase) => ilb.instlbdatasortdefsbag.getOrElse(Nil), speclbbases)

    def constr_rewrites(constrs: List[Op]) =
      { for (y <- speclbbases; x <- y.instlbbase.constr_rewrites(constrs))
      yield(x) }

    /**
     * A single instance with an empty name prints as "Speclemmabases(S)". Otherwise the instance
     * names are listed, e.g. instances a and b give "Speclemmabases(S[a,b])".
     */
    override def toString(): String = "Speclemmabases(" + speclbname +
        (if (speclbbases.length == 1 && speclbbases.head.instlbname == "") ")"
         else lformat("[~{~A~^,~}])", speclbbases.map(_.instlbname)))

    /**
     * The container and position are ignored; the object always renders as its toString text.
     */
    override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_rawstring(toString, 0)

    /**
     * Maps a functions on all contained bases.
     * The function has three parameters.
     * The first is the base itself.
     * The second parameter is the name of the specification the instantiated specification is based on.
     * The third parameter is the name of the instantiated specification.
     * @param f The function.
     * @return The base list with mapped bases.
     */
    def mapBases(f : Function3[Lemmabase, String, String, Lemmabase]) : Speclemmabase =
        // speclbname is passed along so that f receives this specification's name as its second
        // argument.
        copy(speclbbases = speclbbases.map(_.applyBase(f, speclbname)))

    def mapIBases(f: Instlemmabase => Instlemmabase) : Speclemmabase = copy(speclbbases = speclbbases map f)

    def extract[A](f : (Lemmainfo0, String, String) => A) : List[A] = speclbbases.extract(f, speclbname)
}
