/*
 * Turns parsed data specification definitions into installed signature entries and a finished
 * Spec. pregendataspec2gendataspec first calls install_pregendataspec, which installs operations,
 * size functions, order predicates and variables, then derives and installs further definitions
 * under that new signature. Only if no error strings come back does it convert the parsed pieces
 * and build the Spec; install_datasortdefs installs type constructors on its own and throws on
 * failure.
 */
package kiv.parser
import kiv.signature.GlobalSig
import kiv.util._
import kiv.spec._

trait PregendataspecParserActions extends PreconstructordefParserActions with PredatasortdefParserActions {
  this: Parse =>

  /**
   * Each type constructor's arity is its number of type variables; errors are thrown together as a
   * Typeerror headed by "install_datatycos:".
   */
  def install_datasortdefs(predatatycos : List[PreDatasortdef]) {
    /* bring datatycos into presig form and install them. */
    val tyco_defs
            = for(ddef <- predatatycos)
              yield PreSigTyCo(ddef.datatyco.pretycosymloc, ddef.typevarlist.length, ddef.datatycocomment)
    val errmsgs = install_presigdefs(tyco_defs, Nil, Nil, Nil)._1
    if(!errmsgs.isEmpty) throw Typeerror(errmsgs.::("install_datatycos:"))
  }

  def pregendataspec2gendataspec(specname : String, prespec : PreGenDataspec) : Spec = {
    /* works for both basic and generated specs, depending on whether there is a parameterspec. */
    val errmsgs = install_pregendataspec(prespec)
    if (!errmsgs.isEmpty)
      throw Typeerror(errmsgs.::("pregendataspectogendataspec:"))
    val datasortdeflist = prespec.predatatycodeflist.map(predatasortdef_to_datasortdef)
    val varlist = prespec.vardeflist.map(x => (vardeftovar(x), x.comment.str))
    val sizefctlist = prespec.sizefctdeflist.map(x => (opdeftoop(x), x.comment.str))
    val lessprdlist = prespec.lessprddeflist.map(x => (opdeftoop(x), x.comment.str))
    // A defined parameter spec selects mkgendataspec; otherwise mkbasicdataspec receives the same
    // pieces without it.
    if (prespec.parameterspec.isDefined)
      DataspecConstrs.mkgendataspec(specname, prespec.parameterspec.get.spec,
				    prespec.usedspeclist.map(x => x.spec), datasortdeflist,
				    varlist, sizefctlist, lessprdlist, prespec.speccomment.str)
    else
      DataspecConstrs.mkbasicdataspec(specname, prespec.usedspeclist.map(x => x.spec),
				      datasortdeflist, varlist,
				      sizefctlist, lessprdlist, prespec.speccomment.str)
  }

  /**
   * Returns error strings instead of throwing; an empty list means success.
   */
  def install_pregendataspec(prespec : PreGenDataspec) : List[String] = {
    val op_defs = Primitive.FlatMap(allpredatatycodef_topdefs, prespec.predatatycodeflist)
    val size_defs = prespec.sizefctdeflist
    val less_defs = prespec.lessprddeflist
    // the code for auto-adding postfix selector definitions.
    val cdefs = prespec.predatatycodeflist.flatMap(x => x.preconstructordeflist)
    val sels = if (cdefs.isEmpty) Nil
    else cdefs.tail.foldLeft(cdefs.head.preselectorlist)((presels, cd) => presels:::cd.preselectorlist.filterNot(x => x.memberOf(presels)))
    val (postdotsels, othersels) = sels.partition(s => {
      val selname = s.selectorsymloc.sym.name
      // Example: ".next" with priority 1 qualifies, while ".Next", "." or a priority-2 ".next"
      // goes to othersels.
      s.prioint==1 && selname.length>=2 && selname.charAt(0)=='.' && 'a'<=selname.charAt(1) && selname.charAt(1)<='z'})
    // we have a set of postfix selectors: .a where . has priority 1 and a is a letter.  these will be permitted as variable names.
    val vnamepostsels = postdotsels.map(sel => (sel.selectorsymloc.sym.name.drop(1), sel))
    // A name is dropped if an order predicate, size function, differently typed variable,
    // parameter or used spec operation, or other selector already uses it.
    val oksels = vnamepostsels.filterNot(na_sel => {
      val (na, sel) = na_sel
      prespec.lessprddeflist.exists(_.symloc.sym.name == na) || prespec.sizefctdeflist.exists(_.symloc.sym.name == na) ||
      prespec.vardeflist.exists(vd => vd.symloc.sym.name == na && !vd.pretype.pretype_equals(sel.pretype)) ||
      prespec.parameterspec.isDefined && prespec.parameterspec.get.spec.specops.exists(op => op.opsym.name == na) ||
      prespec.usedspeclist.exists(_.spec.specops.exists(op => op.opsym.name == na)) ||
      othersels.exists(_.selectorsymloc.sym.name == na)
    })
    val selvardefs = oksels.map(na_sel => {
      val (na, sel) = na_sel
      // The symbol is the name after StringFct.trim_final_digits, placed at the selector's
      // location with an empty comment.
      val pfxsym = Symbol(StringFct.trim_final_digits(na))
      PreSigVar(SymbolAndLocation(pfxsym, sel.selectorsymloc.loc), pretypetotype(sel.pretype), sel.pretype, false, StringAndLocation("",ZeroLocation))
    })
    //  variable names are overloadable, no need to check whether na is a variable already.
    // add all postfix selector variables that are not in vardeflist already.
    var allvardefs = prespec.vardeflist
    // Since allvardefs grows inside the loop, a symbol is added once even when several selectors
    // yield it.
    selvardefs.foreach(selv => if (allvardefs.forall(_.symloc.sym != selv.symloc.sym)) allvardefs :+= selv)
    val (err1, csig) = install_presigdefs(Nil, op_defs:::size_defs:::less_defs, Nil, allvardefs)
    // Stop here, because the later definitions are derived against this signature.
    if (err1 != Nil)  return err1
    val varlist = csig.varcommentlist.map(_._1)
    val ssspecvarlist = prespec.parameterspec.map(x => x.spec.specvars)
    val rigvars = varlist:::List(GlobalSig.bool_var)
    // Rigid variables are the installed ones plus the boolean variable, with csig made current
    // while deriving.
    val (pop_defs, total_sels)
        = GlobalSig.withCurrentSig(csig.csigtosig)(Primitive.list_tuple2_mapcan((pd : PreDatasortdef) => allpredatasortdef_popdefs(pd, rigvars), prespec.predatatycodeflist))
    val err2 = installPOpDefs(pop_defs)._1
    val err3 = install_presigdefs(Nil, total_sels, Nil, Nil)._1
    // Both installs run even if the first reports errors.
    err2:::err3
  }

}
