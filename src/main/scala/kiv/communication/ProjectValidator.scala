/*
 * Accepts a directory path only if it holds the file named by devgraph_file_name, and throws
 * otherwise. An accepted path comes back unchanged with no warning.
 */
package kiv.communication

import kiv.fileio.file.file_existsp
import kiv.fileio.GlobalFileDirNames.devgraph_file_name

object ProjectValidator extends SimpleInputValidator[String] {
 override def validate(path: String) : (String, String) = {
   if (!file_existsp (path + "/" + devgraph_file_name))
     throw new Exception(path + " does not contain a file named 'devgraph' and therefore cannot contain a project.")

   (path, "")
 }

 override def stringify(input: String) : String = input
}
