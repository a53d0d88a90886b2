package kiv.signature

import kiv.expr._
import kiv.parser._
import kiv.printer.Prettyprint.lformat
import kiv.prog.{Proc, ProcType}
import kiv.spec.{Morphism, Sortmap, Symmap}
import kiv.util.Signatureerror

/**
 * Installing the entries that a signature declares in the signature of the parser, so that the
 * rest of the text can use them. An entry added as toplevel is one that the text itself declares.
 */
trait InstallsigParserActions {
  this : Parse =>

  def pretypetotype(prety : PreType) : Type = prety.pretypetotype(this)

  /**
   * The entries of the parser signature that entry clashes with: a sort of the same name and
   * another arity, an operation that cannot be told apart from it, a procedure of the same name
   * and another type, a variable of the same name and another type, or entries of another kind
   * that may not share a name with it.
   */
  private def conflicting_entries(entry : Sigentry, entries : List[Sigentry]) : List[Sigentry] = entry match {
    case so : TyCo => entries.filter {
      case so2 : TyCo => so2.tycoarity != so.tycoarity
      case _ : Proc => true
      case _ => false
    }
    case op : Op =>
      val outfixp = Outfixsym.outfixsymp(op.opsym)
      entries.filter {
        case op2 : Op => (op2 ne op) && !op.overloadable(op2, outfixp)
        case _ : Proc => true
        case _ => false
      }
    case proc : Proc => entries.filter {
      case proc2 : Proc => proc2 != proc
      case _ : Op | _ : TyCo | _ : Xov => true
      case _ => false
    }
    case x : Xov => entries.filter {
      case y : Xov => y.typ != x.typ || y.flexiblep != x.flexiblep
      case _ : Proc => true
      case _ => false
    }
    case _ => Nil
  }

  /**
   * Adds entry to the parser signature and returns it; an equal entry that is there already is
   * kept (and becomes toplevel if toplevel is set). Left holds the error message of a clash.
   */
  def add_parser_entry[A <: Sigentry](entry0 : A, toplevel : Boolean) : Either[String, A] = {
    val entry = GlobalSig.add_cached_entry(entry0)
    val sym = entry.entrysym
    val entries = parser_sig.getOrDefault(sym, Nil)
    val confl = conflicting_entries(entry, entries.map(_._1))
    if (confl.nonEmpty)
      Left(lformat("~A conflicts with ~{~A~^, ~}", entry.print_sigentry, confl.map(_.print_sigentry)))
    else {
      entries.find(_._1 eq entry) match {
        case Some((_, oldtop)) =>
          if (toplevel && !oldtop)
            parser_sig.put(sym, entries.map(e => if (e._1 eq entry) (entry, true) else e))
        case None =>
          parser_sig.put(sym, entries :+ ((entry, toplevel)))
      }
      Right(entry)
    }
  }

  /**
   * Adds the entries in order; returns the error messages and the entries that were added.
   */
  def add_parser_entries(entries : List[Sigentry], toplevel : Boolean) : (List[String], List[Sigentry]) = {
    val results = entries.map(entry => add_parser_entry(entry, toplevel))
    (results.collect { case Left(msg) => msg }, results.collect { case Right(entry) => entry })
  }

  def create_proc_entry(pdef : PreSigProc) : Proc =
    GlobalSig.add_cached_entry(Proc(pdef.symloc.sym, pdef.preproctype.preproctypetoproctype(this), pdef.determp))

  private def create_op_entry(odef : PreSigOp) : Op =
    GlobalSig.add_cached_entry(Op(odef.opdefsym, odef.typ, odef.prioint, odef.optdomain))

  private def create_var_entry(vdef : PreSigVar) : Xov =
    GlobalSig.add_cached_entry(Xov(vdef.symloc.sym, vdef.typ, vdef.flexiblep))

  /**
   * Installs the definitions of sorts, (total) operations, procedures and variables as toplevel
   * entries, sorts first. Returns the error messages and the signature of the installed entries
   * with their comments.
   */
  def install_presigdefs(tycodefs : List[PreSigTyCo], opdefs : List[PreSigOp], procdefs : List[PreSigProc],
                         vardefs : List[PreSigVar]) : (List[String], Csignature) =
    install_defs(tycodefs, opdefs, procdefs, vardefs, Nil)

  /**
   * Installs the definitions of partial operations.
   */
  def installPOpDefs(popdefs : List[PreSigOp]) : (List[String], Csignature) =
    install_defs(Nil, Nil, Nil, Nil, popdefs)

  private def install_defs(tycodefs : List[PreSigTyCo], opdefs : List[PreSigOp], procdefs : List[PreSigProc],
                           vardefs : List[PreSigVar], popdefs : List[PreSigOp]) : (List[String], Csignature) = {
    var errors = List[String]()
    def install[D <: PreSigEntry, A <: Sigentry](defs : List[D], mk : D => A) : List[(A, String)] =
      defs.flatMap(d =>
        (try add_parser_entry(mk(d), true)
         catch { case err : kiv.util.KIVError => Left(err.errorstringlist.mkString("\n")) }) match {
          case Left(msg) => errors = errors :+ msg; Nil
          case Right(entry) => List((entry, d.comment.str))
        })
    val sorts = install(tycodefs, (d : PreSigTyCo) => d.presigtycototyco)
    val ops = install(opdefs, create_op_entry)
    val procs = install(procdefs, create_proc_entry)
    val vars = install(vardefs, create_var_entry)
    val pops = install(popdefs, create_op_entry)
    (errors, Csignature(sorts, ops, procs, vars, pops))
  }

  /**
   * Installs all definitions of the signature (partial operations last) and keeps the signature of
   * the installed entries in presig.csignature.
   */
  def install_presignature(presig : PreSignature) : (List[String], Csignature) = {
    val errors0 = presig.sortcommentlist.flatMap(sc => errors_of(add_parser_entry(sc._1, true)))
    val (errors1, csig1) = install_presigdefs(presig.tycodeflist, presig.opdeflist, presig.procdeflist, presig.vardeflist)
    val (errors2, csig2) = installPOpDefs(presig.popdeflist)
    val sortcomments = presig.sortcommentlist.filterNot(sc => csig1.sortcommentlist.exists(_._1 eq sc._1))
    val csig = Csignature(csig1.sortcommentlist ::: sortcomments, csig1.opcommentlist, csig1.proccommentlist,
      csig1.varcommentlist, csig2.popcommentlist)
    presig.csignature = csig
    (errors0 ::: errors1 ::: errors2, csig)
  }

  // ======================================================
  // The targets of renamings
  // ======================================================

  private def errors_of(res : Either[String, Sigentry]) : List[String] = res.fold(List(_), _ => Nil)

  /** The sort that a sort renaming renames to, if it names one. */
  private def install_sortren_target(sortren : Presortren) : List[String] = {
    val renpretype = sortren.renpretype
    if (renpretype.pretyapp && !renpretype.prefuntypep && renpretype.pretyco.pretycosym != GlobalSig.tuptycosym)
      errors_of(add_parser_entry(TyCo(renpretype.pretyco.pretycosym, renpretype.pretyco.pretycoarity), true))
    else Nil
  }

  /**
   * Installs the operations, procedures and variables that the renamings rename to, with the
   * types that maptype gives; partial operations only if withpops is set.
   */
  private def install_renamed_targets(presymrens : List[PreSymren], maptype : Type => List[Type],
                                      mapproctype : ProcType => ProcType, withpops : Boolean) : List[String] = {
    def opentries(op : Op, targets : List[(AnySymAndLocation, Int)]) : List[String] = {
      val tys = maptype(op.typ)
      if (tys.length != targets.length) Nil
      else targets.zip(tys).flatMap {
        case ((SymbolAndLocation(sym, _), prio), ty) => errors_of(add_parser_entry(Op(sym, ty, prio, op.optdomain), true))
        case _ => Nil
      }
    }
    def varentries(x : Xov, targets : List[PrePolyXov]) : List[String] = {
      val tys = maptype(x.typ)
      if (tys.length != targets.length) Nil
      else targets.zip(tys).flatMap { case (renvar, ty) =>
        errors_of(add_parser_entry(Xov(renvar.polyxovsym, ty, x.flexiblep), true)) }
    }
    presymrens.flatMap {
      case ren : Preopren if ren.pretotaloprenp || withpops => opentries(ren.op, List((ren.renopsym, ren.prioint)))
      case ren : Preextopren if ren.preexttotaloprenp || withpops => opentries(ren.op, ren.renops)
      case ren : Preprocren =>
        errors_of(add_parser_entry(Proc(ren.renprocsym, mapproctype(ren.proc.proctype), ren.proc.determp), true))
      case ren : Prevarren if ren.prevari != null && ren.renvar != null => varentries(ren.vari, List(ren.renvar))
      case ren : Preextvarren if ren.prevari != null => varentries(ren.vari, ren.renvars)
      case _ => Nil
    }
  }

  /**
   * Installs the sorts, total operations, procedures and variables that a renaming renames to, so
   * that the renaming can be converted (premorphismtomorphism).
   */
  def install_premorphism(premorphism : PreMorphism) : Unit = {
    val sortrens = premorphism.presymrenlist.collect { case ren : Presortren => ren }
    val errors1 = sortrens.flatMap(install_sortren_target)
    val smorph = new Morphism(sortrens.map(presortren_sortren))
    val errors2 = install_renamed_targets(premorphism.presymrenlist, ty => List(ty.ap_morphism(smorph)),
      pty => pty.ap_morphism(smorph), false)
    if ((errors1 ::: errors2).nonEmpty) throw Signatureerror(errors1 ::: errors2)
  }

  /**
   * The same for the renamings of an instantiation: the types of the targets are those of the
   * renamed symbols under the sort maps and the sort renamings.
   */
  def install_extpremorphism(sortmapli : List[Sortmap], maps : List[Symmap], premapping : PreMapping,
                             premorphism : PreMorphism, gsig : Signature, psig : Signature, asig : Signature) : Unit = {
    val sortrens = premorphism.presymrenlist.collect { case ren : Presortren => ren }
    val errors1 = sortrens.flatMap(install_sortren_target)
    val extsortmapli = sortmapli ::: sortrens.map(presortren_sortren(_).sortrentosortmap)
    def maptype(ty : Type) : List[Type] = ty.ap_mapping(extsortmapli)
    def maptype1(ty : Type) : Type = Type.mktupty(maptype(ty))
    val errors2 = install_renamed_targets(premorphism.presymrenlist, maptype,
      pty => ProcType(pty.mvalueparams.flatMap(maptype), pty.mvarparams.flatMap(maptype), pty.moutparams.flatMap(maptype),
        maptype1(pty.resulttype)), true)
    if ((errors1 ::: errors2).nonEmpty) throw Signatureerror(errors1 ::: errors2)
  }

  /**
   * Installs the partial operations that the renamings prepoprens rename to; their types and
   * domains are those of the renamed operations under the morphism extmorph.
   */
  def addRenamedPOpsToSignature(prepoprens : List[PreSymren], extmorph : Morphism, actvars : List[Xov]) : Unit = {
    val errors = prepoprens.flatMap {
      case ren : Preopren => ren.renopsym match {
        case SymbolAndLocation(sym, _) =>
          errors_of(add_parser_entry(Op(sym, ren.op.typ.ap_morphism(extmorph), ren.prioint,
            ren.op.optdomain.map(_.ap_morphism(extmorph))), true))
        case _ => Nil
      }
      case _ => Nil
    }
    if (errors.nonEmpty) throw Signatureerror(errors)
  }
}
