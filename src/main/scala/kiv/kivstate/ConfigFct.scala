package kiv.kivstate

import kiv.util.Primitive

object ConfigFct {

  /**
   * The entries of the "simp" configuration, each a list of words such as "simp add f1 f2" or
   * "forward delete f3". Fails when there is no such configuration.
   */
  def get_config_simp(allconfigs : List[(String, List[List[String]])]) : List[List[String]] =
    Primitive.find((conf : (String, List[List[String]])) => conf._1 == "simp", allconfigs)._2
}
