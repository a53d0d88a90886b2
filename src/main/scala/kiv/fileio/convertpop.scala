/*
 * Rewrites a project's stored proof files so that the operations read from them are swapped for
 * mapped operations, mainly by pairing each domain-free (total) operation with a partial
 * counterpart that carries a domain. convertProject and adjustProject walk the development graph's
 * non-library specifications. convertSpec builds the mapping from a spec's own operations, while
 * adjustSpec pairs old and new partial operations by position. Each selected file is then reloaded
 * and resaved through convert. The mapping lives in the shared mutable maps theMap and theidMap,
 * which convertLoad's closure reads and extends while loading, so initConvert must register that
 * closure and the maps must be filled for a spec before its files are converted.
 */
package kiv.fileio

import kiv.expr.{Expr, Op, Type}
import kiv.project.{Create, DevgraphFct, Devunit}
import kiv.signature
import kiv.util.{Fileerror, Primitive, StringFct}

import kiv.printer.Prettyprint
import kiv.fileio.file._

object convertpop {

  def main(args : Array[String]) : Unit = convertProject("?/TL-with-PL/HOLTDL")

  /**
   * Returns the field count and a builder that Load uses in place of constructing Op directly. The
   * fields arrive as symbol, type, priority and optional domain. An op with a domain is resolved
   * through its domain-free twin in theMap; an op without one is looked up directly in theMap and
   * then in theidMap.
   */
  def convertLoad() : (Int, Array[AnyRef] => AnyRef) =
    /* used for loading/updating old-style specs/proofs */
    (4, (fields : Array[AnyRef]) => {
      val sym = fields(0).asInstanceOf[Symbol]
      val ty = fields(1).asInstanceOf[Type]
      val prio = fields(2).asInstanceOf[Int]
      val dom = fields(3).asInstanceOf[Option[Expr]]
      val origop = new Op(sym, ty, prio, dom)
      // A partial op read from a file: look up what its twin with the same symbol, type and
      // priority but no domain was mapped to.
      if (dom.nonEmpty) {
        val origtop = new Op(sym, ty, prio, None)
        val mtop = theMap.get(origtop)
        // The twin is not scheduled for conversion, so reuse an earlier decision for this exact
        // op, or else keep it and record it as mapped to itself.
        if (mtop.isEmpty) {
          val midop = theidMap.get(origop)
          if (midop.nonEmpty) midop.get
          else {
            System.err.println("Notice: Operation " + sym.name + " already partial. Leaving as is (total op not renamed).")
            theidMap +=  (origop -> origop)
            origop
          }
        } else {
          val mtop0 = mtop.get
          // The twin maps to an op equal to this one, so the file already holds the converted
          // form.
          if (mtop0 == origop) {
            val midop = theidMap.get(origop)
            if (midop.nonEmpty) {
              // An earlier mapping of this op to a different op raises Fileerror instead of
              // silently picking one.
              if (midop.get != origop) throw new Fileerror(List("Operation" + sym + ":" + ty.pp_type + " is already mapped to operation with domain " +
                (if (midop.get.optdomain.isEmpty) " (total)" else Prettyprint.xpp(midop.get.domain)) +
                " but now should be mapped to operation with domain " + Prettyprint.xpp(dom.get)))
              midop.get
            } else {
              System.out.println("Notice: Operation " + sym.name + " already partial. Leaving as is.");
              theidMap +=  (origop -> origop)
              origop
            }
          } else {
            // The twin is renamed to a different op, so this partial op follows the twin, and the
            // choice is stored in theidMap.
            System.err.println("Warning: Renaming partial operation " + sym.name + ", since total op is renamed differently.")
            theidMap +=  (origop -> mtop.get)
            mtop.get
          }
        }
      } else
        /* map op directly to converted op */
        theMap.getOrElse(origop,
           theidMap.getOrElse(origop, {
             if (!signature.GlobalSig.is_predef_op(origop))
               System.err.println("Warning: Operation " + sym.name + " :: " + Prettyprint.xpp(origop.typ) + " not mapped.")
             theidMap +=  (origop -> origop)
             origop
           }))
    })

  /**
   * Must run before convert loads anything. Op records in later loads go through convertLoad's
   * builder rather than the plain constructor table.
   */
  def initConvert() : Unit = {
      Load.convertpop = true
      Load.constrtable -= "kiv.expr.Op"
      Load.convtable += ("kiv.expr.Op" -> convertLoad())
  }

  /**
   * theMap holds domain-free op to replacement; theidMap holds ops already resolved during
   * loading. Both are global and are refilled for each spec.
   */
  var theMap : Map[Op, Op] = Map.empty
  var theidMap : Map[Op, Op] = Map.empty

  /**
   * Refills theMap from spops via mkopmap and clears theidMap. Two ops with equal symbol, type and
   * priority but different domains share one key and raise Fileerror.
   */
  def prepare_partialspecops(spops : List[Op], verbose : Boolean) : Unit = {
      /* preloop to detect overwriting  */
      /*
       * pa = (origop, partialop)
       * origop has same sym, type, and prio as partialop but *no* domain
       * partialop is *spops*
       * theMap= origop -> partialop
       * theidMap = will contain already finished op -> op
       */
      theMap=  Map.empty
      for (op <- spops) {
        val (top, pop) = mkopmap(op, verbose)
        if (theMap.isDefinedAt(top))
          throw Fileerror(List("Overwritng " + top.opsym.name +
            (if (theMap(top) == op) "same" else "with different op")))
        theMap+= (top -> pop)
      }
     theMap = (for (op <- spops) yield mkopmap(op, verbose)).toMap;
     theidMap = Map.empty
  }

  /**
   * Pairs x with the domain-free op it replaces. .head and .tail at priority 1 key on .first and
   * .rest. +2 at priority 9, with equal argument types and a result sort whose type constructor
   * ends in list or is string or path, keys on +. Example: +2 over two equal types yielding string
   * gives (+ without domain, x).
   */
  def mkopmap(x : Op, verbose : Boolean) ={
        val partialopsym = x.opsym
        val prio = x.prioint
        val ty = x.typ
        /* pair of the total op (without domain) and the original op */
        val pa = partialopsym match {
          case Symbol(".head") if prio == 1 =>
            (Op(Symbol(".first"), ty, prio, None), x)
          case Symbol(".tail") if prio == 1 =>
            (Op(Symbol(".rest"), ty, prio, None), x)
          case  Symbol("+2")  if prio== 9 && ty.funtypep && ty.typelist.head==ty.typelist.tail.head
            && ty.typ.sortp && (ty.typ.tyco.tycosym.name.endsWith("list") || ty.typ.tyco.tycosym.name == "string" || ty.typ.tyco.tycosym.name == "path") =>
            (Op(Symbol("+"), ty, prio, None), x)
          case Symbol("+2") if prio== 9 && ty.funtypep && ty.typelist.head==ty.typelist.tail.head  =>
            // For any other result sort the key keeps the symbol +2, so + is left unconverted for
            // this type.
            System.err.println("Warning: Not converting + to +2 for type " + ty.pp_type)
            (Op(partialopsym, ty, prio, None), x)
          case Symbol("+2") if prio== 9 && ty.funtypep && ty.typelist.head!=ty.typelist.tail.head  =>
            (Op(partialopsym, ty, prio, None), x)
          case _ => (Op(partialopsym, ty, prio, None), x)
        }
    // The pair differs whenever x has a domain or was renamed, so verbose mode reports those
    // cases.
    if (verbose && pa._1 != pa._2)
      System.out.println("Converting " + pa._1.opsym.name + (" to ") + pa._2.opsym.name + (if (pa._2.optdomain.isEmpty) " with empty domain " else " with domain " + Prettyprint.xpp(pa._2.optdomain.get)))
    pa
  }

  /**
   * Loads the stored devgraph, regenerates it with Create.create_devgraph and saves it before
   * comparing spec names. Because of that order, an abort caused by a name mismatch still leaves
   * the new devgraph saved.
   */
  def adjustProject(projectPath : String) : Unit = {
    file.cd(projectPath)
    val olddevgraph = DevgraphFct.load_devgraph_til_ok()
    val projectName = olddevgraph.projectname
    val oldspeclist = olddevgraph.devspeclist
    val oldspecnames = oldspeclist.map(_.specname)
    val (cont, devgraph) = Create.create_devgraph(projectName)
    if (!cont) { System.err.println("Adjusting project failed, since creating devgraph failed"); return }
    devgraph.save_devgraph_til_ok()
    val speclist = devgraph.devspeclist
    val specnames = speclist.map(_.specname)
    if (!Primitive.set_equal(specnames, oldspecnames)) {
        val extranewspecs = Primitive.detdifference(specnames, oldspecnames)
        val extraoldspecs = Primitive.detdifference(oldspecnames, specnames)
         System.err.println("Adjusting project failed, since ")
         if (extranewspecs.nonEmpty) System.err.println("new devgraph has extra specs " + extranewspecs)
         if (extraoldspecs.nonEmpty) System.err.println("old devgraph has extra specs " + extraoldspecs)
         return
    }
    println("Starting adjust project: " + projectPath)
    // Registered only after both checks pass, so an aborted run leaves Load untouched.
    initConvert()
    for (spn <- specnames) {
       val du = speclist.find(x => x.specname == spn).get
       val olddu = oldspeclist.find(x => x.specname == spn).get
       if (spn == "reflist") {
         du.specspec.get == olddu.specspec.get
         val qq = 1
       }
       // Library units are skipped, and only specs whose specspec changed are rewritten.
       if (!du.libp) {
       if (du.specspec.get == olddu.specspec.get)
        System.out.println("Specification " + spn + " is unchanged.")
       else adjustSpec(olddu, du, projectPath)
       }
    }
    println("Done adjusting project: " + projectPath)
  }

  /**
   * Converts every non-library spec's proof files using the mapping built from that spec's own
   * operations.
   */
  def convertProject(projectPath : String) : Unit = {
    file.cd(projectPath)
    val devgraph = DevgraphFct.load_devgraph_til_ok()
    val speclist = devgraph.devspeclist
    initConvert()
    for (du <- speclist)
       if (!du.libp) convertSpec(du, projectPath)
    println("Done converting project: " + projectPath)
  }

  /**
   * Both total and partial spec ops seed the mapping. Then every directory entry named Base, or
   * ending in -proof or -proof-info once trim_final_digits is applied, is converted.
   */
  def convertSpec(du : Devunit, projectPath : String) : Unit ={
    val list = du.specspec.get.specops
    prepare_partialspecops(list ::: du.specspec.get.specpops, false)
    val specname = du.specname
    System.out.println("Converting " + specname)
    val specProofdir = projectPath + "/specs/" + specname + "/proofs/"
    val fileList = file.list_directory(specProofdir)
    for (filename <- fileList) {
      val filename0 = StringFct.trim_final_digits(filename)
      if (filename == "Base" || filename0.endsWith("-proof") || filename0.endsWith("-proof-info")) {
          convert(specProofdir + filename)
      }
    }
  }

  /**
   * Requires equal total ops and partial ops that agree pairwise in symbol and type; otherwise it
   * reports the failure and converts nothing.
   */
  def adjustSpec(olddu : Devunit, du : Devunit, projectPath : String) : Unit ={
     val specops = du.specspec.get.specops
     val specpops = du.specspec.get.specpops
     val oldspecops = olddu.specspec.get.specops
     val oldspecpops = olddu.specspec.get.specpops
     if (specops != oldspecops || ! Primitive.Forall2(((x : Op, y : Op) => x.opsym == y.opsym && x.typ == y.typ), specpops, oldspecpops)) {
       System.err.println("Adjusting failed")
       return
     }
     // Old and new partial ops are paired by position. Because theidMap also carries these pairs,
     // convertLoad's direct lookup of an old op resolves to its new counterpart, and each total op
     // resolves to itself.
     val popmap = oldspecpops.zip(specpops)
     theMap = popmap.toMap
     theidMap = (popmap ::: specops.zip(specops)).toMap
     val specname = du.specname
     System.out.println("Converting " + specname)
     val specProofdir = projectPath + "/specs/" + specname + "/proofs/"
     val fileList = file.list_directory(specProofdir)
     for (filename <- fileList) {
       val filename0 = StringFct.trim_final_digits(filename)
       if (filename == "Base" || filename0.endsWith("-proof") || filename0.endsWith("-proof-info")) {
           convert(specProofdir + filename)
       }
     }
  }

  /**
   * Loads the file, with Op records passing through the active conversion, writes it to a .tmp
   * sibling, deletes the original and renames. The result is renameTo's result.
   */
  def convert(filename : String) : Boolean ={
    System.out.println("Converting " + filename)
    val trueFilename = true_filename(filename)
    val filecontent = load_obj(None, trueFilename)
    val tmpname = trueFilename + ".tmp"
    val tmpfile = new java.io.File(tmpname)
      // An existing .tmp file aborts before anything is written, so the leftover from a failed
      // earlier save is not overwritten.
      if (tmpfile.exists)
       throw new Fileerror(List("(I'm trying to save the file " + filename + " by creating the temporary file " + tmpname + ".\n" +
                               "However, a file with this name already exists, perhaps from a "+
                               "previous, and failed, save attempt.\nPlease check the status of the file, remove " +
                               tmpname + " manually (not " + filename + "), and try again.\n"))

    try {
      save_obj(filecontent, tmpname)
      val file = new java.io.File(trueFilename)
      if (file.exists) file.delete()
      tmpfile.renameTo (file)
    } catch   {
      // Any failure while saving, deleting or renaming is rethrown as a Fileerror carrying the
      // exception's text.
      case x : Throwable => throw Fileerror(List(x.toString))
    }
  }

}
