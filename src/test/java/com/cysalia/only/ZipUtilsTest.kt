/*
 * Checks ZipUtils on real files in a JUnit temporary folder: folder() writes each named file with
 * its own relative path as content, and entries() reads a zip back into a name-to-text map for
 * comparison.
 */
package com.cysalia.only

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipFile

class ZipUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun folder(name: String, vararg files: String) =
        tmp.newFolder(name).also { dir -> files.forEach { File(dir, it).apply { parentFile.mkdirs() }.writeText(it) } }

    private fun entries(zip: File) = ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).reader().readText() } }

    @Test
    fun zipDirectoryAppendsToExistingZip() {
        val zip = File(tmp.root, "out.zip")
        // Zipping a folder that does not exist must not create the zip.
        ZipUtils.zipDirectory(File(tmp.root, "missing"), zip)
        assertFalse(zip.exists())

        ZipUtils.zipDirectory(folder("a", "file1.rpgsave", "sub/global.rpgsave"), zip)
        // The second call writes into the same zip, and all three entries, named relative to their
        // folder, must survive.
        ZipUtils.zipDirectory(folder("b", "file2.rpgsave"), zip)
        assertEquals(mapOf("file1.rpgsave" to "file1.rpgsave", "sub/global.rpgsave" to "sub/global.rpgsave",
            "file2.rpgsave" to "file2.rpgsave"), entries(zip))
    }

    @Test
    fun zipMultipleSourcesKeepsFolderNamesAndSkipsMissing() {
        val zip = File(tmp.root, "all.zip")
        val single = tmp.newFile("config.rpgsave").apply { writeText("c") }
        // Folders are stored under their own name as prefix, the missing entry is skipped, and a
        // single file goes in under its bare name.
        ZipUtils.zipMultipleSources(listOf(folder("save", "file1.rpgsave"), File(tmp.root, "gone"), folder("RPG_Save", "file3.rpgsave"), single), zip)
        assertEquals(mapOf("save/file1.rpgsave" to "file1.rpgsave", "RPG_Save/file3.rpgsave" to "file3.rpgsave",
            "config.rpgsave" to "c"), entries(zip))
    }
}
