/*
 * Rewrites a development graph of specifications so that they refer to a few generic,
 * type-parameterised specs instead of many monomorphic copies, and writes each rewritten spec as a
 * pretty-printed file under a target directory. The devgraph-level make_polymorphic picks the
 * specs to translate and chooses an element name for each with compute_elemname. It then hands
 * each spec to the Spec-level make_polymorphic, which dispatches on the spec kind. Every spec
 * reference is redirected through leave_out_sp, which maps a spec to the specs that stand in for
 * it. Signatures, generators, data sorts, renamings and mappings go through the overloaded
 * make_polymorphic helpers, while axioms, theorems, declarations and annotations go through
 * ap_standardhmap. That function rewrites fixed monomorphic operations with the table in
 * standardhmap. The type tables and spec lists at the top are shared, read-only configuration;
 * withcurrentsig is the one flag the translation run itself changes.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.expr.FormulaPattern.{Eq, Neg}
import kiv.expr.OpXovConstrs.mkcachedop
import kiv.expr.Type.{mkfuntype, mkrawtyco, mktupty, mktyap}
import kiv.fileio.file
import kiv.instantiation.Substlist
import kiv.module.{Exprorproc, Isexpr, Isproc}
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.signature.GlobalSig.{bool_type, nat_type, true_op, typevara, typevarb}
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.project.{Devgraph, DevgraphFct}
import kiv.spec._
import kiv.printer._
import kiv.signature.{Csignature, PrefixMap}

import scala.collection.mutable.HashMap

// Turns the separation project library into a polymorphic one (requiring far fewer specs)

object MakePolymorphic {

  /**
   * Directory that main switches to before loading the devgraph; translated specs are written
   * below targetdir instead.
   */
  val projectdir = "?/lib/separation"
  val targetdir = "?/lib/polyseparation"

  /**
   * Set to false by the devgraph-level make_polymorphic before any spec is translated.
   */
  var withcurrentsig = true

  // specs that are not translated; all other specs are translated
  val skipspecs: List[String] = List(
    "heap", "heap-aux", "heap-aux-inst"
  )

  var topspecpoly = false
  /**
   * Defaults to the nullary type hnode, built with mkty0.
   */
  var refargtype: Type = mkty0("hnode")
  var elemname = "elem"

   // Spec names that compute_elemname maps to the element name "tord"; for example "olist" yields
   // "tord".
   val tordspecs = List("olist", "olist-sort", "olist-min-max", "oarray-sort", "oset", "ostore", "rbtree-ord-functions",
     "rbtbasic-asm", "rbtset-asm", "rbtheap-rasm", "rbtheap-refine", "rbtree-asm", "rbtree-refine", "abs-rbset-rbtree",
     "abs-rbtheap-rbtree")

   // Spec names that compute_elemname maps to the element name "ring".
   val ringspecs = List("matrixops", "VerifyThis3-sequential", "VF3conc", "VF3conc-proofs", "tidset-npset")

   // Spec names that compute_elemname maps to "cell"; nocell turns that name into the empty
   // string.
   val cellspecs = List("linked-list", "linked-list-seg")
   // Spec names that compute_elemname maps to "node".
   val nodespecs = List("linked-tree")
   // Reference type over the nullary type fnode, that is ref applied to fnode.
   val adrtype = refof(mkty0("fnode"))

   // Type constructor names whose sorts are removed from a concrete signature by the Csignature
   // translation, because those sorts belong to the generic container specs.
   val containerofelemtype = List("set", "stream", "bag", "list", "matrix", "array", "graph", "rbtree")

   // Type variables used as element, state and action types in the container tables and in
   // mkioautexpr; each is built from the symbol given to mktyov.
   val typevarcs = Type.mktyov('cs)
   val typevarpa = Type.mktyov('pa)
   val typevaras = Type.mktyov('as)
    val typevars = Type.mktyov('s)
   val typevare = Type.mktyov('e)    
   val typevarca = Type.mktyov('ca)
   val typevaraa = Type.mktyov('aa)    

   // (sort name, container, element type)
   lazy val container1types: List[(String, String, Type)] = List(
     ("natset", "set", nat_type),
     ("natstream", "stream", nat_type),
     ("assoclist", "list", pairof(typevara, typevarb)),
     ("reflist", "list", mkty0("Ref")),
     ("natlist", "list", nat_type),
     ("lrpath", "list", mkty0("lrdescendant")),
     ("npset", "set", nat_type),
     ("Tidset", "set", mkty0("Tid")),
     ("refset", "set", mkty0("ref")),
     ("node", "node", typevara),
     ("cstatelist", "list", typevarcs),
     ("statelist", "list", typevars),
     ("astatelist", "list", typevaras),
     ("cstatestream", "stream", typevarcs),
     ("statestream", "stream", typevars),
     ("astatestream", "stream", typevaras),
     ("rbheap", "heap", mkty0("rbnode")))

   // Sorts that stand for a two-argument container; sparsearray stands for store from natpair to
   // sets of ring.
   lazy val container2types: List[(String, String, Type, Type)] =
     List(("sparsearray", "store", mkty0("natpair"), mkty1("set", mkty0("ring"))))

   // Sorts that stand for a three-argument container; IOAutomaton takes the state, action and
   // extension type variables.
   lazy val container3types: List[(String, String, Type, Type, Type)] =
     List(("IOAutomaton", "IOAutomaton", typevars, typevara, typevare))

   // Names of generic specs that leave_out_sp treats as replacements: a renamed spec whose base,
   // or an actualized or instantiated spec whose generic spec, is named here is replaced by that
   // base or generic spec.
   val polyspecs = List("list-data", "list", "list-del", "list-getput", "list-last", "list-set", "list-perm",
   "set-basic", "set-union", "bag-basic", "bag-union",
   "store", "store+set",
   "stream-basic", "stream",
   "ops",
   "rg",
   "rtc",
   "heap-aux-inst","heap-aux")
   
   // Variable of sort reflist, used as the bound variable of the domain predicate below.
   val reflistvar = new Xov('x, mkty0("reflist"), false);
   val empreflist = new InstOp(new Op(Symbol("[]"), mkty0("reflist"), 0, None), mkty0("reflist"));
   // Domain predicate for the partial selectors: the lambda holds for a reflist exactly when it is
   // not the empty list.
   val reflistdom = new Lambda(List(reflistvar), Neg(Eq(reflistvar, empreflist)));
   // Selector .head from reflist to Ref, restricted to the domain reflistdom so it is only defined
   // on non-empty lists; tailsel is the matching .tail selector.
   val headsel = { val funty=mkfuntype(List(mkty0("reflist")), mkty0("Ref")); new InstOp(new Op(Symbol(".head"), funty, 1, Some(reflistdom)), funty) };   
   val tailsel = { val funty=mkfuntype(List(mkty0("reflist")), mkty0("reflist")); new InstOp(new Op(Symbol(".tail"), funty, 1, Some(reflistdom)), funty) }   
   
   // monomorphic operations and their polymorphic replacements
   val standardhmap: HashMap[Op, List[Exprorproc]] = HashMap(
   mkcachedop('hd, mkfuntype(List(mkty0("reflist")), mkty0("Ref")), -1, Some(reflistdom)) -> List(Isexpr(headsel)),
   mkcachedop('tl, mkfuntype(List(mkty0("reflist")), mkty0("reflist")), -1, Some(reflistdom)) -> List(Isexpr(tailsel)),   
   mkcachedop(Symbol("××"), mkfuntype(List(mkty0("obj"), mkty0("aux")), mkty0("objaux")), 9, None) -> List(Isexpr(mktup2constr(mkfuntype(List(mkty0("obj"), mkty0("aux")), mkty0("objaux"))))),
   mkcachedop(Symbol("×"), mkfuntype(List(mkty0("elem"), mkty0("data")), mkty0("pair")), 12, None) -> List(Isexpr(mktup2constr(mkfuntype(List(mkty0("elem"), mkty0("data")), mkty0("pair"))))),
   mkcachedop(Symbol(".1"), mkfuntype(List(mkty0("pair")), mkty0("elem")), 1, None) -> List(Isexpr(tupsel(1, mkfuntype(List(mkty0("pair")), mkty0("elem"))))),
   mkcachedop(Symbol(".2"), mkfuntype(List(mkty0("pair")), mkty0("data")), 1, None) -> List(Isexpr(tupsel(2, mkfuntype(List(mkty0("pair")), mkty0("data"))))),
   mkcachedop(Symbol(".obj"), mkfuntype(List(mkty0("objaux")), mkty0("obj")), 1, None) -> List(Isexpr(tupsel(1, mkfuntype(List(mkty0("objaux")), mkty0("obj"))))),
   mkcachedop(Symbol(".aux"), mkfuntype(List(mkty0("objaux")), mkty0("aux")), 1, None) -> List(Isexpr(tupsel(2, mkfuntype(List(mkty0("objaux")), mkty0("aux"))))),
   mkcachedop('hd, mkfuntype(List(mkty0("reflist")), mkty0("Ref")), -1, Some(reflistdom)) -> List(Isexpr(headsel)),
   mkcachedop('tl, mkfuntype(List(mkty0("reflist")), mkty0("reflist")), -1, Some(reflistdom)) -> List(Isexpr(tailsel)),   
   mkcachedop(Symbol("××"), mkfuntype(List(mkty0("obj"), mkty0("aux")), mkty0("objaux")), 9, None) -> List(Isexpr(mktup2constr(mkfuntype(List(mkty0("obj"), mkty0("aux")), mkty0("objaux"))))),
   mkcachedop(Symbol("×"), mkfuntype(List(mkty0("elem"), mkty0("data")), mkty0("pair")), 12, None) -> List(Isexpr(mktup2constr(mkfuntype(List(mkty0("elem"), mkty0("data")), mkty0("pair"))))),
   mkcachedop(Symbol(".1"), mkfuntype(List(mkty0("pair")), mkty0("elem")), 1, None) -> List(Isexpr(tupsel(1, mkfuntype(List(mkty0("pair")), mkty0("elem"))))),
   mkcachedop(Symbol(".2"), mkfuntype(List(mkty0("pair")), mkty0("data")), 1, None) -> List(Isexpr(tupsel(2, mkfuntype(List(mkty0("pair")), mkty0("data"))))),
   mkcachedop(Symbol(".obj"), mkfuntype(List(mkty0("objaux")), mkty0("obj")), 1, None) -> List(Isexpr(tupsel(1, mkfuntype(List(mkty0("objaux")), mkty0("obj"))))),
   mkcachedop(Symbol(".aux"), mkfuntype(List(mkty0("objaux")), mkty0("aux")), 1, None) -> List(Isexpr(tupsel(2, mkfuntype(List(mkty0("objaux")), mkty0("aux")))))             
   )

   // Signature map whose only non-empty part is the operation table built from standardhmap;
   // sorts, procedures and prefixes are left unmapped.
   val standardsigmap = Sigmap(Map(), standardhmap.toMap, Map(), HashMap(), HashMap(),
     PrefixMap(List(), List()), PrefixMap(List(), List()))
     
   // Specs that leave_out_sp always replaces, no matter their kind: the value lists the spec names
   // to use instead. An empty list removes the spec from its users altogether, and refobj is
   // replaced by ref.
   val purepolyspecs = Map("elem" -> List[String](), "obj" -> List[String](), "gobj" -> List[String](), "gaux" -> List[String](), "aux" -> List[String](), 
     "obj-aux" -> List[String](), "refobj" -> List[String]("ref"))

   // Entry point: switches to projectdir, loads the devgraph with DevgraphFct.load_devgraph_til_ok
   // and translates it into targetdir.
   def main(args: Array[String]) {
     file.cd(projectdir);
     println("loaded " + projectdir);
     make_polymorphic(DevgraphFct.load_devgraph_til_ok(), targetdir);
     println("Finished.")
   }

   // Maps the spec name gelem to gen-tord and ring to gen-ring; any other name is returned
   // unchanged.
   def spenam(sp: Spec): String =
     sp.specname match {
       case "gelem" => "gen-tord"
       case "ring" => "gen-ring"
       case x => x
     }

   // Translates every spec of the devgraph that passes the filters and writes one specification
   // file per spec; a failure on one spec ends the whole run with a Fileerror.
   def make_polymorphic(dvg: Devgraph, targetdir: String) {
     withcurrentsig=false;
     
     // The checks run in order: library specs first, then skipspecs, then specs without an
     // installed specification, and then specs that leave_out_sp replaces.
     for (devsp <- dvg.devspeclist) {
      if (devsp.libp)
        println("Ignoring library " + devsp.specname)
      else if (skipspecs contains devsp.specname)
        println("Skipping " + devsp.specname)
      else if (devsp.specspec.isEmpty) 
        System.err.println( "Left out non-installed spec " + devsp.specname)
      else {
          // From here on the installed specification is present, because the isEmpty case was
          // handled above.
          val sp=devsp.specspec.get;
          // A spec that leave_out_sp replaces is not written, because its users will point at the
          // replacements; gref is exempt and is translated even when replacements exist.
          if (leave_out_sp(dvg,devsp.specspec.get).nonEmpty && devsp.specname!="gref")
            println("Left out " + devsp.specname)
          else {
            println("Translating " + devsp.specname);
            // For spec olist the output file is targetdir/specs/olist/specification.utf8.
            val specsdir = targetdir + "/specs/"
            val specdir = specsdir + sp.specname
            val filename = specdir + "/specification.utf8"

            // The devgraph entry name and the name inside the specification must agree, or the
            // output directory would not match the spec.
            if (!(devsp.specname==sp.specname))
              throw new Fileerror(List("Illegally named spec " + devsp.specname + "/" + sp.specname))

            // Creates the specs directory when it is missing; an existing path that is not a
            // directory aborts the run.
            if (!file.file_existsp(specsdir)) file.mkdir(specsdir) else {
              if (!file.directory_p(specsdir)) throw new Fileerror(List(specsdir + " is not a directory"))
            }

            // Same check for the per-spec directory.
            if (!file.file_existsp(specdir)) file.mkdir(specdir) else {
              if (!file.directory_p(specdir)) throw new Fileerror(List(specdir + " is not a directory"))
            }

            // Element name chosen from the spec name alone; specs in none of the lists get the
            // empty string.
            val elemna = compute_elemname(sp.specname)

            // Any throwable from translation, printing or writing is reported and rethrown as a
            // Fileerror naming the spec, which stops the remaining specs.
            try {
              val ressp = make_polymorphic(sp, elemna, dvg)

              val resstr = Prettyprint.xpp(ressp)

              file.overwrite(resstr, filename)
              println("Translated " + sp.specname)
            } catch {
              case x: Throwable =>
                System.err.println(x.printStackTrace)
                throw new Fileerror(List("Failed to translate " + sp.specname))
            }
          }
        }
     }
   }
   
   // Returns the element name for a spec by checking the lists in order: tord, ring, cell, node.
   // The first list that contains the name wins, and "" is returned when none does.
   def compute_elemname(spname: String) =
     if (tordspecs.contains(spname)) "tord" else
       if (ringspecs.contains(spname)) "ring" else
         if (cellspecs.contains(spname)) "cell" else
           if (nodespecs.contains(spname)) "node" else
             ""

   // type construction helpers
   def mkty2(tyconame: String, argty1: Type, argty2: Type): Type = mktyap(mkrawtyco(Symbol(tyconame), 2), List(argty1, argty2))

   // Applies a three-argument type constructor with the given name to three argument types.
   def mkty3(tyconame: String, argty1: Type, argty2: Type, argty3: Type): Type =
     mktyap(mkrawtyco(Symbol(tyconame), 3), List(argty1, argty2, argty3))

   // Applies a one-argument type constructor with the given name; the container helpers below are
   // all built on it.
   def mkty1(tyconame: String, argty: Type): Type = mktyap(mkrawtyco(Symbol(tyconame), 1), List(argty))

   // Nullary type constructor applied to no arguments, such as mkty0("Ref").
   def mkty0(tyconame: String): Type = mktyap(mkrawtyco(Symbol(tyconame), 0), List())

   def setof(elem: Type) = mkty1("set", elem)

   def graphof(elem: Type) = mkty1("graph", elem)

   def listof(elem: Type) = mkty1("list", elem)

   def arrayof(elem: Type) = mkty1("array", elem)

   def matrixof(elem: Type) = mkty1("matrix", elem)

   def streamof(elem: Type) = mkty1("stream", elem)

   def bagof(elem: Type) = mkty1("bag", elem)

   def rbtreeof(elem: Type) = mkty1("rbtree", elem)

   def storeof(key: Type, value: Type) = mkty2("store", key, value)

   // Builds a tuple type from the two element types rather than a named constructor type.
   def pairof(elem1: Type, elem2: Type): Type = mktupty(List(elem1, elem2))

   def heapof(elem: Type) = mkty1("heap", elem)

   def refof(elem: Type) = mkty1("ref", elem)

   def nodeof(elem: Type) = mkty1("node", elem)

   def cellof(elem: Type) = mkty1("cell", elem)

   def treeof(elem: Type) = mkty1("tree", elem)

   // Instance of the global tuple constructor symbol at the given function type, with priority 0
   // and no domain.
   def mktup2constr(funty: Type): InstOp = new InstOp(new Op(GlobalSig.tupconstrsym, funty, 0, None), funty)

   // Tuple selector named by its position at the given function type; for i = 2 the symbol is
   // "._2", with priority 1.
   def tupsel(i: Int, funty: Type): InstOp = new InstOp(new Op(Symbol("._" + i), funty, 1, None), funty)

   // Instantiates the given automaton constructor at the function type from (state, action,
   // extension) to IOAutomaton over the same three types.
   def mkioautinstop(mkaut: Op, stty: Type, actty: Type, extty: Type): InstOp = new InstOp(mkaut, mkfuntype(List(stty, actty, extty), mkty3("IOAutomaton", stty, actty, extty)))
   
   // now take apart the specs and reassemble them

   def make_polymorphic(sp: Spec, elemna: String, dvg: Devgraph): Spec =
     // Rebuilds one spec by kind. Spec references go through leave_out_sp, and each spec kept by
     // reference is left unchanged. Signature parts are translated with elemna, and formulas and
     // declarations are rewritten with standardsigmap. A spec kind without a case raises a
     // MatchError, which the devgraph loop turns into a Fileerror.
     sp match {
       case ActualizedSpec5(spname, gensp, aspecs, _, morphism, comment, paramSig, paramAxioms, paramDecls, sig,
       	 gens, axioms, decls, labels, annots) => {
         // Each actual spec is replaced by its replacement list, or kept as a one-element list,
         // and the lists are joined; duplicates are not removed here.
         val polyaspecs= (for (x<-aspecs)
                          yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten
      	 // Renamings that become identities after translation return None and disappear from the
      	 // morphism.
      	 val polymorphism = Morphism(morphism.symrenlist.flatMap(x => make_polymorphic(x, elemna)))

         ActualizedSpec5(spname, gensp, polyaspecs, sp.availablesubmachines, polymorphism, comment, paramSig, paramAxioms, paramDecls,
           sig, gens, axioms, decls, labels, annots) }

       case InstantiatedSpec5(spname, paramspecs, gensp, aspecs, availablesubmachines, mapping, comment, paramSig, paramAxioms, paramDecls, termCond, existCond, congCond, uniformCond, exportCond, declCond, noethCond, sig, gens, axioms, decls, labels, annots) =>
       {
       // Both the parameter specs and the actual specs are redirected; the renamings and the
       // symbol maps of the mapping are translated separately and recombined with
       // Mapping.mkmapping.
       val polyparamspecs= (for (x<-paramspecs)
                          yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten
         val polyaspecs= (for (x<-aspecs)
                          yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten
         val polyrens = mapping.symrenlist.flatMap(x => make_polymorphic(x, elemna))
         val polymaps = mapping.symmaplist.flatMap(x => make_polymorphic(x, elemna))
         val polymapping = Mapping.mkmapping(polymaps, polyrens)
         InstantiatedSpec5(spname, polyparamspecs, gensp, polyaspecs, availablesubmachines, polymapping, comment, paramSig,
           paramAxioms, paramDecls, termCond, existCond, congCond, uniformCond, exportCond, declCond, noethCond, sig, gens, axioms, decls, labels, annots)
       }
       // A basic spec has no spec references, so only its own signature, generators, formulas,
       // declarations and annotations change.
       case BasicSpec3(spname, csig, gens, axioms, theorems, rawdecl, decl, ann, labinvariants, comment, freeaxioms, labels) =>
         BasicSpec3(spname, make_polymorphic(csig, elemna), for (x <- gens) yield make_polymorphic(x, elemna),
           for (x <- axioms) yield ap_standardhmap(x), for (x <- theorems) yield ap_standardhmap(x),
           for (x <- rawdecl) yield ap_standardhmap_decl(x), decl, for (x <- ann) yield ap_standardhmap(x), labinvariants, comment, freeaxioms, labels)
       case GenSpec4(spname, parameterspec, usedpspecs, availablesubmachines, csig, gens, axioms, theorems, rawdecl, decl, ann, labinvariants, comment, freeaxioms, paramSig, paramAxioms, paramDecls,
       sig, cgens, caxioms, cdecls, labels) => {
         // Parameter choice: no replacement keeps the parameter, an empty replacement list drops
         // it, and otherwise the first replacement is used. More than one replacement prints a
         // warning first. For example a parameter named elem maps to an empty list in
         // purepolyspecs, so the spec becomes an enriched spec.
         val paramspec0 = leave_out_sp(dvg,parameterspec)
         if(paramspec0.nonEmpty && paramspec0.get.length>1) System.err.println("parameter "+parameterspec.specname+" cannot be replaced with "+(paramspec0.get.map(_.specname)))
         val paramspec = if (paramspec0.isEmpty) Some(parameterspec) else
         if (paramspec0.get.length==0) None else Some(paramspec0.get.head)
         // Used specs are redirected and duplicates removed, since two used specs may share the
         // same generic replacement.
         val polyused = (for (x<-usedpspecs)
                         yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten.distinct

         (if (paramspec.isEmpty) EnrichedSpec4(spname, polyused, availablesubmachines,
           make_polymorphic(csig, elemna), for (x<-gens) yield make_polymorphic(x, elemna),
           for (x <- axioms) yield ap_standardhmap(x), for (x <- theorems) yield ap_standardhmap(x),
           for (x <- rawdecl) yield ap_standardhmap_decl(x), decl, for (x <- ann) yield ap_standardhmap(x),
           labinvariants, comment, freeaxioms, paramSig, paramAxioms, paramDecls, sig, cgens, caxioms, cdecls, labels ) 
          else
             GenSpec4(spname, paramspec.get, if(paramspec.get.specname=="ref") polyused.filterNot(_.specname=="gref") else polyused,
               availablesubmachines,
               make_polymorphic(csig, elemna), for (x<-gens) yield make_polymorphic(x, elemna),
               for (x <- axioms) yield ap_standardhmap(x), for (x <- theorems) yield ap_standardhmap(x),
               for (x <- rawdecl) yield ap_standardhmap_decl(x), decl, for (x <- ann) yield ap_standardhmap(x),
               labinvariants, comment, freeaxioms,
               paramSig, paramAxioms, paramDecls, sig, cgens, caxioms, cdecls, labels ))

       }
       case EnrichedSpec4(spname, speclist, availablesubmachines, csig, gens, axioms, theorems, rawdecl, decl,  ann, labinvariants, comment, freeaxioms, paramSig, paramAxioms, paramDecls, sig, cgens, caxioms, cdecls, labels) =>{
         // Enriched specs only have their used-spec list redirected and their own contents
         // translated; the stored signature and the stored generators, axioms and declarations are
         // copied unchanged.
         val polyspecs= (for (x<-speclist)
                         yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten.distinct

         EnrichedSpec4(spname, polyspecs, availablesubmachines, make_polymorphic(csig, elemna), for (x<-gens) yield make_polymorphic(x, elemna),
           for (x <- axioms) yield ap_standardhmap(x), for (x <- theorems) yield ap_standardhmap(x),
           for (x <- rawdecl) yield ap_standardhmap_decl(x), decl, for (x <- ann) yield ap_standardhmap(x),
           labinvariants, comment, freeaxioms, paramSig, paramAxioms, paramDecls, sig, cgens, caxioms, cdecls, labels) }

       // The spec being renamed is kept as it is; only the morphism's renamings are translated,
       // and identity renamings are dropped.
       case RenamedSpec5(spname, renspec, submachine, morphism, comment, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots) => {
         val polymorph = Morphism(morphism.symrenlist.flatMap(x => make_polymorphic(x, elemna)))
         RenamedSpec5(spname, renspec, submachine, polymorph, comment, paramSig, paramAxioms, paramDecls,
           sig, gens, axioms, decls, labels, annots) }

       case GendataSpec5(spname, parameterspec, usedspeclist, availablesubmachines, datasortdeflist, vars, sizefcts, lessprds,  comment,
       genaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots) =>
       {
         // The used specs and the parameter are redirected as for GenSpec4.
         val polyused = (for (x<-usedspeclist)
                         yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten.distinct
         val paramspec0 = leave_out_sp(dvg,parameterspec)
         if(paramspec0.nonEmpty && paramspec0.get.length>1) System.err.println("parameter "+parameterspec.specname+" cannot be replaced with "+(paramspec0.get.map(_.specname)))
         val paramspec = if (paramspec0.isEmpty) Some(parameterspec) else
         if (paramspec0.get.length==0) None else Some(paramspec0.get.head)
         // The cell and node specs must use exactly ref and have elem as parameter; ref then
         // becomes the parameter and the used list becomes empty. Any other shape raises a
         // Typeerror.
         val (paramspec1, polyused1) = if (spname=="cell" || spname=="node") 
         	{  if (usedspeclist.length!=1 || usedspeclist.head.specname!="ref" || parameterspec.specname!="elem")
     	  		throw Typeerror(List("cell/node is not the expected spec"))
         		else (Some( usedspeclist.head ), List()) }
         	else  (paramspec,polyused)
        (if(paramspec1.isEmpty)
				BasicdataSpec4(spname, polyused1,
		           for (x<-datasortdeflist) yield make_polymorphic(x, elemna), for(vd<-vars) yield (vd._1.mk_polymorphic(elemna).asInstanceOf[Xov], vd._2),
		           for(cd<-sizefcts) yield (cd._1.make_polymorphic(elemna).asInstanceOf[Op], cd._2),
		           for(cd<-lessprds) yield (cd._1.make_polymorphic(elemna).asInstanceOf[Op], cd._2),
		           comment,  genaxioms,  paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots )
			else             GendataSpec5(spname, paramspec1.get, polyused1, availablesubmachines, for (x<-datasortdeflist) yield make_polymorphic(x, elemna), for(vd<-vars) yield (vd._1.mk_polymorphic(elemna).asInstanceOf[Xov], vd._2),
        			   for(cd<-sizefcts) yield (cd._1.make_polymorphic(elemna).asInstanceOf[Op], cd._2),
        			   for(cd<-lessprds) yield (cd._1.make_polymorphic(elemna).asInstanceOf[Op], cd._2),
        			   comment,  genaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots ))
       }

       case BasicdataSpec4(spname,  usedspeclist, datasortdeflist, vars, sizefcts, lessprds,  comment,
       genaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots) =>
         // Data specs without a parameter redirect their used specs and translate their sorts,
         // variables, size functions and order predicates.
         val polyused = (for (x<-usedspeclist)
                         yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten.distinct
                         
         BasicdataSpec4(spname, polyused,
           for (x<-datasortdeflist) yield make_polymorphic(x, elemna), for(vd<-vars) yield (vd._1.mk_polymorphic(elemna).asInstanceOf[Xov], vd._2),
           for(cd<-sizefcts) yield (cd._1.make_polymorphic(elemna).asInstanceOf[Op], cd._2),
           for(cd<-lessprds) yield (cd._1.make_polymorphic(elemna).asInstanceOf[Op], cd._2),
           comment,  genaxioms,  paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots )

       // Input and state variables are translated one by one and cast back to Xov, so a
       // translation that yields another kind of expression throws.
       case ASMSpec4(spname, asmproc, speclist, availablesubmachines, csig, inputvarlist, statevarlist, initpred, finalpred,  asmruleproc, rawdecllist,
       decllist, annotationslist, labassertions, comment, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels) =>
       {
         val polyspecs= (for (x<-speclist)
                         yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten.distinct
         ASMSpec4(spname, asmproc, polyspecs, availablesubmachines, make_polymorphic(csig, elemna), for (x<-inputvarlist) yield x.mk_polymorphic(elemna).asInstanceOf[Xov], for (x<-statevarlist) yield x.mk_polymorphic(elemna).asInstanceOf[Xov],
           ap_standardhmap(initpred), ap_standardhmap(finalpred), asmruleproc, for (x <- rawdecllist) yield ap_standardhmap_decl(x), decllist, for (x <- annotationslist) yield ap_standardhmap(x), labassertions,
           comment, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels) }

       // Only the concrete axioms and theorems, the variables and the declarations are rewritten;
       // the stored axioms in axiomss and the remaining parts are copied.
       case DataASMSpec7(spname,asmname, speclist,availablesubmachines, usedsubmachines, csig,axioms, theorems, options, threadid, statevars, localstatevars,ghoststatevars, dataasmtype, crash, rawdecllist, decllist, annotationslist, comment, obligations, freeaxioms, genaxioms, gentheorems, lemmavariants, contracttheorems, derivedtheorems, paramSig, paramAxioms, paramDecls,sig, gens, axiomss, decls, labels) => 
       {
         // Used specs are redirected and duplicates removed.
         val polyspecs= (for (x<-speclist)
                         yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten.distinct
         DataASMSpec7(spname,asmname, polyspecs,availablesubmachines, usedsubmachines, make_polymorphic(csig, elemna),
         for (x <- axioms) yield ap_standardhmap(x), for (x <- theorems) yield ap_standardhmap(x), options, 
         for (x<-threadid) yield x.mk_polymorphic(elemna).asInstanceOf[Xov], 
         for (x<-statevars) yield x.mk_polymorphic(elemna).asInstanceOf[Xov], 
         for (x<-localstatevars) yield x.mk_polymorphic(elemna).asInstanceOf[Xov], 
         for (x<-ghoststatevars) yield x.mk_polymorphic(elemna).asInstanceOf[Xov], 
             dataasmtype,crash,
             for (x <- rawdecllist) yield new OpdeclsWithAssertions(
               x.opdeclarationlist.map(dcl => ap_standardhmap_decl(dcl)),
               x.labassertions.map(la => new LabelRangedAssertions0(la.specname, la.instname, la.labelrangelist,
                 la.assertions.map(a => ap_standardhmap(a))))),
             decllist, for (x <- annotationslist) yield ap_standardhmap(x),
           comment, obligations, freeaxioms, genaxioms, gentheorems, lemmavariants,
             contracttheorems, derivedtheorems,
             paramSig, paramAxioms, paramDecls, sig, gens, axiomss, decls, labels) 
       }

       case AutomatonSpec9(specname, asmname, speclist, availablesubmachines, csig, cgens, axioms, theorems, options, statevars, localstatevars, ghoststatevars, threadid, extlabels, specialActions, initpred, labopdecllist, decllist, optrely, speccomment, basespec, programcounterspec, globalstatespec, localstatespec, statespec, actionspec,  automatonstepspec, obligations, theoremsfromobligations, freeaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axiomss, decls, labels, annots,refinementData) =>
       {
         // Used specs are redirected and duplicates removed; the base and component specs named in
         // the automaton are copied as they are.
         val polyspecs = (for (x<-speclist)  yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten.distinct
         
         AutomatonSpec9(specname, asmname, polyspecs, availablesubmachines, make_polymorphic(csig, elemna), 
              for (x<-cgens) yield make_polymorphic(x, elemna),
              for (x <- axioms) yield ap_standardhmap(x), for (x <- theorems) yield ap_standardhmap(x),
            options, for (x<-statevars) yield x.mk_polymorphic(elemna).asInstanceOf[Xov], for (x<-localstatevars) yield x.mk_polymorphic(elemna).asInstanceOf[Xov], for (x<-ghoststatevars) yield x.mk_polymorphic(elemna).asInstanceOf[Xov],
             threadid.mk_polymorphic(elemna).asInstanceOf[Xov], extlabels, specialActions, ap_standardhmap(initpred),
             for (x<-labopdecllist) yield new LabOpdeclsWithAssertions(x.labopdecllist.map(z=>ap_standardhmap_decl( z )),
               x.labinvariants.map(z=>(z._1,ap_standardhmap(z._2)))),
             for (x<-decllist) yield ap_standardhmap_decl( x),
             for (x<-optrely) yield ap_standardhmap(x), speccomment, basespec, programcounterspec, globalstatespec, localstatespec, statespec,
             actionspec, automatonstepspec,obligations, theoremsfromobligations, freeaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axiomss, decls, labels, annots,refinementData)
        }
        
       // Proof collections are copied unchanged.
       case AutomatonProofs(specname,basespec,theoremlist) =>
         AutomatonProofs(specname,basespec,theoremlist)

       // Refinement specs are copied field by field without any translation or redirection.
       case DataASMRefinementSpec6(spname, exportspec, importspec, procmapping, abstraction, internalequivalence, crashrestriction, csignature,
         obligations, theoremlist, contracttheoremlist, lemmavariantlist, gentheoremlist, speclist, availablesubmachines,decllist, annotationslist, labassertions,
         speccomment, paramSig, paramAxioms, paramDecls,sig, gens, axioms, decls, labels) =>
           DataASMRefinementSpec6(spname, exportspec, importspec, procmapping, abstraction, internalequivalence, crashrestriction, csignature,
         obligations, theoremlist, contracttheoremlist, lemmavariantlist, gentheoremlist, speclist, availablesubmachines,decllist, annotationslist, labassertions,
             speccomment, paramSig, paramAxioms, paramDecls,sig, gens, axioms, decls, labels)
      
       // Automaton refinements are also copied unchanged.
       case AutomatonRefinement2(specname, exportautspec, importautspec, speclist, availablesubmachines, speccomment, csignature, cgenlist, axiomlist, theoremlist, optabstraction, localabstractions, actionmapping, obligations, theoremsfromobligations, freeaxiomlist, genaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) => 
         AutomatonRefinement2(specname, exportautspec, importautspec, speclist, availablesubmachines, speccomment, csignature, cgenlist, axiomlist, theoremlist, optabstraction, localabstractions, actionmapping, obligations, theoremsfromobligations, freeaxiomlist, genaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations)
      
       case DataASMRenamingSpec(specname, renspec, renspec2, renspec3, varrens, symbolmap) =>
       {
         // Each of the three renamed specs is replaced only when leave_out_sp yields exactly one
         // spec; otherwise the original is kept.
         val optpolyrenspecs = leave_out_sp(dvg,renspec);
         val polyrenspec = if (optpolyrenspecs.isEmpty || optpolyrenspecs.get.length!=1) renspec else optpolyrenspecs.get.head
         val optpolyrenspecs2 = leave_out_sp(dvg,renspec2);
         // The second and third replacements are cast to DataASMSpec7, so a replacement of another
         // kind throws.
         val polyrenspec2 = if (optpolyrenspecs2.isEmpty || optpolyrenspecs2.get.length!=1) renspec2 else optpolyrenspecs2.get.head.asInstanceOf[DataASMSpec7]
         val optpolyrenspecs3 = leave_out_sp(dvg,renspec3);
         val polyrenspec3 = if (optpolyrenspecs3.isEmpty || optpolyrenspecs3.get.length!=1) renspec3 else optpolyrenspecs3.get.head.asInstanceOf[DataASMSpec7]
         // Both sides of each variable renaming are translated and must stay variables.
         val polyvarrens = for (x <- varrens) yield Varren(x.vari.mk_polymorphic(elemna).asInstanceOf[Xov], x.renvar.mk_polymorphic(elemna).asInstanceOf[Xov])
         DataASMRenamingSpec(specname, polyrenspec, polyrenspec2, polyrenspec3, polyvarrens, symbolmap)
       }
       case ReducedDataASMSpec(spname, reductionspec, varcommentlist, reduceddataasm, dataasmtype, options, contractRestatements, annotationslist, labassertions, speclabels) =>
       {
         // Only the variables and annotations are translated; the reduction spec and the reduced
         // ASM are kept.
         val polycvars = (for(vd<-varcommentlist) yield (vd._1.mk_polymorphic(elemna).asInstanceOf[Xov], vd._2))
         ReducedDataASMSpec(spname, reductionspec, polycvars, reduceddataasm, dataasmtype, options, contractRestatements, for(n<-annotationslist) yield ap_standardhmap(n), labassertions, speclabels)
       }     
       case DataASMReductionSpec6(spname, basespec, availablesubmachines, varcommentlist, dataasm, inlinecalls, reductions, options, obligations, annotationslist, labassertions, speclabels) =>
       {
         val polycvars = (for(vd<-varcommentlist) yield (vd._1.mk_polymorphic(elemna).asInstanceOf[Xov], vd._2))
         // Procedures named as inline calls get translated parameter and result types.
         val polyprocs = (for(vd<-inlinecalls) yield make_polymorphic(vd, elemna))
         DataASMReductionSpec6(spname, basespec, availablesubmachines, polycvars, dataasm, 
             polyprocs, reductions,  options, obligations, annotationslist, labassertions, speclabels)
       }     
       case RuleSpec5(spname, speclist, availablesubmachines, ruleopcommentlist, varcommentlist, rulelist, comment,  
                    genaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots) => {
         // Rule specs only have their used-spec list redirected.
         val polyspecs = (for (x<-speclist)
                         yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten.distinct
         RuleSpec5(spname, polyspecs, availablesubmachines, ruleopcommentlist, varcommentlist, rulelist, comment,  
                    genaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots) }

   	 case ComplexSpec4(spname, parameterspeclist,  availablesubmachines,
         extintusedspeclist, datasortdeflist, vars, sizefcts, lessprds, csig, cgens, axioms, theorems, rawdecl, decl, ann,labinvariants,  
         comment, genaxioms, freeaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axiomss, decls, labels) => {
         // Parameter specs are redirected; duplicates are not removed here.
         val polyparams = (for (x<-parameterspeclist)
                         yield( leave_out_sp(dvg,x) match { case None=> List(x) case Some(y)=>y }) ).flatten
         // The Boolean in each entry is kept for specs referenced as they are and set to false for
         // specs embedded after translation. An entry marked true becomes its replacements, or
         // stays as it is, all marked true. An entry marked false that has replacements becomes
         // those replacements marked true. Without replacements it is translated recursively and
         // stays marked false.
         def used_entries(ei: (Spec,Boolean)) : List[(Spec, Boolean)] =
            if (ei._2)
               (for (x<-leave_out_sp(dvg,ei._1) match { case None=> List(ei._1) case Some(y)=>y })
                   yield (x,true))
            else 
                 (leave_out_sp(dvg,ei._1) match { case Some(spl) => for (x<-spl) yield (x,true) 
                                                 case None =>  List( (make_polymorphic(ei._1, elemna, dvg), false))
                                                });
         val used = extintusedspeclist.flatMap(used_entries) 
         (ComplexSpec4(spname, polyparams,  availablesubmachines,
         used, 
         for (x<-datasortdeflist) yield make_polymorphic(x, elemna),  for(vd<-vars) yield (vd._1.mk_polymorphic(elemna).asInstanceOf[Xov], vd._2),
        		 for(cd<-sizefcts) yield (cd._1.make_polymorphic(elemna).asInstanceOf[Op], cd._2),
         for(cd<-lessprds) yield (cd._1.make_polymorphic(elemna).asInstanceOf[Op], cd._2),
         make_polymorphic(csig, elemna), for (x<-cgens) yield make_polymorphic(x, elemna),
         for (x <- axioms) yield ap_standardhmap(x), for (x <- theorems) yield ap_standardhmap(x),
         for (x <- rawdecl) yield ap_standardhmap_decl(x), decl, 
         for (x<-ann) yield ap_standardhmap( x), labinvariants,
         comment, genaxioms, freeaxioms, paramSig, paramAxioms, paramDecls, sig, gens, axiomss, decls, labels))
         
      }

     }

   // Some(replacements) if the spec is left out; its users then refer to the replacements instead
   def leave_out_sp(dvg: Devgraph, sp: Spec): Option[List[Spec]] = {
     // Lookup in purepolyspecs comes first, so those names are replaced whatever their spec kind;
     // each name is resolved in the devgraph.
     val repl = purepolyspecs get sp.specname;
     if (!repl.isEmpty) { return Some(repl.get.map(dvg.get_spec_dvg(_))) }

     // Otherwise only renamings, actualizations and instantiations of a spec in polyspecs are
     // replaced. A renaming becomes its base, and an actualization or instantiation becomes the
     // generic spec followed by its actual specs.
     sp match {
       case RenamedSpec5(spname, renspec, submachine, morphism, comment, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots)
         if (polyspecs contains renspec.specname) => Some(List(renspec))
       case ActualizedSpec5(spname, gensp, aspecs, _, morphism, comment, paramSig, paramAxioms, paramDecls, sig, gens, axioms, decls, labels, annots)
         if (polyspecs contains gensp.specname) => Some(gensp :: aspecs)
       case InstantiatedSpec5(spname, paramspecs, gensp, aspecs, availablesubmachines, mapping, comment, paramSig, paramAxioms, paramDecls, termCond, existCond, congCond, uniformCond, exportCond, declCond, noethCond, sig, gens, axioms, decls, labels, annots)
         if (polyspecs contains gensp.specname) => Some(gensp :: aspecs)
       case _ => None
     }
   }

   // None drops the renaming
   def make_polymorphic(symren: Symren, elemna: String): Option[Symren] =
     // Sort renamings are translated on both sides and dropped when the two results are equal, for
     // example when both sides become the same type variable.
     symren match {
       case Sortren(s, rs, com) =>
         val polys = s.make_polymorphic(elemna)
         val polyrs = rs.make_polymorphic(elemna)
         if (polys == polyrs) None else Some(Sortren(polys, polyrs, com))
       // An operation renaming that keeps symbol and priority is dropped before any translation.
       case Opren(op, rop, com) if (op.opsym == rop.opsym && op.prioint == rop.prioint) => None
       case Opren(op, rop, com) => {
         val polyop = op.make_polymorphic(elemna)
         val polyrop = rop.make_polymorphic(elemna)
         // The renaming survives only when the translated source is still an operation.
         polyop match {
           case polyop: Op => Some(Opren(polyop, polyrop, com))
           case _ => None
         }
       }
       // An extended renaming to a single operation with the same symbol is dropped.
       case Extopren(op, rops, com) if (rops.length==1 && rops.head.opp && op.opsym==rops.head.opsym) => None
       case Extopren(op, rops, com) => {
         val polyop = op.make_polymorphic(elemna).asInstanceOf[Op]
         val polyrops = (for (x <- rops) yield x.make_polymorphic(elemna))
         Some(Extopren(polyop, polyrops, com))
       }
       case _: Varren => ???
       case _: Extvarren => ???
       // A procedure renaming that keeps the symbol is dropped; otherwise both procedures get
       // translated types.
       case Procren(p, rp, com) if (p.procsym == rp.procsym) => None
       case Procren(p, rp, com) => Some(Procren(make_polymorphic(p, elemna), make_polymorphic(rp, elemna), com))

     }

   // Expressions are translated with elemna and procedures through their types; the wrapper kind
   // is preserved.
   def make_polymorphic(ep: Exprorproc, elemna: String): Exprorproc =
     ep match {
       case Isexpr(e) => Isexpr(e.mk_polymorphic(elemna))
       case Isproc(p) => Isproc(make_polymorphic(p, elemna))
     }

   // None drops the mapping
   def make_polymorphic(symmap: Symmap, elemna: String): Option[Symmap] =
     symmap match {
       // A sort mapped to exactly itself is dropped.
       case Sortmap(s, mtys, restr, eq, com) if (List(s) == mtys) => None
       case Sortmap(s, mtys, restr, eq, com) => {
         // When the translated sort is not a polymorphic sort, a warning is printed and the
         // original sort is kept on the left side.
         val polys = {val x= s.make_polymorphic(elemna); if(x.polysortp) x else {System.err.println("Warning: Sort renaming cannot use type variable for sort "+s);s}}
         val polymtys = (for (x <- mtys) yield x.make_polymorphic(elemna))
         Some(Sortmap(polys, polymtys, restr, eq, com))
       }
       // An operation mapped to exactly itself, as an instance with its own type, is dropped.
       case Opmap(op, rops, com) if (List(Isexpr(op.toInstOp)) == rops) => None
       case Opmap(op, rops, com) => {
         val polyop = op.make_polymorphic(elemna)
         val polyrops = (for (x <- rops) yield make_polymorphic(x, elemna))
         // The translated source operation is cast to Op, so a source that no longer translates to
         // an operation throws.
         Some(Opmap(polyop.asInstanceOf[Op], polyrops, com))
       }
       case _: Varmap => ???
       // A procedure mapped to an equal procedure is dropped.
       case Procmap(p, rp, com) if (p == rp) => None
       case Procmap(p, rp, com) => Some(Procmap(make_polymorphic(p, elemna), make_polymorphic(rp, elemna), com))

     }

   // Always throws a Fileerror whose message is the pretty-printed expression followed by msg; the
   // result type Nothing lets it stand in either branch of an if.
   def check_error(e:Expr,msg:String): Nothing = throw new Fileerror(List(Prettyprint.xpp(e)+msg));
   
   // Returns the empty string for the element name "cell" and the element name unchanged
   // otherwise.
   def nocell(elemna: String) = if (elemna == "cell") "" else elemna

   // Table of symbol pairs, each key symbol with the symbol that replaces it.
   val heapauxmap: Map[Symbol, Symbol] = Map(Symbol("__=>") -> Symbol("=>"), Symbol("==>_") -> Symbol("=>_"), Symbol("==>?") -> Symbol("=>?"), 
                        Symbol("]__") -> Symbol("]"), Symbol("__mk") -> Symbol("mk"), Symbol("__∃")->Symbol("_∃"))

   // Translates the operation and formula of each operation exception and the formula of each
   // default exception, keeping the list order.
   def mk_polymorphic_excs(excs: List[ExceptionSpecification], elemna: String): List[ExceptionSpecification] =
     for (exc <- excs) yield exc match {
       case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op.make_polymorphic(elemna).asInstanceOf[Op], fma.mk_polymorphic(elemna))
       case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(fma.mk_polymorphic(elemna))
     }

   // Translates the assigned variable and, where present, the assigned term of each assignment
   // kind; the variable must stay an Xov.
   def mk_polymorphic_assign(assign: Assign, elemna: String): Assign = assign match {
     case Rasg(vari) => Rasg(vari.mk_polymorphic(elemna).asInstanceOf[Xov])
     case Casg(vari, term) => Casg(vari.mk_polymorphic(elemna).asInstanceOf[Xov], term.mk_polymorphic(elemna))
     case Asg(vari, term) => Asg(vari.mk_polymorphic(elemna).asInstanceOf[Xov], term.mk_polymorphic(elemna))
   }

   // Translates the declared variable and, for initialised declarations, the initial term.
   def mk_polymorphic_vdecl(vdecl: Vdecl, elemna: String): Vdecl = vdecl match {
     case Rvardecl(vari) => Rvardecl(vari.mk_polymorphic(elemna).asInstanceOf[Xov])
     case Vardecl(vari, term) => Vardecl(vari.mk_polymorphic(elemna).asInstanceOf[Xov], term.mk_polymorphic(elemna))
   }

   // returns proc itself if nothing changes
   def mk_polymorphic_proc(proc: Proc, elemna: String): Proc = {
     val (psym, ptype, determp) = (proc.procsym, proc.proctype, proc.determp)
     val (tys1, tys2, tys3, rty) = (ptype.mvalueparams, ptype.mvarparams, ptype.moutparams, ptype.resulttype)
     val polytys1 = for (ty <- tys1) yield ty.mk_polymorphic(elemna)
     val polytys2 = for (ty <- tys2) yield ty.mk_polymorphic(elemna)
     val polytys3 = for (ty <- tys3) yield ty.mk_polymorphic(elemna)
     val polyrty = rty.mk_polymorphic(elemna)
     if ((tys1 == polytys1) && (tys2 == polytys2) && (tys3 == polytys3) && (polyrty == rty)) proc else
       Proc(psym, ProcType(polytys1, polytys2, polytys3, polyrty), determp)

   }

   // Translates value, var and out arguments; the original Apl is returned when none of them
   // changes.
   def mk_polymorphic_apl(apl: Apl, elemna: String): Apl = {
     val (valps, varps, outps) = (apl.avalueparams, apl.avarparams, apl.aoutparams)
     val polyvalps = for (valp <- valps) yield valp.mk_polymorphic(elemna)
     val polyvarps = for (varp <- varps) yield varp.mk_polymorphic(elemna)
     val polyoutps = for (outp <- outps) yield outp.mk_polymorphic(elemna)
     if ((valps == polyvalps) && (varps == polyvarps) && (outps == polyoutps)) apl else Apl(polyvalps, polyvarps, polyoutps)
   }

   // Translates the variables and terms of a substitution; the original list is returned when
   // nothing changes.
   def mk_polymorphic_subst(suli: Substlist, elemna: String): Substlist = {
     val (vs, es) = (suli.suvarlist, suli.sutermlist)
     val polyvs = for (v <- vs) yield v.mk_polymorphic(elemna).asInstanceOf[Xov]
     val polyes = for (e <- es) yield e.mk_polymorphic(elemna)
     if ((vs == polyvs) && (es == polyes)) suli else Substlist(polyvs, polyes)
   }

   // State and action types for an automaton prefix. "c", "a" and "" all give cs and a; "pc" gives
   // pairs of cs and s with action pa, and "pa" gives pairs of as and s with action pa. Any other
   // prefix raises a MatchError.
   def pfxtotypes(pfx: String): (Type, Type) = pfx match {
     case "c" => (typevarcs, typevara)
     case "a" => (typevarcs, typevara)
     case ""  => (typevarcs, typevara)
     case "pc" => (pairof(typevarcs, typevars), typevarpa)
     case "pa" => (pairof(typevaras, typevars), typevarpa)
   }

   // Builds the automaton term for a prefix from the current signature, which must contain exactly
   // one operation IOAut; otherwise check_error throws.
   def mkioautexpr(pfx: String): Expr = {
     val (stty, actty) = pfxtotypes(pfx)
     val curops = GlobalSig.current_sig_entries('IOAut).filterType[Op]
     if (curops.length != 1) check_error(true_op, "could not find unique operation IOAut") else {
       val correctioaut = curops.head
       // Plain prefixes give IOAut applied to three variables named after the prefix. For "c"
       // these are cstart, cstep and cext over state type cs and action type a.
       if (pfx != "pc" && pfx != "pa") {
         
         val funty1 = mkfuntype(List(stty), bool_type)
         val funty2 = mkfuntype(List(stty, actty, stty), bool_type)

         val funty3 = mkfuntype(List(actty), mkty1("opt", typevare))

         val startxov = new Xov(Symbol(pfx + "start"), funty1, false)
         val stepxov = new Xov(Symbol(pfx + "step"), funty2, false)
         val extxov = new Xov(Symbol(pfx + "ext"), funty3, false)

         val autconstr = mkioautinstop(correctioaut, stty, actty, typevare)
       
         Ap(autconstr, List(startxov, stepxov, extxov))
         
       } else {
         // Product prefixes need exactly one Π operation whose type is a function that does not
         // return a function.
         val curops = GlobalSig.current_sig_entries('Π).filterType[Op]
         val curops1 = curops.filter(op => op.typ.funtypep && !op.typ.typ.funtypep)
         if (curops1.length != 1) check_error(true_op, "could not find unique product operation Π") else {
           val correctpi = curops1.head
           // The second component uses prefix c or a with its own state and action variables. For
           // "pa" this gives astart, astep and aext over as and aa.
           val (acpfx,acstty,acactty) = if (pfx=="pc") ("c",typevarcs,typevarca) else ("a",typevaras,typevaraa)
           
           val funty1 = mkfuntype(List(typevars), bool_type)
           val funty2 = mkfuntype(List(typevars, typevara, typevars), bool_type)
           val funty3 = mkfuntype(List(typevara), mkty1("opt", typevare))
           val startxov = new Xov('start, funty1, false)
           val stepxov = new Xov('step, funty2, false)
           val extxov = new Xov('ext, funty3, false)

           val acfunty1 = mkfuntype(List(acstty), bool_type)
           val acfunty2 = mkfuntype(List(acstty, acactty, acstty), bool_type)
           val acfunty3 = mkfuntype(List(acactty), mkty1("opt", typevare))

           val acstartxov = new Xov(Symbol(acpfx + "start"), acfunty1, false)
           val acstepxov = new Xov(Symbol(acpfx + "step"), acfunty2, false)
           val acextxov = new Xov(Symbol(acpfx + "ext"), acfunty3, false)
         
           // The first automaton is over s, a and e with unprefixed variables, and the second over
           // the component types.
           val autconstr1 = mkioautinstop(correctioaut, typevars, typevara, typevare)
           val autconstr2 = mkioautinstop(correctioaut, acstty, acactty, typevare)
         
           val aut1 = Ap(autconstr1, List(startxov, stepxov, extxov))
           val aut2 = Ap(autconstr2, List(acstartxov, acstepxov, acextxov))

           val curops2 = GlobalSig.current_sig_entries('ren).filterType[Op]
           // Renaming variables that send each automaton's action type to the shared action type
           // pa.
           val ren1 = new Xov('ren, mkfuntype(List(typevara), typevarpa), false)
           val ren2 = new Xov(Symbol(acpfx + "ren"), mkfuntype(List(acactty), typevarpa), false)

           val type1 = mkty3("IOAutomaton", typevars, typevara, typevare)
           val type2 = mkty3("IOAutomaton", acstty, acactty, typevare)
           val pity = mkfuntype(List(type1, type2), mkty3("IOAutomaton", stty, actty, typevare))
           
           Ap(new InstOp(correctpi, pity), List(aut1, aut2, ren1, ren2))
         }
       }
     }
   }

   // Rewrites the theorem's sequent with standardsigmap and keeps the first result; name, used-for
   // list and comment are kept.
   def ap_standardhmap(thm: Theorem): Theorem =
     Theorem(thm.theoremname, thm.theoremseq.ap_simplehmap(standardsigmap).head, thm.theoremusedfors, thm.theoremcomment)

   // Rewrites the formulas and bounds inside each assertion kind. Call and skip-call assertions
   // carry no formulas and are rebuilt as they are. Contract assertions only have their follow-up
   // assertion rewritten.
   def ap_standardhmap(a: Assertion): Assertion = a match {
     case InvariantAssertion(scope,invariant,exceptions,optwfbound) =>  InvariantAssertion(scope,ap_standardhmap(invariant),exceptions,optwfbound.map(ap_standardhmap(_)))
     case AssumeInvariantAssertion(scope,invariant,exceptions,optwfbound) => AssumeInvariantAssertion(scope,ap_standardhmap(invariant),exceptions,optwfbound.map(ap_standardhmap(_)))
     case WfAssertion(scope,wfbound) => WfAssertion(scope,ap_standardhmap(wfbound))
     case StructAssertion(scope,structbound) => StructAssertion(scope,ap_standardhmap(structbound))
     case cut: AnyCutAssertion => cut.AnyCutAssertion(cut.scope,ap_standardhmap(cut.cutfma))
     case CallAssertion(scope) => CallAssertion(scope)
     case SkipCallAssertion(scope) =>  SkipCallAssertion(scope)
     case ContractAssertion(scope,specname,instname,lemmaname,inst,followupAssert) 
        => ContractAssertion(scope,specname,instname,lemmaname,inst,followupAssert.map(ap_standardhmap(_)))
   }
   
   def ap_standardhmap (a:LabelAssertions2): LabelAssertions2 = 
     LabelAssertions2(a.specname,a.proc,a.label, a.assertions)
   
   // Applies standardsigmap and takes the first expression of the result.
   def ap_standardhmap(e: Expr): Expr = {
     e.ap_simplehmap(standardsigmap).head
   }

   // Applies standardsigmap to any declaration kind and returns whatever ap_simplehmap gives for
   // it.
   def ap_standardhmap_decl[A<:kiv.prog.Anydeclaration](dcl: A) =
     dcl.ap_simplehmap(standardsigmap)

   // The translated selector function must be an Op, or the cast throws.
   def make_polymorphic(sel: Selector, elemna: String): Selector =
     Selector(sel.selectorfct.make_polymorphic(elemna).asInstanceOf[Op], sel.selectorcomment)

   // Translates the constructor, each of its selectors in order and the optional constructor
   // predicate; the predicate must stay an Op.
   def make_polymorphic(cd: Constructordef, elemna: String): Constructordef =
     Constructordef(cd.constructorop.make_polymorphic(elemna),
       (for (x <- cd.selectorlist) yield make_polymorphic(x, elemna)),
       cd.constructorcomment,
       for (prdcom <- cd.optconstructorprd) yield (prdcom._1.make_polymorphic(elemna).asInstanceOf[Op], prdcom._2))

   // Translates the data sort itself and each constructor definition, keeping the comment and the
   // set-operation data.
   def make_polymorphic(ds: Datasortdef, elemna: String): Datasortdef =
     Datasortdef(ds.polysort.make_polymorphic(elemna),
       (for (x <- ds.constructordeflist) yield make_polymorphic(x, elemna)),
       ds.datasortcomment, ds.all_setops_datasortsetdef)

   // Translates the generated sorts, constants and functions; translated functions that are not Op
   // are dropped by filterType.
   def make_polymorphic(cgen: Cgen, elemna: String): Cgen = cgen.gen match {
     case Gen(sortlist, constlist, fctlist, free) =>
       val polysorts = for (x <- sortlist) yield x.make_polymorphic(elemna)
       val polyconsts = for (x <- constlist) yield x.make_polymorphic(elemna)
       val polyfcts = for (x <- fctlist) yield x.make_polymorphic(elemna)
       Cgen(cgen.genname, Gen(polysorts, polyconsts, polyfcts.filterType[Op], free), cgen.gencomment)
   }

   // Translates the value, var and out parameter types and the result type, always building a new
   // ProcType.
   def make_polymorphic(pty: ProcType, elemna: String): ProcType = {
     val tys1 = pty.mvalueparams
     val tys2 = pty.mvarparams
     val tys3 = pty.moutparams
     val rty = pty.resulttype

     val polytys1 = for (ty <- tys1) yield ty.make_polymorphic(elemna)
     val polytys2 = for (ty <- tys2) yield ty.make_polymorphic(elemna)
     val polytys3 = for (ty <- tys3) yield ty.make_polymorphic(elemna)

     val polyrty = rty.make_polymorphic(elemna)
     ProcType(polytys1, polytys2, polytys3, polyrty)
   }

   def make_polymorphic(c: Csignature, elemna: String): Csignature = c match {
     // Container sorts, sorts from the three container tables and sorts that become type variables
     // are removed. For example natset is listed in container1types, so it disappears from the
     // signature and its users see the set container instead.
     case Csignature(csorts, cops, cprocs, cvars, cpops) => {

       // container sorts and sorts that become type variables are dropped
       val polycsorts = for (x <- csorts; tycoName = x._1.tycosym.name; if (!containerofelemtype.contains(tycoName))
                             && !container1types.map(_._1).contains(tycoName) && !container2types.map(_._1).contains(tycoName) && !container3types.map(_._1).contains(tycoName);
                        polyso = x._1.toPolysort.make_polymorphic(elemna); if !polyso.tyovp) yield (polyso.tyco, x._2)

       // Operations and prefix operations are translated with their print information; entries
       // whose result is no longer an Op are removed by the filterType calls below.
       val polycops = for (x <- cops) yield (x._1.make_polymorphic(elemna), x._2)

       val polycpops = for (x <- cpops) yield (x._1.make_polymorphic(elemna), x._2)

       // Variables are cast back to Xov after translation, so a variable that translates to
       // another expression throws.
       val polycvars = for (x <- cvars) yield (x._1.mk_polymorphic(elemna).asInstanceOf[Xov], x._2)

       val polycprocs = for (x <- cprocs) yield (make_polymorphic(x._1, elemna), x._2)

       Csignature(polycsorts, polycops.filterType[(Op, Printinfo)], polycprocs,polycvars, polycpops.filterType[(Op, Printinfo)])

     }
   }

   // Keeps the procedure symbol and determinism flag and translates only its type.
   def make_polymorphic(p: Proc, elemna: String): Proc = Proc(p.procsym, make_polymorphic(p.proctype, elemna), p.determp)
}
