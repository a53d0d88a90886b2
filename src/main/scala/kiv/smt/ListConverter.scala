/*
 * Rewrites an export specification to suit the SMT solver's features. With native sequences, the
 * axioms of the list specification bases are replaced by definitions in terms of sequence
 * operations, and each list instance gets a filled SequenceOps record. With native lists the spec
 * is returned as is; otherwise list sorts and operations become uninterpreted. On the sequence
 * path, list-data runs first and yields one tuple per instance; that tuple list is then passed
 * through list-getput, list, list-last and list-del, and each stage adds operations to it. Tuples
 * are matched to instance bases and to listInstances by their instance name.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase.{Instlemmabase, Lemmainfo0}
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.signature.GlobalSig.{nat_less_rop, nat_psub_rop, nat_type}
import kiv.util.{Primitive, Typeerror}

object ListConverter {

  /**
   * The first component, the instance name, is the key every stage and the final listInstances
   * update use to find the tuple; the rest stay fixed from list-data except the SequenceOps
   * record, which later stages replace.
   */
  type oneListOps = (String, Type, Type, Op, Op, NumOp, SequenceOps)   //instance name, list type, element type, constructor, head, nil, ops
  type allListOps = List[oneListOps]

  /**
   * Stages must run in this order, because later ones read fields earlier ones fill: list-del
   * builds axioms from the oneop that list sets and from the extract, indexof and contains ops
   * that list-data creates.
   */
  def apply(spec : ExportSpec, solver : SMTSolver) : ExportSpec = {
    if (solver.features.contains(SMTSolver.Features.Sequences)) {
      var allspbases=spec.allspecbases
      // Without a list-data base there are no tuples to build, so the spec is returned unchanged
      // even though the solver has sequences.
      val listdataix = allspbases.indexWhere(x => x.speclbname == "list-data")
      if (listdataix== -1) return spec
      val listdataspecbase = allspbases(listdataix)
      // Each instance base of list-data yields its rewritten base and its tuple; the pairs are
      // split so the bases go back into the spec and the tuples feed the later stages.
      val newilbs_namedseqops = listdataspecbase.speclbbases.map(seqops_instlbbases_listdata)
      val newlistdataspecbase = listdataspecbase.copy(speclbbases = Primitive.fsts(newilbs_namedseqops))
      allspbases = allspbases.updated(listdataix, newlistdataspecbase)
      var namedseqops = Primitive.snds(newilbs_namedseqops)

      // list-getput needs only list-data's results, so it runs whether or not list is present.
      val listgetputix = allspbases.indexWhere(x => x.speclbname == "list-getput")
      if (listgetputix!= -1) {
        val listgetputspecbase = allspbases(listgetputix)
        val (newilbs, newnamedseqops) = seqops_instlbbases_listgetput(listgetputspecbase.speclbbases, namedseqops)
        val newlistgetputspecbase = listgetputspecbase.copy(speclbbases = newilbs)
        allspbases = allspbases.updated(listgetputix, newlistgetputspecbase)
        namedseqops = newnamedseqops
      }

      // list-last is only looked at when list exists, and list-del only when list-last exists, so
      // a spec with list-del but no list-last leaves list-del untouched.
      val listix = allspbases.indexWhere(x => x.speclbname == "list")
      if (listix!= -1) {
        val listspecbase = allspbases(listix)
        val (newilbs, newnamedseqops)=  seqops_instlbbases_list(listspecbase.speclbbases, namedseqops)
        val newlistspecbase = listspecbase.copy(speclbbases = newilbs)
        allspbases = allspbases.updated(listix, newlistspecbase)
        namedseqops = newnamedseqops

        val listlastix = allspbases.indexWhere(x => x.speclbname == "list-last")
        if (listlastix!= -1) {
          val listlastspecbase = allspbases(listlastix)
          val (newilbs, newnamedseqops)=  seqops_instlbbases_listlast(listlastspecbase.speclbbases, namedseqops)
          val newlistlastspecbase = listlastspecbase.copy(speclbbases = newilbs)
          allspbases = allspbases.updated(listlastix, newlistlastspecbase)
          namedseqops = newnamedseqops

          val listdelix = allspbases.indexWhere(x => x.speclbname == "list-del")
          if (listdelix!= -1) {
            val listdelspecbase = allspbases(listdelix)
            val (newilbs, newnamedseqops) = seqops_instlbbases_listdel(listdelspecbase.speclbbases, namedseqops)
            val newlistdelspecbase = listdelspecbase.copy(speclbbases = newilbs)
            allspbases = allspbases.updated(listdelix, newlistdelspecbase)
            namedseqops = newnamedseqops
          }
        }
      }

      // Writes each tuple's SequenceOps into the list instance with the same name; an instance
      // with no tuple keeps its old sequenceOps.
      var newlis = spec.listInstances
      for ((iname, listtype, elemtype, consop, headop, nilop, seqops) <-namedseqops){
        val ix = newlis.indexWhere(x => x.instname == iname)
        // A tuple with no matching instance is a hard error rather than being dropped.
        if (ix == -1) throw Typeerror("Cannot find list instance " + iname)
        newlis= newlis.updated(ix, newlis(ix).copy(sequenceOps = Some(seqops)))
      }

      spec.copy(allspecbases = allspbases, listInstances = newlis)
    }
    else if (solver.features.contains(SMTSolver.Features.Lists)) spec else
    {
      // Fallback when the solver has neither sequences nor lists: every list instance's sort and
      // ops are appended to the uninterpreted ones and listInstances is emptied, so none is
      // exported as a list.
      val newSorts = spec.listInstances.map(_.sort)
      val newOps = spec.listInstances.flatMap(_.getOps)
      spec.copy(uninterpretedSorts = spec.uninterpretedSorts ++ newSorts,
        uninterpretedOps = spec.uninterpretedOps ++ newOps,
        listInstances = Nil)
    }
  }

  /**
   * Goal states pass through unchanged; only the specification is rewritten.
   */
  def apply(goalState: GoalTransformationState): GoalTransformationState = goalState

  /**
   * Reads the list datatype of one list-data instance, creates the sequence operations, and
   * replaces the less-than axioms by a single definition through the prefix operation.
   */
  def seqops_instlbbases_listdata(instlb : Instlemmabase) : (Instlemmabase, oneListOps) ={
    // Uses only the first data sort definition; an empty option or list throws here.
    val dsdef = instlb.instlbdatasortdefsbag.get.head
    val listtype = dsdef.polysort
    val cdefs = dsdef.constructordeflist
    // The datatype is taken to have two constructors, and the one with no selectors is nil.
    // Example: constructors (nil, cons(head, tail)) give nilop = nil and conscdef = cons; (cons,
    // nil) gives the same result.
    val (conscdef, nilop) =
      if (cdefs.head.selectorlist.isEmpty) (cdefs.tail.head, cdefs.head.constructorop)
    else (cdefs.head, cdefs.tail.head.constructorop)
    val headop = conscdef.selectorlist.head.selectorfct  //we assume the first selector is the head selector
    val elemtype = headop.typ.typ
    // All top signatures are merged so the ops can be searched in one list; reduceLeft throws if
    // there are none.
    val sig = instlb.instlbtopsigs.reduceLeft((x,y) => x.signature_union(y))
    // The length op is the first unary op from the list type to nat, and less is the first binary
    // list relation; .get throws NoSuchElementException if either is missing.
    val lengthop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype) && op.typ.typ == GlobalSig.nat_type).get
    val lessop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype, listtype) && op.typ.typ == GlobalSig.bool_type).get
    val base= instlb.instlbbase
    val lems = base.thelemmas
    // These size and less lemmas are dropped, since length becomes a sequence op and less is
    // redefined by the axiom built below.
    val remlems = lems.filterNot(x => List("size-nil","size-add","less-nil","less-add",
      "trans-list","refl-list", "size-01","size-02",
      "less-01","less-02", "trans-01", "ref-01").contains(x.lemmaname))
    val avar = new Xov(Symbol("a"), elemtype, false)
    // The prefix relation is a new op here; list-last later replaces it with the op read from its
    // prefix axiom.
    val prefixop = new Op(Symbol("⊒"), Type.mkfuntype(List(listtype, listtype), GlobalSig.bool_type), 9, None)
    val xvar = new Xov(Symbol("x"), listtype, false)
    val yvar = new Xov(Symbol("y"), listtype, false)
    val lhs1 = ExprConstrs.mkopap(lessop, List(xvar,yvar)) //x < y <-> (x ⊒ y and x ≠ y)
    val rhs1 = Exprfuns.mkcon(ExprConstrs.mkopap(prefixop, List(xvar,yvar)), Exprfuns.mkneg(Exprfuns.mkeq(xvar,yvar)))
    val expr = Exprfuns.mkeq(lhs1, rhs1)
    val newsequent = new Seq(Nil, List(expr))
    // Only onelist, length, prefix and the four native seq ops are set here; the None fields are
    // filled by the later stages as their operations are found.
    val seqops = SequenceOps(new Op(Symbol("'"), Type.mkfuntype(List(elemtype), listtype), 1, None), //onelist
      None,
      lengthop,
      None,
      None,
      None,
      None,
      None,
      None,
      None,
      None,
      None,
      Some(prefixop),
      new Op(Symbol("seq.extract"), Type.mkfuntype(List(listtype, nat_type, nat_type), listtype), 0, None),
      new Op(Symbol("seq.indexof"), Type.mkfuntype(List(listtype, listtype, nat_type), nat_type), 0, None),
      new Op(Symbol("seq.at"), Type.mkfuntype(List(listtype, nat_type), listtype), 0, None),
      new Op(Symbol("seq.contains"), Type.mkfuntype(List(listtype,listtype), GlobalSig.bool_type), 0, None))
    // The new axiom lists the removed less-nil and less-add lemmas as its dependencies, so proofs
    // using it are traced back to them.
    val lesslemnas = List("less-nil","less-add")
    val lesslemdots = lesslemnas.map(s => KIVLemmaName("list-data", instlb.instlbname, s))
    // The axiom's trigger list is just its left side, so the solver instantiates it on each x < y
    // term.
    val lessaxiom = ToolBox.create_smt_linfo("list less-def", newsequent, SMTInfo(List(lhs1), Nil, lesslemdots))
    // The less axiom goes in front of the lemmas that are kept.
    val rembase = base.copy(thelemmas = lessaxiom::remlems)
    val newinstlb = instlb.copy(instlbbase = rembase)
    (newinstlb, (instlb.instlbname, listtype, elemtype, conscdef.constructorop.asInstanceOf[Op], headop, nilop, seqops))
  }

  /**
   * Finds append, one and membership in each list instance and replaces the constructor and
   * membership axioms by definitions over append, one and contains.
   */
  def seqops_instlbbases_list(instlbs: List[Instlemmabase], namedseqops: allListOps) : (List[Instlemmabase], allListOps) = {
    var newnamedseqops = namedseqops
    val newinstlbs = instlbs.map(instlb => {
      // Looks in the incoming tuple list; updates only replace entries in place, so an index found
      // there is also valid in newnamedseqops.
      val ix = namedseqops.indexWhere(x => x._1 == instlb.instlbname)
      if (ix == -1) throw Typeerror("Cannot find lists with instance " + instlb.instlbname)
      val (instname, listtype, elemtype, consop, headop, nilop, instlistops) = namedseqops(ix)
      val sig = instlb.instlbtopsigs.reduceLeft((x,y) => x.signature_union(y))

      // Each op is found by type alone, taking the first match. Example: with element type elem,
      // append is the first list × list → list op, and one is the first elem → list op.
      val optappendop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype, listtype) &&
        op.typ.typ == listtype)
      if (optappendop.isEmpty) throw Typeerror("Cannot find append in list instance " + instlb.instlbname)
      val optoneop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(elemtype) && op.typ.typ == listtype)
      if (optoneop.isEmpty) throw Typeerror("Cannot find one element constructor in list instance " + instlb.instlbname)
      val optmemberop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(elemtype, listtype) &&
        op.typ.typ == GlobalSig.bool_type)
      if (optmemberop.isEmpty) throw Typeerror("Cannot find membership test in list instance " + instlb.instlbname)
      // The oneop found here replaces list-data's onelist op, so list-del's pos axiom is built
      // from this one.
      newnamedseqops = newnamedseqops.updated(ix, (instname, listtype, elemtype, consop, headop, nilop,
        instlistops.copy(oneop = optoneop.get, appendop = optappendop, memberop = optmemberop)))

      val base= instlb.instlbbase
      val lems = base.thelemmas
      val conslemnas= List("Nil", "Cons", "One")
      val inlemnas= List("in-empty", "in-rec")
      val remlemnas = conslemnas:::inlemnas
      val consdeps = conslemnas.map(s => KIVLemmaName("list", instname, s))
      val indeps = inlemnas.map(s => KIVLemmaName("list", instname, s))
      // Nil, Cons, One, in-empty and in-rec are dropped, and the two definitions built below take
      // their place as dependencies.
      val remlems = lems.filterNot(x => remlemnas.contains(x.lemmaname))
      val avar = new Xov(Symbol("a"), elemtype, false)
      val xvar = new Xov(Symbol("x"), listtype, false)

      val lhs1 = ExprConstrs.mkopap(consop, List(avar,xvar)) //cons = one(a) append x
      val rhs1 = ExprConstrs.mkopap(optappendop.get, List(ExprConstrs.mkopap(optoneop.get, List(avar)), xvar))
      val expr = Exprfuns.mkeq(lhs1, rhs1)
      val newsequent = new Seq(Nil, List(expr))
      // Example: cons(a, x) is rewritten to append(one(a), x), so a cons term becomes a sequence
      // concatenation.
      val consaxiom = ToolBox.create_smt_linfo("list cons-def", newsequent, SMTInfo(List(lhs1), Nil, consdeps))

      val lhs2 = ExprConstrs.mkopap(optmemberop.get, List(avar,xvar)) //a in x = x contains one(a)
      // Membership is sequence containment of a one-element list; contains takes the list first
      // and the searched sequence second.
      val rhs2 = ExprConstrs.mkopap(instlistops.containsop, List(xvar, ExprConstrs.mkopap(optoneop.get, List(avar))))
      val expr2 = Exprfuns.mkeq(lhs2, rhs2)
      val newsequent2 = new Seq(Nil, List(expr2))
      val inaxiom = ToolBox.create_smt_linfo("list in-def", newsequent2, SMTInfo(List(lhs2), Nil, indeps))

      // Both new axioms come before the kept lemmas.
      val replbase = base.copy(thelemmas = consaxiom::inaxiom::remlems)
      instlb.copy(instlbbase = replbase)
    })
    (newinstlbs, newnamedseqops)
  }

  /**
   * Reads the prefix and butlastn ops of each list-last instance and replaces the butlastN, prefix
   * and postfix lemmas by a single butlastn definition.
   */
  def seqops_instlbbases_listlast(instlbs: List[Instlemmabase], namedseqops: allListOps) : (List[Instlemmabase], allListOps) = {
    var newnamedseqops = namedseqops
    val newinstlbs = instlbs.map(instlb => {
      val ix = namedseqops.indexWhere(x => x._1 == instlb.instlbname)
      if (ix == -1) throw Typeerror("Cannot find lists with instance " + instlb.instlbname)
      val (instname, listtype, elemtype, consop, headop, nilop, instlistops) = namedseqops(ix)
      val sig = instlb.instlbtopsigs.reduceLeft((x,y) => x.signature_union(y))

      // A missing prefix axiom is an error, because it is the only place the prefix op is read
      // from.
      val optprefixax = instlb.instlbbase.thelemmas.find(x => x.lemmaname == "prefix")
      if (optprefixax.isEmpty) throw Typeerror("Cannot find axiom prefix in list-last instance " + instlb.instlbname)
      // The prefix op is taken from the function of fma1 of the prefix axiom's first succedent
      // formula; the cast throws if that is not an Op.
      val optprefixop = Some(optprefixax.get.thelemma.suc.head.fma1.fct.rawop.asInstanceOf[Op])
      // butlastn is searched in poplist, not oplist, and must have type nat × list → list.
      val optbutlastnop = sig.poplist.find(op => op.typ.funtypep && op.typ.typelist == List(GlobalSig.nat_type, listtype) &&
        op.typ.typ == listtype)
      if (optbutlastnop.isEmpty) throw Typeerror("Cannot find butlastn in list-last instance " + instlb.instlbname)
      // This replaces the prefix op list-data made.
      newnamedseqops = newnamedseqops.updated(ix, (instname, listtype, elemtype, consop, headop, nilop,
        instlistops.copy(prefixop = optprefixop, butlastnop = optbutlastnop)))

      val base= instlb.instlbbase
      val lems = base.thelemmas
      val butlastnlemnas = List("butlastN-base", "butlastN-rec")
      val prefixlemnas = List("prefix")
      val postfixlemnas = List("postfix")
      val remlemnas = butlastnlemnas ::: prefixlemnas ::: postfixlemnas
      val butlastndeps = butlastnlemnas.map(s => KIVLemmaName("list-last", instname, s))
      val nvar = new Xov(Symbol("n"), GlobalSig.nat_type, false)
      val xvar = new Xov(Symbol("x"), listtype, false)

      // Example: for x of length 5 and n = 2 the right side is extract x 0 (5 - 2) = extract x 0
      // 3, the first three elements.
      val lhs1 = ExprConstrs.mkopap(optbutlastnop.get, List(nvar, xvar)) //butlastn n x = extract x 0 (length x - n)
      val rhs1 = ExprConstrs.mkopap(instlistops.extractop, List(xvar, GlobalSig.nat_zero.toInstOp,
        ExprConstrs.mkopap(nat_psub_rop, List(ExprConstrs.mkopap(instlistops.lengthop, List(xvar)), nvar))))
      val expr = Exprfuns.mkeq(lhs1, rhs1)
      val newsequent = new Seq(Nil, List(expr))
      val butlastnax = ToolBox.create_smt_linfo("list-last butlastn-def", newsequent, SMTInfo(List(lhs1), Nil, butlastndeps))
      // The prefix and postfix lemmas are removed, but no replacement axiom is added for them
      // here.
      val remlems = lems.filterNot(x => remlemnas.contains(x.lemmaname))

      // Only the butlastn definition is added; its dependencies name just the two butlastN lemmas.
      val replbase = base.copy(thelemmas = butlastnax::remlems)
      instlb.copy(instlbbase = replbase)
    })
    (newinstlbs, newnamedseqops)
  }

  /**
   * Finds the indexed get op of each list-getput instance and adds a get definition over the
   * sequence at op, keeping every existing lemma.
   */
  def seqops_instlbbases_listgetput(instlbs: List[Instlemmabase], namedseqops: allListOps) : (List[Instlemmabase], allListOps) = {
    var newnamedseqops = namedseqops
    val newinstlbs = instlbs.map(instlb => {
      val ix = namedseqops.indexWhere(x => x._1 == instlb.instlbname)
      if (ix == -1) throw Typeerror("Cannot find lists with instance " + instlb.instlbname)
      val (instname, listtype, elemtype, consop, headop, nilop, instlistops) = namedseqops(ix)

      val sig = instlb.instlbtopsigs.reduceLeft((x,y) => x.signature_union(y))
      // get must have type list × nat → element type and is searched in poplist.
      val optgetop = sig.poplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype, GlobalSig.nat_type) &&
        op.typ.typ == elemtype)
      if (optgetop.isEmpty) throw Typeerror("Cannot find get operation . [ . ] in list-getput instance " + instlb.instlbname)
      newnamedseqops = newnamedseqops.updated(ix, (instname, listtype, elemtype, consop, headop, nilop,
        instlistops.copy(getop = optgetop)))

      val getlemnas= List("get-zero-01", "get-succ")
      val getdeps = getlemnas.map(s => KIVLemmaName("list-getput", instname, s))
      val getaxiom = ListConverter.getaxiom(optgetop.get, listtype, nilop, headop, instlistops, getdeps)
      val base= instlb.instlbbase
      // Unlike the other stages, no lemmas are removed; the get definition is prepended to all of
      // them.
      val replbase = base.copy(thelemmas = getaxiom::base.thelemmas)
      instlb.copy(instlbbase = replbase)
    })
    (newinstlbs, newnamedseqops)
  }

  /**
   * Reads firstN, restN, lastN, pos, sublist and optionally get for each list-del instance and
   * adds definitions over extract, indexof, contains and length.
   */
  def seqops_instlbbases_listdel(instlbs: List[Instlemmabase], namedseqops: allListOps) : (List[Instlemmabase], allListOps) = {
    var newnamedseqops = namedseqops
    val newinstlbs = instlbs.map(instlb => {
      val ix = namedseqops.indexWhere(x => x._1 == instlb.instlbname)
      if (ix == -1) throw Typeerror("Cannot find lists with instance " + instlb.instlbname)
      val (instname, listtype, elemtype, consop, headop, nilop, instlistops) = namedseqops(ix)

      val sig = instlb.instlbtopsigs.reduceLeft((x,y) => x.signature_union(y))
      // firstN, restN and lastN are taken from the function of term1 in the first succedent
      // formula of their -zero axioms; a missing axiom throws a Typeerror and a non-Op function
      // throws on the cast.
      val optfirstnzeroax = instlb.instlbbase.thelemmas.find(x => x.lemmaname == "firstN-zero")
      if (optfirstnzeroax.isEmpty) throw Typeerror("Cannot find axiom firstN-zero in list-del instance " + instlb.instlbname)
      val optfirstnop = Some(optfirstnzeroax.get.thelemma.suc.head.term1.fct.rawop.asInstanceOf[Op])

      val optrestnzeroax = instlb.instlbbase.thelemmas.find(x => x.lemmaname == "restN-zero")
      if (optrestnzeroax.isEmpty) throw Typeerror("Cannot find axiom restN-zero in list-del instance " + instlb.instlbname)
      val optrestnop = Some(optrestnzeroax.get.thelemma.suc.head.term1.fct.rawop.asInstanceOf[Op])

      val optlastnzeroax = instlb.instlbbase.thelemmas.find(x => x.lemmaname == "lastN-zero")
      if (optlastnzeroax.isEmpty) throw Typeerror("Cannot find axiom lastN-zero in list-del instance " + instlb.instlbname)
      val optlastnop = Some(optlastnzeroax.get.thelemma.suc.head.term1.fct.rawop.asInstanceOf[Op])

      // pos is the first op of type elem × list → nat in oplist.
      val optposop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(elemtype, listtype) && op.typ.typ == GlobalSig.nat_type)
      if (optposop.isEmpty) throw Typeerror("Cannot find pos operation in list-del instance " + instlb.instlbname)

      val optsublistop = sig.poplist.find(op => op.typ.funtypep && op.typ.typelist == List(GlobalSig.nat_type, GlobalSig.nat_type, listtype) && op.typ.typ == listtype)
      if (optsublistop.isEmpty) throw Typeerror("Cannot find sublist operation in list-del instance " + instlb.instlbname)

      // get is optional here; when absent, the getop from list-getput (or none) is kept.
      val optgetop = sig.poplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype, GlobalSig.nat_type) && op.typ.typ == elemtype)

      newnamedseqops = newnamedseqops.updated(ix, (instname, listtype, elemtype, consop, headop, nilop,
        instlistops.copy(firstnop = optfirstnop, lastnop = optlastnop, sublistop = optsublistop, positionop = optposop, restnop = optrestnop,
          getop = if (optgetop.isEmpty) instlistops.getop else optgetop )))

      val base= instlb.instlbbase
      val lems = base.thelemmas

      val firstnlemnas = List("firstN-zero", "firstN-rec")
      val firstndeps = firstnlemnas.map(s => KIVLemmaName("list-del", instname, s))

      val restnlemnas = List("restN-zero", "restN-rec")
      val restndeps = restnlemnas.map(s => KIVLemmaName("list-del", instname, s))

      val lastnlemnas = List("lastN-zero", "lastN-rec")
      val lastndeps = lastnlemnas.map(s => KIVLemmaName("list-del", instname, s))

      val sublistlemnas = List("sublist-def")
      val sublistdeps = sublistlemnas.map(s => KIVLemmaName("list-del", instname, s))

      val poslemnas = List("pos-n", "pos-y", "pos-e")
      val posdeps = poslemnas.map(s => KIVLemmaName("list-del", instname, s))

      val getlemnas= List("get-zero-01", "get-succ")
      val getdeps = getlemnas.map(s => KIVLemmaName("list-del", instname, s))

      // The get lemmas are never removed, even when a get axiom is added below.
      val remlemnas = firstnlemnas ::: restnlemnas ::: lastnlemnas ::: sublistlemnas ::: poslemnas
      val remlems = lems.filterNot(x => remlemnas.contains(x.lemmaname))

      val avar = new Xov(Symbol("a"), elemtype, false)
      val nvar = new Xov(Symbol("n"), GlobalSig.nat_type, false)
      val xvar = new Xov(Symbol("x"), listtype, false)

      // Example: firstn 2 x = extract x 0 2, the first two elements.
      val lhs1 = ExprConstrs.mkopap(optfirstnop.get, List(nvar, xvar)) //firstn n x = extract x 0 n
      val rhs1 = ExprConstrs.mkopap(instlistops.extractop, List(xvar, GlobalSig.nat_zero.toInstOp, nvar))
      val expr1 = Exprfuns.mkeq(lhs1, rhs1)
      val newsequent1 = new Seq(Nil, List(expr1))
      val firstnaxiom = ToolBox.create_smt_linfo("list-del firstn-def", newsequent1, SMTInfo(List(lhs1), Nil, firstndeps))

      // Example: for x of length 5, restn 2 x = extract x 2 3, the last three elements.
      val lhs2 = ExprConstrs.mkopap(optrestnop.get, List(nvar, xvar)) //restn n x = extract x n (length x - n)
      val rhs2 = ExprConstrs.mkopap(instlistops.extractop, List(xvar, nvar, ExprConstrs.mkopap(nat_psub_rop, List(ExprConstrs.mkopap(instlistops.lengthop, List(xvar)), nvar))))
      val expr2 = Exprfuns.mkeq(lhs2, rhs2)
      val newsequent2 = new Seq(Nil, List(expr2))
      val restnaxiom = ToolBox.create_smt_linfo("list-del restn-def", newsequent2, SMTInfo(List(lhs2), Nil, restndeps))

      // Example: for x = [p,q,r,s], lastn 1 x = extract x (4 - 1) 1 = extract x 3 1 = [s].
      val lhs3 = ExprConstrs.mkopap(optlastnop.get, List(nvar, xvar)) //lastn n x = extract x (length x - n) n
      val rhs3 = ExprConstrs.mkopap(instlistops.extractop, List(xvar, ExprConstrs.mkopap(nat_psub_rop, List(ExprConstrs.mkopap(instlistops.lengthop, List(xvar)), nvar)), nvar))
      val expr3 = Exprfuns.mkeq(lhs3, rhs3)
      val newsequent3 = new Seq(Nil, List(expr3))
      val lastnaxiom = ToolBox.create_smt_linfo("list-del lastn-def", newsequent3, SMTInfo(List(lhs3), Nil, lastndeps))

      // pos a x = if x contains one(a) then indexof x one(a) 0 else length x
      val lhs4 = ExprConstrs.mkopap(optposop.get, List(avar,xvar))
      // When a is absent, pos returns the length. Example: a not in [p,q,r,s] gives 4; a = q gives
      // indexof x one(q) 0 = 1.
      val rhs4 = Exprfuns.mkite(ExprConstrs.mkopap(instlistops.containsop, List(xvar, ExprConstrs.mkopap(instlistops.oneop, List(avar)))),
        ExprConstrs.mkopap(instlistops.indexofop, List(xvar,ExprConstrs.mkopap(instlistops.oneop, List(avar)), GlobalSig.nat_zero.toInstOp)),
        ExprConstrs.mkopap(instlistops.lengthop, List(xvar)))
      val expr4 = Exprfuns.mkeq(lhs4, rhs4)
      val newsequent4 = new Seq(Nil, List(expr4))
      val posaxiom = ToolBox.create_smt_linfo("list-del pos-def", newsequent4, SMTInfo(List(lhs4), Nil, posdeps))

      val mvar = new Xov(Symbol("m"), GlobalSig.nat_type, false)
      // Unlike firstn and restn, sublist passes m and n to extract unchanged.
      val lhs5 = ExprConstrs.mkopap(optsublistop.get, List(mvar, nvar, xvar)) //sublist[m;n]x = extract x m n
      val rhs5 = ExprConstrs.mkopap(instlistops.extractop, List(xvar, mvar, nvar))
      val expr5 = Exprfuns.mkeq(lhs5,rhs5)
      val newsequent5 = new Seq(Nil, List(expr5))
      val sublistaxiom = ToolBox.create_smt_linfo("list-del sublist-def", newsequent5, SMTInfo(List(lhs5), Nil, sublistdeps))

      // The get axiom is built only when this base has its own get op.
      val getaxiomli = if (optgetop.isEmpty) Nil else List(ListConverter.getaxiom(optgetop.get, listtype, nilop, headop, instlistops, getdeps))
      // All new definitions come before the kept lemmas; the get axiom, if any, sits between
      // sublist and those lemmas.
      val replbase = base.copy(thelemmas = firstnaxiom :: restnaxiom :: lastnaxiom :: posaxiom :: sublistaxiom :: getaxiomli ::: remlems)
      instlb.copy(instlbbase = replbase)
    }) //newinstlbs = map
    (newinstlbs, newnamedseqops)
  }

  /**
   * Builds the get definition shared by list-getput and list-del. In range it reads the element
   * through at and head; out of range it reduces to get on nil, leaving that value unspecified.
   */
  def getaxiom(getop: Op, listtype: Type, nilop: NumOp, headop: Op, instlistops: SequenceOps, getdeps: List[KIVLemmaName]) : Lemmainfo0 = {
    val nvar = new Xov(Symbol("n"), GlobalSig.nat_type, false)
    val xvar = new Xov(Symbol("x"), listtype, false)
    val sizex = ExprConstrs.mkopap(instlistops.lengthop, List(xvar))
    // Only n < length x takes the in-range branch, so indices 0 to length-1 are read from the
    // sequence.
    val pre = ExprConstrs.mkopap(nat_less_rop, List(nvar,sizex))
    val lhs6 = ExprConstrs.mkopap(getop, List(xvar, nvar))
    val rhs6a = ExprConstrs.mkopap(headop, List(ExprConstrs.mkopap(instlistops.atop, List(xvar,nvar))))
    // Example: for x of length 3 and n = 5 the right side becomes get(nil, 5 - 3) = get(nil, 2).
    // For n = 1 it is head(at(x, 1)), because at yields a one-element sequence, not an element.
    val rhs6b = ExprConstrs.mkopap(getop, List(nilop.toInstOp, ExprConstrs.OpAp(nat_psub_rop, List(nvar, sizex))))
    // The lemma name is the same whichever stage calls this; callers differ only in the dependency
    // names they pass.
    val expr6 = Exprfuns.mkeq(lhs6, Exprfuns.mkite(pre, rhs6a, rhs6b))
    val newsequent6 = new Seq(Nil, List(expr6))
    ToolBox.create_smt_linfo("list-del get-def", newsequent6, SMTInfo(List(lhs6), Nil, getdeps))
  }

}
