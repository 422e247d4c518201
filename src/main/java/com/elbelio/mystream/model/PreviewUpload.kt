/*
 * Holds the URL of an uploaded file, read from the file_url key.
 */
package com.elbelio.mystream.model

class PreviewUpload {
    val file_url: String? = null
}
