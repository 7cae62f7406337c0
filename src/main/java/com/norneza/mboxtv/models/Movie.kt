package com.norneza.mboxtv.models

import java.io.Serializable

/** A movie or series under movies_series_db. Defaults let the database build it by property name. */
data class Movie(
    val title: String? = null,
    val year: String? = null,
    val quality: String? = null,
    val category: String? = null,
    val poster: String? = null,
    val thumbnail: String? = null,
    val url: String? = null
) : Serializable
