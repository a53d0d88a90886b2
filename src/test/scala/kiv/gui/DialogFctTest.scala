package kiv.gui

import java.io.{ByteArrayOutputStream, StringReader}

import kiv.util.Failure
import org.junit.Assert._
import org.junit.Test

class DialogFctTest {
  /** Without windows a question is asked on the console; no answer is no, or cancel where offered. */
  @Test(timeout = 10000) def questionsWithoutWindowsAreAnsweredOnTheConsole(): Unit = {
    val window = DialogFct.currentwindow
    DialogFct.currentwindow = ""
    val out = new ByteArrayOutputStream
    try Console.withOut(out) {
      Console.withIn(new StringReader("y\nn\n")) {
        assertTrue(DialogFct.confirm("Go on?"))
        assertFalse(DialogFct.confirm_or_cancel("Go on?"))
        assertFalse(DialogFct.confirm("Go on?"))
        try { DialogFct.confirm_or_cancel("Go on?"); fail("no failure") } catch { case Failure => }
      }
    } finally DialogFct.currentwindow = window
    assertTrue(out.toString, out.toString.startsWith("Go on? (y/n)"))
  }
}
