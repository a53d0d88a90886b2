/*
An object to put common options in.
*/

package kiv.util

import kiv.gui.Scaling

object GlobalOptions
{

  private val ciPipeline: String = System.getenv("CI_PIPELINE")
  /**
   * True only when the CI_PIPELINE environment variable equals "jenkins"; an unset variable gives
   * false.
   */
  var runningUnderJenkins: Boolean = ciPipeline != null && ciPipeline == "jenkins"

  var tlwithdefinedness : Boolean = true

  var expert = false

  var kivv11 : Boolean = false

  /**
   * Takes KIVHOME plus "/projects" when that variable is set, otherwise a fixed path picked by
   * kivv11.
   */
  var global_kiv_projects_directory: String =
    if (System.getenv("KIVHOME") != null) System.getenv("KIVHOME") + "/projects"
    else if (kivv11) "/home/kiv/v11/projects"
    else "/home/kiv/v10/projects"

  /**
   * Stores x with trailing "/" trimmed but returns x unchanged.
   */
  def set_kiv_projects_directory(x: String): String =
  { global_kiv_projects_directory = StringFct.string_right_trim("/", x);
    x }

  def get_kiv_projects_directory(): String = global_kiv_projects_directory
  /**
   * Drops the last nine characters, e.g. "/opt/kiv/projects" gives "/opt/kiv".
   */
  def get_kiv_home(): String = global_kiv_projects_directory.dropRight("/projects".length)

  val param_no_of_backtrackpoints = 20

  /**
   * Default is 90 when the GUI font scale exceeds 1.
   */
  var param_default_line_width = if (Scaling.fontscale > 1) 90 else 80

  val param_default_minimal_distance = 5

  val max_items_per_window = 300;

  var discon_to_condis : Boolean = false

  val EXTRACT_ASM_MACHINES = false
}
