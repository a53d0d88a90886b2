/* *************************
   definition of variables
   ************************ */

package kiv.expr

import kiv.mvmatch._
import kiv.util._
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.signature.DefNewSig._
import kiv.signature.GlobalSig
import kiv.instantiation.Substlist
import Primitive._
import ListFct._
import Basicfuns._
import StringFct._

object Variables {

  /* Variables */

  def sig_ops_of_typelist(tyl : List[Type]) : List[Symbol] =
    // A union without duplicates over all types; an empty list gives Nil.
    if (!tyl.isEmpty)
      detunion_eq(tyl.head.sig_ops_of_type,sig_ops_of_typelist(tyl.tail))
    else Nil

  /**
   * Types must be the identical object. A flexible variable may only take a term that is
   * unprimedplfmap; a static one may take any term of its type. Lists of different length are
   * rejected.
   */
  def check_substlist(vars:List[Xov],terms:List[Expr]) : Boolean =
    vars.length==terms.length && Forall2( (x:Xov, y:Expr) => (x.typ eq y.typ)
      && (x.flexiblep==false || y.unprimedplfmap == true), vars,terms)

  /**
   * Each new mv is added to forbs, so later mvs never clash with earlier ones. Results follow the
   * order of vars.
   */
  def newnicemvs_h(vars : List[Xov],forbs:List[PatExpr]) : List[Termmv] =
	if (!vars.isEmpty) {
	  val the_var = vars.head
	  val new_mv = newtermmv(the_var.xovsym.name,the_var.typ,true,!the_var.flexiblep,forbs)
	  new_mv::newnicemvs_h(vars.tail,new_mv::forbs)
	}
    else Nil

  def newnicemvs(vars : List[Xov]) : List[Termmv] = newnicemvs_h(vars,Nil)

  def newnicevarmvs_h(vars : List[Xov],lams:List[Xov],forbs:List[PatExpr]) : List[Xmv] =
	if (!vars.isEmpty) {
	  val the_var = vars.head
	  // Variables listed in lams get a non-flexible mv.
	  val mflexp = !lams.contains(the_var)
	  val new_mv = newxmv(concat(List(the_var.xovsym.name, "var")),vars.head.typ,mflexp,!the_var.flexiblep,forbs)
	  new_mv::newnicevarmvs_h(vars.tail,lams,new_mv::forbs)
	}
    else Nil

  def newnicevarmvs(vars : List[Xov], lams:List[Xov]) : List[Xmv] = newnicevarmvs_h(vars,lams,Nil)

  // Builds a prefix from the type. Flexible variables get an upper-case letter. Examples: static
  // nat gives "x_nat"; flexible nat×nat→bool gives "P_nat_nat"; static nat→nat gives "f_nat->nat";
  // a tuple of nat and nat gives "t_nat_nat".
  def defaultprefix(ty:Type,flexp:Boolean,top:Boolean=true):String ={

    val (varprefix,printedty) = if (ty.funtypep) {
      if (ty.typ eq GlobalSig.bool_type) ("p",typename(ty.typelist,false)) else ("f",typename(ty,true))}
    else if (ty.tupletypep) ("t",typename(ty.typeargs,false))
    else ("x",typename(ty,true))

    val pfx = if (flexp) varprefix.toUpperCase else varprefix
    pfx ++ "_" ++ printedty
  }

  def typename(tys:List[Type],top:Boolean):String = tys.map(typename(_,top)).mkString("_")

  // A type variable gets a leading quote, a tuple is written in angle brackets, and a function as
  // args->result. A type constructor with arguments is written as name<args>.
  def typename(ty:Type,top:Boolean):String =   ty match {
    case TyOv(Symbol(name)) => "\'" + name
    case Tupletype(args) => "<"++typename(args,true)++">"
    case Funtype(argtypes,restype) => typename(argtypes,false)++"->"++typename(restype,true)
    case TyAp(TyCo(Symbol(name),_),tyargs) =>
      val argsstr = if (tyargs.isEmpty) ""
      else
          "<"++typename(tyargs,true)++">"
      name++argsstr
  }

  def typenam(ty:Type,top:Boolean):String =   ty match {
    case TyOv(Symbol(name)) => "\'" + name
    case Tupletype(args) => "<"++typename(args,true)++">"
    case Funtype(argtypes,restype) => typename(argtypes,false)++"->"++typename(restype,true)
    case TyAp(TyCo(Symbol(name),_),tyargs) =>
      val argsstr = if (tyargs.isEmpty) ""
      else
        "<"++typename(tyargs,true)++">"
      name++argsstr
  }


  /* Determine a flexible or static variable of given sort based on proposals in pats */
  def get_new_var_for_type(srt:Type,flexp:Boolean,pats:List[Xov],forbs:List[Xov],mk_current:Boolean,discardp:Boolean=false):Xov =
  {
    //1. check whether a new variable can be chosen with same name as existing variable with same sort.
    //prefer variables with same flexibility
    val prefs = pats.filter(_.typ eq srt)
    // A proposal with the requested flexibility wins, and trailing digits are trimmed from its
    // name.
    val optpref = prefs.find(_.flexiblep==flexp)
    val pref = if (optpref.nonEmpty){
      trim_final_digits(optpref.get.xovsym.name) }
    else if (!prefs.isEmpty) {
      // A proposal of the other flexibility has its case flipped. If it already starts in the
      // target case, the inputs are inconsistent, so this throws.
      val prefname0 = trim_final_digits(prefs.head.xovsym.name)
      //check and transform case
      if(if(flexp) prefname0(0).isUpper else prefname0(0).isLower) throw Typeerror(List(xformat("Internal error in get_new_var_for_sort: ~A variable ~A does start with ~Acase letter.",
          if (flexp) "static" else "flexible", prefname0, if (flexp) "lower" else "upper")))
      if (flexp) prefname0.toUpperCase else prefname0.toLowerCase
    }
    else if (srt eq GlobalSig.bool_type) {
      if (flexp) "Boolvar" else "boolvar"
    }
    else defaultprefix(srt,flexp)

    //2. create new variable with that prefix
    newxov(pref,srt,flexp,pats,forbs,mk_current,discardp)
  }

  def get_new_vars_for_types(srtlist:List[Type],flexlist:List[Boolean],pats:List[Xov],forbs:List[Xov],mk_current:Boolean,discardp:Boolean=false):List[Xov] =
    if (!srtlist.isEmpty){
      //srt is a sort or a fun type
      val srt = srtlist.head
      val flexp=flexlist.head
      val newvar = get_new_var_for_type(srt,flexp,pats,forbs,mk_current,discardp)
      // Each new variable joins forbs, so the results are pairwise distinct. flexlist must be at
      // least as long as srtlist.
      newvar::get_new_vars_for_types(srtlist.tail,flexlist.tail,pats,newvar::forbs,mk_current,discardp)
    }
    else Nil

  // An amount of zero or less gives Nil. Each new variable joins forbs, so all results differ.
  def get_x_new_vars_for_type(amount:Int,srt:Type,flexp:Boolean,pats:List[Xov],forbs:List[Xov],mk_current:Boolean,discardp:Boolean=false):List[Xov] = {
    if (amount <= 0) {
      Nil
    } else {
      val newvar = get_new_var_for_type(srt,flexp,pats,forbs,mk_current,discardp)
      newvar::get_x_new_vars_for_type(amount - 1,srt,flexp,pats,newvar::forbs,mk_current,discardp)
    }
  }


  //test whether ty is a function type with the same argument and result types as funty
  def funtype_equal(funty:Type,ty:Type):Boolean =
  (ty.funtypep && (funty.typ eq ty.typ) && (order_equal(funty.typelist, ty.typelist)))

  /* Determine a flexible or static variable of given function sort based on proposals in pats */
  def get_new_var_for_funtype(funty:Type,flexp:Boolean,pats:List[Xov],forbs:List[Xov],mk_current:Boolean):Xov =
  {
    //1. check whether a new variable can be chosen with same name and same type.
    //prefer variables with same flexibility
    val optpref = pats.find(p => funtype_equal(funty,p.typ) && flexp==p.flexiblep)
    // Unlike the sort variant, the name is reused with its digits, and only a proposal of the same
    // flexibility is accepted.
    val pref = if (optpref.nonEmpty)
            optpref.get.xovsym.name
    else {
      defaultprefix(funty,flexp)
    }

    //2. create new variable with that prefix
    newxov(pref,funty,flexp,pats,forbs,mk_current)
  }

  def get_new_vars_for_funtypes(funtylist:List[Type],flexlist:List[Boolean],pats:List[Xov],forbs:List[Xov],mk_current:Boolean):List[Xov] =
    if (!funtylist.isEmpty){
      //srt is a sort or a fun type
      val srt = funtylist.head
      val flexp=flexlist.head
      val newvar = get_new_var_for_funtype(srt,flexp,pats,forbs,mk_current)
      newvar::get_new_vars_for_funtypes(funtylist.tail,flexlist.tail,pats,newvar::forbs,mk_current)
    }
    else Nil

  /* build substlist by removing bad substitutions:
     throw out var-term pairs where var does not occur in list vars. */
  def remove_bad_subst(vars:List[Xov],sulist:Substlist):Substlist = {
    // The lists are compared by element identity in order. If they match, the input Substlist is
    // returned as is.
    val su_vars = sulist.suvarlist; val su_terms = sulist.sutermlist;
    if (list_equals_eq(su_vars,vars)) sulist
    else {val (okvars,okterms) =
      Filter2((x:Xov,ter:Expr) => vars.contains(x),su_vars,su_terms)
      new Substlist(okvars,okterms)
    }
  }

  def clean_substlist(sulist : Substlist) : Substlist = {
    // Removes identity pairs x ↦ x (matched by reference), which would substitute nothing.
    val (okvars,okterms) = FilterNot2( (x:Xov,ter:Expr) => x eq ter , sulist.suvarlist, sulist.sutermlist)
    new Substlist(okvars,okterms)
  }

  //get pred from sort by search
  def get_less_pred(trm:Expr,less_preds:List[Op]) =
    // Takes the first predicate whose first argument type is the term's type. A predicate with no
    // arguments would throw on head.
    find((lp:Op) => (trm.typ eq lp.argtypes.head), less_preds)

  /* split tupel_list into the pairs containing a var from vars (as variables and values) and the rest */
  @scala.annotation.tailrec
  def divide_vars_h(vars:List[Xov],tupel_list:List[(Expr,Expr)],vari:List[Xov],vali:List[Expr],resti:List[(Expr,Expr)]):((List[Xov],List[Expr]),List[(Expr,Expr)]) =
    // Variables and values keep input order, while the rest is prepended and so comes out
    // reversed. If both sides are in vars, the left side is taken as the variable. The cast relies
    // on only Xov values matching members of vars.
    if (tupel_list.isEmpty) ((vari,vali),resti)
    else if(vars.contains(tupel_list.head._1))
      divide_vars_h(vars,tupel_list.tail,vari:::List(tupel_list.head._1.asInstanceOf[Xov]),vali:::List(tupel_list.head._2),resti)
    else if(vars.contains(tupel_list.head._2))
      divide_vars_h(vars,tupel_list.tail,vari:::List(tupel_list.head._2.asInstanceOf[Xov]),vali:::List(tupel_list.head._1),resti)
    else
      divide_vars_h(vars,tupel_list.tail,vari,vali,tupel_list.head::resti)

  def divide_vars(vars:List[Xov],tupel_list:List[(Expr,Expr)]):((List[Xov],List[Expr]),List[(Expr,Expr)]) =
    divide_vars_h(vars,tupel_list,Nil,Nil,Nil)

  def get_con_eq_vars(phi : Expr) : List[(Expr,Expr)] =
    // Accepts only true, equations and conjunctions of these; anything else throws.
    if (phi.truep) Nil
    else if (phi.equp) List((phi.term1,phi.term2))
    else if (phi.conp)
      get_con_eq_vars(phi.fma1):::get_con_eq_vars(phi.fma2)
    else
      throw breakany(lformat("get-con-eq-vars called with ~A", phi))

  //finds a new static variable for y, preferring names of given variables of the same type


  def get_new_static_var_if_needed(y:Xov, given_xs:List[Xov], forb_xs:List[Xov],mk_current:Boolean) : Xov =
  {
    val y_sort = y.typ
    val pref_xs0 = given_xs.filter(given_x => y_sort eq given_x.typ)
    val (pref_flex,pref_stat) = pref_xs0.partition(_.flexiblep)
    // Static names come first, then flexible names lowercased. That order decides the fallback
    // pref_xs.head.
    val pref_xs = (pref_stat.map(x=>trim_final_digits(x.xovsym.name)):::pref_flex.map(x=>trim_final_digits(x.xovsym.name).toLowerCase)).distinct //removes duplicate names

    //if no variables with appropriate type are found, keep old name in lower case
    if(pref_xs.isEmpty){
      val y_dcname = y.xovsym.name.toLowerCase()
      newxov(y_dcname,y.typ,false,given_xs,forb_xs,mk_current)
    }
    else {
      //try to find a way to change a flexible name to a static name or the other way round.
      //we match capitals and noncapitals, then some more heuristics, then the first in the list.
      val na=trim_final_digits(y.xovsym.name)
      // Flexible y first tries its name with the first letter lowercased, then fully lowercased,
      // then the first candidate. For example, "AB" tries "aB", then "ab".
      val pref_x = if(y.flexiblep) {
        val y_dcname0 = na.substring(0,1).toLowerCase++na.substring(1)
        val optpref_x = pref_xs.find(p => y_dcname0 == p)
        if(optpref_x.nonEmpty) optpref_x.get
        else {val y_dcname1 = na.toLowerCase
          // Skips the second lookup when lowercasing all gives the same name as lowercasing the
          // first letter.
          val optpref_x = if (y_dcname0==y_dcname1) None else pref_xs.find(p => y_dcname1 == p) //exclude double trial if already dc.
          if(optpref_x.nonEmpty) optpref_x.get
          else pref_xs.head
        }
      }
      else {
        val optpref_x = pref_xs.find(p => na == p)
        if(optpref_x.nonEmpty) optpref_x.get
        else pref_xs.head
      }
      // The result is always static.
      newxov(pref_x,y_sort,false,given_xs,forb_xs,mk_current)
    }
  }

  def get_new_static_vars_if_needed(ys:List[Xov], pats0:List[Xov], forbs:List[Xov], devinfo:Devinfo,discardp:Boolean=false) : List[Xov] = {
    // Variables of the current unit are added as extra name proposals.
    val pats = pats0:::devinfo.varsOfCurrentUnit
    new_static_xov_list(ys,pats,forbs,discardp)
  }

  /* Sorts */

  def sort_vars_to_sort(vars : List[Xov]) : List[List[Xov]]  = {
    // Groups variables by identical type and flexibility; the head's group comes first. Because of
    // the reversals, [a1,b1,a2,b2,a3] gives [[a1,a3,a2],[b2,b1]].
    if (!vars.isEmpty) {
      val v = vars.head
      val so = v.typ
      val flex = v.flexiblep
      val (vs,rvs) = vars.tail.partition(v => (v.typ eq so) && v.flexiblep==flex)
      (v::vs.reverse)::sort_vars_to_sort(rvs.reverse)
    }
    else Nil
  }

  def add_list_res(vari : Xov,allsorts : List[Type],reslist : List[List[Xov]]) : List[List[Xov]] =
    if(!reslist.isEmpty)
      // reslist runs parallel to allsorts. The variable goes to the front of the first list whose
      // sort matches; if none matches, it is dropped.
      if (vari.typ eq allsorts.head) (vari::reslist.head)::reslist.tail
      else reslist.head::add_list_res(vari,allsorts.tail,reslist.tail)
    else Nil

  @scala.annotation.tailrec
  def sort_vars_to_sortlist_h(vars : List[Xov],allsorts : List[Type],reslist : List[List[Xov]]) : List[List[Xov]] =
    if (!vars.isEmpty)
      sort_vars_to_sortlist_h(vars.tail,allsorts,add_list_res(vars.head,allsorts,reslist))
    else reslist

  def sort_vars_to_sortlist(vars : List[Xov],allsorts : List[Type]) : List[List[Xov]] =
    // The result is parallel to allsorts, and each list holds its variables in reverse input
    // order. With sorts [nat,bool] and vars [n1,b,n2], the result is [[n2,n1],[b]]. If a sort
    // repeats, only its first list gets variables.
    sort_vars_to_sortlist_h(vars,allsorts,allsorts.map(_ => Nil))
}
