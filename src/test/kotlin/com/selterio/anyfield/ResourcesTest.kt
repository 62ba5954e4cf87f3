/*
 * Checks that the app's string resources put their arguments in place and that each listed
 * drawable id loads. Both go through the generated R ids in a Robolectric application.
 */
package com.selterio.anyfield

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
  @Test
  fun stringsAndDrawablesResolveThroughTheProjectIds() {
    val app = RuntimeEnvironment.getApplication()
    // Arguments go into the formats as given: 3 gives "3 张", and the unit "户" appears in both the
    // empty-list text and the list title.
    assertEquals("3 张", app.getString(R.string.collection_photo_count_compact, 3))
    assertEquals("数量 2", app.getString(R.string.collection_quantity_value, "2"))
    assertEquals("还没有户记录", app.getString(R.string.collection_record_list_empty, "户"))
    assertEquals("户记录", app.getString(R.string.collection_record_list_title, "户"))
    assertEquals("照片 4 张", app.getString(R.string.collection_record_photo_total, 4))
    assertEquals("编号 A1", app.getString(R.string.collection_record_title, "A1"))
    // Each listed id must load a non-null drawable, so a missing one fails the test.
    listOf(
      R.drawable.anyfield_logo, R.drawable.ic_collection_back, R.drawable.ic_collection_close,
      R.drawable.ic_collection_delete, R.drawable.ic_collection_menu, R.drawable.ic_collection_phone,
      R.drawable.ic_collection_scan, R.drawable.ic_expand_more,
    ).forEach { assertNotNull(app.getDrawable(it)) }
  }
}
