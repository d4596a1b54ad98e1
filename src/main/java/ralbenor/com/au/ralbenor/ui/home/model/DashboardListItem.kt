/*
 * One dashboard row holding its events, optional group heading, distance flag and content card.
 */
package ralbenor.com.au.ralbenor.ui.home.model

import ralbenor.com.au.ralbenor.braze.ContentCardItem

data class DashboardListItem(
    val items: List<DashboardListItemCarouselItem> = emptyList(),
    val groupName: String? = null,
    val showDistanceForGroup: Boolean? = false,
    val cardItem: ContentCardItem? = null
)
