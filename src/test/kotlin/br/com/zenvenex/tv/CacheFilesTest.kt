package br.com.zenvenex.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CacheFilesTest {
  @get:Rule val folder = TemporaryFolder()

  @Test
  fun validChecksExistenceLengthAndHash() {
    val file = folder.newFile("a.mp4").apply { writeText("abc") }
    val sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"
    assertTrue(CacheFiles.valid(file, 3, sha))
    assertFalse(CacheFiles.valid(file, 4, sha))
    assertFalse(CacheFiles.valid(file, 3, sha.replace('B', 'C')))
    assertFalse(CacheFiles.valid(folder.root.resolve("none.mp4"), 3, sha))
  }

  @Test
  fun filenameRefusesIdsThatLeaveTheFolder() {
    assertEquals("a-1_B.mp4", CacheFiles.filename("a-1_B"))
    for (id in listOf("", "../x", "a/b", "a.b")) assertThrows(IllegalArgumentException::class.java) { CacheFiles.filename(id) }
  }
}
