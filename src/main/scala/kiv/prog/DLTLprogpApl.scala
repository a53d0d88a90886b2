package kiv.prog

/**
 * Every out and var parameter must pass DLaccessformp.
 */
trait DLTLprogpApl {
  this: Apl =>

 /** Determine whether au is allowed as procedure call parameter in  a DL formula.
     * @return True if au is allowed as an access formula in a DL wp., otherwise False */

  def DLp : Boolean = aoutparams.forall(_.DLaccessformp) &&
		      avarparams.forall(_.DLaccessformp)
}
