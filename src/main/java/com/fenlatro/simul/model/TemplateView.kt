/*
 * Holds a nullable, Parcelable tree of text and layout data for one templated screen, so it can
 * travel whole through a Bundle or Intent.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * All properties default to null; only view and navigationSuite can be reassigned after
 * construction.
 */
@Parcelize
data class TemplateView(
        var view: View? = null,
        val ui: Ui? = null,
        var navigationSuite: NavigationSuite? = null,
        val extra: Extra? = null,
        val template: Template? = null
) : Parcelable {
  @Parcelize
  data class Ui(
          val title: Title? = null,
          val subTitle: SubTitle? = null,
          val content: Content? = null,
          val header: Header? = null,
          val thumbnail: Thumbnail? = null,
          val thumbnails: List<Thumbnail>? = null,
          val line1: Line? = null,
          val line2: Line? = null,
          val line3: Line? = null,
  ) : Parcelable

  /**
   * Title, Line and SubTitle share one shape, a nullable text, yet stay distinct types.
   */
  @Parcelize
  data class Title(
          val text: String? = null
  ) : Parcelable

  @Parcelize
  data class Line(
          val text: String? = null
  ) : Parcelable

  @Parcelize
  data class SubTitle(
          val text: String? = null
  ) : Parcelable

  /**
   * Colors stay raw strings; nothing parses them here.
   */
  @Parcelize
  data class Content(
          val text: String? = null,
          val color: String? = null,
          val darkColor: String? = null
  ) : Parcelable

  @Parcelize
  data class Header(
          val url: String? = null,
          val type: String? = null
  ) :Parcelable

}
