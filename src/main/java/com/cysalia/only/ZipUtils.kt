package com.cysalia.only

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipUtils {

    /**
     * Zip a file or folder into an existing or new .zip file (append mode)
     * @param source The file or folder to zip
     * @param zipFile The target .zip file
     */
    @Throws(IOException::class)
    fun zipDirectory(source: File, zipFile: File) {
        // A missing source writes nothing and leaves no zip file behind.
        if (!source.exists()) return

        // Append mode rewrites the zip with its earlier entries first, so readers still see them.
        val earlier = if (zipFile.exists()) zipFile.readBytes() else null
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            earlier?.let { ZipInputStream(it.inputStream()) }?.use { zis ->
                generateSequence { zis.nextEntry }.forEach { entry ->
                    zos.putNextEntry(ZipEntry(entry.name))
                    zis.copyTo(zos)
                    zos.closeEntry()
                }
            }
            if (source.isDirectory) {
                // A folder's contents go at the archive root without the folder's own name, unlike
                // zipMultipleSources.
                zipFolderRecursive(zos, source, "")
            } else {
                zipSingleFile(zos, source, source.name)
            }
        }
    }

    /**
     * Recursively add all files and subdirectories in a folder to the zip
     * @param zos The ZipOutputStream
     * @param folder The folder to process
     * @param parentPath The relative path inside the zip
     */
    @Throws(IOException::class)
    private fun zipFolderRecursive(zos: ZipOutputStream, folder: File, parentPath: String) {
        // A null listing is skipped silently. Empty folders add no entries, because only files are
        // written.
        folder.listFiles()?.forEach { file ->
            val entryName = parentPath + file.name + if (file.isDirectory) "/" else ""
            if (file.isDirectory) {
                zipFolderRecursive(zos, file, entryName)
            } else {
                zipSingleFile(zos, file, entryName)
            }
        }
    }

    /**
     * Add single file to zip with its relative path
     */
    @Throws(IOException::class)
    private fun zipSingleFile(zos: ZipOutputStream, file: File, entryName: String) {
        FileInputStream(file).use { fis ->
            zos.putNextEntry(ZipEntry(entryName))
            fis.copyTo(zos, bufferSize = 8192)
            zos.closeEntry()
        }
    }

    /**
     * Zip multiple files/folders into one .zip
     */
    @Throws(IOException::class)
    fun zipMultipleSources(sources: List<File>, zipFile: File) {
        // The target is always overwritten. Two sources with the same name cause a duplicate
        // entry, which ZipOutputStream rejects with a ZipException.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            sources.filter { it.exists() }.forEach { source ->
                if (source.isDirectory) {
                    zipFolderRecursive(zos, source, "${source.name}/")
                } else {
                    zipSingleFile(zos, source, source.name)
                }
            }
        }
    }
}
