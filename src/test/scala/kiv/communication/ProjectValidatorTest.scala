/*
 * Checks that validate rejects a folder until it holds a file named devgraph, then returns the
 * path paired with an empty string.
 */
package kiv.communication

import java.nio.file.Files

import kiv.fileio.file
import org.junit.Assert._
import org.junit.Test

class ProjectValidatorTest {
  @Test def onlyAFolderWithADevgraphIsAProject(): Unit = {
    val dir = Files.createTempDirectory("proj").toFile.getPath
    val message = try { ProjectValidator.validate(dir, None); "" } catch { case e: Exception => e.getMessage }
    assertTrue(message, message.contains("does not contain a file named 'devgraph'"))
    file.write("", dir + "/devgraph")
    assertEquals((dir, ""), ProjectValidator.validate(dir, None))
  }
}
