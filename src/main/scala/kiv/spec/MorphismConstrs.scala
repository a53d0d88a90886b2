/*
 * Validating constructors for morphism renamings: sort renamings, operation renamings to one or
 * many targets, and the parser-level Pre variants that carry source locations. Each rule broken
 * throws a Typeerror whose message list ends with the name of the constructor that raised it. The
 * Pre variants attach the location of the offending sort, operation or target. makepreextfctren
 * fills in missing priorities and then hands off to mkpreextopren, so both sets of checks apply.
 * mkmorphism assembles the final list and rejects variable and extended renamings.
 */
package kiv.spec

import kiv.util.ScalaExtensions._
import kiv.expr.{NumOp, Op, Type}
import kiv.signature.GlobalSig
import kiv.util.Primitive._
import kiv.util._
import kiv.parser._
import kiv.printer.Prettyprint

object MorphismConstrs {
  /**
   * A sort may be renamed only to a type whose type variables all occur among its own type
   * arguments. For example, renaming list(a) to seq(a, b) fails because b is extra. A predefined
   * sort passes only when it is mapped to itself.
   */
  def mksortren(polysort : Type, rensort : Type, str : String) : Sortren =
  { if(!polysort.polysortp) throw Typeerror(List("Type " + Prettyprint.xpp(polysort) + " to be renamed must be a (polymorphic) sort ","dynamic type error in mksortren"))
    if(GlobalSig.predef_sorts.contains(polysort.tyco) && rensort != polysort) throw Typeerror(List("Predefined sorts cannot be renamed in morphism", "dynamic type error in mksortren"))
    val extratypevars = detdifference_eq(rensort.typevars, polysort.typeargs)
    if(extratypevars.nonEmpty)
      throw Typeerror(List(Prettyprint.xformat("Sort ~A is renamed to ~A with " +
        "extra type variables ~{~A~^, ~}", polysort, rensort, extratypevars), "dynamic type error in mksortren"))
    new Sortren(polysort, rensort, str) }

  /**
   * Only the source may not be a numeral or predefined, and only the target may not be
   * if-then-else or equality.
   */
  def mkopren(op : NumOp, renop : NumOp, str : String) : Symren =
  { if(op.numeralp) throw Typeerror(List("Numerals cannot be renamed in morphism","dynamic type error in mkopren"))
    if(GlobalSig.is_predef_op(op)) throw Typeerror(List("Predefined operations cannot be renamed in morphism","dynamic type error in mkopren"))
    if(renop.iteopp || renop.eqopp) throw Typeerror(List("Operation cannot be renamed to if-then-else/equality","dynamic type error in mkopren"))
    new Opren(op.asInstanceOf[Op], renop, str) }

  /**
   * These three constructors differ only in parameter names and all run mkopren's checks.
   */
  def mkconstren (obj: Op, obj2: NumOp, constcomment : String) : Symren = mkopren(obj, obj2, constcomment)

  def mkfctren (obj: Op, obj2: NumOp, fctcomment : String) : Symren = mkopren(obj, obj2, fctcomment)

  def mkprdren (obj: Op, obj2: NumOp, prdcomment : String) : Symren = mkopren(obj, obj2, prdcomment)

  /**
   * Same source checks as mkopren, but every target in the list is tested. An empty target list
   * passes.
   */
  def mkextopren(op : NumOp, renops : List[NumOp], str : String) : Symren =
  { if(op.numeralp) throw Typeerror(List("Predefined operations cannot be renamed in morphism","dynamic type error in mkextopren"))
    if(GlobalSig.is_predef_op(op)) throw Typeerror(List("Predefined operations cannot be renamed in morphism","dynamic type error in mkextopren"))
    if(!renops.forall(renop => !renop.eqopp && !renop.iteopp)) throw Typeerror(List("Operation cannot be renamed to if-then-else/equality","dynamic type error in mkextopren"))
    new Extopren(op.asInstanceOf[Op], renops, str) }

  /**
   * Unlike mksortren, this also forbids system type variables in the target. The predefined-sort
   * check comes last and fails even for an identity renaming. Every error points at the renamed
   * sort's type constructor.
   */
  def mkpresortren(polysort : Type, prepolysort : PreType, renprety : PreType, str : StringAndLocation) : PreSymren =
  { if(!polysort.polysortp) throw Typeerror(List("Renamed type is not a (polymorphic) sort in morphism", "dynamic type error in mkpresortren"),
      prepolysort.pretyco.pretycosymloc.loc)
    val systyovs = renprety.systyovs
    if(systyovs.nonEmpty) throw Typeerror(List("System type variables not allowed in renamed type", "dynamic type error in mkpresortren"),
        prepolysort.pretyco.pretycosymloc.loc)
    val extratypevars = detdifference(renprety.pretyovs, prepolysort.pretypeargs)
    if(extratypevars.nonEmpty)
      throw Typeerror(
        List("Type variables of renamed type are not a subset of those renamed sort",
          "dynamic type error in mkpresortren"),
          prepolysort.pretyco.pretycosymloc.loc)
    if(GlobalSig.predef_sorts.contains(polysort.tyco)) throw Typeerror(
         List("Predefined sorts cannot be renamed in morphism", "dynamic type error in mkpresortren"),
          prepolysort.pretyco.pretycosymloc.loc)
    new Presortren(polysort, prepolysort, renprety, str) }

  /**
   * Symbols of if-then-else and equality. The Pre constructors compare targets by symbol because a
   * SymbolAndLocation target has no resolved Op.
   */
  val iteandeq = List(GlobalSig.ite_rop.opsym, GlobalSig.eq_rop.opsym)

  /**
   * The source operation must already be inferred, since a null preop.op is reported as an
   * internal error. A non-constant operation may not take an integer or string target, and a
   * symbol target may not be if-then-else or equality. Errors point at the source operation.
   */
  def mkpreopren(preop : PreOp, rensym : AnySymAndLocation, prio : Int, comment : StringAndLocation) : PreSymren =
  { val op = preop.op
    if(op == null) throw Typeerror(List(Prettyprint.lformat("Infered Op for PreOp ~A in Preopren is missing.", preop.opsym),
                                        "Internal error in mkpreopren."),
                                   preop.location)
    if(!op.constp) {
      rensym match {
      case IntAndLocation(i, _) =>
        throw Typeerror(List(Prettyprint.lformat("Non-constant operation ~A cannot be renamed to numeral ~A.", op.opsym, i)),
                        preop.location)
      case StringAndLocation(str, _) => throw Typeerror(List(Prettyprint.lformat("Non-constant operation ~A cannot be renamed to numeral ~A.", op.opsym, str)),
                                                        preop.location)
      case _ => }
    }
    if(GlobalSig.is_predef_op(op)) throw Typeerror(List("Predefined operations cannot be renamed in morphism.",
                                                        "Dynamic type error in mkpreopren."),
                                                   preop.location)
    rensym match {
      case SymbolAndLocation(sym, _) if iteandeq.contains(sym) => throw Typeerror(List(Prettyprint.lformat("Operation ~A cannot be renamed to if-then-else/equality.", op.opsym),
                                                                                       "Dynamic type error in mkpreopren."),
                                                                                  preop.location)
      case _ =>
    }
    new Preopren(preop, rensym, prio, comment) }


  /**
   * Only symbol targets are tested against if-then-else and equality. Integer and string targets
   * pass unchecked here. That error points at the first offending target rather than at the source
   * operation.
   */
  def mkpreextopren(preop : PreOp, renops : List[(AnySymAndLocation, Int)], comment : StringAndLocation) : Preextopren =
  { val op = preop.op
    if(op == null) throw Typeerror(List(Prettyprint.lformat("Infered Op for PreOp ~A in Preopren is missing.", preop.opsym),
                                        "Internal error in mkpreextopren."),
                                   preop.location)
    if(GlobalSig.is_predef_op(op)) throw Typeerror(List(Prettyprint.lformat("Predefined operation ~A cannot be renamed in morphism.", op),
                                                        "Dynamic type error in mkpreextopren."),
                                                   preop.location)
    val predefrenops = renops.map(_._1).filterType[SymbolAndLocation].filter(x => iteandeq.contains(x.sym))
    if(predefrenops.isEmpty) new Preextopren(preop, renops, comment)
    else throw Typeerror(List(Prettyprint.lformat("Operation ~A cannot be renamed to if-then-else/equality.", op),
                              "Dynamic type error in mkpreextopren."),
                         predefrenops.head.loc) }

  /**
   * Adds the numeral check that mkpreextopren lacks. For a non-constant operation, every integer
   * and string target is listed in the message. The error is located at the first integer target
   * if there is one, otherwise at the first string target.
   */
  def makepreextfctren(preop : PreOp, renops : List[(AnySymAndLocation, Option[Int])], comment : StringAndLocation) : Preextopren =
  { val op = preop.op
    if(op == null) throw Typeerror(List(Prettyprint.lformat("Infered Op for PreOp ~A in Preopren is missing.", preop.opsym),
      "Internal error in makepreextfctren."),
      preop.location)
    val renops0 = renops.map(_._1)
    val ints = renops0.filterType[IntAndLocation]
    val strings = renops0.filterType[StringAndLocation]
    if(!op.constp) {
      if(!ints.isEmpty || !strings.isEmpty)
          throw Typeerror(
            List(Prettyprint.lformat("Non-constant operation ~A cannot be renamed to numeral operations ~{~A~^, ~}.",
              preop.opsym, ints.map(_.int.toString) ++ strings.map(_.str)), "type error in makepreextfctren"),
            if(ints.isEmpty) strings.head.loc else ints.head.loc) }
    // missing priorities default to the priority of the renamed operation
    val renops_with_prios = renops.map({ case (renoploc, prioopt) => (renoploc, prioopt.getOrElse(op.prioint))})
    // For example, with op.prioint 5, targets [(f, None), (g, Some(3))] become [(f, 5), (g, 3)].
    // Delegating then applies the predefined-operation and if-then-else/equality checks.
    mkpreextopren(preop, renops_with_prios, comment) }

  /**
   * These three constructors return singleton objects and perform no checks.
   */
  def mkvarren() : Varren.type = Varren

  def mkextvarren() : Extvarren.type = Extvarren

  def mkprocren() : Procren.type = Procren

  /**
   * Variable renamings are rejected first. Extended variable and operation renamings are rejected
   * next, and each error message lists all offending entries.
   */
  def mkmorphism(symrenlist : List[Symren]) : Morphism =
  { val varrens = symrenlist.filter(x => x.varrenp)
    if(varrens.nonEmpty)
      throw Typeerror(List(Prettyprint.lformat("Variable renamings ~A not allowed in morphism (when localsig)", varrens), "dynamic type error in mkmorphism"))
    val extrens = symrenlist.filter(x => x.extvarrenp || x.extoprenp)
    if(extrens.isEmpty)
      new Morphism(symrenlist)
    else
      throw Typeerror(List(Prettyprint.lformat("Extended renamings ~A not allowed in morphism", extrens), "dynamic type error in mkmorphism")) }
}
