/*
 * Stand-in for Firebase Storage (no support-library-era Firebase is served): uploaded bytes are kept
 * as files in a folder on this machine (system property cyreto.storage.dir, else a temp folder made
 * once per process), and an object's download URL is the file: URI of its file.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files

class FirebaseStorage private constructor() {
    /** The root of the bucket. */
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        internal val folder: File by lazy {
            System.getProperty("cyreto.storage.dir")?.let { File(it).apply { mkdirs() } }
                ?: Files.createTempDirectory("storage").toFile()
        }

        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val path: String) {
    private val file get() = File(FirebaseStorage.folder, path)

    fun child(pathString: String) =
        StorageReference((path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<UploadTask.TaskSnapshot> = try {
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(UploadTask.TaskSnapshot())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
}

class StorageMetadata private constructor() {
    class Builder {
        fun setContentType(contentType: String?) = this

        fun build() = StorageMetadata()
    }
}

object UploadTask {
    /** What an upload reports when done. */
    class TaskSnapshot internal constructor()
}
