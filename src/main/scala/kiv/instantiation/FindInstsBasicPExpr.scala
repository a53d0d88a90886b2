/*
 * Scores programs: while and loop programs 25, all others 15.
 */
package kiv.instantiation
 

import kiv.expr._

 
  
trait FindInstsBasicPExpr { this : PExpr =>  
  
  def calc_prog_value = if (whilep || loopp) 25 else 15
  
}
