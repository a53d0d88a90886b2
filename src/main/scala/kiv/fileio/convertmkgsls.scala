/*
 * Rewrites saved KIV objects under a project directory tree while they are loaded, then writes
 * them back and checks that they load again unchanged. Each convert* method returns a pair: a
 * field count and a function that rebuilds an object from that many loaded field values. main
 * registers one of these in Load.convtable for "kiv.expr.Op" and then walks the tree with
 * convertrec, which sends each accepted file through convertfile. convertfile loads the file,
 * which runs the registered rebuild functions, saves the result, and reloads it with
 * convertingload off so that the guarded renames do not fire a second time. The flags doconvert
 * and convertingload are shared mutable state that decides whether renames are applied and where
 * output is written.
 */
package kiv.fileio

import kiv.expr.{Ap, Expr, ExprConstrs, InstOp, NumOp, Op, TyCo, Type, Xov}
import kiv.printer.Prettyprint.xpp
import kiv.prog.{Proc, ProcType}
import kiv.project.Devgraph
import kiv.signature.GlobalSig
import kiv.util.{Fileerror, MoreStringFct, StringFct}
import kiv.util.ScalaExtensions._

object convertmkgsls {

  /**
   * Predicate that accepts every type, for the third element of a convertops or convertxovs entry
   * when a rename should not depend on the type.
   */
  def notypetest(ty: Type) = true
  def nomodetest(mo: ProcType) = true

  /**
   * While true, the guarded converters apply their renames and reorderings; convertfile clears it
   * only for the verifying reload and sets it back on both the success and the failure path.
   */
  var convertingload = true

  /**
   * Each rename table is searched with find, so the first entry whose old name matches is used and
   * later duplicates are ignored.
   */
  val convertsorts : List[(String, String)]  = List()
  val converttyovs : List[(String, String)]  = List()
  /**
   * The predicate in each triple must also accept the loaded type, or procedure type for
   * convertprocs, before the name is replaced.
   */
  val convertops : List[(String, String, Type => Boolean)]  = List()
  val convertprocs : List[(String, String, ProcType => Boolean)]  = List()
  val convertxovs : List[(String, String, Type => Boolean)]  = List()
  /**
   * When false the run is a dry run: convertmkgsls only reports "Would convert", and convertfile
   * saves to dummyfile instead of over the original file.
   */
  var doconvert = false
  val project_to_convert = "/home/kiv/v10/projects/tl/CASE-STUDIES/FLIT"

  /**
   * Save target during a dry run, so the original files are left untouched.
   */
  val dummyfile = "/home/someuser/mp"

  /**
   * Sets doconvert before anything is loaded, because both convertmkgsls and convertfile read it.
   * Descends at most 10 directory levels below the project root.
   */
  def main(args : Array[String]) : Unit = {
    doconvert = true
    Load.convtable.put("kiv.expr.Op", convertmkgsls())
    Load.convertpop = true
    convertrec(project_to_convert, 10)
    System.out.println("Finished successfully")
  }

  /**
   * Rebuilds a type variable from one field, its symbol, and renames it through converttyovs while
   * convertingload is set.
   */
  def convertTyOv(): (Int, Array[AnyRef] => AnyRef) = (1, (fields: Array[Object]) => {
    val sosym0 = fields(0).asInstanceOf[Symbol]
    val optsoreplso = if (!convertingload) None else converttyovs.find(p => p._1 == sosym0.name)
    val sosym = if (optsoreplso.isEmpty) sosym0 else Symbol(optsoreplso.get._2)
    if (sosym != sosym0)
      System.out.println("Converted " + sosym0 + " to " + sosym)
    Type.mktyov(sosym)
  })

  /**
   * Rebuilds a type constructor from its symbol and its Int field, and renames only the symbol
   * through convertsorts.
   */
  def convertSort(): (Int, Array[AnyRef] => AnyRef) = (2, (fields: Array[Object]) => {
    val sosym0 = fields(0).asInstanceOf[Symbol]
    val ty = fields(1).asInstanceOf[Int]
    val optsoreplso = if (!convertingload) None else convertsorts.find(p => p._1 == sosym0.name)
    val sosym = if (optsoreplso.isEmpty) sosym0 else Symbol(optsoreplso.get._2)
    if (sosym != sosym0)
      System.out.println("Converted " + sosym0 + " to " + sosym)
    TyCo(sosym, ty)
  })

  /**
   * Rebuilds an application from its function and argument list. For the three operations named
   * here with exactly three arguments, the argument order is reversed: (a, b, c) becomes (c, b,
   * a).
   */
  def convertAp(): (Int, Array[AnyRef] => AnyRef) = (2,
  (fields: Array[Object]) => {
    val fct = fields(0).asInstanceOf[Expr]
    val args = fields(1).asInstanceOf[List[Expr]]
    // The rawop.opsym access is reached only after fct.opp has succeeded, because && stops at the
    // first false test.
    if (convertingload && fct.opp && args.length == 3 && fct.rawop.opsym.name=="colsorted") {
      System.out.println("Reordered colsorted")
      ExprConstrs.mkopap(fct.rawop,List(args(2), args(1), args(0)))
    } else if (convertingload && fct.opp && args.length == 3 && fct.rawop.opsym.name=="srowsorted") {
      System.out.println("Reordered srowsorted")
      ExprConstrs.mkopap(fct.rawop,List(args(2), args(1), args(0)))
    } else if (convertingload && fct.opp && args.length == 3 && fct.rawop.opsym.name=="scolsorted") {
      System.err.println("Found scolsorted")
      ExprConstrs.mkopap(fct.rawop,List(args(2), args(1), args(0)))
    } else
      Ap(fct, args)
  }
  )

  /**
   * Rebuilds an operation from symbol, type, priority and optional domain. Only the symbol can
   * change; type, priority and domain are passed through as loaded.
   */
  def convertOp(): (Int, Array[AnyRef] => AnyRef) = (4,
                   (fields: Array[Object]) => {
                     val opsym0 = fields(0).asInstanceOf[Symbol]
                     val ty = fields(1).asInstanceOf[Type]
                     val prio = fields(2).asInstanceOf[Int]
                     val optdom = fields(3).asInstanceOf[Option[Expr]]
                     val optopreplop = if (!convertingload) None
                     else convertops.find(p => p._1 == opsym0.name)
                     // The entry's type predicate is applied to the loaded type, so one old name
                     // can be renamed for some types and kept for others.
                     val opsym = if (!optopreplop.isEmpty && optopreplop.get._3(ty)) Symbol(optopreplop.get._2) else opsym0
                     if (opsym != opsym0)
                       System.out.println("Converted " + opsym0 + ":" + kiv.printer.Prettyprint.xpp(ty) + " to " + opsym)
                     Op(opsym, ty, prio, optdom)
                   }
                 )

  /**
   * Renames the constructors mkls and mkgs after their result sort. Example: mkls with result type
   * FooLState has the six-character suffix "LState" removed and becomes mkFools; mkgs with result
   * type FooGState becomes mkFoogs.
   */
  def convertmkgsls(): (Int, Array[AnyRef] => AnyRef) = (4,
                       (fields: Array[Object]) => {
                         val opsym0 = fields(0).asInstanceOf[Symbol]
                         val ty = fields(1).asInstanceOf[Type]
                         val prio = fields(2).asInstanceOf[Int]
                         val optdom = fields(3).asInstanceOf[Option[Expr]]

                         val opsym : Symbol =
                         // Only function types whose result is an application of a nullary type
                         // constructor qualify, so the result sort name can be read from the
                         // tycosym.
                         if (convertingload &&
                              ty.funtypep && ty.typ.tyapp && ty.typ.tyco.tycoarity == 0) {
                           if (opsym0.name == "mkls") {
                             val restyname = ty.typ.tyco.tycosym.name
                             if (MoreStringFct.string_ends_with(restyname, "LState"))
                               Symbol("mk" + restyname.dropRight(6) + "ls")
                             else
                               opsym0
                           } else if (opsym0.name == "mkgs") {
                             val restyname = ty.typ.tyco.tycosym.name
                             if (MoreStringFct.string_ends_with(restyname, "GState"))
                               Symbol("mk" + restyname.dropRight(6) + "gs")
                             else
                               opsym0
                           } else
                             opsym0
                         } else
                           opsym0
                         if (opsym != opsym0) {
                           if (doconvert)
                             System.out.println("Converted " + opsym0 + ":" + kiv.printer.Prettyprint.xpp(ty) + " to " + opsym)
                           else
                             System.out.println("Would convert " + opsym0 + ":" + kiv.printer.Prettyprint.xpp(ty) + " to " + opsym)
                         }
                         // Whether or not a rename was found and reported, the original symbol is
                         // kept unless doconvert is set.
                         Op(if (doconvert) opsym else opsym0, ty, prio, optdom)
                       }
                     )

  /**
   * Lookup tables from operation names to replacement names; most of the replacements start with a
   * dot.
   */
  val rotateMap = Map("pos" -> ".indexOf",
    "sublist" -> ".sublist",
    "firstn" -> ".take",
    "lastn" -> ".takeRight",
    "restn" -> ".drop",
    "butlastn" -> ".dropRight")
  /**
   * The replacement names of rotateMap, in the map's iteration order.
   */
  val rotatedops = rotateMap.values.toList
  val renameMap =
    Map("filter" -> "intersect",
    "count" -> ".count",
    "rmdup" -> ".distinct",
    "map" -> ".map")

  /**
   * True only for an instantiated operation whose raw operation is an Op with exactly this name.
   */
  def instopwithnamep(e : Expr, str : String) =
    e.instopp && e.rawop.opp && e.rawop.opsym.name == str

  /**
   * Turns a stream expression into a list expression, or returns None if it cannot. An application
   * shaped as (! ...)(s) is rebuilt with the list version of ! around the converted s; every other
   * expression goes straight to convertstream.
   */
  def convertestream(middlearg0: Expr): Option[Expr] = {
    if (middlearg0.app && middlearg0.termlist.length == 1 &&
      middlearg0.fct.app && middlearg0.termlist.length == 1 &&
      instopwithnamep(middlearg0.fct.fct, "!")) {  // merge unnecessary tau with unnecessary list operator
      val extargs = middlearg0.fct.termlist
      val actionstream = middlearg0.termlist(0)

      // The list version of ! is the unique ! operation with a curried type whose final result is
      // a list type; zero or several candidates abort with a Fileerror.
      val remtauops = GlobalSig.all_sig_entries('!).filterType[Op]
      val remtauopli =
        remtauops.filter(op => op.typ.funtypep && op.typ.typ.funtypep && op.typ.typ.typ.tyapp &&
          op.typ.typ.typ.tyco.tycosym.name == "list")
      if (remtauopli.length != 1) {
        throw new Fileerror(List("could not find remtau (!) for lists in signature"))
      }
      // If s does not convert to a list-typed expression, the whole result is None, even though
      // the ! shape matched.
      val optactionlist = convertstream(actionstream)
      if (optactionlist.isDefined && optactionlist.get.typ.tyapp &&
        optactionlist.get.typ.tyco.tycosym.name == "list")
        Some(ExprConstrs.mkap(ExprConstrs.mkopap(remtauopli.head, extargs), List(optactionlist.get)))
      else
        None
    } else
      convertstream(middlearg0)
  }

  def convertstream(middlearg0: Expr): Option[Expr] = {
    if (middlearg0.app && middlearg0.termlist.length == 1 &&
      instopwithnamep(middlearg0.fct, "\u231d")) {
      Some(middlearg0.termlist(0))
    } else if (instopwithnamep(middlearg0, "[]")) {
      val emptyops = GlobalSig.all_sig_entries(Symbol("[]")).filterType[Op]
      val emptyopli = emptyops.filter(op => op.typ.tyapp && op.typ.tyco.tycosym.name == "list")
      if (emptyopli.length != 1) {
        throw new Fileerror(List("could not find empty list in signature"))
      }
      val emptyop = emptyopli.head
      val listtyco = emptyop.typ.tyco
      Some(InstOp(emptyop, Type.mktyap(listtyco, middlearg0.typ.typeargs)))
    }
    else if (middlearg0.app && middlearg0.termlist.length == 2 &&
      instopwithnamep(middlearg0.fct, "+")) {
      // Example: s1 + s2, where s1 converts to l1 and s2 to l2, becomes the list append l1 + l2.
      // If either side fails or is not list-typed, the result is None.
      val optarg1 = convertstream(middlearg0.termlist(0))
      val optarg2 = convertstream(middlearg0.termlist(1))

      if (optarg1.isDefined && optarg2.isDefined) {
        val (arg1, arg2) = (optarg1.get, optarg2.get)
        if (arg1.typ.tyapp && arg1.typ.tyco.tycosym.name == "list" &&
          arg2.typ.tyapp && arg2.typ.tyco.tycosym.name == "list") {
          // The append operation must be the single + whose type is a function type with all type
          // arguments list types; otherwise a Fileerror is raised.
          val plusops = GlobalSig.all_sig_entries('+).filterType[Op]
          val appendopli =
            plusops.filter(op => op.typ.funtypep &&
              op.typ.typeargs.forall(ty => ty.tyapp && ty.tyco.tycosym.name == "list")
          )
          if (appendopli.length != 1) {
            throw new Fileerror(List("could not find append (+) for lists in signature"))
          }

          Some(ExprConstrs.mkopap(appendopli.head, List(arg1, arg2)))
        } else
          None
      } else
        None
    } else
      None
  }

  /**
   * Rebuilds a three-argument moveold application as move, applied first to the outer arguments of
   * fct0 and then to the first argument, the converted middle stream and the last argument.
   */
  def convertmove(fct0: Expr, args0 : List[Expr]) = {
    val moveopli = GlobalSig.all_sig_entries('move)
    // The move lookup is checked before any conversion is tried, so a signature without exactly
    // one move Op aborts even when the stream could not be converted.
    if (moveopli.length != 1 || !moveopli.head.isInstanceOf[Op]) {
      throw new Fileerror(List("could not find move in signature"))
    }
    val moveautap = ExprConstrs.mkopap(moveopli.head.asInstanceOf[Op], fct0.termlist)
    val (firstarg, middlearg0, lastarg) = (args0(0), args0(1), args0(2))
    // If the middle stream cannot be converted, the original application is returned unchanged and
    // reported on stderr.
    val optmiddlearg = convertestream(middlearg0)
    if (!optmiddlearg.isEmpty) {
      ExprConstrs.mkap(moveautap,List(firstarg, optmiddlearg.get, lastarg))
    } else {
      System.err.println("Could not convert " + xpp(fct0) + (args0.map(x=>xpp(x)).mkString("(", ",", ")")))
      Ap(fct0,args0)
    }
  }

  def converttrace(fct0: Expr, args0 : List[Expr]) = {
    val optconvarg = convertestream(args0.head)
    if (!optconvarg.isEmpty) {
      val arg = optconvarg.get
      val tracestaropli = GlobalSig.all_sig_entries(Symbol("trace*"))
      if (tracestaropli.length != 1 || !tracestaropli.head.isInstanceOf[Op]) {
        throw new Fileerror(List("could not find trace* in signature"))
      }
      val traceomegaopli = GlobalSig.all_sig_entries(Symbol("trace\u03c9"))
      if (traceomegaopli.length != 1 || !traceomegaopli.head.isInstanceOf[Op]) {
        throw new Fileerror(List("could not find trace\u03c9 in signature"))
      }
      if (arg.typ.funtypep) {
        ExprConstrs.mkap(ExprConstrs.mkopap(traceomegaopli.head.asInstanceOf[Op], fct0.termlist), List(arg))
      } else if (arg.typ.tyapp && arg.typ.tyco.tycosym.name == "list") {
        ExprConstrs.mkap(ExprConstrs.mkopap(tracestaropli.head.asInstanceOf[Op], fct0.termlist), List(arg))
      } else {
        // The "Not converting" message appears only for the old-suffixed heads; an unconverted
        // plain trace is returned silently.
        if (fct0.fct.rawop.opsym.name != "trace")
          System.out.println("Not converting "+xpp(Ap(fct0, args0)))
        Ap(fct0, args0)
      }
    } else {
      if (fct0.fct.rawop.opsym.name != "trace")
        System.out.println("Not converting "+xpp(Ap(fct0, args0)))
      Ap(fct0, args0)
    }
  }

  def convertfrag(fct0: Expr, args0 : List[Expr]) = {
    val optarg1 = convertstream(args0(0))
    val optarg2 = convertstream(args0(1))

    if (optarg1.isDefined && optarg2.isDefined) {
      val fragstaropli = GlobalSig.all_sig_entries(Symbol("frag*"))
      if (fragstaropli.length != 1 || !fragstaropli.head.isInstanceOf[Op]) {
        throw new Fileerror(List("could not find frag* in signature"))
      }
      val fragomegaopli = GlobalSig.all_sig_entries(Symbol("frag\u03c9"))
      if (fragomegaopli.length != 1 || !fragomegaopli.head.isInstanceOf[Op]) {
        throw new Fileerror(List("could not find frag\u03c9 in signature"))
      }
      val (arg1, arg2) = (optarg1.get, optarg2.get)
      val args = List(arg1, arg2)
      // The two signature lookups run only after both streams have converted, so a failed
      // conversion never raises a Fileerror here.
      if (args.forall(x => x.typ.funtypep)) {
        ExprConstrs.mkap(ExprConstrs.mkopap(fragomegaopli.head.asInstanceOf[Op], fct0.termlist), args)
      } else if (args.forall(arg => arg.typ.tyapp && arg.typ.tyco.tycosym.name == "list")) {
        ExprConstrs.mkap(ExprConstrs.mkopap(fragstaropli.head.asInstanceOf[Op], fct0.termlist), args)
      } else {
        if (fct0.fct.rawop.opsym.name != "frag")
          System.out.println("Not converting "+xpp(Ap(fct0, args0)))
        Ap(fct0, args0)
      }
    } else {
      if (fct0.fct.rawop.opsym.name != "frag")
        System.out.println("Not converting "+xpp(Ap(fct0, args0)))
      Ap(fct0, args0)
    }
  }

  def convertexec(fct0: Expr, args0 : List[Expr]) = {
    val optarg1 = convertstream(args0(0))
    val optarg2 = convertstream(args0(1))

    if (optarg1.isDefined && optarg2.isDefined) {
      val execstaropli = GlobalSig.all_sig_entries(Symbol("exec*"))
      if (execstaropli.length != 1 || !execstaropli.head.isInstanceOf[Op]) {
        throw new Fileerror(List("could not find exec* in signature"))
      }
      val execomegaopli = GlobalSig.all_sig_entries(Symbol("exec\u03c9"))
      if (execomegaopli.length != 1 || !execomegaopli.head.isInstanceOf[Op]) {
        throw new Fileerror(List("could not find exec\u03c9 in signature"))
      }
      val (arg1, arg2) = (optarg1.get, optarg2.get)
      val args = List(arg1, arg2)
      if (args.forall(x => x.typ.funtypep)) {
        ExprConstrs.mkap(ExprConstrs.mkopap(execomegaopli.head.asInstanceOf[Op], fct0.termlist), args)
      } else if (args.forall(arg => arg.typ.tyapp && arg.typ.tyco.tycosym.name == "list")) {
        ExprConstrs.mkap(ExprConstrs.mkopap(execstaropli.head.asInstanceOf[Op], fct0.termlist), args)
      } else  { // standard way
        if (fct0.fct.rawop.opsym.name != "exec")
          System.out.println("Not converting "+xpp(Ap(fct0, args0)))
        Ap(fct0, args0)
      }
    } else {
      if (fct0.fct.rawop.opsym.name != "exec")
        System.out.println("Not converting "+xpp(Ap(fct0, args0)))
      Ap(fct0, args0)
  }
}

  /**
   * Rebuild function for applications whose head is itself a one-argument application of an
   * instantiated Op. It dispatches on that Op's name and on the number of outer arguments: 2 for
   * exec or frag, 1 for trace, 3 for moveold. All other shapes are rebuilt unchanged. This path
   * does not check convertingload.
   */
  def convertFragExecMove(): (Int, Array[AnyRef] => AnyRef) = (2, (fields: Array[Object]) => {
    val fct0 = fields(0).asInstanceOf[Expr]
    val args0 = fields(1).asInstanceOf[List[Expr]]

    val res0 = Ap(fct0, args0)
    val res =
      // The head must look like op(e): an instantiated Op applied to exactly one argument, whose
      // termlist becomes the extra arguments of the new operation.
      if (fct0.app && fct0.fct.instopp && fct0.fct.rawop.opp &&
      fct0.termlist.length == 1) {
        val fctop = fct0.fct.rawop
        val extargs = fct0.termlist
        val name = fctop.opsym.name
        if (args0.length == 2 &&
          (name == "exec" || name == "exec\u03c9old" || name == "exec*old"))
          convertexec(fct0, args0)
        else if (args0.length == 2 &&
                   (name == "frag" || name == "frag\u03c9old" || name == "frag*old")
        )
          convertfrag(fct0, args0)
          else if (args0.length == 1 &&
          (name == "trace" || name == "trace\u03c9old" || name == "trace*old")
          )
          converttrace(fct0, args0)
        else if (args0.length == 3 && name == "moveold")
          convertmove(fct0, args0)
          else
          res0
      } else
        res0

    if (res != res0) {
      val zz=1
      res
    } else
      res0
  })

  /**
   * Moves the last argument type of a function type to the front. Example: (a, b, c) -> r becomes
   * (c, a, b) -> r. A non-function type raises a Fileerror.
   */
  def lasttofirstargty(ty : Type) =
    if (!ty.funtypep)
      throw new Fileerror(List("Trying to convert illegal non-function type"))
    else {
      val lastty = ty.typelist.last
      Type.mkfuntype(lastty :: ty.typelist.init, ty.typ)
    }

  /**
   * These vals are built when the object is first used and registered in GlobalSig's cache: the
   * sort real and the operation .r of type int -> real with priority 1.
   */
  val real_type = Type.mktyap(GlobalSig.add_cached_entry(TyCo('real, 0)),List())
  val convtorealop = GlobalSig.add_cached_entry(Op(Symbol(".r"), Type.mkfuntype(List(GlobalSig.int_type), real_type) , 1, None))
  /**
   * An integer literal instantiated at the int type, used as the argument of .r.
   */
  def makenum(num : Int) = InstOp(ExprConstrs.mknumint(num, GlobalSig.int_type), GlobalSig.int_type)

  /**
   * Rewrites the real constants named 0r, 1r and 2r as .r applied to the integer 0, 1 or 2. Every
   * other NumOp, including those that are not Ops, is rebuilt as loaded. This rewrite does not
   * check convertingload.
   */
  def convertInstOp(): (Int, Array[AnyRef] => AnyRef) = (2, (fields: Array[Object]) => {
    val op = fields(0).asInstanceOf[NumOp]
    val ty = fields(1).asInstanceOf[Type]
    if (op.isInstanceOf[Op]) {
      val name = op.opsym.name
      if (name == "0r")
        ExprConstrs.OpAp(convtorealop, List(makenum(0)))
      else if (name == "1r")
        ExprConstrs.OpAp(convtorealop, List(makenum(1)))
      else if (name == "2r")
        ExprConstrs.OpAp(convtorealop, List(makenum(2)))
      else
        InstOp(op, ty)
    } else
        InstOp(op, ty)
  })

  /**
   * Rebuilds a variable and renames it by its prefix, which is the name passed through
   * trim_final_digits. The part of the original name after that prefix is kept. Example: if
   * trimming turns x12 into x and the table maps x to y, the result is y12.
   */
  def convertXov(): (Int, Array[AnyRef] => AnyRef) = (3, (fields: Array[Object]) => {
    val sym0 = fields(0).asInstanceOf[Symbol]
    val prefixstr = StringFct.trim_final_digits(sym0.name)
    val ty = fields(1).asInstanceOf[Type]
    val flex = fields(2).asInstanceOf[Boolean]
    val optxreplx = if (!convertingload) None
    else convertxovs.find(p => p._1 == prefixstr)
    val sym = if (!optxreplx.isEmpty && optxreplx.get._3(ty)) Symbol(optxreplx.get._2 + sym0.name.drop(prefixstr.length)) else sym0
    if (sym != sym0)
      System.out.println("Converted " + sym0 + ":" + kiv.printer.Prettyprint.xpp(ty) + " to " + sym)
    Xov(sym, ty, flex)
  }
                  )

  /**
   * Rebuilds a procedure from symbol, mode and determinism flag, and renames it through
   * convertprocs only when the entry's predicate accepts the mode.
   */
  def convertProc(): (Int, Array[AnyRef] => AnyRef) = (3, (fields: Array[Object]) => {
    val procsym0 = fields(0).asInstanceOf[Symbol]
    val md = fields(1).asInstanceOf[ProcType]
    val determp = fields(2).asInstanceOf[Boolean]
    val proctoreplproc = if (!convertingload) None
    else convertprocs.find(p => p._1 == procsym0.name)
    val procsym = if (!proctoreplproc.isEmpty && proctoreplproc.get._3(md)) Symbol(proctoreplproc.get._2) else procsym0
    if (procsym != procsym0)
      System.out.println("Converted " + procsym0 + ":" + kiv.printer.Prettyprint.xpp(md) + " to " + procsym)
    Proc(procsym, md, determp)
  }
                  )

  /**
   * Converts the accepted files of dir first, then recurses into the accepted subdirectories with
   * depth reduced by one. At depth 0 it only warns if subdirectories exist; a negative start depth
   * never reaches 0.
   */
  def convertrec(dir : String, depth : Int) : Unit = {
    val content = file.list_directory(dir)
    // Each entry is classified by testing the joined path, since list_directory returns bare
    // names.
    val (dirs, files) = content.partition(x => file.directory_p(dir + "/" + x))
    val okdirs = dirs.filter(okdir)
    val okfiles = files.filter(okfile)
    val fullfiles = okfiles.map(dir + "/" + _)
    val subdirs = okdirs.map(dir + "/" + _)
    if (depth == 0 && subdirs.nonEmpty) {
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
      System.err.println("  Hitting maxdepth for directory " + dir)
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
    }
    fullfiles.foreach(convertfile)
    if (depth != 0)
      subdirs.foreach(subdir => {
        System.out.println("Converting directory " + subdir)
        convertrec(subdir, depth - 1)
      })
  }

  /**
   * Loads one file, saves it, reloads the saved copy, and reports a failure if the two loaded
   * objects differ. Files that are not saved objects or are empty are skipped silently; other load
   * errors are reported and the file is skipped. A failing save or reload rethrows and ends the
   * whole run.
   */
  def convertfile(filename : String) : Unit = {
    System.out.println("Converting file " + filename)
    val content =
      try {
        file.load_obj(None, filename)
      } catch {
        // invalid files will be ignored
        case fe : Fileerror if fe.errorstringlist.length > 1 && fe.errorstringlist.last == "not a saved object" => null
        case fe : Fileerror if fe.errorstringlist.length > 1 && fe.errorstringlist.last == "Empty file" => null
        // For this error the third message holds the version found in the file, so at least three
        // messages are required before it is read.
        case fe : Fileerror if fe.errorstringlist.length > 2 && fe.errorstringlist.last == "invalid version" =>
          System.err.println("Loading "+filename+" not possible, version = " + fe.errorstringlist(2))
          null
        case fe : Fileerror =>
          System.err.println("Loading "+filename+" crashed with Fileerror: " + fe.errorstringlist)
          null
        case e : Throwable =>
          System.err.println("Loading "+filename+" crashed.")
          null
      }
    if (content != null) {
      // In a dry run every file is saved to the same dummy path, and each save overwrites the
      // previous one before it is reloaded.
      val targetfile = if (doconvert) filename else dummyfile
      try {
        Save(content, targetfile, true) // saves reorganized file
      } catch {
        case x : Throwable => System.err.println("Saving converted " + filename + " did not work."); throw x
      }
      val oksave = true
      if (oksave) {
        val content2 = try {
          // The reload runs with convertingload off, so the guarded renames leave names as saved,
          // and the equality test below checks that the saved form matches the converted objects.
          convertingload = false
          val res = Load(targetfile, None)
          convertingload = true
          res
        } catch {
          case x : Throwable => convertingload = true
            System.err.println("Loading converted " + filename + " did not work.")
            throw x
        }
        if (content != content2) {
          content match {
            case d1 : Devgraph =>
              val d2 = content2.asInstanceOf[Devgraph]
              // Specifications are paired by position, so a development graph whose specification
              // lists differ in length is only compared up to the shorter list.
              val diffs = d1.devspeclist.zip(d2.devspeclist).filter(x => x._1 != x._2)
              val diffnames = diffs.map(_._1.specname)
              if (diffs.nonEmpty) {
                // compare the parts of a differing specification
                val (dsp1, dsp2) = diffs.find(x => x._1.specname == "bag-basic").getOrElse(diffs.head)
                val sp1 = dsp1.specspec.get
                val sp2 = dsp2.specspec.get
                val zz = 1
                if (sp1.instantiatedspecp) {
                  val qq1 = sp1.mapping == sp2.mapping
                  val qq2 = sp1.actualspeclist == sp2.actualspeclist
                  val qq3 = sp1.parameterizedspec == sp2.parameterizedspec
                  val zz2 = 1
                }
              }
            case _ => ()
          }
          val zz = 1
          System.err.println("Converting " + filename + " failed")
        }
      }
    }
  }

  /**
   * Rejects the four source directory names listed, by exact name; every other directory is
   * visited.
   */
  def okdir(dirname : String) =
    !List("src-c", "src-c-reference", "src-scala", "src-scala-reference") .contains (dirname)

  /**
   * Accepts a name unless it ends with one of the listed extensions or equals one of the listed
   * names. Example: "notes.txt" and "config" are skipped, while a name without a listed extension
   * is loaded.
   */
  def okfile(filename : String) = {
    ! (MoreStringFct.string_ends_with(filename, ".utf8")
      || MoreStringFct.string_ends_with(filename, ".utf8~")
      || MoreStringFct.string_ends_with(filename, ".xml")
      || MoreStringFct.string_ends_with(filename, ".xsl")
      || MoreStringFct.string_ends_with(filename, ".tex")
      || MoreStringFct.string_ends_with(filename, ".tex~")
      || MoreStringFct.string_ends_with(filename, ".pdf")
      || MoreStringFct.string_ends_with(filename, ".out")
      || MoreStringFct.string_ends_with(filename, ".ps")
      || MoreStringFct.string_ends_with(filename, ".tex")
      || MoreStringFct.string_ends_with(filename, ".aux")
      || MoreStringFct.string_ends_with(filename, ".log")
      || MoreStringFct.string_ends_with(filename, ".sty")
      || MoreStringFct.string_ends_with(filename, ".cls")
      || MoreStringFct.string_ends_with(filename, ".png")
      || MoreStringFct.string_ends_with(filename, ".txt")
      || filename == "config"
      || filename == "config~"
      || filename == "devgraph.status"
      || filename == "declarations"
      || filename == "devGraphHiddenNodes"
      || filename == "HiddenSimpRules"
      || filename == "libraries"
      || filename == "libraries~"
      || filename == "libraries.bak"
      || filename == "heuristics")
  }

}
