/*
 * Loader hook for operation declarations. It returns an expected field count of 6 and a function
 * that casts fields 0–3 and 5 into an Opdeclaration0; field 4 is skipped.
 */
package kiv.prog

import kiv.prog

object Opdeclaration {

  def convertLoad(): (Int, Array[Any] => Any) = {

    (6,
     (fields: Array[Any]) => {
       val declname = fields(0).asInstanceOf[String]
       val declprocdecl = fields(1).asInstanceOf[Procdecl]
       val decltype = fields(2).asInstanceOf[OperationType]
       val contract = fields(3).asInstanceOf[Option[OperationContract]]
       // The comment is taken from index 5, not index 4.
       val declcomment = fields(5).asInstanceOf[String]

       new prog.Opdeclaration0(declname, declprocdecl, decltype, contract, declcomment)
     })
  }

}
