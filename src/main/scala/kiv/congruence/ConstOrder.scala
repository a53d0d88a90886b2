package kiv.congruence

import kiv.expr._

/**
  * This trait is responsible for establishing order between expressions used
  * in congruence closure algorithm. In order to easily swap one implementation
  * for another, it is implemented as factory which returns appropriate class.
  * 
  */
trait ConstOrder extends Ordering[Expr]

object ConstOrder extends Serializable {
  
  /**
    * Wrap given `ConstOrder` so that comparing expressions which are not
    * variables, constants, primed variables, lambdas or quantifiers fails
    * an assertion. Without assertions enabled, the order is only wrapped
    * if it already is a `DisallowedApsOrder`.
    * 
    */
  def noAps(constOrder: ConstOrder): ConstOrder = {
    // Without assertions, the order is returned unchanged unless it is already a
    // DisallowedApsOrder, which gets wrapped once more.
    if(CongruenceDevUtils.enableAssertions || constOrder.isInstanceOf[DisallowedApsOrder])
      DisallowedApsOrder(constOrder)
    else
      constOrder
  }
  
  /**
    * Create an instance of default implementation for current system 
    * configuration.
    */
  def get(constantsMap: ConstantsMap): ConstOrder = {
    if(CongruenceDevUtils.enableCanonization)
      CanonizingOrder(constantsMap)
    else
      NonCanonizingOrder()
  }
  
  /**
    * Compare `hashCode`s of given objects. If they are equal and objects are 
    * not, throw `IllegalStateException`.
    * 
    * This operation does not follow structure of objects, so it cannot order
    * expressions which have the same hash but are not equal.
    * 
    */
  def hashCompare(x: Any, y: Any): Int = {
    val xHash = x.hashCode()
    val yHash = y.hashCode()
    if(xHash == yHash) {
      if(x != y)
        throw new IllegalStateException("Hashes clashed. We should replace this with a proper ordering.")
    }
    // Equal objects with equal hashes give 0. Otherwise the sign follows the hash values, so the
    // order is only as stable as hashCode.
    xHash.compareTo(yHash)
  }
  
}



case class NonCanonizingOrder() extends ConstOrder {

  override def compare(x: Expr, y: Expr): Int = {
    val xCConst = ConstantsMap.isCCConstant(x)
    val yCConst = ConstantsMap.isCCConstant(y)
    // Congruence-closure constants are left out here, so they sort after every other kind, even
    // after quantifiers.
    val xConst = x.instopp && !xCConst
    val yConst = y.instopp && !yCConst
    
    if(xConst && !yConst)
      -1 //constants first
    else if(!xConst && yConst)
      1
    else if(xConst && yConst) {
      // This negates a Boolean compare. An associative x against a non-associative y gives -(1) =
      // -1, so associative operations come first.
      val assoc = -FctProps.isAssociative(x).compareTo(FctProps.isAssociative(y)) 
      if(assoc != 0)
        //show associative operations first
        assoc
      else
        x.opsym.name.compareTo(y.opsym.name)
    } 
    else if(x.xovp && !y.xovp)
      -1
    else if(!x.xovp && y.xovp)
      1
    else if(x.xovp && y.xovp)
      x.xovsym.name.compareTo(y.xovsym.name)
    else if(x.primep && !y.primep)
      -1
    else if(!x.primep && y.primep)
      1
    else if(x.primep && y.primep)
      x.vari.xovsym.name.compareTo(y.vari.xovsym.name)
    else if(x.dprimep && !y.dprimep)
      -1
    else if(!x.dprimep && y.dprimep)
      1
    else if(x.dprimep && y.dprimep)
      x.vari.xovsym.name.compareTo(y.vari.xovsym.name)
    else if(x.lambdap && !y.lambdap)
      -1
    else if(!x.lambdap && y.lambdap)
      1
    else if(x.lambdap && y.lambdap)
      ConstOrder.hashCompare(x, y)
    else if(x.app && !y.app)
      -1
    else if(!x.app && y.app)
      1
    else if(x.app && y.app)
      ConstOrder.hashCompare(x, y)
    else if(x.allp && !y.allp)
      -1
    else if(!x.allp && y.allp)
      1
    else if(x.allp && y.allp)
      ConstOrder.hashCompare(x, y)
    else if(x.exp && !y.exp)
      -1
    else if(!x.exp && y.exp)
      1
    else if(x.exp && y.exp)
      ConstOrder.hashCompare(x, y)
    else if(xCConst && !yCConst)
      -1
    else if(!xCConst && yCConst)
      1
    else if(xCConst && yCConst)
      x.opsym.name.compareTo(y.opsym.name)
    else
      // This is reached only when neither expression is a constant, variable, primed variable,
      // lambda, application or quantifier.
      throw new IllegalStateException("Unreachable")
  }
  
}

case class CanonizingOrder(private val constantsMap: ConstantsMap) extends ConstOrder {

  override def compare(x: Expr, y: Expr): Int = {
    
    // The comparison works on the translated-back terms, so free variables and height describe the
    // full expression.
    val xFull = constantsMap.translateBack(x)
    val yFull = constantsMap.translateBack(y)

    //prefer terms without variables
    val varsRes = xFull.free.nonEmpty.compare(
                  yFull.free.nonEmpty)
    // Boolean order puts false first, so a term with no free variables gives -1 against one that
    // has them.
    if(varsRes != 0)
      return varsRes
    
    //prefer smaller terms
    val termHeightRes = xFull.term_height.compareTo(
                        yFull.term_height)
    if(termHeightRes != 0)
      return termHeightRes
    
    //prefer to use associative operations
    val assoc = -FctProps.isAssociative(x).compareTo(
                  FctProps.isAssociative(y)) 
    if(assoc != 0)
      return assoc
    
    // This is reached only on ties in variables, height and associativity. Distinct terms with the
    // same hash throw here.
    ConstOrder.hashCompare(xFull, yFull)
  }
  
}

/**
  * Throw exception on attempt to compare expressions of wrong type.
  * 
  */
case class DisallowedApsOrder(private val inner: ConstOrder)
  extends ConstOrder {
  
  private def isAllowed(x: Expr): Boolean = {
    // Applications are not in this list, so comparing one fails the assertion.
    x.xovp || x.instopp ||
    x.primep || x.dprimep ||
    x.lambdap || x.allp || x.exp
  }
  
  override def compare(x: Expr, y: Expr): Int = {
    
    //DSL to avoid explicitly checking for enableAssertions
    import CongruenceDevUtils.assertCC
    
    def assertionMsg(x: Expr) =
      s"Got ${x.simpleClassName}: $x"
    
    assertCC(isAllowed(x), assertionMsg(x))
    assertCC(isAllowed(y), assertionMsg(y))
    
    inner.compare(x, y)
  }
}
