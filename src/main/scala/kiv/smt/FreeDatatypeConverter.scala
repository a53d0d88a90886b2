/*
 * Rejects export specs whose data types have constructors with non-first-order types, throwing
 * NotImplementedError that lists their sorts. When free data types are supported, the spec passes
 * on unchanged. The other branch turns data-type sorts and operations into uninterpreted ones and
 * can add constructor cut axioms.
 */
package kiv.smt

import kiv.config

object FreeDatatypeConverter {

  def apply(spec: ExportSpec, freeDatatypesSupported: Boolean) : ExportSpec = {
    // A data type is kept when at least one of its constructors fails isFOL.
    val dtsWithHOL = spec.dataTypes.map(dt =>
      dt.constructorlist.filter(c => !ToolBox.isFOL(c.constrop.typ)) match
      {case Nil => None case _ => Some(dt)}).flatten

    if(dtsWithHOL.nonEmpty){
      throw new NotImplementedError(s"Data types with higher-order fields are not supported: ${dtsWithHOL.map(_.sortlist).flatten}")
    }

    val spec1 = if(freeDatatypesSupported){
      spec
    }
    else{
      assert(false)
      //Encode the constructors and their selectors as uninterpreted functions, and add specification for some of the cases
      val addSorts = spec.dataTypes.map(_.sortlist).flatten
      val addOps = spec.dataTypes.map(_.getOps).flatten

      val constrcutAxioms = if(config.smt.generateConstructorCutAxioms) {
        spec.dataTypes.flatMap(datatype => ToolBox.generateConstructorCutAxiom(datatype))
      } else {
        Nil
      }

      // Cut axioms go only into the first instance base of the first spec base; head fails on an
      // empty list. Every later base is kept as it was.
      val topSbase = spec.allspecbases.head
      val topIbase = topSbase.speclbbases.head
      val topBase = topIbase.instlbbase
      val convtopBase = topBase.copy(thelemmas = topBase.thelemmas ::: constrcutAxioms)
      val convtopIbase = topIbase.copy(instlbbase = convtopBase)
      val speclemmabase = topSbase.copy(speclbbases = convtopIbase :: topSbase.speclbbases.tail)
      val convSpecbases = speclemmabase :: spec.allspecbases.tail

      val uninterpretedSorts = spec.uninterpretedSorts ++ addSorts
      val uninterpretedOps = spec.uninterpretedOps ++ addOps
      // dataTypes is emptied so that later stages see these sorts only as uninterpreted.
      spec.copy(allspecbases = convSpecbases, uninterpretedSorts = uninterpretedSorts, uninterpretedOps = uninterpretedOps, dataTypes = Nil)
    }
    spec1
  }
}
