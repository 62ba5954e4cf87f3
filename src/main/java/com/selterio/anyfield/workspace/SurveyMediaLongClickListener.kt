package com.selterio.anyfield.workspace

import android.view.View
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.propertysurvey.media.GenericMediaKind
import com.selterio.anyfield.propertysurvey.media.GenericMediaOwner
import com.selterio.anyfield.template.MediaConfiguration

/**
 * onLongClick returns what handleSurveyMediaLongClick reports, which Android treats as whether the
 * long click was consumed.
 */
private class SurveyMediaLongClickListener(
    private val configuration: MediaConfiguration,
    private val list: List<MediaCandidate>,
    private val activity: ProjectActivity,
    private val owner: GenericMediaOwner,
    private val kind: GenericMediaKind
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return handleSurveyMediaLongClick(this.configuration, this.list, this.activity, this.owner, this.kind, view)
    }
}
