/*
 * Turns parsed symbol maps and renamings into checked mappings and morphisms, and builds
 * instantiated, renamed and actualized specifications from them. Every conversion looks symbols up
 * in the parser's current signature, so each builder first installs the right signature and only
 * then converts. For instantiation, maps are read against the generic spec, and arity checks and
 * renamings against the actual spec. For renaming and actualizing, renamings of partial operations
 * are held back at first. The rest is checked against the signature without partial operations,
 * the renamed partial operations are added, and the full morphism is checked again, seeded with
 * the first pass's renamings. Failures raise Signatureerror or Typeerror, with a location where
 * one is known.
 */
package kiv.parser
import kiv.spec._
import kiv.expr.{Op, Type, Xov, OpXovConstrsParserActions}
import kiv.expr.ExprConstrs._
import kiv.module.{Isexpr, Isproc}
import kiv.printer.Prettyprint._
import kiv.prog.Proc
import kiv.signature.GlobalSig
import kiv.signature.Signature
import kiv.signature.InstallsigParserActions
import kiv.util.ScalaExtensions._
import kiv.util.Primitive
import kiv.util.Signatureerror
import kiv.util.Typeerror

/**
 * The self type supplies the parser-signature helpers used here, such as parser_sig_entries,
 * setparserspecsig, addparsersig and lformat, so the trait only works mixed into those traits.
 */
trait SpecParserActions {
  self: ParserActions
    with InstallsigParserActions
    with Parse
    with OpXovConstrsParserActions =>

  /**
   * Converts one parsed map entry into a Symmap, choosing by entry kind; every rejected case
   * throws rather than returning a partial result.
   */
  def presymmaptosymmap(psymmap: PreSymmap): Symmap = psymmap match {
    case Presortmap(prepolysort, maptypelist, _, restrexpr, eqexpr, mapcomment) => {
      // A location exists only when the sort was written as a type application; otherwise the
      // error has no location and ZeroLocation is used when building the type constructor.
      val optsortloc: Option[Location] =
          if (prepolysort.pretyapp) Some(prepolysort.pretyco.pretycoloc) else None
      if (!prepolysort.prepolysortp)
        throw new Signatureerror(
          List("Type " + prepolysort + " is not a (polymorphic) sort, cannot be not mapped."),
          optsortloc)
      val pretyco: PreTyCo = prepolysort.pretyco
      val pretyovlist: List[PreType] = prepolysort.pretypeargs
      val arity = pretyovlist.length
      val sortsym = pretyco.pretycosym
      // A mismatch only prints a warning; the code goes on with the number of arguments actually
      // written, not the declared arity.
      if (arity != pretyco.pretycoarity) {
        System.err.println("Warning: different arities in presymmaptosymmap")
      }
      // The sort symbol must be known in the current parser signature with exactly the written
      // arity.
      if (!parsersortsymp(PreTyCo(pretyco.pretycosymloc, arity)))
        throw new Signatureerror(List("sort " + sortsym.name + " is not mapped."), optsortloc)
      // The mapped sort becomes the parsed type constructor applied to the converted argument
      // types; the target types, restriction and equality expressions are passed on unchanged.
      val symmap = MappingConstrs.mksortmap(
        Type.mktyap(mkparsedtyco(sortsym, arity, optsortloc.getOrElse(ZeroLocation)),
                    pretyovlist.map((pt: PreType) => pretypetotype(pt))),
        optsortloc,
        maptypelist,
        restrexpr,
        eqexpr,
        mapcomment.str)
      symmap
    }
    case Prevarmap(prevar, mappedprevars, mapcomment) =>
      MappingConstrs.mkvarmap(prevar.xov, mappedprevars.map(_.xov), mapcomment.str)

    case Preopmap(op, locoriginal, optpretype, mappedexprorprocs, mapcomment) => {
      // With no type annotation the operation is accepted unchecked; otherwise its type, as a
      // pretype, must equal the written one.
      val typeok =
        if (optpretype.isDefined) op.typ.typetopretype.pretype_equals(optpretype.get) else true
      if (!typeok)
        throw new Signatureerror(
          List(
            lformat("Mapped operation ~A not available with type ~A.", op, optpretype.get.pp_pretype)),
          Some(locoriginal))
      MappingConstrs.mkopmap(op, Some(locoriginal),
            mappedexprorprocs.map(_._1), mapcomment.str)
    }

    /* A mapped symbol may denote an operation, a variable or a procedure.
       A variable can only be mapped to variables, a procedure only to a procedure. */
    case Preopvarprocmap(opvarproc, optionalpretype, mapexprorproclist, mapcomment) =>
      opvarproc match {
        // Only symbols can be mapped here; numeric and string literals are rejected with their own
        // location.
        case IntAndLocation(theint, loc) => {
          throw new Signatureerror(
            List(lformat("mapping number ~A currently not supported", theint)),
            Some(loc))
        }
        case StringAndLocation(thestring, loc) => throw new Signatureerror(
          List(lformat("mapping string \\\"~A\\\" currently not supported", thestring)), Some(loc))
        case SymbolAndLocation(thesym, loc) => {
          // Collects every signature entry with this name, which may include operations, variables
          // and procedures.
          val entries = parser_sig_entries(thesym)
          // A type annotation narrows the candidates to operations and variables, so a typed
          // procedure name ends up with no candidates.
          val opxoventries =
            if (optionalpretype.isDefined)
              entries.filter(x => x.isInstanceOf[Op] || x.isInstanceOf[Xov])
            else entries
          val okentries =
            if (optionalpretype.isEmpty) opxoventries
            else
              opxoventries.filter(x =>
                (x.isInstanceOf[Xov] && x.asInstanceOf[Xov].typ.typetopretype.pretype_equals(optionalpretype.get))
                || (x.isInstanceOf[Op] && x.asInstanceOf[Op].typ.typetopretype.pretype_equals(optionalpretype.get)))

          // Exactly one candidate must remain. The checks run from most to least basic, so the
          // message names the first failure. For example, two untyped operations with the same
          // name reach the final "Overloaded" error.
          if (okentries.length != 1) {
            if (entries.isEmpty)
              throw new Signatureerror(List(lformat("Undefined symbol ~A mapped.", thesym)), Some(loc))
            if (opxoventries.isEmpty)
              throw new Signatureerror(
                List(lformat("Type given for mapped symbol ~A  that is not a variable or an operation.", thesym)),
                Some(loc))
            if (okentries.isEmpty)
              throw new Signatureerror(
                List(
                  lformat("Mapped operation/variable ~A not available with type ~A.",
                          thesym,
                          optionalpretype.get.pp_pretype)),
                Some(loc))
            throw new Signatureerror(List(lformat("Overloaded symbol ~A mapped.", thesym)), Some(loc));
          }

          val sigentry = okentries.head
          sigentry match {
            // Every target must be a variable wrapped as an expression, and the first non-variable
            // aborts with its own location. An empty target list gives a map to no variables.
            case xov: Xov => {
              val mappedxovs =
                for ((exprorproc, locmapped) <- mapexprorproclist) yield {
                  exprorproc match {
                    case Isexpr(mappedxov: Xov) => mappedxov
                    case _ =>
                      throw new Signatureerror(
                        List(
                          lformat("Trying to map variable ~A to non-variable ~A. A variable can only be mapped to a variable list.",
                                  thesym, exprorproc)),
                        Some(locmapped))
                  }
                }
              MappingConstrs.mkvarmap(xov, mappedxovs, mapcomment.str)
            }
            case proc: Proc => {
              val mappedproc =
                // Only a single procedure target is accepted. A single expression, an empty list
                // or several targets each give a distinct error.
                mapexprorproclist match {
                  case List((Isproc(targetproc), _)) => targetproc
                  case List((Isexpr(expr), locmapped)) =>
                    throw new Signatureerror(
                      List(
                        lformat("Trying to map procedure ~A to non-procedure ~A. A procedure can only be mapped to a procedure.",
                                thesym, expr)),
                      Some(locmapped))
                  case Nil =>
                    throw new Signatureerror(List(
                      lformat("Trying to map procedure ~A to an empty list. A procedure can only be mapped to a procedure.",
                              thesym)), Some(loc))
                  case _ =>
                    throw new Signatureerror(List(
                      lformat("Trying to map procedure ~A to a list of procedures/expressions. A procedure can only be mapped to a procedure.",
                              thesym)), Some(loc))
                }
              MappingConstrs.mkprocmap()(proc, mappedproc, mapcomment.str)
            }
            case op: Op =>
              MappingConstrs.mkopmap(op, Some(loc),
                                     mapexprorproclist.map(_._1), mapcomment.str)
            // Any other entry kind is reported as undefined, like a missing symbol.
            case _ =>
              throw new Signatureerror(List(lformat("Undefined symbol ~A mapped.", thesym)), Some(loc))

          }

        }
      }

  }

  /**
   * Converts one parsed renaming into a Symren; sortmapli translates each renamed operation's type
   * into the target signature.
   */
  def presymren_symren(presymren: PreSymren, sortmapli: List[Sortmap]): Symren =
    presymren match {
      case prerenaming: Presortren =>
        presortren_sortren(prerenaming)
      case Preopren(preop, renopsymloc, _, rencomment) => {
        val op = preop.op
        val oploc = preop.location
        // A constant or literal target needs exactly one translated type, checked in each branch
        // below before the literal is built.
        val rentypeli = op.typ.ap_mapping(sortmapli)
        val op1 =
          renopsymloc match {
            case IntAndLocation(theint, _) =>
              if (rentypeli.length != 1)
                throw Typeerror(List("Unexpected typelist for number in preopren-opren.",
                                     "Dynamic type error in preopren-opren."), oploc)
              // A nat literal must be above -1, so 0 passes and -3 fails, while int accepts any
              // value. Because of precedence this reads (nat and non-negative) or int.
              if (!((rentypeli.head eq GlobalSig.nat_type) && BigInt(-1) < theint || rentypeli.head.eq(GlobalSig.int_type)))
                throw Typeerror(List("Unexpected type for number in preopren-opren.",
                                     "Dynamic type error in preopren-opren."), oploc)
              mknumint(theint, rentypeli.head)
            case StringAndLocation(thestring, _) =>
              if (rentypeli.length != 1)
                throw Typeerror(List("Unexpected typelist for string in preopren-opren.",
                                     "Dynamic type error in preopren-opren."), oploc)
              // String literals may replace a constant only of char or string type.
              if (!((rentypeli.head eq GlobalSig.char_type) || rentypeli.head.eq(GlobalSig.string_type)))
                throw Typeerror(List("Unexpected type for string in preopren-opren.",
                                     "Dynamic type error in preopren-opren."), oploc)
              mknumstring(thestring, rentypeli.head)
            case SymbolAndLocation(thesym, _) =>
              if (rentypeli.length != 1)
                throw Typeerror(List("Unexpected typelist in preopren-opren.",
                                     "Dynamic type error in preopren-opren."), oploc)
              makeparsedop(thesym, rentypeli.head)
          }
        MorphismConstrs.mkopren(op, op1, rencomment.str)
      }
      case Preprocren(proc, _, renprocsym, renprocloc, rencomment) =>
        MorphismConstrs.mkprocren()(proc, mkparsedproc(renprocsym, Some(renprocloc)), rencomment.str)
      // The guard requires both parts to be non-null; a Prevarren failing it matches no later case
      // and raises a MatchError.
      case Prevarren(prevari, renvar, rencomment) if prevari != null && renvar != null =>
        MorphismConstrs.mkvarren()(prevari.xov, mkparsedxov(renvar.polyxovsym, Some(renvar._loc)), rencomment.str)

      case Preextopren(preop, renoplist, rencomment) => {
        val op = preop.op
        val rentypeli = op.typ.ap_mapping(sortmapli)
        // An extended renaming needs one target per translated type; for example, three types
        // demand three entries, paired in order by zip below.
        if (rentypeli.length != renoplist.length)
          throw Typeerror(List(lformat("Unexpected length of typelist in preextopren-extopren for operation ~A.", op),
                                        "Dynamic type error in preopren-opren."), preop.location)
        val rennumops =
          for (((renopsymloc, _), rentype) <- renoplist.zip(rentypeli)) yield renopsymloc match {
            case IntAndLocation(theint, renoploc) =>
              // Same rule as for a single number: nat needs a value of at least 0, and int takes
              // any value.
              if (!((rentype eq GlobalSig.nat_type) && BigInt(0) <= theint || rentype.eq(GlobalSig.int_type)))
                throw Typeerror(List(lformat("Unexpected type for number ~A in preextopren-extopren.", theint),
                                     "Dynamic type error in preopren-opren."), renoploc)
              mknumint(theint, rentype)
            case StringAndLocation(thestring, renoploc) =>
              if (!((rentype eq GlobalSig.char_type) || rentype.eq(GlobalSig.string_type)))
                throw Typeerror(List(lformat("Unexpected type for string ~A in preextopren-extopren", thestring),
                                     "Dynamic type error in preopren-opren."), renoploc)
              mknumstring(thestring, rentype)
            case SymbolAndLocation(thesym, _) =>
              makeparsedop(thesym, rentype)
          }
        MorphismConstrs.mkextopren(op, rennumops, rencomment.str)
      }

      // Each target variable is built from its written symbol and location; an empty list is
      // allowed and yields an empty renaming list.
      case Preextvarren(prevari, renvarlist, rencomment) if prevari != null =>
        MorphismConstrs.mkextvarren()(prevari.xov,
                                      renvarlist.map(prepoly => mkparsedxov(prepoly.polyxovsym, Some(prepoly._loc))),
                                      rencomment.str)
    }

  /**
   * Order matters: maps are resolved against the generic spec's signature, and the signature is
   * then switched to the actual spec before arities are checked and the full morphism is
   * installed.
   */
  def premappingtomappingoverspecs(gspec: Spec, pspec: Spec, aspec: Spec, premapping: PreMapping) = {
    setparserspecsig(gspec, false, true);
    val maps = premapping.presymmaplist.map(presymmaptosymmap(_))
    val presymrenli = premapping.presymrenlist
    // Only the sort maps are needed to translate types in the renamings that follow.
    val sortmapli = maps.filterType[Sortmap];
    setparserspecsig(aspec);
    // All arity errors are collected and thrown together before anything is installed.
    val errmsgslocs = CheckEnrGenDataspec.check_arities(sortmapli, presymrenli);
    if (errmsgslocs.nonEmpty)
      throw Typeerror(errmsgslocs);
    install_extpremorphism(sortmapli, maps, premapping, PreMorphism(presymrenli),
                           gspec.specsignature, pspec.specsignature, aspec.specsignature);
    val sortrenli = presymrenli.filterType[Presortren].map(presortren_sortren(_));
    // Sort renamings are added as sort maps, so an operation type using a renamed sort translates
    // correctly in the renamings below.
    val extsortmapli = sortmapli ::: sortrenli.map(_.sortrentosortmap);
    val rens = presymrenli.map(presymren_symren(_, extsortmapli))
    Mapping.mkmapping(maps, rens);
  }

  def makeinstantiatedspec(
      specname: String, gspec: Spec,
      paramspeclist: List[Spec], actualspeclist: List[Spec], premapping: PreMapping,
      speccomment: String) = {
    // The parameter spec is the union of the given parameters, or the generic spec itself when
    // none are given; a single actual spec is used directly instead of a union.
    val pspec =
      if (paramspeclist.isEmpty) gspec
      else EnrGenspecConstrs.mkunionspec("", paramspeclist, "", true);
    val aspec =
      if (actualspeclist.length == 1) actualspeclist.head
      else EnrGenspecConstrs.mkunionspec("", actualspeclist, "", false);
    val mapping = premappingtomappingoverspecs(gspec, pspec, aspec, premapping);
    val (extmap, errmsgs) =
      // The check may extend the mapping's domain, and the extended mapping, not the parsed one,
      // goes into the result.
      CheckInstspec.check_mapping_and_extend_domain(mapping, pspec, gspec, aspec, Some(premapping));
    if (errmsgs.nonEmpty)
      throw Typeerror(errmsgs);
    InstspecConstr.mkinstantiatedspec(specname, paramspeclist,
                                      gspec, actualspeclist, extmap, speccomment, Some(premapping));
  }

  def makerenamedspec(
      specname: String, obj: Spec, premorphism: PreMorphism,
      speccomment: String) = {
    // The renamed spec's parser signature starts empty, then receives only the sorts of obj that
    // are not being renamed.
    reset_parsersignature
    val soli = premorphism.presymrenlist.filter(_.presortrenp).map(_.polysort.tyco)
    // For example, sorts a, b and c with b renamed leave a and c, which are added without
    // operations or variables.
    val soli2 = Primitive.detdifference_eq(obj.specsorts, soli)
    addparsersig(Signature(soli2, Nil, Nil, Nil, Nil), false)

    // Partial-operation renamings are set aside so the first check runs without them.
    val (prePOpRens, presymrens) = premorphism.presymrenlist.partition(_.prepartialoprenp)
    val premorphism0 = PreMorphism(presymrens)
    install_premorphism(premorphism0)
    val morphismNoPOps = premorphismtomorphism(premorphism0)

    // first check without partial operations
    val signopops = obj.specsignature.nopartialops_signature
    val (extmorph1, errmsgs1) =
      CheckRenActspec.check_morphism_and_extend_domain(morphismNoPOps, signopops, Nil, Nil, Some(premorphism))
    if (errmsgs1.nonEmpty)
      throw Typeerror(errmsgs1);
    // The renamed partial operations must be in the signature before the morphism containing them
    // can be checked.
    addRenamedPOpsToSignature(prePOpRens, extmorph1, Nil)

    val morphismWithPOps = extendMorphismWithPOps(morphismNoPOps, prePOpRens)
    // The second check runs on the full signature and starts from the first pass's renamings, so
    // both passes must succeed for the spec to be built.
    val (extmorph, errmsgs) = CheckRenActspec.check_morphism_and_extend_domain(
      morphismWithPOps, obj.specsignature, extmorph1.symrenlist, Nil, Some(premorphism))

    if (errmsgs.nonEmpty)
      throw Typeerror(errmsgs);
    CheckRenActspec.mkrenamedspec(specname, obj, extmorph, speccomment, Some(premorphism))
  }

  def makeactualizedspec(
      specname: String, spec: Spec, speclist: List[Spec],
      premorphism: PreMorphism, speccomment: String) = {
    // Actualization resolves symbols against the union of the actual specs' signatures instead of
    // starting empty.
    setparserspeclistsig(speclist, false);
    val soli = premorphism.presymrenlist.filter(_.presortrenp).map(_.polysort.tyco)
    val soli2 = Primitive.detdifference_eq(spec.specsorts, soli)
    addparsersig(Signature(soli2, Nil, Nil, Nil, Nil), false)

    val (prePOpRens, presymrens) = premorphism.presymrenlist.partition(_.prepartialoprenp)
    val premorphism0 = PreMorphism(presymrens)
    install_premorphism(premorphism0)
    val morphismNoPOps = premorphismtomorphism(premorphism0)

    val signopops = spec.specsignature.nopartialops_signature
    // Variables of all actual specs are collected and passed to both checks and to the
    // partial-operation step.
    val actvars = Primitive.detunionmap_eq((x: Spec) => x.specvars, speclist);

    // first check without partial operations
    val (extmorph1, errmsgs1) =
      CheckRenActspec.check_morphism_and_extend_domain(morphismNoPOps, signopops, Nil, actvars, Some(premorphism));
    if (errmsgs1.nonEmpty)
      throw Typeerror(errmsgs1);
    addRenamedPOpsToSignature(prePOpRens, extmorph1, actvars)

    val morphismWithPOps = extendMorphismWithPOps(morphismNoPOps, prePOpRens)
    val (extmorph2, errmsgs2) = CheckRenActspec.check_morphism_and_extend_domain(
      morphismWithPOps, spec.specsignature, extmorph1.symrenlist, actvars, Some(premorphism))
    if (errmsgs2.nonEmpty)
      throw Typeerror(errmsgs2);
    CheckRenActspec.mkactualizedspec(specname, spec, speclist, extmorph2, speccomment, Some(premorphism))
  }

  /**
   * Builds a sort renaming from the parsed polymorphic sort and the converted target type, keeping
   * the comment text.
   */
  def presortren_sortren(obj: Presortren) =
    MorphismConstrs.mksortren(obj.polysort, pretypetotype(obj.renpretype), obj.rencomment.str)

}
